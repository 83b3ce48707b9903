/*
 * Shows the query planner's shared log tree as a Swing tree, and fills a table and a text area
 * from the process instances logged for the node the user selects. The constructor fetches the log
 * model from LogThread, and init copies it into the tree view, builds the split-pane layout and
 * registers handlers. Selecting a tree node replaces the table rows and shows the first instance's
 * input and output. Clicking a row shows that row's input and output instead. clear and save act
 * on the same shared log model.
 */
package uk.ac.ic.doc.automed.p2p.editor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import uk.ac.ic.doc.automed.editor.TextPopUpHelper;
import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerLogTree;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTImpl;
import uk.ac.ic.doc.automed.p2p.util.logging.LogThread;
import uk.ac.ic.doc.automed.p2p.util.logging.ProcessNode;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

/** 
 * A panel that displays the query planner log tree and the logged process instances of the selected node. 
 * 
 */
public class RemoteLogTool {
	/**
	 * Root of the layout returned by getUI; it holds one vertical split with the tree above and
	 * the table/output split below.
	 */
	private JPanel mainPanel;

	private KQueryTree logTreeView;
	/**
	 * Shared planner log model from LogThread; init copies it into the view, and clear and save
	 * act on it.
	 */
	private QPlannerLogTree logTree;


	private JTable logTable;
	/**
	 * Its rows are replaced as a whole on each tree selection; it is never edited row by row.
	 */
	private DefaultTableModel logTableModel;


	private JTextArea outputArea;
		
	private static final Object[] emptyHeader = {""};
	private static final Object[] header = {"peer","input","output","start time","end time","interval"};			
	/**
	 * One blank row as wide as header, so the table keeps its six columns and shows a single empty
	 * row when nothing is selected.
	 */
	private static final Object[][] emptyData = {{"","","","","",""}};

	public RemoteLogTool(){
		
		
		// The LogThread instance must exist before getLogModel is called, and logTree must be set
		// before init, which reads its root at once.
		LogThread.getInstance(AutoMedDHTImpl.getInstance(), 4);
		this.logTree = LogThread.getLogModel();
		
		init();
	}

	/**
	 * @return the main panel of this tool
	 */
	public JComponent getUI() {
		return mainPanel;
	}

	private void init() {
		mainPanel = new JPanel(new BorderLayout());

		// init log tree viewer
		logTreeView = new KQueryTree(new Dimension(200, 300));
		logTreeView.setLabel("Log tree (click on a node to view):");
		
		// The Swing tree is built only here, so the view shows the log tree's nodes as they were
		// when this tool was constructed.
		Node root = logTree.getRoot();		
		DefaultMutableTreeNode r = new DefaultMutableTreeNode(root);
		
		List children = logTree.getOutNodes(root);
		if(children != null) {
			Iterator cit = children.iterator();
			while(cit.hasNext()) {
				Node node = (Node)cit.next();
				updateTree(node, r, logTree);
			}			
		}
		
		TreeModel tm = new DefaultTreeModel(r);
		logTreeView.setModel(tm);
		
		
		// table area
		
		logTableModel = new DefaultTableModel(emptyData,header);
		
		// output area
		outputArea = new JTextArea();
		outputArea.setLineWrap(true);
		outputArea.setWrapStyleWord(true);

		JScrollPane outputPane = new JScrollPane(outputArea);

		logTable = new JTable(logTableModel);
		
		JScrollPane tblPane = new JScrollPane(logTable);
		
		// enable popup text editing for table editing
		new TextPopUpHelper(logTable, new GuiToolKit.TableMouseHandler(logTable));
		
		tblPane.setPreferredSize(new Dimension(200, 150));
		tblPane.setSize(new Dimension(200, 200));
		
		outputPane.setPreferredSize(new Dimension(200, 50));
		outputPane.setSize(new Dimension(200, 50));
		
		JSplitPane tblSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tblPane, outputPane);
		// When the table/output split is resized, the table gets 10% of the extra space and the
		// output area gets the rest.
		tblSplit.setResizeWeight(0.1);
		tblSplit.setOneTouchExpandable(true);
		tblSplit.setContinuousLayout(true);
		tblSplit.setDividerLocation(-1); // init to preferred locations

