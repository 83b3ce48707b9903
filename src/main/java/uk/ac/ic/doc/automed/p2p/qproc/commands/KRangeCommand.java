/*
 * Lets the user attach, edit or delete a k-range expression on a selected graph shape through a
 * context menu. getMenuDef and updateMenu build the menu and enable its edit and delete items;
 * every item shares one handler. The handler opens a popup holding a FunctionBuilder, seeded
 * either from the shape's existing range or from the chosen function name. actionPerformed later
 * reads the popup label and builder text into a definition string. displayKRange parses that
 * string, draws it as a grouped component in the shape's context and stores the parsed KRange
 * under the shape property "range". Field s carries the selected shape across these calls, so it
 * must still be the shape the popup was opened for.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.editor.KQueryMain;
import uk.ac.ic.doc.automed.p2p.gui.ComponentPopUp;
import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;
import uk.ac.ic.doc.automed.p2p.gui.expressionBuilder.FunctionBuilder;
import uk.ac.ic.doc.automed.p2p.gui.graph.GMenuItem;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.script.Script;
import uk.ac.ic.doc.automed.p2p.gui.reps.ScriptFactory;
import uk.ac.ic.doc.automed.p2p.qproc.KRange;
import uk.ac.ic.doc.automed.p2p.qproc.QProcConstants;
import uk.ac.ic.doc.automed.p2p.qproc.operator.KQueryParser;
import uk.ac.ic.doc.automed.util.RuntimeParameters;

public class KRangeCommand extends GCommand {
	/**
	 * Used as the title of every error dialog this command shows.
	 */
	private final String title = "K-range expression";
	
	/**
	 * The edit and delete labels also serve as keys: the handler and updateMenu tell items apart
	 * by comparing menu text against them.
	 */
	private final String fEdit = "edit...";
	private final String fDelete = "delete...";
	/**
	 * Reassigned from the clipboard selection on each menu build, menu update and handler call;
	 * actionPerformed and the helpers act on whatever it holds last.
	 */
	private GShape s;
	private ActionListener fhandler;
	
	/**
	 * The popup and builder are created once on first use and reused; each use clears the builder
	 * first.
	 */
	private ComponentPopUp tfpop;
	private FunctionBuilder fbuilder ;
	
	

	public KRangeCommand(GraphViz gviz) {
		super(gviz);
	}

	
	public String getID() {
		return "KRange";
	}

	
	/**
	 * Returns a map with one entry, from the command label to its item list. Edit and delete are
	 * disabled only when a shape is selected and has no range; with nothing selected they stay
	 * enabled. After a plain string entry, one always-enabled item follows for each name in
	 * QProcConstants.funcs.
	 */
	public Object getMenuDef() {
		Map m = new HashMap();
		String lbl = getLabel();
		Collection items = new ArrayList();
		m.put(lbl, items);
		String[] fnames = QProcConstants.funcs;
		JMenuItem jmi = null;
		boolean enable = true;
		
		s = (GShape)gviz.getClipboard().getSelectedObject();
		if (s != null && getKRange(s) == null) {
			enable=false;
		}
		
		jmi = new GMenuItem(fEdit,enable,getFunctionHandler());
		items.add(jmi);
		
		jmi = new GMenuItem(fDelete,enable,getFunctionHandler());
		items.add(jmi);
		items.add("\u223c");
		
		
		for (int i=0; i<fnames.length; i++) {
			String fx = fnames[i];
			jmi = new GMenuItem(fx,true,getFunctionHandler());
			items.add(jmi);
			
		}
		return m;
	}

	
	/**
	 * Expects the passed item to be a JMenu. Only items whose text matches the edit or delete
	 * label change state, and null entries, which JMenu.getItem returns for separators, are
	 * skipped.
	 */
	public void updateMenu(JMenuItem jmi) {
		boolean enabled = true;
		
		s = (GShape)gviz.getClipboard().getSelectedObject();
		if (s != null && getKRange(s) == null) {
			enabled=false;
			
		}
		JMenu m = (JMenu)jmi;
		int c = m.getItemCount();
		for (int i=0; i<c; i++) {
			JMenuItem mi = m.getItem(i);
			if (mi !=null) {
				String txt = mi.getText();
				if (txt.equals(fEdit) || txt.equals(fDelete)) {
					mi.setEnabled(enabled);
				}
			}
		}
	}
	

	private ActionListener getFunctionHandler() {
		
		// This command is registered with the popup; actionPerformed later reads the popup's label
		// and the builder's content.
		if (tfpop==null) {
			tfpop = new ComponentPopUp();
			tfpop.addListener(null,this);
			fbuilder = new FunctionBuilder();
			tfpop.setComponent(fbuilder.getUI(true));
		}
		
		
		
		
		
		if (fhandler == null) {
			fhandler = new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					GraphUI gui = gviz.getActiveGraphUI();
					
					//get the selected shape if any
					s = (GShape)gviz.getClipboard().getSelectedObject();
					
					//get the currently recorded mouse location
					Point p = null;
					// The popup is anchored at the selected shape's getBrPoint, or at the UI's
					// recorded point when nothing is selected.
					if (s != null) {
						p= s.getBrPoint();
					} else {
						p= gui.getPoint();
					}
				
					
					
					int x = (int)p.getX();
					int y = (int)p.getY();
					
					
					JMenuItem src = (JMenuItem)ae.getSource();
					String fx = src.getText();
					
					if (fx.equals(fEdit)) {
						KRange kr = getKRange(s);
						if (kr!=null) {
							tfpop.setLabel(kr.getFunctionName());
							fbuilder.clear();							
							getKRangeBuilder(kr,fbuilder);
							tfpop.setVisible(true,gui,x,y);
						} else {
							gviz.showError(title,"No existing k-range definition was found",null);
							
						}
					} else if (fx.equals(fDelete)) {
						if (getKRange(s) != null) {
							removeKRange(s);
						}
					} else {
						// For a new function the builder is seeded by kind. Arithmetic names are
						// kept with selection off. Value-list names become "{}" with selection
						// off. Any other name becomes ">" with selection on, while the popup label
						// keeps the original name.
						tfpop.setLabel(fx);
						fbuilder.clear();
						
						
						boolean enableSelect=true;
						boolean valueListFunction = KRange.isValueListFunction(fx);
						if (KRange.isArithmeticFunction(fx) || valueListFunction) {
							enableSelect = false;
						} else {
							enableSelect = true;
							fx=">";
						}
						if (valueListFunction){
							fx="{}";
						}
						fbuilder.addFunction(fx,enableSelect);
						tfpop.setVisible(true,gui,x,y);
					}
				}
			};
		}
		return fhandler;
	}
	

	/**
	 * Does nothing until the popup has been created by the menu handler.
	 */
	public void actionPerformed(ActionEvent e) {
		if (tfpop !=null) {
			
			String fx = tfpop.getLabel();
			String exp = null;
			// Arithmetic functions take builder text from toString(false); all others from
			// toString(true).
			if (KRange.isArithmeticFunction(fx)) {
				exp = fbuilder.toString(false);
			} else {
				exp = fbuilder.toString(true);
			}
			System.out.println("KRangeCommand: function expression = "+exp);
			// When the label is the edit text and the builder yields nothing, the range is removed
			// instead of redrawn.
			if (fx.equals(fEdit) && (exp == null || exp.equals(""))) {
				//delete the exisitng kRange function
				removeKRange(s);
		
			} else {
				
				if (fx.equals(fEdit)) {
					KRange kr = getKRange(s);
					fx = kr.getFunctionName();
				}
				// The definition handed to the parser is the function name, one space, then the
				// builder expression.
				String rangeDef = fx+" "+exp;
				
				try{
					displayKRange(s,rangeDef);
					update();
				
					
				} catch (Exception ex){
					// On a parse or drawing failure the error is shown, and the popup is still
					// cleared and hidden below.
					gviz.showError(title,"Failed to display k-range: "+rangeDef,ex);
				}
			}
			
			
			tfpop.clear();
			tfpop.hide();
			
		}
		
		
	}


	/**
	 * Only the first row of getRangeAsArr is used. A non-value-list "in" row is read as lower
	 * sign, lower value, upper sign, upper value and becomes two builder rows. An arithmetic range
	 * uses the first element of the collection in rg[0]. Anything else joins that collection with
	 * commas under "{}", so values a, b, c give "a,b,c". A null array adds one empty function.
	 */
	protected void getKRangeBuilder(KRange kr, FunctionBuilder kb) {
		String fname = kr.getFunctionName();
		Object[][] rangeArr = kr.getRangeAsArr();

		if (rangeArr==null) {
			System.err.println("Failed to read range: "+kr);
			kb.addFunction();
		} else {
		
			//assume only single value list entry for now
			Object[] rg = (Object[])rangeArr[0];
			
			String type = getRangeType(kr);
			
			if (fname.equals("in") && !kr.isValueList(rg)) {
				Object lsign = rg[0];
				Object lval = rg[1];
				Object usign = rg[2];
				Object uval = rg[3];
						
				kb.addFunction(lsign.toString(),type,lval,true);
				kb.addFunction(usign.toString(),type,uval,true);
			} else {
				if (kr.isArithmeticFunction()) {
					Collection lval = (Collection)rg[0];
					String val = lval.iterator().next().toString();
					kb.addFunction(fname,type,val,false);
					
				} else {
					String functor = "{}";
					Collection lval = (Collection)rg[0];
					StringBuffer sb = new StringBuffer();
					int i=0;
					int num = lval.size();
					
					for (Iterator it=lval.iterator();it.hasNext();) {
						sb.append(it.next().toString());
						if (i<num-1) {
							sb.append(",");
						}
						
						i++;	
					}
					
					kb.addFunction(functor,type,sb.toString(),false);
					
					
				}
			}
		}
	}


	
	
	/**
	 * Non-numeric ranges give "string", numeric integer ranges give "integer", and other numeric
	 * ranges give "double".
	 */
	protected String getRangeType(KRange kr) {
		
		if (!kr.isNumeric()) {
			return "string";
		}
		
		if (kr.isInteger()){
			return "integer";	
		}
		
		return "double";
	}


	/**
	 * The "range" property may hold a KRange or a string. A string is reparsed on every call and
	 * not written back, and a parse failure is printed and yields null.
	 */
	protected KRange getKRange(GShape s) {
		if (s == null) {
			return null;
		}
		Object rangeObj = s.getPropertyObject("range");
		KRange kr = null;
		if (rangeObj != null) {
			if (rangeObj instanceof String) {
				//support existing schemes when initialised from script
				try {
					kr = KQueryParser.parseKExpression((String)rangeObj);
				}catch(Exception ex) {
					//dont expect to return null
					System.err.println("should not happen: invalid k-range definition "+ex.getMessage());
				}
			} else {
				kr = (KRange)rangeObj;
			}
		}
		return kr;
	}


	protected void setKRange(GShape s, KRange kr) {
	
		s.setPropertyObject("range",kr);
		
		
		
		
	}


	/**
	 * Clears the property, removes the drawn component named for this shape and redraws the graph;
	 * a null shape does nothing.
	 */
	protected void removeKRange(GShape s) {
		GraphUI gui = gviz.getActiveGraphUI();
		if (s == null) {
			return;
		}
		
		setKRange(s,null);
		String shapeName = getKRangeName(s);
		gviz.removeShapeContext(gui,s,shapeName);
		update();
		
	}
	
	/**
	 * Runtime parameters come from the app context when it is present; otherwise null is passed to
	 * updateGraph.
	 */
	private void update() {
		//update km graph to reflect the changes
		KQueryMain main = (KQueryMain)gviz.getAppContext();
		RuntimeParameters params = null;
		if (main != null) {
			params = main.getParameters();
		}
		GraphUI gui = gviz.getActiveGraphUI();
		GuiToolKit.updateGraph(gui,gviz,params);
	}


	/**
	 * A shape with ID 7 gives "krange7". Removal and drawing both use this name to find the
	 * shape's range component.
	 */
	private String getKRangeName(GShape s) {
		String shapeName = "krange"+s.getID();
		return shapeName;
	}


	protected void displayKRange(GShape s, String rangeDef) throws AutoMedException{
		
		
		GraphUI gui = gviz.getActiveGraphUI();
		
		
		
		
		// The previous component is removed before parsing. The property is set only at the end,
		// so a parse or script failure leaves the stored range as it was.
		if (s == null) {
			return;
		}
		
		String label = getKRangeName(s);
		String rid = "r1";
		
		//remove the previous range
		gviz.removeShapeContext(gui,s,label);
		
		//get the centre location of the shape
		Point p = s.getCenter();
		
		Properties defProps = gviz.getProperty();

		
		
		
		rangeDef=rangeDef.trim();
		KRange krange = null;
		krange = KQueryParser.parseKExpression(rangeDef);
		
		String fname = krange.getFunctionName();
		
		Script script = null;
		Object[][] rangeArr = krange.getRangeAsArr();

		if (rangeArr==null) {
			throw new AutoMedException("Failed to read range: "+rangeDef);
		} else {
		
			//for now support single value list entry
			Object[] ra = (Object[])rangeArr[0];
			
	
			s.getBound();
						
			double x0 = p.getX();
			double y0 = p.getY();
			
			Point p0 = new Point((int)x0,(int)y0);
			
			// A non-value-list "in" range needs at least four entries (two signs, two values) and
			// uses the binary script. Arithmetic functions use the arithmetic script, and
			// containsAny and containsAll use their own scripts. Every other function uses the
			// member script.
			if (fname.equals("in") && !krange.isValueList(ra)) {
				
				if (ra.length<4) {
					throw new AutoMedException("Invalid value range: "+rangeDef);
				}
				
				script = ScriptFactory.getKRangeBinaryScript(gui.getGraphics(),p0,label,rid,krange,defProps);
			
			} else if (krange.isArithmeticFunction()) {
				script = ScriptFactory.getKRangeArithmeticScript(gui.getGraphics(),p0,label,rid,krange,defProps);
			} else {
				if (fname.equals("containsAny")){
					script = ScriptFactory.getKRangeContainsScript(gui.getGraphics(),p0,label,rid,krange,defProps);
				} else if (fname.equals("containsAll")){
					script = ScriptFactory.getKRangeContainsAllScript(gui.getGraphics(),p0,label,rid,krange,defProps);
				} else {
					script = ScriptFactory.getKRangeMemberScript(gui.getGraphics(),p0,label,rid,krange,defProps);
				}
			}
			
			Properties shapeProps = script.getDefaultProperties();
			
			// The drawn result is cast to GraphComponent and given the script's bound. It is
			// grouped and made unselectable before being added to the shape's context.
			GraphComponent krs = (GraphComponent)gviz.drawScript(gui,s,script,shapeProps);
			
			krs.setBound(script.getBound());
			
			krs.setIsGrouped(true);
			krs.setIsSelectable(false);
			krs.setProperty("volatile", "false");
			
			gviz.addToShapeContext(gui,s,krs);
			
			setKRange(s,krange);
		}
	}
	
	

}
