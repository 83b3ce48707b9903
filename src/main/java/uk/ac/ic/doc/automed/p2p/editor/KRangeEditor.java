/*
 * Builds a Swing panel for editing the value-range summary attached to a selected graph shape: a
 * combo box picks the range function, a FunctionBuilder edits its arguments, and buttons below act
 * on the result. update loads the shape's current KRange into the builder, and in user mode a
 * non-Delete click joins the selected function name with the builder text, parses it with
 * KQueryParser, draws it beside the shape with a ScriptFactory script, stores it as the shape's
 * "range" property and refreshes the graph. While the editor fills the builder itself,
 * Handler.source is EXTERNAL, so combo-box events only clear the builder instead of adding a
 * default template. reset rebuilds the buttons when the viewer's mode has changed.
 */
package uk.ac.ic.doc.automed.p2p.editor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;
import uk.ac.ic.doc.automed.p2p.gui.expressionBuilder.FunctionBuilder;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.script.Script;
import uk.ac.ic.doc.automed.p2p.gui.reps.ScriptFactory;
import uk.ac.ic.doc.automed.p2p.qproc.KRange;
import uk.ac.ic.doc.automed.p2p.qproc.QProcConstants;
import uk.ac.ic.doc.automed.p2p.qproc.operator.KQueryParser;
import uk.ac.ic.doc.automed.util.RuntimeParameters;

public class KRangeEditor 
{
	//GUI components
	private JPanel gui = null;

    private ActionListener fhandler;

    private FunctionBuilder fbuilder;

    private final JComboBox<String> fnames;

	private GraphViz gviz;

	/**
	 * Viewer mode at the time the buttons were last built; isGuiChanged compares the current mode
	 * against it.
	 */
	private int mode;

	/**
	 * Shape being edited, set by update and read by every button action.
	 */
	private GShape s;
	
	/**
	 * One handler serves both the combo box and the buttons, so its source flag governs both.
	 */
	private Handler handler = new Handler();
	
	public KRangeEditor(GraphViz gviz)
	{
		this.gviz = gviz;
		fbuilder = new FunctionBuilder();
		JComponent fbuildergui = fbuilder.getUI(true);
		Dimension s = new Dimension(300,100);
		fbuildergui.setSize(s.width,s.height);
		fbuildergui.setPreferredSize(s);
		
		String[] funcs = QProcConstants.funcs;
		
		fnames = new JComboBox<>();
		fnames.setFocusable(true);
		GuiToolKit.initGUIComponent(fnames, true);
		String defFunc = "in";
		for(int i = 0; i < funcs.length; i++)
		{
			String fname = funcs[i];
			fnames.addItem(fname);
			if(fname.equals(defFunc))
				fnames.setSelectedIndex(i);
		}
		
		// Registered after the default "in" is selected, so that initial selection fires no event
		// and the builder stays empty until update or clear.
		fnames.addItemListener(handler);
				
		gui = new JPanel(new GridBagLayout());
		
		JLabel lbl2 = new JLabel("Edit value range summary:");

		JLabel lbl = new JLabel("Select a range type:");

		GridBagConstraints c1 = new GridBagConstraints();
		c1.weightx = 0.2;
		c1.weighty = 0.2;	
		c1.insets = new Insets(1,1,1,1);
		 
		c1.gridx = 0; 
		c1.gridy = 0; 
		gui.add(lbl,c1);
		c1.gridy ++; 
		c1.fill = 11; c1.anchor = GridBagConstraints.WEST; gui.add(fnames,c1);
		c1.gridy ++; c1.anchor = GridBagConstraints.WEST; gui.add(lbl2,c1);
		c1.gridy ++; 
		int fbh = 3;
		// The builder spans two columns and fbh rows starting at row 3, and it must stay the last
		// component added.
		c1.gridwidth = 2; c1.gridheight = fbh; gui.add(fbuildergui,c1);
		
		// Must follow adding the builder, because createButtons places the buttons in the row
		// below the last component.
		createButtons();
				
		mode = gviz.getMode();
	}
    /**
     * 
     * @return an array of the buttons created
     */
	protected JButton[] createButtons() {
        JButton[] buttons = null;
        // Button labels double as action commands that actionPerformed compares against: Save and
        // Delete outside publisher mode, or "Add to metadata" in publisher mode.
        if(!GuiToolKit.isModePublisher(gviz))
        {
            buttons = new JButton[2];
		 buttons[0] = new JButton("Save"); 
		 buttons[1] = new JButton("Delete");
        }
        else
        {
           buttons = new JButton[1];
           buttons[0] = new JButton("Add to metadata"); 
        }
        if(buttons!=null)
        {
		 JButton jb = null;
		 GridBagConstraints c = new GridBagConstraints();
		 c.fill = GridBagConstraints.NONE;
		 c.gridx = 0;
		 // Here the last component is the builder, both from the constructor and from reset after
		 // removeButtons, so with gridy 3 and gridheight 3 the buttons go in row 6.
		 JComponent lc = (JComponent) gui.getComponent(gui.getComponentCount()-1);
		 GridBagLayout gbl = ((GridBagLayout) gui.getLayout());
		 GridBagConstraints cons = gbl.getConstraints(lc);
		 c.gridy = (cons.gridy+cons.gridheight);
		 for(int i = 0; i < buttons.length; i++)
		 {
			 // With two buttons this puts Save in column 0 and Delete in column 1.
			 c.gridx += i;
			 jb = buttons[i];
			 GuiToolKit.initGUIComponent(jb);
			 jb.addActionListener(handler);
			 gui.add(jb,c);
		 }
        }
        return buttons;
	}
    /**
     * Removes any buttons included in the GUI panel.
     * 
     */
    protected void removeButtons() {
        Component[] coms = gui.getComponents();
        for (int i = 0; i < coms.length; i++) {
            Component com = coms[i];
            if(com instanceof JButton)
                gui.remove(com);
        }
        gui.updateUI();
    }

