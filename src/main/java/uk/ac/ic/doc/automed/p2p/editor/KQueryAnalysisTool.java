/*
 * Builds and drives a Swing panel for inspecting a query planner result: a plan tree, a list of
 * the schemas the query uses, a canvas of object-mapping tables for the chosen plan edge, and a
 * detailed list of the mappings picked from that canvas. analyseSearch stores the
 * QueryPlannerResult, takes the planner data model from the main tool's GraphViz and rebuilds the
 * tree. displayTopKQueries then fills the main tool's top-k table with one row per query mapping;
 * ticking a row's check box goes through QueryDisplayHandler to handleQuery, which runs the
 * "ViewQueryMapping" command. Mappings the user picks for a plan edge are stored as user data on
 * that edge in the planner model and removed again by removeUserData, clearTopK and resetTopK.
 * getUI must run before any method that reads the tree or the mapping canvas, because those
 * components are created only there.
 */
package uk.ac.ic.doc.automed.p2p.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.Util;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;
import uk.ac.ic.doc.automed.p2p.gui.MappingBrowserTool;
import uk.ac.ic.doc.automed.p2p.gui.ObjectList;
import uk.ac.ic.doc.automed.p2p.gui.framework.JGui;
import uk.ac.ic.doc.automed.p2p.gui.graph.CommonScreenHandler;
import uk.ac.ic.doc.automed.p2p.gui.graph.GCheckBox;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GTable;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.TableComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.TextBox;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;
import uk.ac.ic.doc.automed.p2p.qproc.model.ObjectMapping;
import uk.ac.ic.doc.automed.p2p.qproc.model.QueryMapping;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QueryPlannerResult;
import uk.ac.ic.doc.automed.p2p.util.IQLToolKit;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.ListMap;
import uk.ac.ic.doc.automed.util.cache.ObjectCache;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;
import uk.ac.ic.doc.automed.util.graph.impl.Graph;
import uk.ac.ic.doc.automed.util.graph.impl.HDMObject;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

/**
 * {@link KQueryAnalysisTool} is an analyser for visualizing:
 * 1. query results after initial search, 
 * 2. estimate query execution plan, 
 * 3. selecting mapping based to be executed based on object mapping statistics, 
 * 4. query results.
 * The different responsibilities for these functions are achieved by using {@link KQueryTree}, 
 * {@link Grouping}, and different {@link ActionListener}s. 
 */
public class KQueryAnalysisTool {

	/**
	 * Tree used to display the join plan. 
	 */
	protected KQueryTree qtree;

	/**
	 * which holds this component
	 */
	private KQueryMain main;

	/**
	 * The encapsulated view of the result of integration. 
	 */
	private QueryPlannerResult qpresult;
	
	/**
	 * Planner data model taken from the visualiser in analyseSearch; while it is still null, the
	 * methods that store or read per-edge user mappings do nothing.
	 */
	private uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel gmodel;

	final boolean executeQueryOnSelection = false;
	
	/**
	 * Object mapping statistics are displayed through this component
	 */
	private GraphUI mapDisplayCom;
	
	/**
	 * Details of selected mappings are displayed through this component
	 */
	private ObjectList mapDetailedView;
	
	/**
	 * Schemas in use by the query.
	 */
	private JList qschemaList;
	/**
	 * Root panel, built lazily by getUI; a null value means initUI has not run yet.
	 */
	private JPanel mainPanel;
	
	/**
	 * This holds the current join edge selected by user, and is used to support 
	 * event triggering.
	 */
	private Edge currentSelectedEdge;
	
	/**
	 * Peer names from setSelectedPeers, read by checkHighlightByPeer; null means no peer filter,
	 * and clearGUI resets it to null.
	 */
	private Collection selectedPeers;
	/**
	 * Schema names from setSelectedSchemas, read by checkHighlightBySchema; null means no schema
	 * filter, and clearGUI resets it to null.
	 */
	private Collection selectedSchemas;
	
	
	/** 
	 * default grouping of paired object mappings.
	 */
	private Grouping defGrouping; 

    /**
     * One row of ten empty strings, the same width as fullHeader.
     */
    private static final Object[][] emptyData = {{"","","","","","","","","",""}}; 
    
    /**
     * Column names of the full mapping table; getColumnIndex returns a name's position here, for
     * example "rank" gives 7.
     */
    private static final Object[] fullHeader = new String[]{"source obj", 
			 				   					   "target obj",  
			 				    				   "map type", 
			 				    				   "matches", 
			 				    				   "constraints", 
			 				    				   "source URL", 
			 				    				   "target URL",
			 				    				   "rank",
			 				    				   "extent size",
			 				    				   "top k"};

	/**
	 * Basic constructor
	 */
	public KQueryAnalysisTool(KQueryMain main){
		// Only stores the owning tool; no Swing component exists until getUI calls initUI.
		this.main = main;
	}
	
	/**
	 * Lays out the panel as two vertical splits: the upper part holds the plan tree and the schema
	 * list side by side, and the lower part holds the mapping canvas above the detailed mapping
	 * view. It ends by creating defGrouping, which setSelectedEdge passes to displayEdgeMapping.
	 */
	protected void initUI(){
		int WIDTH = 100;
		mainPanel = new JPanel();
		
		qtree = new KQueryTree(new Dimension(WIDTH, 200));
		
		// A single click on a Schema entry makes it the selected schema in qpresult; a double
		// click asks main to show it. When the clicked entry is not a Schema, such as the
		// empty-string placeholder that clearGUI puts in the list, showSchema receives null.
		MouseListener slistHandler = new MouseAdapter(){
			public void mouseClicked(MouseEvent me){
				Object src = me.getSource();
				if (src.equals(qschemaList)){
					Object sel = qschemaList.getSelectedValue();
					uk.ac.ic.doc.automed.reps.Schema s = (sel instanceof uk.ac.ic.doc.automed.reps.Schema)?
							(uk.ac.ic.doc.automed.reps.Schema) sel: null;
					if (s!=null&&qpresult!=null){
						qpresult.setSelectedSchema(s);
					}
					
					// AWT reports a double click as one event with count 1 followed by one with
					// count 2, so setSelectedSchema has already run before showSchema is called.
					int c = me.getClickCount();
					if (c==2){
						main.showSchema(s);
					}
				}
			}
		};
		
		qschemaList = new JList();
		// Two visible rows set the preferred height of the list's scroll pane.
		qschemaList.setVisibleRowCount(2);
		qschemaList.addMouseListener(slistHandler);
		
		// Must run before the scroll pane below is built, since the JScrollPane wraps whatever
		// mapDisplayCom holds at that moment.
		prepareMappingDisplayComponent();
		
		JScrollPane tblJoinPane = new JScrollPane(mapDisplayCom);
		tblJoinPane.setPreferredSize(new Dimension(WIDTH, 100));
		
		MappingBrowserTool mbt = new MappingBrowserTool(main);
		// The mapping browser's UI is reused as the detailed view and is cast to ObjectList so
		// that displayMappings can fill it.
		mapDetailedView = (ObjectList) mbt.getUI(null, false);
		
		JScrollPane tblSchemaPane = null;
		// If the browser returns no view, tblSchemaPane stays null and the lower split gets null
		// as its bottom component.
		if (mapDetailedView!=null){
			JComponent c = ((JGui)mapDetailedView).getContentComponent(false);
			tblSchemaPane = new JScrollPane(c);
			tblSchemaPane.setPreferredSize(new Dimension(WIDTH, 30));			
		}
		
		mainPanel.setLayout(new BorderLayout());
		// the upper area of interface contains join tree and schema list
		
		JPanel top = new JPanel();
		// One row with two columns, a 5-pixel horizontal gap and a 1-pixel vertical gap, so the
		// plan tree and the schema list get equal widths.
		GridLayout glout = new GridLayout(1, 2, 5, 1);
		top.setLayout(glout);
		
		// join plan
		top.add(qtree);
		
		// schema list 		
		JPanel slp = new JPanel(new GridBagLayout());
		JLabel slistLabel = new JLabel("Schemas in use:");
		
		// The label sits in row 0 and stretches horizontally only; the list below gets weighty 1.0
		// and fill BOTH, so it takes all of the extra height.
		GridBagConstraints c1 = new GridBagConstraints();
		c1.weightx = 1.0;
		c1.insets = new Insets(10, 0, 10, 0); // vertical padding
		c1.gridx = 0;
		c1.gridy = 0;
		c1.fill = GridBagConstraints.HORIZONTAL;
		slp.add(slistLabel, c1);
		
		GridBagConstraints c2 = new GridBagConstraints();
		c2.weightx = 1.0;
		c2.weighty = 1.0;
		c2.gridx = 0;
		c2.gridy = 1;
		c2.fill = GridBagConstraints.BOTH;
		JScrollPane qslistPane = new JScrollPane(qschemaList);
		
		slp.add(qslistPane,c2);
		
		top.add(slp);		
	
		JSplitPane botSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT,  
					tblJoinPane, // top component for join info
					tblSchemaPane // bottom component for schema info
					);
		botSplit.setResizeWeight(0.1); // lower part takes most of the extra space
		botSplit.setOneTouchExpandable(true);
		botSplit.setContinuousLayout(true);
		botSplit.setDividerLocation(-1);
		