		JSplitPane jsplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, logTreeView, tblSplit);		
		jsplit.setResizeWeight(0.1);
		jsplit.setOneTouchExpandable(true);
		jsplit.setContinuousLayout(true);
		jsplit.setDividerLocation(-1); // init to preferred locations

		mainPanel.add(jsplit);
		
		// attach action handlers
		registerHandlers();
	}

	
	/**
	 * Depth-first copy: wraps currentNode, attaches it to treeParent, then recurses into each
	 * out-node in list order; a null child list marks a leaf.
	 */
	private void updateTree(Node currentNode, DefaultMutableTreeNode treeParent, GTree tree) {

		DefaultMutableTreeNode n = new DefaultMutableTreeNode(currentNode);		
		treeParent.add(n);
		
		List children = tree.getOutNodes(currentNode);
		
		if(children != null) {
			Iterator cit = children.iterator();
			while(cit.hasNext()) {
				Node node = (Node)cit.next();
				updateTree(node, n, tree);
			}			
		}
	}
	
	private void registerHandlers() {
		final JTree tree = logTreeView.getTree();
		
		// the tree listener listens to user clicking on items
		logTreeView.addListener(new TreeSelectionListener(){
			public void valueChanged(TreeSelectionEvent e) {
				// Null when the selection is cleared; that case falls through to the reset below.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) 
                        tree.getLastSelectedPathComponent();
				
				List instances = null;
				
				if(node != null) {
					// The user object is the graph node that updateTree wrapped; it is expected to
					// be a ProcessNode whose instances become the table rows.
					ProcessNode n = (ProcessNode)node.getUserObject();
					instances = (List)n.getInstances();
					if(instances != null && instances.size() > 0){
						// populate table
						Object[][] data = new Object[instances.size()][];
						int selectedRow = 0;
						int rowind = 0;
						Iterator nit = instances.iterator();
						while(nit.hasNext()) {
							ProcessNode pnode = (ProcessNode)nit.next();
							// Each row follows header order: peer, input, output, start, end,
							// interval. handleMouse reads columns 1 and 2 and relies on this
							// order.
							data[rowind] = new Object[header.length];
							data[rowind][0] = pnode.getPeer();
							data[rowind][1] = pnode.getInput();
							data[rowind][2] = pnode.getOutput();
							data[rowind][3] = pnode.getStartTime();
							data[rowind][4] = pnode.getEndTime();
							data[rowind][5] = pnode.getInterval();
							rowind++;
						}
						logTableModel.setDataVector(data,header);						
						logTableModel.fireTableDataChanged();
						// display the first entry
						logTable.setRowSelectionInterval(0, 0);
						displayNode((ProcessNode)instances.get(0));
					}
				}

				// empty table if no relevant instances
				if(instances == null || instances.size() == 0) {
					logTableModel.setDataVector(emptyData, header);
					logTableModel.fireTableDataChanged();
					outputArea.setText("");					
				}
            }});
	
		logTable.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e){
				handleMouse(e);
			} 
			
			public void mouseReleased(MouseEvent e){
				handleMouse(e);
			}
			
			
			// Runs on both press and release, so the output follows the row under the pointer at
			// either moment.
			private void handleMouse(MouseEvent e)
    	    {
    	        Point point = e.getPoint();

    	        int col = logTable.columnAtPoint(point);
    	        int row = logTable.rowAtPoint(point);
    	        
    	        
    	        // rowAtPoint and columnAtPoint return -1 outside any cell, for example when the
    	        // click lands below the last row.
    	        if (row > -1 && col > -1) {
    	        	// select row and column if necessary
    	        	logTable.setRowSelectionInterval(row, row);
    	        	logTable.setColumnSelectionInterval(col, col);
    	        	// display input and output of the selected row
    	        	
    	        	StringBuffer sb = new StringBuffer();
    	        	// Reads from the table at click time rather than from the ProcessNode, so it
    	        	// shows whatever the cells hold now.
    	        	sb.append("input:").append("\n").append(logTable.getValueAt(row, 1));
    	        	sb.append("\n").append("output:").append("\n").append(logTable.getValueAt(row, 2));
    	        	
    	        	outputArea.setText(sb.toString());
    	        	// Moves the caret to the top so long text is shown from its start.
    	        	outputArea.setCaretPosition(0);
    	        	
    	        }
    	    }});			
		
	}


	/**
	 * Formats the same input/output text as a row click, but takes the values directly from the
	 * instance.
	 */
	private void displayNode(ProcessNode pnode) {
		StringBuffer sb = new StringBuffer();
		sb.append("input:").append("\n").append(pnode.getInput()+"");
		sb.append("\n").append("output:").append("\n").append(pnode.getOutput()+"");
		
		outputArea.setText(sb.toString());
		outputArea.setCaretPosition(0);
		
	}
	
	/**
	 * Empties the shared log model, the table and the output area. The tree view keeps its nodes
	 * because it is not rebuilt.
	 */
	public void clear() {
		outputArea.setText("");
		logTree.clear();
		logTableModel.setDataVector(emptyData, header);
		logTableModel.fireTableDataChanged();
	}
	
	/**
	 * Serialises the whole log model to a fixed file name in the JVM temp directory. On failure it
	 * prints a message and returns.
	 */
	public void save() {
		// TODO: ask user to specify file name
		String dir = System.getProperty("java.io.tmpdir");
		String fName = dir + File.separator + "qplannerLog.out";

    	if(logTree != null){
    		File f = new File(fName);
    		try{
    			if(!f.exists())
    				f.createNewFile();
    			// FileOutputStream truncates any existing file, so each save overwrites the
    			// previous log.
    			ObjectOutputStream oout = new ObjectOutputStream(new FileOutputStream(f));
    			oout.writeObject(logTree);
    			oout.close();
    		}catch(Exception ex){
    			System.err.println("Failed to serialise object to file " + fName);
    		}
    	}			
	}
}