    public JComponent getUI()
	{
		return gui;
	}
	
	public void update(GShape selectedShape)
	{
		s = selectedShape;
		KRange kr = GuiToolKit.getKRange(s);

		
		// setFunctionName inside getKRangeBuilder fires itemStateChanged, and EXTERNAL makes that
		// event only clear the builder before the range's terms are added.
		handler.source = Handler.EXTERNAL;
		if(!fbuilder.isEmpty())
			fbuilder.clear();
		if(kr != null)
		{
			getKRangeBuilder(kr,fbuilder);
		}
		else
		{
			displayEmptyKRange("in");
		}
		handler.source = Handler.INTERNAL;
	}
	
	private void displayEmptyKRange(String fname) 
	{
		boolean enableSelect = true;
		boolean valueListFunction = KRange.isValueListFunction(fname);
		// Arithmetic names keep their own name, value-list names become a "{}" term, and any other
		// name starts as a ">" term; selection is enabled only for that last case.
		if(!KRange.isArithmeticFunction(fname) && !valueListFunction)
		{
			//assume that by default this is a binary range
			enableSelect = true;
			fname = ">";
		}
		else
			enableSelect = false;
		if(valueListFunction)
			fname = "{}";
		fbuilder.addFunction(fname, enableSelect);
	}

	protected void setKRange(GShape s, KRange kr)
	{
		// Passing null removes the stored range, as removeKRange does.
		s.setPropertyObject("range", kr);
	}
	
    private void setFunctionName(String fname) {
        fnames.setSelectedItem(fname);
    }
    
	private String getFunctionName()
	{
        return (String)fnames.getSelectedItem(); 
	}

	class Handler implements ActionListener, ItemListener
	{
		private int source;
		private static final int INTERNAL = 0;
		private static final int EXTERNAL = 1;
		
		/**
		 * A combo change fires a deselect and a select event, and each call clears the builder
		 * first, so it ends with at most one template; the template is added only for changes made
		 * by the user (INTERNAL).
		 */
		public void itemStateChanged(ItemEvent e) 
		{
			String n = (String)fnames.getSelectedItem();
			if(!fbuilder.isEmpty())
				fbuilder.clear();
			if(n!=null && source == INTERNAL)
				displayEmptyKRange(n);
		}

