/*
 * Provides a Swing window where the user types a query against a schema, picks which attached
 * source schemas to use, and runs it through QueryProcessor on a background thread. createFields
 * builds the controls, the query editor, the schema list and a set of read-only tabs;
 * actionPerformed handles button clicks and then refreshes navigation through updateFields.
 * executeQuery clears every tab, records the selected schemas and starts a thread that fills the
 * result tab and, in its finally block, the intermediate-stage tabs. Each successful run appends
 * its text to queryBuffer, which the back and forward buttons step through using the 1-based
 * queryNo.
 */
package uk.ac.ic.doc.automed.editor;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.html.HTMLEditorKit;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASGResult;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.p2p.editor.ProgressConsole;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.wrappers.SSDFunctionTable;

/*
 * IQLTool.java: The tool for inspecting queries
 */
 public class IQLTool extends GUITool {
	 protected static final int marginWidth = 10;
	 /**
	  * Returned by both getPreferredSize and getMinimumSize, so the window asks for 800x400 and
	  * will not report a smaller minimum.
	  */
	 private static final Dimension preferredSize = new Dimension(800, 400);
	 // GUI components
	 protected JTextArea iqlArea;
	 protected JTextArea resultArea;
	 protected JTextArea asgArea;
	 protected JTextArea reformulatedArea;
	 protected JTextArea unifiedArea;
	 protected JTextArea optimisedArea;
	 protected JTextArea annotatedArea;
	 protected JTextArea debugArea;
	 protected JButton executeButton;
	 protected JButton stopButton; //Used to stop an incremental query
	 protected JButton nextButton; //Used to get next data item for an incremental query
	 protected JLabel currentQuery;
	 /**
	  * A 1-based position in queryBuffer; a value one past the last stored query means a new,
	  * empty query.
	  */
	 protected int queryNo = 1;
	 /**
	  * Holds the text of each query that ran without an exception, in the order they ran.
	  */
	 protected ArrayList queryBuffer = new ArrayList();
	 protected JButton backButton;
	 protected JButton forwardButton;
	 protected JComboBox queryLanguageModeBox;
	 protected JList extSchemasInUse;
	 protected Schema querySchema;
	 protected Schema[] extSchemas;
	 /**
	  * The schema selection from the most recent run, replaced in executeQuery only when the
	  * selection has changed.
	  */
	 protected Schema[] qrSchemas;
	 protected JCheckBox chkOptimised;
	 protected boolean optimisedQuery = false;
	 protected JCheckBox chkIncremental;
	 protected boolean incrementalQuery = false;
	 /**
	  * The number of items the incremental loop is allowed to show; it is reset to 1 at the start
	  * of each incremental run and raised by one on each click of the +1 button.
	  */
	 protected int incrementalReport = 1;
	 // Thread for query execution, to enable incremental operation and yield control to GUI
	 private Thread currentExecution = null;

	 private static final Insets buttonInsets = new Insets(5, 1, 5, 1);

	// Editor components
	private ProgressConsole pc;

	public IQLTool(String title) {
		super(title);
	}
	
	
	/**
	 * Relies on executeButton and extSchemasInUse already existing once the superclass constructor
	 * returns; any exception while loading the attached schemas is passed to reportException.
	 */
	public IQLTool(Schema s) {
		super("IQL Queries on "+s.getName());
		querySchema = s;
		try {
			extSchemas = s.getAttachedSchemas(3);
			// Run stays disabled when the schema has no attached schemas, since there would be
			// nothing to query.
			executeButton.setEnabled(extSchemas.length>0);
			extSchemasInUse.setListData(extSchemas);
			// Every attached schema starts selected, so a first run uses all of them unless the
			// user narrows the list.
			extSchemasInUse.setSelectionInterval(0,extSchemas.length-1);
			qrSchemas = extSchemas;
		}
		catch (Exception e) {
			reportException(e);
		}
	}

	/**
	 * The minimum size is pinned to the preferred 10 by 60 character size so the tabs do not
	 * collapse when the window shrinks.
	 */
	protected JTextArea resultArea() {
	     JTextArea a = new JTextArea(10,60);
	     a.setEnabled(true);
	     a.setEditable(false);
	     a.setLineWrap(true);
	     a.setMinimumSize(a.getPreferredSize());
	     return a;
	}


	protected JEditorPane htmlResultArea() {
		JEditorPane editor = new JEditorPane();
		editor.setContentType("text/html");
		editor.setEditorKit(new HTMLEditorKit());
		editor.setEditable(false);
		return editor;
	}


	protected void createFields()  {
		Box controls = Box.createHorizontalBox();
		executeButton = new JButton("Run");
		executeButton.addActionListener(this);
		nextButton = new JButton("+1");
		nextButton.addActionListener(this);
		nextButton.setEnabled(false);
		stopButton = new JButton("Stop");
		stopButton.addActionListener(this);
		stopButton.setEnabled(false);
		
		// First row: Cycling through previous queries etc
		controls.add(currentQuery = new JLabel("Query 1"));
		controls.add(Box.createHorizontalStrut(10));

		controls.add(backButton = new JButton("<"));
		backButton.addActionListener(this);
		controls.add(forwardButton = new JButton(">"));
		forwardButton.addActionListener(this);
		controls.add(Box.createHorizontalStrut(10));
		controls.add(Box.createGlue());
		queryLanguageModeBox = new JComboBox(new String[] {
						"IQL", "SQL", "XQuery"});
		controls.add(queryLanguageModeBox);
		controls.add(Box.createGlue());
		// Optimisation
		chkOptimised = new JCheckBox("Optimised?");
		chkOptimised.setMnemonic(KeyEvent.VK_O);
		chkOptimised.setSelected(optimisedQuery);
		// Incremental query execution
		chkIncremental = new JCheckBox("Incremental?");
		chkIncremental.setMnemonic(KeyEvent.VK_I);
		chkIncremental.setSelected(incrementalQuery);
		executeButton.setMargin(buttonInsets);
		nextButton.setMargin(buttonInsets);
		stopButton.setMargin(buttonInsets);
		forwardButton.setMargin(buttonInsets);
		backButton.setMargin(buttonInsets);
    		// The two boxes are mutually exclusive: ticking Optimised unticks Incremental, whose
    		// own listener then sets incrementalQuery to false, and the reverse holds for the
    		// second listener.
    		chkOptimised.addItemListener(new ItemListener() {
    			public void itemStateChanged(ItemEvent e) {
    				optimisedQuery = chkOptimised.isSelected();
    				if (optimisedQuery) {
    					chkIncremental.setSelected(false);
    				}
    			}
    		});
   		chkIncremental.addItemListener(new ItemListener() {
    			public void itemStateChanged(ItemEvent e) {
    				incrementalQuery = chkIncremental.isSelected();
    				if (incrementalQuery) {
    					chkOptimised.setSelected(false);
    				}
    			}
    		});
		controls.add(chkOptimised);
		controls.add(chkIncremental);
		controls.add(Box.createGlue());
		controls.add(executeButton);
		controls.add(stopButton);
		controls.add(nextButton); //used only for incremental evaluation
		// The control row sits in column 0 of the current row; the label placed next shares that
		// row and is the call that advances line.
		constrain(controls, 0, line, 1 ,1 );
		
		// Second row: labelling the schemas in use
		constrain(new JLabel("Source schemas to use") ,1 ,line++ ,1 ,1);

		// Third row: Horizontal Box with mixture of text area and listbox
		iqlArea = new JTextArea(5,45);
        	iqlArea.setLineWrap(true);
		iqlArea.setText("");
		JScrollPane jsiql = new JScrollPane(iqlArea,
						    ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
						    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jsiql.setPreferredSize(new Dimension(600,100));
		jsiql.setMinimumSize(new Dimension(600,100));
		// Column 0 holds the query editor and column 1 the schema list on the same row.
		constrain(jsiql, 0 , line ,1 ,1); // stretchy leftmost column
		extSchemasInUse = new JList();
		extSchemasInUse.setVisibleRowCount(5);
		constrain(new JScrollPane(extSchemasInUse),1, line++, 1, 1);
		// The list of schemas is set up by the constructor

		// Bottom Row: tabbed pane
		resultArea = resultArea();
		asgArea = resultArea();
		reformulatedArea = resultArea();
		unifiedArea = resultArea();
		optimisedArea = resultArea();
		annotatedArea = resultArea();
		JTabbedPane results = new JTabbedPane();
		results.add(new JScrollPane(resultArea), "Query Result");
		results.add(new JScrollPane(asgArea), "Query ASG");
		results.add(new JScrollPane(reformulatedArea), "Reformulated ASG");
		results.add(new JScrollPane(unifiedArea), "Variable Unified ASG");
		results.add(new JScrollPane(optimisedArea), "Optimised ASG");
		results.add(new JScrollPane(annotatedArea), "Annotated ASG");

		results.setPreferredSize(new Dimension(700,200));
		results.setMinimumSize(new Dimension(700,200));
		// The tabbed pane spans both columns so it lies under the editor and the schema list.
		constrain(results, 0, line++, 2, 1);
	}

	/**
	 * Back is enabled only above query 1; forward stays enabled up to the blank slot one past the
	 * buffer, so with two stored queries it is disabled at query 3.
	 */
	protected void updateFields() {
		try {
			if (queryNo<1) queryNo=1;
			if (backButton!=null) backButton.setEnabled(queryNo>1);
			if (forwardButton!=null) forwardButton.setEnabled((queryBuffer==null)?false:queryNo<queryBuffer.size()+1);
			if (currentQuery!=null) currentQuery.setText("Query "+queryNo);
		}
		catch (Exception e) {
			reportException(e);
		}
	}	

	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		try {
			if (source==backButton) {
				if (queryNo>1) queryNo--;
				iqlArea.setText((String) (queryBuffer.get(queryNo-1)));
			} else if (source==forwardButton) {
				queryNo++;
				// Stepping past the last stored query leaves the editor blank, ready for a new
				// query.
				if (queryNo<=queryBuffer.size()) iqlArea.setText((String) queryBuffer.get(queryNo-1));
				else iqlArea.setText("");
			} else if (source==executeButton) {
				executeQuery();
			} else if (source==nextButton) {
				// Raising the limit lets the waiting worker loop take exactly one more item.
				incrementalReport++;
			} else if (source==stopButton) {
				// Stop ends the worker thread directly, re-enables Run and leaves Stop and +1 disabled.
				if (currentExecution!=null) currentExecution.stop();
				currentExecution = null;
				executeButton.setEnabled(true);
				stopButton.setEnabled(false);
				nextButton.setEnabled(false);
			} else if (source==extSchemasInUse) {

			}
			updateFields();
		} catch (Exception e) {
			reportException(e);
		}
	}

	/**
	 * A null ASG clears the area instead of failing.
	 */
	private void reportQuery(JTextArea ta, ASG g) {
		if (g==null) ta.setText("");
		else ta.setText(g.formattedString());
	}
		
	protected void executeQuery() {
		resultArea.setText("");
		asgArea.setText("");
		unifiedArea.setText("");
		reformulatedArea.setText("");
		optimisedArea.setText("");
		annotatedArea.setText("");
		Object[] oselected = extSchemasInUse.getSelectedValues();
		Schema[] selected = new Schema[oselected.length];
		// Element-wise copy, since the array cannot be coerced downwards
		for (int i=0; i<selected.length; i++) {
			selected[i]=(Schema)oselected[i];
		}
		// The stored selection is replaced only when its length or any element, compared by
		// reference, differs; the worker thread itself uses the local selected array.
		if (selected.length==qrSchemas.length) {
			for (int i=0; i<selected.length; i++) {
				if (qrSchemas[i]!=selected[i]) {
					qrSchemas = selected;
					break;
				}
			}
		} else {
			qrSchemas = selected;
		}

		// Execute in a separate thread so that can be stopped
		currentExecution = new Thread() {
			public void run() {
				int dsect = 20;
				// The section's current debug level is saved here and restored in the finally
				// block after the run.
				int old = Debugger.getSectionDebugLevel(dsect);
				QueryProcessor qp = null;
				boolean queryOK = false;
				stopButton.setEnabled(true);
				executeButton.setEnabled(false);
				try {
					int newlevel = 9;
					Debugger.setSectionDebugLevel(dsect,newlevel);
					// A query that cannot be parsed throws here and lands in the catch block,
					// before any processor exists.
					ASG q = new ASG(iqlArea.getText());
					asgArea.setText(q.exploreAsString());
					int numRecs = 5; //get 5 items for each output
					String integrationSemantics = "++";
					qp = new QueryProcessor();
					QueryProcessorConfiguration qpc = new QueryProcessorConfiguration();
					qpc.setCacheStatus(false);
					qpc.setOptimisationState(chkOptimised.isSelected());
					qpc.setQueryLanguage(getQueryLanguage());
					qpc.addFunctionTable(new SSDFunctionTable());
					System.out.println("Attempting execution in language "+getQueryLanguage());
					if (incrementalQuery) {
						incrementalReport = 1;
						nextButton.setEnabled(true);
						qpc.setIncrementalProcessing(numRecs);
						qp.processIncrementally(q, querySchema, selected, integrationSemantics, qpc);
						ASGResult rs = new ASGResult(qp);
						resultArea.setText("[");
						reportQuery(annotatedArea, rs.getQuery());
						int count = 0;
						// The loop takes an item only while count is below incrementalReport and
						// otherwise sleeps 100 ms between checks; with a limit of 1 it shows the
						// first item and waits, and each +1 click shows one more, producing text
						// such as [a,b] until hasNext is false.
						while (rs.hasNext()) {
							if (count<incrementalReport) {
								Cell item = (Cell) rs.next();
								if (count>0) resultArea.append(",");
								resultArea.append(item.toString());									
								count++;
								reportQuery(annotatedArea, rs.getQuery());
							} else {
								sleep(100); //let GUI up date
							}
						}
						resultArea.append("]");
					} else {
						qpc.setIncrementalProcessing(0);
						qp.process(q, querySchema, selected, integrationSemantics, qpc);
						// In the one-shot path the result tab shows the formatted ASG once process
						// returns.
						resultArea.setText(q.formattedString());
					}
					// Only a run that reaches this point is stored, and queryNo is moved to that
					// new entry.
					queryBuffer.add(iqlArea.getText());
					queryNo = queryBuffer.size();
					queryOK = true;
				}
				catch (Exception ex) {
					Throwable rep = ex;
					resultArea.setText("Query execution failed\n"+rep);
					// Walks the cause chain so that every nested cause appears below the failure
					// message.
					while (rep.getCause()!=null) {
						rep=rep.getCause();
						resultArea.append("\n *** Caused By: "+rep.toString());
					}
					reportException(ex);	
				}
				finally {
					// Does not report exception in every case, so cannot be in while thingy
					try {
						// Fetches stages 1, 2 and 4, and stage 3 when optimisation is ticked; if
						// qp is still null because the run failed early, the exception is caught
						// here and reported only when the query itself succeeded, otherwise it is
						// printed.
						reportQuery(reformulatedArea, qp.getQuery(1));
						reportQuery(unifiedArea, qp.getQuery(2));
						if (chkOptimised.isSelected()) {
							reportQuery(optimisedArea, qp.getQuery(3));			
						} else {
							optimisedArea.setText("Optmisation not selected for this query");
						}
						reportQuery(annotatedArea, qp.getQuery(4));
					}
					catch (Exception re) {
						if (queryOK) {
							reportException(re);
						} else {
							System.out.println("Failure in reporting of Intermediate Stages");
							re.printStackTrace();
						}
					}
					// These resets run whether the query succeeded, failed or its stages could not
					// be reported.
					executeButton.setEnabled(true);
					Debugger.setSectionDebugLevel(dsect,old);
					stopButton.setEnabled(false);
					nextButton.setEnabled(false);
				}
			}
		};
		currentExecution.start();
	 }	 


	public Dimension getPreferredSize() {
       	return preferredSize;
    }

    
	public Dimension getMinimumSize() {
		return preferredSize;
	 }		

	/**
	 * Maps the combo index to the code passed to setQueryLanguage; note SQL and XQuery are not in
	 * index order, and an unexpected index falls back to the IQL code.
	 */
	protected int getQueryLanguage() {
		// item 0 is IQL, item 1 is SQL, item 2 is XQuery
		switch (queryLanguageModeBox.getSelectedIndex()) {
			case 0: return 101;
			case 1: return 103;
			case 2: return 102;
			default: return 101;
		}
	}

	/**
	 * Expects the schema name as the first argument.
	 */
	public static void main (String[] args) throws NotFoundException {
		new IQLTool(Schema.getSchema(args[0]));
	}
	
	
	/* Default method for running the query debugger (actually IQL query executor)
	 * for a selected schema. */
	public static UserActionResult getTool(Object[] o) {
		// The first element must be the Schema to query; the method always returns null.
		new IQLTool((Schema) o[0]);
		return null;
	}
}