		JSplitPane jsplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
											top, 
											botSplit
											);
		jsplit.setResizeWeight(0.1); // lower part takes most of the extra space
		jsplit.setOneTouchExpandable(true);
		jsplit.setContinuousLayout(true);
		jsplit.setDividerLocation(-1);
		
		mainPanel.add(jsplit);
		// Level-0 grouping by source/target pair, the default used whenever a tree selection
		// triggers displayEdgeMapping.
		defGrouping = new Grouping(0, Grouping.GROUP_BY_PAIR);
	}

	/**
	 * If not present, create the component displaying the object mappings
	 * of the selected edge.
	 */
	private void prepareMappingDisplayComponent() {
		// The canvas is created once and reused for every edge; displayEdgeMapping clears it
		// instead of replacing it, so the scroll pane built in initUI stays valid.
		if (mapDisplayCom==null){
			mapDisplayCom = (GraphUI) 
					main.getGraphViz().createGraphUIInstance("MappingTable", "GComponent.properties", false);		
			
		}
	}

	/**
	 * Get GUI interface of this tool
	 * 
	 * @return interface
	 */
	public JComponent getUI(){
		// Builds the UI on the first call only; later calls return the same panel.
		if (mainPanel ==null){
			initUI();
		}
		
		return mainPanel;
	}

	/**
	 * A null result is ignored and the previous result, model and tree are kept. Otherwise the
	 * model is cast to QPlannerDataModel and the tree is rebuilt from the new query graph.
	 */
	public void analyseSearch(QueryPlannerResult qpresult){
		if (qpresult!=null){
			this.qpresult = qpresult;
			gmodel = (uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel) 
						this.main.getGraphViz().getModel();
			updateTreeView();
		}
	}
	
	/**
	 * Replaces only the stored result; the plan tree and gmodel are left as they are.
	 */
	public void analyseIntegration(QueryPlannerResult qpresult){
		if (qpresult!=null){
			this.qpresult = qpresult;
		}
	}
	
	/**
	 * The edge is not passed in: findMapping resolves it from the current tree selection, and the
	 * null edge makes the overload below fall back to getSelectedKEdge. The found mapping is
	 * returned even when it is null, in which case nothing is stored.
	 */
	public ObjectMapping setUserSelectedMapping(String sourceObj, 
			String targetObj, String sourceURL, String targetURL, boolean display){
		ObjectMapping selectedMapping = findMapping(sourceObj, targetObj, sourceURL, targetURL); 
		setUserSelectedMapping(null, selectedMapping, display);
		return selectedMapping;
	}
	
	/**
	 * Looks a mapping up by the string form of its id and takes the first element of the
	 * collection returned. The recursive-looking call passes an ObjectMapping, so it dispatches to
	 * the overload below and does not loop.
	 */
	public void setUserSelectedMapping(Edge edge, Object omapID, boolean display){
		if (qpresult!=null&&!qpresult.isEmpty()){
			ObjectMapping omap = null;
	
			String mid = omapID.toString();
			Collection c = qpresult.getMappings(edge, mid);
			if (c!=null){
				omap = (ObjectMapping) c.iterator().next();
				setUserSelectedMapping(edge, omap, display);
			}
			else{
				System.err.println("Could not find mapping "+omapID);
			}
		}
	}

	/**
	 * A null edge is replaced by the plan edge selected in the tree. The mapping is stored as the
	 * edge's user data; with display set, the edge's shape is also selected in the graph and main
	 * is asked to show the mapping under the edge id in string form.
	 */
	public void setUserSelectedMapping(Edge edge, ObjectMapping selectedMapping, boolean display) {
		if (edge==null)
			edge = getSelectedKEdge();
		if (selectedMapping!=null && edge!=null){
			if (gmodel!=null){
				GraphViz gviz = this.main.getGraphViz();
				gmodel.setUserDataByEdge(edge, selectedMapping);
				
				if (display){
					// set selected shape
					String eid = "" + edge.getID();
					GShape shape = gviz.searchShapeByObject(edge);
					main.getGraphViz().setSelectedShape(shape);
					
					main.displayUserMapping(eid);
				}
			}
		}
	}

	/**
	 * Mirrors the id-based setUserSelectedMapping: it resolves the first mapping for the id and
	 * hands it to removeMapping on the main graph GUI.
	 */
	public void removeUserSelectedMapping(Edge edge, Object omapID){
		if (qpresult!=null&&!qpresult.isEmpty()){
			ObjectMapping omap = null;
	
			String mid = omapID.toString();
			Collection c = qpresult.getMappings(edge, mid);
			if (c!=null){
				omap = (ObjectMapping) c.iterator().next();
				removeMapping(main.getGraphViz().getGraphGUI(), edge, omap);
			}
			else{
				System.err.println("Could not find mapping "+omapID);
			}
		}
	}

	/**
	 * Removes a mapping in two places, the edge's user data in gmodel and the mapping's shape
	 * context in the graph GUI, and logs each one it cannot find. It then deselects the edge's
	 * shape. It does nothing while qpresult is null or empty or gmodel is null.
	 */
	public void removeMapping(uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI gui, 
							Edge edge, ObjectMapping omap) {
		if (qpresult!=null&&!qpresult.isEmpty()){
			if (omap!=null){
				GraphViz gviz = this.main.getGraphViz();
				if (gmodel!=null){
					GShape shape = this.main.getGraphViz().searchShapeByObject(omap);
					Object removedObj = gmodel.removeUserDataByEdge(edge, omap);
					GShape removedShape = this.main.getGraphViz().removeShapeContext(gui, edge, shape.getID());
					if (removedObj==null){
						System.err.println("could not find mapping object for edge "+edge);
					}
					if (removedShape==null){
						System.err.println("could not find mapping shape for mapping object "+
								omap.getID()+" (shapeID="+shape.getID()+")");
					}
					GShape s = gviz.searchShapeByObject(edge);
					this.main.getGraphViz().deselectShape(s);
				}
			}
		}
		
	}

	/**
	 * Walks every edge of the planner model's graph, which is cast to GTree, and removes all
	 * user-selected mappings from each one.
	 */
	public void removeUserData() {
		if (gmodel!=null){
			GTree t = (GTree) gmodel.getGraphData();
			if (t!=null){
				Iterator eit = t.edgeIterator();
				while(eit.hasNext()){
					Edge edge = (Edge) eit.next();
					this.removeUserSelectedMapping(edge);
				}
			}
		}
		
	}

	/**
	 * Removes each mapping recorded for the edge; a null list means the edge has none.
	 */
	public void removeUserSelectedMapping(Edge edge) {
		if (qpresult!=null&&!qpresult.isEmpty()){
			List umappings = (List) getUserSelectedMappings(edge);
			GraphUI gui = main.getGraphViz().getGraphGUI();
			
			if (umappings!=null){
				for (int i=0;i<umappings.size();i++){
					ObjectMapping omap = (ObjectMapping) umappings.get(i);
					removeMapping(gui, edge, omap);
				}
			}
		}
	}
	
	/**
	 * The edge comes from the tree selection as the edge from the selected node's parent to the
	 * node, looked up by their labels in the query graph. The edge's mappings are then scanned in
	 * order and the first one matching all four strings wins. The result is null when nothing or
	 * only the root is selected, or when no mapping matches. qtree must exist, so getUI has to
	 * have run.
	 */
	public ObjectMapping findMapping(String sourceObj, String targetObj, String sourceURL, String targetURL){
		ObjectMapping selectedMapping = null;
		if (qpresult!=null){
			JTree tree = qtree.getTree();
			DefaultMutableTreeNode node = 
				(DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
			Edge selectedEdge = null;
			if (node!=null){
				DefaultMutableTreeNode p = (DefaultMutableTreeNode) node.getParent();
				if (p!=null){
					String snode = node.getUserObject() + "";
					String sp = p.getUserObject() + "";
					
					Graph qgraph = qpresult.getQueryGraph();
					Node n = qgraph.getNode(snode);
					Node np = qgraph.getNode(sp);
					selectedEdge = (Edge) qgraph.getEdge(np, n);
				}
			}
			if (selectedEdge!=null){
				// Goes through lookUpMappings, so the edge's mappings are fetched once and cached
				// in qpresult.
				Set mappings = (Set) lookUpMappings(selectedEdge);
				Iterator mpit = mappings.iterator();
				while (mpit.hasNext()){
					ObjectMapping omap = (ObjectMapping) mpit.next();
					if (omap.getSourceSchemeDef().equals(sourceObj) &&
						omap.getTargetSchemeDef().equals(targetObj)&&
							omap.getSourcePrefix().equals(sourceURL)&&
							omap.getTargetPrefix().equals(targetURL)){
						selectedMapping = omap;
						break;
					}
				}
			}
		}
		return selectedMapping;
	}

	/**
	 * Select the tree node of given edge and display the mappings of the edge.
	 * 
	 * @param edge
	 */
	protected void setSelectedEdge(Edge edge) {
		// Searches the tree depth first with an explicit stack, starting from the root and
		// skipping the root itself, which has no parent. A node matches when its label and its
		// parent's label equal the edge's two endpoints in either order. The first match is
		// selected and its mappings are drawn, and the break ends the whole search.
		if (qtree!=null){
			JTree tree = qtree.getTree();
			TreeModel tm = tree.getModel();
			
			Object snode = edge.getSource().getData();
			Object tnode = edge.getTarget().getData();
			
			if (tm!= null){
				DefaultMutableTreeNode root = (DefaultMutableTreeNode) tm.getRoot();
				Stack processed = new Stack();
				processed.push(root);
				while(processed.size()>0){
					DefaultMutableTreeNode n = (DefaultMutableTreeNode) 
												processed.pop();
					if (!n.equals(root)){
						DefaultMutableTreeNode p = (DefaultMutableTreeNode) 
													n.getParent();
						
						Object ndata = n.getUserObject();
						Object pdata = p.getUserObject();
						
						if ( (snode.equals(ndata)&&tnode.equals(pdata))||
								(snode.equals(pdata)&&tnode.equals(ndata))	){
							TreePath tp = new TreePath(n.getPath());
							tree.setSelectionPath(tp);
							
							Edge selectedEdge = null;
							if (qpresult!=null&&!qpresult.isEmpty()){
								// The casts hold because updateTreeView and updateQTree give every
								// tree node a String label.
								selectedEdge = qpresult.getQueryGraph().getUndirectedEdge((String)ndata, (String)pdata);
							}
							if (selectedEdge!=null){
								displayEdgeMapping(selectedEdge, defGrouping);
							}
							break;
						}
					}
					for (int i=0;i<n.getChildCount();i++){
						processed.add(n.getChildAt(i));
					}
				}
			}
		}
	}

	/**
	 * Stores the filter and repaints the mapping canvas.
	 */
	public void setSelectedPeers(Collection peerNames){
		selectedPeers = peerNames;
		update();
	}
	
	/**
	 * Stores the filter and repaints the mapping canvas.
	 */
	public void setSelectedSchemas(Collection schemaNames){
		selectedSchemas = schemaNames;
		update();
	}

	/**
	 * Only repaints the canvas content; no table is rebuilt, so any change in what is drawn has to
	 * come from the paint code.
	 */
	private void update() {
		if (mapDisplayCom!=null){
			JComponent c = ((JGui)mapDisplayCom).getContentComponent(false);
			c.repaint();
		}
	}

	/**
	 * Get column index of given parameter in the table header.
	 */
	private int getColumnIndex(String colName){
		// Returns the position of the first equal header name, or -1 when the name is not in
		// fullHeader.
		for (int i=0;i<fullHeader.length;i++){
			if (fullHeader[i].equals(colName)){
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Each case {@link Grouping} holds a list of grouping criteria.
	 * The index of a criterion in the list is denoted as its level in the grouping. A criterion
	 * is represented as a String. a number of constants are provided
	 * for ease of notation.
	 */
	class Grouping{
		public static final String GROUP_BY_PEER = "gbpeer";
		public static final String GROUP_BY_NULL = "gbnull";
		public static final String GROUP_BY_SCHEMA = "gbschema";
		public static final String GROUP_BY_PAIR = "gbpair";
		
		/** Map by integer key */
		private TreeMap map;
		int level = -1; 
		
		/**
		 * Create grouping with the first grouping criterion.
		 * @param level0 level of the first criterion
		 * @param groupName grouping criterion
		 */
		public Grouping(int level0, String groupName){
			// Stores the first criterion under level0, which becomes the current level.
			map = new TreeMap();
			this.level = level0;
			map.put(new Integer(level0), groupName);
		}
		
		/** chain grouping criterion together */
		public Grouping AND(String groupName){
			// Puts the criterion one level above the last one and returns this for chaining; for
			// example, new Grouping(0, GROUP_BY_PAIR).AND(GROUP_BY_PEER) stores the pair criterion
			// at 0 and the peer criterion at 1.
			level++;
			map.put(new Integer(level), groupName);
			return this;
		}
		
		/**
		 * Test if criterion of given level matches given name. 
		 * {@link String#equals(Object)} is used in the matching.
		 */
		public boolean is(int level, String groupName){
			// A level with no criterion gives false, as does a different name.
			String g = (String) map.get(new Integer(level));
			if (g!=null){
				if (g.equals(groupName)){
					return true;
				}
			}
			return false;
		}
	}
	

	
	/**
	 * Display a top-k query with its rank.
	 * 
	 * @param q
	 * @param index
	 * @param selected
	 */
	public void displayTopKQuery(QueryMapping q, int index, boolean selected){
		// Returns early without a result or a list of query mappings. The first call on an empty
		// table builds the header and the first row; each later call appends one row in the same
		// column order: check box, one summary shape per query-graph edge, then the rank text. A
		// selected query becomes the current query mapping and is shown before its row is added.
		if (qpresult==null){
			return;
		}
		
		List queries = qpresult.getQueryMappings();
		
		if (queries==null){
			return;
		}
		
		// The handler must exist before handleQuery runs just below, because handleQuery reuses
		// the handler's event object.
		if (queryDisplayHandler==null){
			queryDisplayHandler = new QueryDisplayHandler();
		}

		if (selected){
			qpresult.setCurrentQueryMapping(q);
			handleQuery(q);
		}
		
		if (rankTextHandler==null){
			rankTextHandler = new RankTextHandler();
		}
		
		GTable topKTable = this.main.getTopKTable();
		Properties props = topKTable.getProperties();
	
		String qid = q.getLabel();
		String qname = qid;
		// A non-negative index gives the row label, for example index 3 gives "3"; a negative
		// index falls back to the query's label.
		String qlabel = (index>=0)? (index+""): qname;
		
		List edges = qpresult.getQueryGraph().getEdges();
		String empty = "";
		GShape mappingSummary = null;
		String rankStr = q.getRank()+"";
		GShape rankObj = new TextBox(rankStr, rankStr, null, null, props);
		rankObj.setHandlerObject(rankTextHandler);
		
		// Data is passed column by column: each inner Vector is one column holding this first
		// row's cell. The header is an empty cell over the check boxes, one HDM string per edge,
		// and finally "rank".
		if (topKTable.isEmpty()){
			Vector columns = new Vector();
			Vector header = new Vector();
			header.add(new TextBox(empty, empty, null, null, props));
			Vector c0 = new Vector();
			GCheckBox chkc = new GCheckBox(qlabel, qname, qid, null, null, props);
			chkc.setIsMovable(false);
			chkc.setHandlerObject(queryDisplayHandler);
			if (selected){
				chkc.setIsSelected(true);
				queryDisplayHandler.addSelected(chkc);
			}
			c0.add(chkc);
			
			columns.add(c0);
			
			// make header
			Iterator eit = edges.iterator();
			while(eit.hasNext()){
				Edge e = (Edge) eit.next();
				String h = e.getHDMString();
				header.add(new TextBox(h, h, null, null, props));
				Vector c = new Vector();
				columns.add(c);
				
				mappingSummary = getMappingSummaryShape(e, q, 
											(GraphUI)topKTable.getUI(), 
													props); 
				mappingSummary.setIsMovable(false);
				c.add(mappingSummary);
			}
			header.add(new TextBox("rank", null, null, props));
			
			Vector cr = new Vector();
			cr.add(rankObj);
			columns.add(cr);
			
			topKTable.setData(header, columns);
		}
		else{
			// Later rows must keep the header's column order, which holds as long as getEdges
			// returns the edges in the same order as on the first call.
			Vector row = new Vector();
			GCheckBox chkq = new GCheckBox(qlabel, qname, qid, null, null, props);
			chkq.setIsMovable(false);
			chkq.setHandlerObject(queryDisplayHandler);
			if (selected){
				chkq.setIsSelected(true);
				queryDisplayHandler.addSelected(chkq);
			}
			row.add(chkq);

			
			Iterator eit = edges.iterator();
			while (eit.hasNext()){
				Edge e = (Edge) eit.next();
				mappingSummary = getMappingSummaryShape(e, q, 
											(GraphUI)topKTable.getUI(), 
												props); 
				row.add(mappingSummary);
			}
			
			row.add(rankObj);
			topKTable.addRow(row);
		}
	}
	
	/**
	 * Get shape with the mapped source and target objects of given edge in given query mapping.
	 * 
	 * @param kedge
	 * @param qmap
	 * @param drawingCanvas
	 * @param props
	 * @return table shape with the mapping summary
	 */
	public GShape getMappingSummaryShape(Edge kedge, QueryMapping qmap, 
								GraphUI drawingCanvas, 
									Properties props){
		// Draws a three-column table on the given canvas: the source node's object names and
		// schema, a dotted connector, then the target node's names and schema. A node with no
		// object in the query mapping shows the text "null". With a null header, only the data
		// rows are drawn.
		GShape shape = null;
		String nu = "null";
		Vector cols = new Vector();
		Vector col1 = new Vector();
		Vector col2 = new Vector();
		Vector col3 = new Vector();
		cols.add(col1);
		cols.add(col2);
		cols.add(col3);
		Vector header = null;
		GraphViz gviz = main.getGraphViz();
		
		Node s = kedge.getSource();
		Node t = kedge.getTarget();
		
		HDMObject soo = qmap.getK2O(s);
		HDMObject too = qmap.getK2O(t);

		String tol = "null";
		String tpl = "null";
		String sol = "null";
		String spl = "null";
		if (too!=null){
			tol = too.getSchemeNamesString(false);
			tpl = too.getSchema();
		}

		if (soo!=null){
			sol = soo.getSchemeNamesString(false);
			spl = soo.getSchema();
		}
		GShape so = new TextBox(sol, sol, null, null, props);
		GShape to = new TextBox(tol, tol, null, null, props);
		GShape sp = new TextBox(spl, spl, null, null, props);
		GShape tp = new TextBox(tpl, tpl, null, null, props);
		GShape dline = new TextBox(".....", sol, null, null, props);
		
		so.setIsMovable(false);
		to.setIsMovable(false);
		sp.setIsMovable(false);
		tp.setIsMovable(false);

		col1.add(so);
		col1.add(sp);
		col2.add(dline);
		col3.add(to);
		col3.add(tp);
		
		shape = gviz.drawTable(drawingCanvas, null, null, 
						null, header, cols, props);	
		
		return shape;
	}

	/**
	 * Keeps the check boxes currently ticked in the top-k table and a data cache named "kquery".
	 * The field ge is one reusable event whose source handleQuery replaces with each query mapping
	 * before passing it to the view command.
	 */
	class QueryDisplayHandler implements ActionListener {
		private Collection selected;
		private final int cacheMode = ObjectCache.MODE_DATA;
		private ObjectCache queryCache;
		private ActionEvent ge;
		
		public QueryDisplayHandler(){
			selected = new ArrayList();
			queryCache = ObjectCache.getInstance("kquery");
			ge = new ActionEvent("", 12, null);
		}
		
		private void addSelected(Object shape){
			selected.add(shape);
		}
		
		/**
		 * Holding Shift while ticking adds the query to the selection. Without Shift, every query
		 * ticked earlier is cleared first: its shape is removed, its cache entry is evicted and
		 * its box is unticked. Unticking a box removes its query from the selection and clears its
		 * display. The Shift state is read from the screen handler of the active graph UI.
		 */
		public void actionPerformed(ActionEvent e) {
			GShape shape = (GShape) e.getSource();
			GTable topKTable = main.getTopKTable();
			GraphViz gviz = main.getGraphViz();
			GraphUI gui = gviz.getActiveGraphUI();
			
			CommonScreenHandler shandler = gviz.getGUIHandler(gui);
			boolean shiftKey = shandler.isShiftDown();
			
			GCheckBox chk = (GCheckBox) shape;
			String qid = (String) chk.getValue();
			QueryMapping qmap = qpresult.getQueryMapping(qid);
			
			if (chk.isSelected()){
				// Example: with boxes 1 and 2 ticked, a click on box 3 without Shift clears 1 and
				// 2 and leaves only box 3 selected.
				if (!selected.isEmpty()&&!shiftKey){
					Iterator it = selected.iterator();
					while(it.hasNext()){
						GCheckBox s = (GCheckBox) it.next();
						
						String id = (String) s.getValue();
						QueryMapping q = qpresult.getQueryMapping(id);
						
						if (q!=null){
							clearQuerySelection(q);
						}
						
						if (queryCache!=null){
							queryCache.remove(cacheMode, id);
						}
						
						s.setIsSelected(false);
					}
					
					selected.clear();
				}
				selected.add(chk);
				
				qpresult.setCurrentQueryMapping(qmap);
				handleQuery(qmap);
			}
			else{
				selected.remove(chk);
				clearQuerySelection(qmap);
			}
		}
		
		/**
		 * Empties the selection list and the whole cache; the check boxes themselves keep their
		 * ticked state.
		 */
		void clear(){
			selected.clear();
			if (queryCache!=null){
				queryCache.clear();
			}
		}
	}
	
	/**
	 * A click on a rank cell finds that cell's row, takes the query id from the check box in
	 * column 0 (the layout built by displayTopKQuery) and draws a note with the rank at the cell's
	 * bottom-right point.
	 */
	class RankTextHandler implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			GTable topKTable = main.getTopKTable();
			GraphViz gviz = main.getGraphViz();
			GraphUI gui = (GraphUI) topKTable.getUI();
			
			GShape shape = (GShape) e.getSource();
			
			if (shape!=null&&qpresult!=null){
				GTable.TableStruct[] rowCol = topKTable.getRowColumn(shape);
				if (rowCol!=null){
					GTable.Row r = (GTable.Row) rowCol[0];
					GCheckBox chk = (GCheckBox) r.getElement(0);
					String qid = (String) chk.getValue();
					QueryMapping q = qpresult.getQueryMapping(qid);
					
					if (q!=null){
						String rstr = q.getRank()+"";
						gviz.drawNote(gui, shape.getBrPoint(), rstr, true);
					}
				}
			} // end if shape!=null
		}
	}
	
	private QueryDisplayHandler queryDisplayHandler;
	private RankTextHandler rankTextHandler;
	
	/**
	 * Removes the query mapping's shape from the main graph GUI, clears main's data table and
	 * clears all user data in gmodel, so analyseSearch must already have set gmodel.
	 */
	private void clearQuerySelection(QueryMapping qmap){
		GraphViz gviz = main.getGraphViz(); 
		GraphUI gui = gviz.getGraphGUI();
		GShape shape = gviz.searchShapeByObject(gui, qmap);
		if (shape!=null){
			gviz.removeShape(gui, shape);
		}
		else{
			System.err.println("Could not find query mapping shape for query mapping "+qmap.getID());
		}
		
		main.clearDataTable();
		gmodel.clearUserData();
	}

	/**
	 * Runs the "ViewQueryMapping" command on the main graph GUI with the query mapping as the
	 * event source, then resets the schema and peer colours.
	 */
	private void handleQuery(QueryMapping qmap){
		GraphViz gviz = main.getGraphViz();
		GraphUI mainUI = gviz.getGraphGUI();
		GCommand vcmd = gviz.getCommandFactory(mainUI).getCommand(GraphUI.class, 
					"ViewQueryMapping");
		
		queryDisplayHandler.ge.setSource(qmap);
		
		vcmd.actionPerformed(queryDisplayHandler.ge);
		
		GuiToolKit.resetSchemaAndPeerColors(gviz, mainUI);
	}
	
	/**
	 * Display all query paths (top k)
	 */
	public void displayTopKQueries(){
		// Rows are numbered from 1 and only the first query mapping is ticked and shown; for
		// example, three queries give rows 1, 2 and 3 with row 1 selected.
		if (qpresult==null){
			return;
		}

		List queries = qpresult.getQueryMappings();
		if (queries==null){
			return;
		}
		
		Iterator it = queries.iterator();
		int index = 1;
		boolean select = false; 
		while (it.hasNext()){
			QueryMapping qmap = (QueryMapping) it.next();
			if (!select){
				select = true;
				displayTopKQuery(qmap, index, true);
			}
			else
				displayTopKQuery(qmap, index, false);
			index++;
		}
	}
	
	/**
	 * Shared handler for every peer check box on the mapping canvas, created on the first call to
	 * displayEdgeMapping.
	 */
	private ActionListener peerChkBoxHandler;
	
	/**
	 * Display object mappings of selected edge
	 * 
	 * @param selectedEdge
	 * @param grp
	 */
	private void displayEdgeMapping(Edge selectedEdge, Grouping grp){
		// Draws nothing when the edge equals the one already shown, so selecting it again keeps
		// the current canvas; clearGUI resets currentSelectedEdge to allow a redraw. Mappings are
		// grouped by schema and scheme of both ends, and each group becomes an outer table holding
		// a source-peer table and a target-peer table. The groups are stacked vertically starting
		// at (30, 30).
		if (currentSelectedEdge==null||
				(currentSelectedEdge!=null&&
					!currentSelectedEdge.equals(selectedEdge))){
			if (peerChkBoxHandler==null){
				peerChkBoxHandler= new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						GShape shape = (GShape) e.getSource();
						handleDataPeerSelectionEvent(mapDisplayCom, shape);
					}
				};
			}

			Collection mappings = lookUpMappings(selectedEdge);
			
			// get user selected mappings
			Collection umappings = getUserSelectedMappings(selectedEdge);
			
			if (mappings!=null){	
				mapDisplayCom.clear(false);
				
				mapDisplayCom.setLabel("K-edge: "+selectedEdge.getHDMString());
				
				Properties props = mapDisplayCom.getProperties();
				
				ListMap l0Map = new ListMap("");
				Iterator mit = mappings.iterator();
				while(mit.hasNext()){
					ObjectMapping omap = (ObjectMapping) mit.next();
					String src = omap.getSourceSchemeName();
					String tgt = omap.getTargetSchemeName();
					String ss = omap.getSourceObj().getSchema();
					String ts = omap.getTargetObj().getSchema();
					// The group key has the form
					// sourceSchema:sourceScheme;targetSchema:targetScheme, for example
					// "s1:dept;s2:department". Later splits on ';' and ':' rely on names that
					// contain neither character.
					String pair = ss+":"+src+";"+ts+":"+tgt;
					
					Collection pmap = (Collection) l0Map.get(pair);
					if (pmap==null){
						pmap = new ArrayList();
						l0Map.put(pair, pmap);
					}
					pmap.add(omap);
				}
				
					// pair table
					double tmpX = 30;
					double tmpY = 30;
					Iterator sit = l0Map.keySet().iterator();
					while(sit.hasNext()){
						String pairName = (String) sit.next();
						String[] pitems  = pairName.split(";");
						String sn = pitems[0];
						String tn = pitems[1];
						Vector headers1 = new Vector();
						Vector headers2 = new Vector();
						
						GShape sh = new TextBox(sn, sn, null, null, props);
						sh.getColor().setBgColor(Color.ORANGE);
						sh.getColor().setFgColor(Color.BLUE);
						sh.setIsMovable(false);
						headers1.add(sh);
						
						GShape th = new TextBox(tn, tn, null, null, props);
						th.getColor().setBgColor(Color.ORANGE);
						th.getColor().setFgColor(Color.BLUE);
						th.setIsMovable(false);
						headers2.add(th);

						Collection objs = (Collection) l0Map.get(pairName);
						TableComponent stc = null, ttc = null;
						Vector stcollist = new Vector();
						Vector ttcollist = new Vector();
						
						Stack speers = new Stack();
						Stack tpeers = new Stack();
						
						Iterator oit = objs.iterator();
						while(oit.hasNext()){
							ObjectMapping omap = (ObjectMapping) oit.next();
							String sp = omap.getSourceObj().getPeer();
							String tp = omap.getTargetObj().getPeer();
							String rank = omap.getRank()+"";
							
							// The stacks keep one check box per distinct peer, and the rank shown
							// is that of the first mapping seen for the peer; for example, p1 with
							// rank 0.8 and then p1 with rank 0.5 gives a single box "p1; rank:
							// 0.8".
							if (!speers.contains(sp)){
								speers.push(sp);
								GShape pshape = new GCheckBox(sp+"; rank: "+rank, sp, sp, null, null, props);
								pshape.setHandlerObject(peerChkBoxHandler);
								pshape.setIsMovable(false);
								stcollist.add(pshape);
							}
							
							if (!tpeers.contains(tp)){
								tpeers.push(tp);
								GShape pshape =  new GCheckBox(tp+"; rank: "+rank, tp, tp, null, null, props);
								pshape.setHandlerObject(peerChkBoxHandler);
								pshape.setIsMovable(false);
								ttcollist.add(pshape);
							}
						}
						
						// The source table is placed at p, and the outer table at p shifted 20
						// pixels up and to the left so that it encloses both peer tables.
						Point p = new Point((int)tmpX, (int)tmpY);
						Vector stcol = new Vector();
						stcol.add(stcollist);
						Vector ttcol = new Vector();
						ttcol.add(ttcollist);
						stc =  (TableComponent) main.getGraphViz().drawTable(mapDisplayCom, "MappingTable"+System.currentTimeMillis(), null, 
															p, null, headers1, stcol, props);
						stc.setIsMovable(false);
						
						ttc =  (TableComponent) main.getGraphViz().drawTable(mapDisplayCom, "MappingTable"+System.currentTimeMillis(), null, 
															null, headers2, ttcol, props);
						ttc.setIsMovable(false);
						
						Point op = new Point((int)(p.getX()-20), (int)(p.getY()-20));
						Vector outercol = new Vector();
						Vector oc1 = new Vector();
						Vector oc2 = new Vector();
						oc1.add(stc);
						oc2.add(ttc);
						outercol.add(oc1);
						outercol.add(oc2);
						TableComponent outert =  (TableComponent) main.getGraphViz().drawTable(mapDisplayCom, "MappingTable", null, 
								op, null, null, 
								outercol, props);
						
						stc.setIsSelectable(false);
						ttc.setIsSelectable(false);
						outert.setIsSelectable(false);
						
						// The next group starts 30 pixels below the bottom of this outer table.
						tmpY = tmpY+outert.getBound().getHeight()+30;
						
					} 

			} // end if mappings!=null
			
			// Recorded only after drawing, so the same-edge check above skips the next request for
			// this edge.
			currentSelectedEdge = selectedEdge;
		}
	}
	
	/**
	 * Climbs two containers from the clicked peer check box to its peer table and then to the
	 * outer pair table; the table in the other column is the opposite side. Here "source" means
	 * the clicked side, which can be the target column. For each ticked peer on the opposite side,
	 * the mappings between the two peers and objects are collected into a TreeSet and shown in the
	 * detailed view. The clicked box's own ticked state is not read.
	 */
	protected void handleDataPeerSelectionEvent(GraphUI gui, GShape shape){
		GraphViz gviz = main.getGraphViz();
		GCheckBox chkbox = (GCheckBox) shape;

		Collection shapes = gviz.searchContainerShape(gui, shape, TableComponent.class); 
		Collection mappings = null;
		if (shapes!=null){
			TableComponent tc = (TableComponent) shapes.iterator().next();

			Collection shapes2 = gviz.searchContainerShape(gui, tc, TableComponent.class);
			
			if (shapes2!=null){
				TableComponent pairTable = (TableComponent) shapes2.iterator().next();
				TableComponent ct1 = (TableComponent) pairTable.get(0, 0);
				TableComponent ct2 = (TableComponent) pairTable.get(0, 1);
				
				TableComponent other = null;
				
				if (ct1.equals(tc)){
					other = ct2;
				}
				else{
					other = ct1;
				}
				
				int numCol = other.getColumnCount();
				
				int numRow = other.getRowCount();
					
					// from data peer shape already knows the peer
					GShape sh = tc.getColumnHeader(0);
					// The column header carries the "schema:object" half of the group key built in
					// displayEdgeMapping, so the split below yields the schema first and the
					// object second.
					String sname = sh.getName();
					
					String sourcePeer = chkbox.getName();
					sourcePeer = (String) chkbox.getValue();
								
				    String[] hnameItems = sname.split(":");
				    
				    String sourceSchema = hnameItems[0];
				    String sourceObj = hnameItems[1];
					
						GShape nh = other.getColumnHeader(0);
						String tname = nh.getName();
						String[] tnameItems = tname.split(":");
						
						String targetSchema = tnameItems[0];
						String targetObj = tnameItems[1];
						mappings = new TreeSet();
						String targetPeer = null;
						// Column 0 of the opposite table holds its peer check boxes, one per row.
						for (int j=0;j<numRow;j++){
							GCheckBox cchk = (GCheckBox) other.get(j, 0);
							
							if (cchk.isSelected()){
								cchk.getName();
								targetPeer = (String) cchk.getValue();
								
								System.out.println("query mappings for pair: "+sname+";"+tname);
								Collection m = getMappings(sourceObj, 
															sourceSchema, 
															sourcePeer, 
																targetObj, 
																targetSchema, 
																targetPeer);
								if (m!=null){
									mappings.addAll(m);		
								}
							} // end if selected
						}
						// The peer and object names are HTML-escaped before they go into the
						// label, for example "p1:s1:dept &lt;-&gt; p2:s2:department".
						if (!mappings.isEmpty()){
							String label = "<b>Mappings for pair: <br>"+
							IQLToolKit.escapeHTML(sourcePeer+":"+sname)+
								" &lt;-&gt; "+
								IQLToolKit.escapeHTML(targetPeer+":"+tname)+ 
								"</b><hr><br>";
							
							displayMappings(label, mappings);
						} // end if mappings not empty
			}
		}
		else{
			System.err.println("could not find table component of shape "+shape);
		}
	}

	/**
	 * Replaces the detailed view's contents and tags it with the edge currently shown on the
	 * canvas.
	 */
	public void displayMappings(String label, Collection mappings){
		if (mapDetailedView!=null){
			mapDetailedView.clear();
			mapDetailedView.setID(currentSelectedEdge);
			mapDetailedView.setLabel(label);
			mapDetailedView.setModel(null, mappings);
		}
	}
	
	/**
	 * Rebuilds the tree from the query graph's root with toString labels and installs a new model,
	 * so any earlier tree selection is lost. The query graph must be a GTree with a root.
	 */
	private void updateTreeView(){
		if (qpresult!=null&&qtree!=null){
			GTree asgTree = (GTree) qpresult.getQueryGraph();	
			if (asgTree!=null){
				Node root = asgTree.getRoot();
				String rlabel = root.getData().toString();
				DefaultMutableTreeNode r = 
					new DefaultMutableTreeNode(rlabel);
				
				List children = asgTree.getOutNodes(root);
				if (children!=null){
					Iterator cit = children.iterator();
					while(cit.hasNext()){
						Node node = (Node) cit.next();
						updateQTree(node,
								r,
								asgTree);
					}
				}
				
				TreeModel tm = new DefaultTreeModel(r);
				qtree.setModel(tm);
			}
		}
	}
	


	/** 
	 * Get selected K edge in plan view by user. 
	 * @see #displayEdgeMapping(Edge, Grouping)
	 */
	private Edge getSelectedKEdge(){
		// The selected edge is found among the keys of the join map: its source label must equal
		// the parent node's label and its target label the selected node's label, so only the
		// parent-to-child direction matches. Selecting the root, or selecting nothing, gives null.
		if (qtree==null){
			return null;
		}
		
		if (qpresult==null){
			return null;
		}
		
		Map joinMap = qpresult.getJoinMap();
		
		JTree tree = qtree.getTree();
		GTree t = (GTree) qpresult.getQueryGraph();
		
		DefaultMutableTreeNode node = 
			(DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		
		if (node==null){
			return null;
		}
		
		DefaultMutableTreeNode p = (DefaultMutableTreeNode) node.getParent();

		Edge selectedEdge = null;
		if (p!=null){
			
			String snode = node.getUserObject() + "";
			String sp = p.getUserObject() + "";
			
			boolean found = false; 
			Iterator eit = joinMap.entrySet().iterator();
			while(eit.hasNext()&&!found){
				Map.Entry entry = (Map.Entry) eit.next();
				Edge edge = (Edge) entry.getKey();
				
				Node source = t.source(edge);
				Node target = t.target(edge);
				
				String skw = source.getData().toString();
				String tkw = target.getData().toString();

				if (skw.equals(sp)&&tkw.equals(snode)){
					found = true;
					selectedEdge = edge;
		        }
		            
				
			}
		}
		
		return selectedEdge;
	}

	/**
	 * Recursively update plan display to set up tree view (e.g. {@link KQueryTree})
	 * @param currentNode
	 * @param treeParent
	 * @param t
	 */
	private void updateQTree(Node currentNode, 
			DefaultMutableTreeNode treeParent, GTree t){
		// Adds this node under treeParent and then recurses into its out-nodes in list order.
		// Nothing records visited nodes, so the graph must have no cycles.
		String label = currentNode.getData().toString();

		DefaultMutableTreeNode n = 
			new DefaultMutableTreeNode(label);
		
		treeParent.add(n);
		
		List children = t.getOutNodes(currentNode);
		
		if (children!=null){
			Iterator cit = children.iterator();
			while(cit.hasNext()){
				Node node = (Node) cit.next();
				updateQTree(node, n, t);
			}
		}
	}

	public void executeUserMappings(boolean wrapSchemas) {
		throw new NotImplementedException("TODO");
	}
	
	private ActionListener getWrapSchemaListener(MenuPopUpHelper popup) {
		final Component outer = mainPanel;
		return new ActionListener () { 
			public void actionPerformed(ActionEvent ae) { 
			}
		}; 
	} 

	/**
	 * Wrap the schema given in an object URL of the form peerURL:schema
	 * (e.g. psup1_auto3:dept wraps schema dept from peer psup1).
	 * 
	 * @param objectURL
	 * @return wrapped schema
	 */
	public Schema wrapSchema(String objectURL){
		// The peer name is the part of the object URL's first item before the first underscore.
		// Option 0 is "yes"; "no", "cancel" or closing the dialog leave s null. An existing schema
		// of that name is retracted before it is wrapped again, and an AutoMedException is shown
		// through main while null is returned.
		Peer p = (Peer) Peer.getAutoMedPeer();
		
		String[] sourceItems = Util.split(objectURL, ":"); 
		
		String speerURL = sourceItems[0];
		String[] speerItems = Util.split(speerURL, "_");
		
		String sschema = sourceItems[1];
		
		Schema s = null;
		try {
			int confirm = 0;
			if (Schema.exists(sschema)){
				confirm = JOptionPane.showOptionDialog(mainPanel, 
								"Schema with name "+sschema+" already exists, overwrite?",
								"Wrap schema",
								JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE,
								null,
								new Object[]{"yes", "no", "cancel"}, 
								"no");
				
				if (confirm==0){
					Schema.retract(sschema);
					s = p.getSICP().wrapSchema(sschema, 
									new PeerDescription(speerItems[0], null));		
				}
			}
			else{
				confirm = JOptionPane.showOptionDialog(mainPanel, 
						"Wrap schema "+sschema+" from peer "+speerItems[0]+"?",
						"Wrap schema",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						new Object[]{"yes", "no", "cancel"}, 
						"no");

				if (confirm==0){
					s = p.getSICP().wrapSchema(sschema, 
									new PeerDescription(speerItems[0], null));		
				}
			}
			
		} catch (AutoMedException ex) {
			main.showException(ex);
		}
		
		return s;
	}
	
	/**
	 * Replaces the list's contents; a null array is ignored.
	 */
	protected void updateQuerySchemas(Schema[] schemas){
		if (qschemaList!=null && schemas!=null){
			qschemaList.setListData(schemas);
		}


	}
	
	/**
	 * Keeps the current entries that are Schemas still present in the repository, which drops the
	 * empty-string placeholder, and appends each new schema not already in the list by equals. For
	 * example, a list [A, B] where B no longer exists, plus new schemas [A, C], gives [A, C].
	 */
	public void addQuerySchemas(Schema[] schemas){
		if (qschemaList!=null && schemas!=null){
			ListModel m = qschemaList.getModel();
			Vector all = new Vector();
			for (int i=0;i<m.getSize();i++){
				Object obj = m.getElementAt(i);
				if (obj!=null && obj instanceof Schema){
					Schema s = (Schema) obj;
					if (Schema.exists(s.getName())){
						all.add(obj);
					}
				}
			}
			
			for (int i=0;i<schemas.length;i++){
				Schema s = schemas[i];
				if (!all.contains(s)){
					all.add(s);
				}
			}
			
			qschemaList.setListData(all);
		}
	}

	private ActionListener getExecuteMappingListener(MenuPopUpHelper popup) {
		final Component outer = mainPanel;
		return new ActionListener () { 
			public void actionPerformed(ActionEvent ae) { 
			}
		}; 
	} 

	public void executeMapping(ObjectMapping omap){
		throw new NotImplementedException("");
	}

	/**
	 * Display mapping selected by user
	 * 
	 * @param e
	 * @param omap
	 */
	public void setSelectedMapping(Edge e, ObjectMapping omap){
		// The mapping is stored as the edge's user data. If the edge is not the one selected in
		// the tree, setSelectedEdge selects it and draws its mappings; otherwise the mapping is
		// handed to highlightMapping.
		if (qpresult!=null){
			Edge se = getSelectedKEdge();
			boolean selected = se!=null && se.equals(e);
			
				if (omap!=null){
					if (gmodel!=null){
						gmodel.setUserDataByEdge(e, omap);
					}
					
					if (!selected){
						setSelectedEdge(e);
					}
					else{
						highlightMapping(omap);
					}
				}
		}
	}

	/**
	 * The map's values must be Sets of ObjectMapping; the first mapping over all entries that
	 * matches all four strings is returned, or null when none does.
	 */
	public ObjectMapping lookUpMapping(Map map, String sourceObj, String targetObj, 
								String sourceURL, String targetURL){
		
		Iterator mit = map.entrySet().iterator();
		while(mit.hasNext()){
			Map.Entry e = (Map.Entry) mit.next(); 
			Set mappings = (Set) e.getValue();
			
			Iterator mpit = mappings.iterator();
			while (mpit.hasNext()){
				ObjectMapping omap = (ObjectMapping) mpit.next();
				if (omap.getSourceSchemeDef().equals(sourceObj) &&
					omap.getTargetSchemeDef().equals(targetObj)&&
						omap.getSourcePrefix().equals(sourceURL)&&
						omap.getTargetPrefix().equals(targetURL)){
					return omap;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first mapping over all of the map's sets whose numeric id equals omapID, or
	 * null.
	 */
	private ObjectMapping lookUpMapping(Map map, int omapID) {
		Iterator mit = map.entrySet().iterator();
		while(mit.hasNext()){
			Map.Entry e = (Map.Entry) mit.next(); 
			Set mappings = (Set) e.getValue();
			
			Iterator mpit = mappings.iterator();
			while (mpit.hasNext()){
				ObjectMapping omap = (ObjectMapping) mpit.next();
				if (omap.getID()==omapID){
					return omap;
				}
			}
			
		}
		return null;
	}

	public ObjectMapping lookUpMapping(Edge edge, Object omapID){
		if (qpresult!=null){
			// The id's string form must be a decimal integer, or Integer.parseInt throws
			// NumberFormatException.
			int mid = Integer.parseInt(omapID.toString());
			Collection mappings = lookUpMappings(edge);
			if (mappings!=null){
				Iterator mpit = mappings.iterator();
				while (mpit.hasNext()){
					ObjectMapping omap = (ObjectMapping) mpit.next();
					if (omap.getID()==mid){
						return omap;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The first call for an edge fetches its mappings from qpresult and caches them there; later
	 * calls return the cached collection.
	 */
	private Collection lookUpMappings(Edge e){
		if (qpresult==null){
			return null;
		}
		
		Collection mappings = qpresult.getCachedMappings(e);
		if (mappings==null){
			mappings = qpresult.getMappings(e);
			qpresult.cacheMappings(e, mappings);
		}
		
		return mappings;
	}

	/**
	 * Get object mappings for {@link ObjectMapping} parameters
	 * @param sourceObj
	 * @param sourceSchema
	 * @param sourcePeer
	 * @param targetObj
	 * @param targetSchema
	 * @param targetPeer
	 * @return
	 */
	public Collection getMappings(String sourceObj, 
			String sourceSchema, 
			String sourcePeer, 
			String targetObj, 
			String targetSchema, 
			String targetPeer){
		// Delegates to the planner result; returns null when no result is loaded.
		if (qpresult!=null){
			Collection c = qpresult.getMappings(sourceObj, 
					sourceSchema, 
					sourcePeer, 
					targetObj, 
					targetSchema, 
					targetPeer);
			
			return c;
		}
		return null;		
	}

	/**
	 * Add given row index to selected if the selected peers contain the source
	 * or target peer (single peer selected), or both of them.
	 */
	private void checkHighlightByPeer(List selected, int rowind, 
										String sp, String tp) {
		// With one selected peer, the row is added if that peer is either endpoint. With several,
		// the row is added only when both endpoints are selected and differ; for example, with
		// {p1, p2} selected and sp=p1, tp=p2, the index is added once for each endpoint matched,
		// and sp=tp=p1 adds nothing.
		if (selectedPeers!=null){
			if (selectedPeers.size()==1){
				String pname = (String) selectedPeers.iterator().next();
				if (pname.equals(sp)||pname.equals(tp)){
					selected.add(rowind);
				}
			}
			else{
				Iterator psit = selectedPeers.iterator();
				while(psit.hasNext()){
					String psname = (String) psit.next();
					if (psname.equals(sp)){
						Iterator ptit = selectedPeers.iterator();
						while (ptit.hasNext()){
							String ptname = (String) ptit.next();
							if (!ptname.equals(psname)&&ptname.equals(tp)){
								selected.add(rowind);
								break;
							}
						}
					}
					else if (psname.equals(tp)){
						Iterator ptit = selectedPeers.iterator();
						while (ptit.hasNext()){
							String ptname = (String) ptit.next();
							if (!ptname.equals(psname)&&ptname.equals(sp)){
								selected.add(rowind);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	private void checkHighlightBySchema(List selected, int rowind, 
									String sp, String tp) {
		// The row is added when any selected schema equals either endpoint, and the break keeps it
		// to one addition.
		if(selectedSchemas!=null){
			Iterator psit = selectedSchemas.iterator();
			while(psit.hasNext()){
				String psname = (String) psit.next();
				
				if (psname.equals(sp)||psname.equals(tp)){
					selected.add(rowind);
					break;
				}
			}
		}
	}

	protected void updateMapping(uk.ac.ic.doc.automed.util.graph.impl.Edge e, ObjectMapping sm) {
		Edge selectedEdge = this.getSelectedKEdge();
		if (selectedEdge!=null&&
				(selectedEdge==null||selectedEdge.equals(e))){
			return;
		}
	}

	public void highlightIntMapping(uk.ac.ic.doc.automed.util.graph.impl.Edge selectedEdge){
	}

	protected void highlightMapping(ObjectMapping omap) {
	}

	public Graph getQueryGraph() {
		if (qpresult!=null){
			return qpresult.getQueryGraph();
		}
		return null;
	}
	
	public QueryPlannerResult getQueryPlannerResult(){
		return this.qpresult;
	}

	public Collection getUserSelectedMappings(Edge e) {
		// User data may be a single mapping or a collection; a single mapping is wrapped in a new
		// list, and an empty result is returned as null.
		if (gmodel!=null&&e!=null){		
			Object obj = gmodel.getUserDataByEdge(e);
			
			Collection umappings = null;
			if (obj!=null){
				if (obj instanceof Collection){
					umappings = (Collection) obj;
				}
				else{
					umappings = new ArrayList(); 
					umappings.add(obj);
				}
			}
			
			
			
			return (umappings!=null&&!umappings.isEmpty())? umappings: null;
		}
		return null;
	}
	
	/**
	 * Clear analyser tool
	 */
	public void clear(){
		// Resets the panel's widgets first, then the top-k state and the stored user mappings.
		clearGUI();
		clearTopK();
	}
	
	public void clearGUI(){
		if (qtree!=null){
			qtree.clear();
		}
		
		selectedPeers = null;
		selectedSchemas = null;

		if (qschemaList!=null){
			// The empty-string placeholder keeps one blank row in the list; the click handler and
			// addQuerySchemas both ignore it because it is not a Schema.
			qschemaList.setListData(new Object[]{""});	
		}

		clearMapTable();
		
		// Cleared so that the next displayEdgeMapping draws even when the same edge is chosen
		// again.
		currentSelectedEdge = null;
	}

	/**
	 * Empties the mapping canvas and the detailed view; the canvas itself is kept for reuse.
	 */
	protected void clearMapTable() {
		if (mapDisplayCom!=null){
			mapDisplayCom.clear(true);
		}
		if (mapDetailedView!=null){
			mapDetailedView.clear();
		}
	}
	
	/**
	 * Clear all query mapping paths of top k 
	 */
	public void clearTopK(){
		// removeUserData runs before qpresult.clearTopK, and its removal steps act only while
		// qpresult is non-null and not empty.
		removeUserData();
		if (qpresult!=null){
			qpresult.clearTopK();	
		}
		if (queryDisplayHandler!=null){
			queryDisplayHandler.clear();
		}
	}

	/**
	 * Rollback to original analysis by first clearing current top k, and recompute top k
	 */
	public void resetTopK() {
		// Unlike clearTopK, this also empties the mapping canvas and detailed view, then asks the
		// result to recompute its top k; the plan tree is left as it is.
		clearMapTable();
		removeUserData();
		if (qpresult!=null){
			qpresult.resetTopK();
		}
		if (queryDisplayHandler!=null){
			queryDisplayHandler.clear();
		}		
	}
	
}