		public void actionPerformed(ActionEvent e) 
		{
            String fx = getFunctionName();
            String exp = null;
            // Arithmetic functions render the builder with a different toString flag than the
            // other functions.
            if(KRange.isArithmeticFunction(fx))
            {
                exp = fbuilder.toString(false);
            }
            else
                exp = fbuilder.toString(true);

            System.out.println("KRangeEditor: function expression = "+exp);

            String action = e.getActionCommand();
			if(GuiToolKit.isModeUser(gviz))
			{
				if(action.equals("Delete"))
				{
					removeKRange(s);
					if(!fbuilder.isEmpty())
						fbuilder.clear();
				}
				else //construct the range def
				{
					String rangeDef = fx + " "+ exp;
					try 
					{
						// Trimming drops the trailing space when the builder text is empty.
						rangeDef = rangeDef.trim();
						KRange krange = KQueryParser.parseKExpression(rangeDef);
						displayKRange(s,krange);
						//the shape context of s has changed, so the model needs updating
						updateModel(s);
					} 
					catch (Exception ex)
					{
						// Parse or drawing failures are reported through the viewer rather than
						// propagated.
						gviz.showError("KRangeEditor","Failed to display k-range: "+rangeDef,ex);
					}
				}
			}
			else //user clicked the add to metadata button
			{
				//assuming this is publisher mode client
				if(action.equals("Add to metadata"))
				{
					// Publishes the range already stored on the shape, not the builder's current
					// contents, so unsaved edits are not added.
					KRange kr = GuiToolKit.getKRange(s);
					if(kr!=null)
					{
						KQueryMain main = (KQueryMain)gviz.getAppContext();
						main.addMetadata(kr);
					}
				}
			}
		}
	}

	public GShape getShape() {
		return s;
	}
	
	public void displayKRange(GShape s, KRange krange) throws AutoMedException
	{
		GraphUI gui = gviz.getActiveGraphUI();
		if(s == null)
		{
			return;
		}
		
		String label = getKRangeName(s);
		String rid = "r1";
		//will remove the previous getShapeContext before making a new one
		gviz.removeShapeContext(gui, s, label);
		
		Point p = s.getCenter();
		Properties defProps = gviz.getProperty();
		String fname = krange.getFunctionName();
		Script script = null;
		//use arr instead of krange 
		Object[][] rangeArr = krange.getRangeAsArr();
		// Only the first row of the range array is drawn.
		Object[] row = rangeArr[0];//take the first row

        double x = p.getX();
        double y = p.getY();
		Point origin = new Point((int)x,(int)y);
		// A binary "in" row holds four entries: lower sign, lower value, upper sign, upper value.
		if(fname.equals("in") && !krange.isValueList(row))
		{
			if(row.length < 4)//this should never happen
				throw new AutoMedException("Invalid value range: "+krange);
		
			script = ScriptFactory.getKRangeBinaryScript(
					gui.getGraphics(), origin, label, rid, krange, defProps);
		}
		else
		{
			//must be a function and not associated with a predefined range value
			if(krange.isArithmeticFunction())
			{
				script = ScriptFactory.getKRangeArithmeticScript(
						gui.getGraphics(), origin, label, rid, krange, defProps);
			}
			else if(fname.equals("containsAny"))
			{
				script = ScriptFactory.getKRangeContainsScript(
						gui.getGraphics(), origin, label, rid, krange, defProps);
			}
			else if(fname.equals("containsAll"))
			{
				script = ScriptFactory.getKRangeContainsAllScript(
						gui.getGraphics(), origin, label, rid, krange, defProps);
			}
			else
			{
				script = ScriptFactory.getKRangeMemberScript(
						gui.getGraphics(), origin, label, rid, krange, defProps);
			}
		}
			
		Properties shapeProps = script.getDefaultProperties();		
			
		GraphComponent krs = (GraphComponent) gviz.drawScript(gui,s,script,shapeProps);
		
		krs.setBound(script.getBound());
		krs.setIsGrouped(true);
		krs.setIsSelectable(false);
		krs.setProperty("volatile", "false");
		gviz.addToShapeContext(gui,s,krs);
		// The property is set only after the drawing has been attached.
		setKRange(s, krange);
	}

	/**
	 * Fills the builder from an existing range; the function name is selected first, because that
	 * selection's event clears the builder.
	 */
	protected void getKRangeBuilder(KRange kr, FunctionBuilder builder) 
	{
		String fname = kr.getFunctionName();
		setFunctionName(fname);

		Object[][] rangeArr = kr.getRangeAsArr();
		if(rangeArr == null)
		{
			System.err.println("Failed to read range: "+kr);
			// An unreadable range still leaves the builder with one empty function.
			builder.addFunction();
		}
		else
		{	
			Object[] rangeRow = rangeArr[0];
			String type = getRangeType(kr);
			if(fname.equals("in") && !kr.isValueList(rangeRow))
			{
				Object lsign = rangeRow[0];
				Object lval = rangeRow[1];
				Object usign = rangeRow[2];
				Object uval = rangeRow[3];
				// For a row such as {">=",1,"<",10}, this adds the terms ">= 1" and "< 10".
				builder.addFunction(lsign.toString(), type, lval, true);
				builder.addFunction(usign.toString(), type, uval, true);
			}
			else if(kr.isArithmeticFunction())
			{
				Collection lval = (Collection)rangeRow[0];
                // Arithmetic ranges show only the first element of their value collection.
                String val = lval.iterator().next().toString();
				builder.addFunction(fname,type,val,false);
			}
			else
			{
				String functor = "{}";
				Collection lval = (Collection)rangeRow[0];
				StringBuffer sb = new StringBuffer();
				int i = 0;
				int num = lval.size();
				Iterator it = lval.iterator();
				while(it.hasNext())
				{
					sb.append(it.next().toString());
					// The index check skips the comma after the last item, so values a, b and c
					// become "a,b,c".
					if(i < num-1)
					{
						sb.append(",");
					}
					i++;
				}
				builder.addFunction(functor, type, sb.toString(), false);
			}
		}
	}

	protected String getRangeType(KRange kr) 
	{
		// Non-numeric ranges are "string"; numeric ones are "integer" or otherwise "double".
		if(!kr.isNumeric())
			return "string";
		if(kr.isInteger())
		{
			return "integer";
		}
		return "double";
	}

	protected void removeKRange(GShape s)
	{
		GraphUI gui = gviz.getActiveGraphUI();
		if(s == null)
		{
			return;
		}
		setKRange(s,null);//remove the previous k-range if any

		String shapeName = getKRangeName(s);
		gviz.removeShapeContext(gui, s, shapeName);

		updateModel(s);
	}

	private void updateModel(GShape s)
	{
		//update the relevant model and repaint the component gui
		KQueryMain main = (KQueryMain)gviz.getAppContext();
		RuntimeParameters params = null;
		if(main != null)
			params = main.getParameters();
		// Refreshes the graph that owns the shape, which need not be the active one; params stays
		// null when there is no application context.
		GraphUI gui = gviz.getGraphUI(s);
		GuiToolKit.updateGraph(gui, gviz, params);
	}

	private String getKRangeName(GShape s) 
	{
		// For a shape with ID 7 this gives "krange7", the label used by both displayKRange and
		// removeKRange.
		String shapeName = "krange"+s.getID();
		return shapeName;
	}

	public void clear() 
	{
		// EXTERNAL keeps setSelectedIndex(0) from adding a template, so exactly one template for
		// the first function is added explicitly.
		handler.source = Handler.EXTERNAL;
		if(!fbuilder.isEmpty())
			fbuilder.clear();
		fnames.setSelectedIndex(0);
		displayEmptyKRange((String)fnames.getSelectedItem());
		handler.source = Handler.INTERNAL;		
	}
	private boolean isGuiChanged()
	{
		boolean t = mode != gviz.getMode();
		// Recording the new mode makes repeated calls report a given mode change only once.
		if(t)
			mode = gviz.getMode();
		return t;
	}
	public void reset()
	{
		if(isGuiChanged())
		{
			removeButtons();
			createButtons();
		}
		clear();
	}
}
