/*
 * Builds a Swing workbench around a GraphViz canvas for keyword queries of one peer and routes
 * canvas events to three actions. The constructor fills default query parameters, creates the
 * sub-tools, registers most of them with the AppContext, lays out tabs and menus, adds commands
 * and listeners, then switches to user mode. The layout and wiring steps need the GraphViz and
 * tools built before them. Planning clones the shared params per query, keeps the planner in
 * queryProcessor, and hands the result to the canvas model and the analysis. Executing and probing
 * send IQL through the peer's QEP and fill the data table through showResult.
 */
package uk.ac.ic.doc.automed.p2p.editor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.apps.PeerApp;
import uk.ac.ic.doc.automed.p2p.gui.ASGResultTable;
import uk.ac.ic.doc.automed.p2p.gui.ObjectSetSelector;
import uk.ac.ic.doc.automed.p2p.gui.TextConsole;
import uk.ac.ic.doc.automed.p2p.gui.graph.CommonScreenHandler;
import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GTable;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommandFactory;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.EventTag;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEvent;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEventListener;
import uk.ac.ic.doc.automed.p2p.qproc.KRange;
import uk.ac.ic.doc.automed.p2p.qproc.commands.HideEdgeContextCommand;
import uk.ac.ic.doc.automed.p2p.qproc.commands.KRangeCommand;
import uk.ac.ic.doc.automed.p2p.qproc.commands.LookUpAndBrowseCommand;
import uk.ac.ic.doc.automed.p2p.qproc.commands.MaterialiseQueryMappingCommand;
import uk.ac.ic.doc.automed.p2p.qproc.commands.ProbeMappingCommand;
import uk.ac.ic.doc.automed.p2p.qproc.commands.ViewHDMObjectNeighbourhood;
import uk.ac.ic.doc.automed.p2p.qproc.commands.ViewNodeMappingCommand;
import uk.ac.ic.doc.automed.p2p.qproc.commands.ViewSchemaGraphCommand;
import uk.ac.ic.doc.automed.p2p.qproc.commands.ViewUserMappingsCommand;
import uk.ac.ic.doc.automed.p2p.qproc.model.QueryMapping;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerAlgorithmRecursive;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerFactory;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerMain;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QueryPlannerResult;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.RuntimeParameters;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;
import uk.ac.ic.doc.automed.util.graph.impl.HDMObject;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

/**
 * The keyword-query workbench of a peer: the keyword list, the query-tree canvas (a GraphViz whose
 * main model is a QPlannerDataModel and whose commands come from the QPlannerCommandFactory) and
 * the workbench tabs: the schema views, the top-k query table, the analysis of the search, the
 * data table, the property editor, the k-range editor, the mappings to publish, the console and
 * the remote log. It answers the events the commands raise: executing the query tree (4), running
 * a query of the data table (5) and probing the data of the current query mapping (9).
 * <p>
 * Usage: KQueryMain &lt;peer id of peers.csv&gt; [user|publisher]; the peer is started in this
 * program first.
 */
public class KQueryMain {

	public static final String PROPERTY_FILE = "KQueryMain.properties";
	/**
	 * Used both as the tab title of the top-k table and as the UI name passed to its GTable.
	 */
	public static final String TOPK_UI = "TopKQueryBrowser";
	public static final String TOPK_PROPERTY_FILE = "TopKQueryBrowser.properties";

	public static final int MODE_USER = GCommand.MODE_USER;
	public static final int MODE_PUBLISHER = GCommand.MODE_PUBLISHER;

	private AppContext appContext;
	private GraphViz gviz;
	private JList keywordList;
	private KQueryMainHelper helper;
	private KQueryAnalysisTool analysis;
	private KRangeEditor krangeEditor;
	private GTable topKTable;
	private ASGResultTable dataTable;
	private TextConsole console;
	private RemoteLogTool remoteLog;
	private ObjectSetSelector publisher;
	/**
	 * Backs the Tasks tab; showTask replaces its rows and headers on each call.
	 */
	private DefaultTableModel taskModel = new DefaultTableModel();
	private RuntimeParameters params = new RuntimeParameters();
	/**
	 * Set in executeGraph before planning starts, so it holds the latest planner even when that
	 * plan then fails; null until the first call.
	 */
	private Object queryProcessor;
	/**
	 * Appended to the message ID so two queries planned in the same millisecond still get distinct
	 * IDs; it is incremented before use, so the first ID ends in :1.
	 */
	private long queryCounter;

	public KQueryMain(AppContext appContext) {
		this.appContext = appContext;
		// Runs first so params already holds its defaults when the sub-tools that receive this
		// object are created.
		initParameters();
		gviz = new GraphViz(PROPERTY_FILE, this);
		keywordList = new JList();
		helper = new KQueryMainHelper(this);
		analysis = new KQueryAnalysisTool(this);
		krangeEditor = new KRangeEditor(gviz);
		topKTable = new GTable(gviz, TOPK_UI, TOPK_PROPERTY_FILE);
		dataTable = new ASGResultTable(true);
		console = new TextConsole("Console");
		remoteLog = new RemoteLogTool();
		publisher = new ObjectSetSelector();
		// Registration makes these tools reachable through getComponent(Class); the top-k table is
		// not registered, so it is reached only through getTopKTable.
		register(helper);
		register(analysis);
		register(krangeEditor);
		register(dataTable);
		register(console);
		register(remoteLog);
		register(publisher);
		// initUI must follow the tool creation because it places their UIs on the canvas; commands
		// and listeners are wired after it.
		initUI();
		registerCommands();
		registerListeners();
		setMode(MODE_USER);
	}

	private void initParameters() {
		// Defaults are top 5 results, planner class QPlannerMain, a result time-to-live of 20
		// seconds (executeGraph multiplies it by 1000), recursive routing on and case-insensitive
		// filtering; loadFromParameters can overwrite these keys.
		params.setParameter("qproc.query.topK", new Integer(5));
		params.setParameter("qproc.planner.class", QPlannerMain.class.getName());
		params.setParameter("qproc.planner.resultTTL", new Integer(20));
		params.setParameter("qproc.option.routingRecursive", "true");
		params.setParameter("qproc.option.filterCaseSensitive", "false");
	}

	private void register(Object component) {
		appContext.registerComponent(component);
	}

	private void initUI() {
		JScrollPane kw = new JScrollPane(keywordList);
		kw.setName("Keywords");
		// Added with addToGraph rather than addToWorkBench, unlike the tabs that follow.
		gviz.addToGraph(kw);
		gviz.addToWorkBench(analysis.getUI(), "Analysis");
		// getScrollableUI is cast to JComponent to fit addToWorkBench; a UI of another type would
		// throw ClassCastException here.
		gviz.addToWorkBench((javax.swing.JComponent) topKTable.getScrollableUI(), TOPK_UI);
		gviz.addToWorkBench(dataTable.getUI(), "Data");
		gviz.addToWorkBench(krangeEditor.getUI(), "K-Range");
		gviz.addToWorkBench(publisher.getUI(), "Publish Mappings");
		JPanel tasks = new JPanel(new BorderLayout());
		tasks.add(new JScrollPane(new JTable(taskModel)));
		gviz.addToWorkBench(tasks, "Tasks");
		gviz.addToWorkBench(console.getUI(), "Console");
		gviz.addToWorkBench(remoteLog.getUI(), "Remote Log");

		// Any action of the data table raises EXECUTE_QUERY on the canvas, and the listener in
		// registerListeners turns it into executeQuery on the table's query text and the active
		// schema.
		dataTable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				gviz.raiseEvent(gviz.getGraphGUI(), EventTag.EXECUTE_QUERY, new GEvent(dataTable, EventTag.EXECUTE_QUERY), null);
			}
		});

		// The cast expects the main GUI to be a JFrame; the title falls back to "no peer" when the
		// AppContext has no peer.
		JFrame frame = (JFrame) gviz.getMainGUI();
		frame.setTitle("Keyword query: " + (getPeer() != null ? getPeer().getName() : "no peer"));
		JMenuBar bar = new JMenuBar();
		JMenu mode = new JMenu("Mode");
		mode.add(menuItem("User", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setMode(MODE_USER);
			}
		}));
		mode.add(menuItem("Publisher", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setMode(MODE_PUBLISHER);
			}
		}));
		bar.add(mode);
		JMenu tools = new JMenu("Tools");
		tools.add(menuItem("Telnet", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TelnetClient.getInstance(getPeerNames());
			}
		}));
		tools.add(menuItem("Probe Mapping", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Looks up the command registered for GraphUI under the name ProbeMapping and runs
				// it with the menu event; registerCommands adds a ProbeMappingCommand for GraphUI.
				gviz.getCommandFactory(gviz.getGraphGUI()).getCommand(GraphUI.class, "ProbeMapping").actionPerformed(e);
			}
		}));
		bar.add(tools);
		frame.setJMenuBar(bar);
		frame.setSize(new Dimension(1100, 800));
	}

	private JMenuItem menuItem(String label, ActionListener l) {
		JMenuItem mi = new JMenuItem(label);
		mi.addActionListener(l);
		return mi;
	}

	/**
	 * Holds at most one name, the local peer's, or none when no peer is running; the Telnet menu
	 * passes this list to TelnetClient.
	 */
	private Collection getPeerNames() {
		Collection names = new ArrayList();
		if (getPeer() != null) names.add(getPeer().getName());
		return names;
	}

	/**
	 * The query-planner commands that no factory lists go into the menus of the main canvas.
	 */
	private void registerCommands() {
		GCommandFactory cmdf = gviz.getCommandFactory(gviz.getGraphGUI());
		// When the canvas has no command factory, nothing is registered and the method returns
		// quietly.
		if (cmdf == null) return;
		// Node commands are listed under GNode, the edge command under GEdge and the canvas-wide
		// ones under GraphUI, which decides on which shape's menu each appears.
		cmdf.addCommand(GNode.class, new KRangeCommand(gviz));
		cmdf.addCommand(GNode.class, new ViewSchemaGraphCommand(gviz));
		cmdf.addCommand(GNode.class, new ViewHDMObjectNeighbourhood(gviz));
		cmdf.addCommand(GNode.class, new ViewNodeMappingCommand(gviz));
		cmdf.addCommand(GNode.class, new LookUpAndBrowseCommand(gviz));
		cmdf.addCommand(GEdge.class, new HideEdgeContextCommand(gviz));
		cmdf.addCommand(GraphUI.class, new ViewUserMappingsCommand(gviz));
		cmdf.addCommand(GraphUI.class, new ProbeMappingCommand(gviz));
		cmdf.addCommand(GraphUI.class, new MaterialiseQueryMappingCommand(gviz));
	}

	private void registerListeners() {
		// Each listener returns its action's result as the event's answer: the planner result, a
		// query result map, or null on failure.
		gviz.addEventListener(EventTag.EXECUTE_GRAPH, new GEventListener() {
			public Object handleEvent(GEvent e) {
				return executeGraph();
			}
		});
		gviz.addEventListener(EventTag.EXECUTE_QUERY, new GEventListener() {
			public Object handleEvent(GEvent e) {
				return executeQuery(dataTable.getQueryText(), getActiveSchemaName());
			}
		});
		gviz.addEventListener(EventTag.PROBE_MAPPING, new GEventListener() {
			public Object handleEvent(GEvent e) {
				return probeMapping();
			}
		});
		gviz.addEventListener(EventTag.EDGE_SELECTED, new GEventListener() {
			public Object handleEvent(GEvent e) {
				Object src = e.getSource();
				// Only Edge sources are logged, but the source is returned in every case.
				if (src instanceof Edge) showConsole("Selected query edge " + src);
				return src;
			}
		});
	}

	/**
	 * Plans the query tree of the canvas over the network and waits for the result (at most the
	 * result TTL); the analysis then shows it.
	 *
	 * @return the planner's result, or null when it failed
	 */
	protected QueryPlannerResult executeGraph() {
		// Expects the model to be a QPlannerDataModel holding a GTree; these casts run before the
		// try block, so a wrong type throws ClassCastException to the caller.
		QPlannerDataModel model = (QPlannerDataModel) gviz.getModel();
		GTree qtree = (GTree) model.getGraphData();
		try {
			// The shared params are cloned so the per-query ID and peer name set below do not
			// carry over into later queries.
			RuntimeParameters qparams = (RuntimeParameters) params.clone();
			// IDs have the form name:millis:counter, so the third query of a session ends in :3.
			String msgID = getPeer().getName() + ":" + System.currentTimeMillis() + ":" + (++queryCounter);
			qparams.setParameter("qproc.query.mesg.id", msgID);
			qparams.setParameter("qproc.query.peername", getPeer().getName());
			String className = qparams.getStringParameter("qproc.planner.class");
			QPlannerAlgorithmRecursive planner = QPlannerFactory.getQPlannerRecursiveInstance(msgID, className, appContext);
			queryProcessor = planner;
			// resultTTL is in seconds; the default 20 gives ttl 20000 ms, and the wait below
			// allows 22000 ms.
			long ttl = 1000L * qparams.getIntParameter("qproc.planner.resultTTL");
			QueryPlannerResult result;
			// Holding the planner's monitor from the plan call until wait releases it means
			// another thread cannot notify the planner before the wait starts; the wait ends on
			// such a notify or after ttl plus 2000 ms, and the object returned by plan is used
			// either way.
			synchronized (planner) {
				result = planner.plan(null, qtree, qparams);
				planner.wait(ttl + 2000L);
			}
			// Stored in the model before the analysis runs, so readers of getQueryPlannerResult,
			// such as probeMapping, see this query's result.
			model.setQueryPlannerResult(result);
			showConsole("Query " + msgID + " planned; edges covered: " + coveredEdges(qtree, result));
			analysis.analyseSearch(result);
			analysis.analyseIntegration(result);
			return result;
		} catch (Exception ex) {
			showException(ex);
			return null;
		}
	}

	/**
	 * Joins the tree's edges that the result covers, each followed by a space; a null result gives
	 * an empty string rather than an error.
	 */
	private String coveredEdges(GTree qtree, QueryPlannerResult r) {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = qtree.edgeIterator(); it.hasNext();) {
			Edge e = (Edge) it.next();
			if (r != null && r.isCoveringEdge(e)) sb.append(e).append(' ');
		}
		return sb.toString();
	}

	/**
	 * Sends an IQL query on the schema to the peers implementing it and shows the results in the
	 * data table.
	 */
	protected Map executeQuery(String query, String schema) {
		// A null, empty or blank query, or no active schema, stops here with a console note and a
		// null result before the peer is used.
		if (query == null || query.trim().length() == 0 || schema == null) {
			showConsole("A query and an active schema are needed to execute a query");
			return null;
		}
		try {
			// A fresh default configuration is used here, whereas probeMapping sets filter
			// parameters on its own.
			Map result = getPeer().getQEP().executeQuery(query, schema, new QueryProcessorConfiguration());
			showResult(query, result);
			return result;
		} catch (Exception ex) {
			showException(ex);
			return null;
		}
	}

	/**
	 * Fetches the extents of the objects of the current query mapping from their peers and shows
	 * them in the data table.
	 */
	protected Map probeMapping() {
		QPlannerDataModel model = (QPlannerDataModel) gviz.getModel();
		QueryPlannerResult r = model.getQueryPlannerResult();
		// Both a missing planner result and a missing current mapping end in a console note and
		// null.
		QueryMapping qmap = r != null ? r.getCurrentQueryMapping() : null;
		if (qmap == null) {
			showConsole("No query mapping is selected");
			return null;
		}
		// Gathers the results of all probed objects; an entry from a later object replaces an
		// earlier one with the same key.
		Map all = new HashMap();
		for (Iterator it = qmap.getNodes().iterator(); it.hasNext();) {
			Object o = it.next();
			// Nodes of the mapping that are not HDMObjects are skipped.
			if (!(o instanceof HDMObject)) continue;
			HDMObject ho = (HDMObject) o;
			try {
				QueryProcessorConfiguration qpc = new QueryProcessorConfiguration();
				// These filter parameters include only the object's own peer, given as a
				// one-element list.
				qpc.getRuntimeParameters().setParameter("qproc.filter.op", "include");
				qpc.getRuntimeParameters().setParameter("qproc.filter.peers", new ArrayList(Collections.singletonList(ho.getPeer())));
				// The object's scheme string, taken with false, serves as the IQL query and runs
				// on the object's schema.
				String q = ho.getSchemeNamesString(false);
				Map result = getPeer().getQEP().executeQuery(q, ho.getSchema(), qpc);
				// the data table takes its columns from the variables of a comprehension
				showResult("[x | x <- " + q + "]", result);
				if (result != null) all.putAll(result);
			} catch (Exception ex) {
				// A failure on one object is shown and the loop goes on, so the returned map may
				// hold results for only some objects.
				showException(ex);
			}
		}
		return all;
	}

	private void showResult(String query, Map result) throws Exception {
		// Null or empty results are only logged; the data table and the tab focus stay as they
		// were.
		if (result == null || result.isEmpty()) {
			showConsole("No result for " + query);
			return;
		}
		for (Iterator it = result.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			Object v = e.getValue();
			// Values that are not ASGs are wrapped as an ASG of their string form so the table can
			// take them.
			ASG res = v instanceof ASG ? (ASG) v : new ASG(String.valueOf(v));
			// setData is called once per entry, with the query text wrapped in an ASG as the first
			// argument.
			dataTable.setData(new ASG(query), res);
			showConsole("Result of " + query + " from " + e.getKey() + ": " + res);
		}
		// Reached only when there was at least one entry.
		gviz.setFocus("Data");
	}

	private String getActiveSchemaName() {
		QPlannerDataModel model = (QPlannerDataModel) gviz.getModel();
		// A Schema gives its name and any other object its toString; no model or no schema gives
		// null, which executeQuery rejects.
		Object s = model != null ? model.getActiveSchema() : null;
		if (s instanceof Schema) return ((Schema) s).getName();
		return s != null ? s.toString() : null;
	}

	/**
	 * 2 user, 8 publisher: the canvas menus and the click commands follow it.
	 */
	public void setMode(int mode) {
		gviz.setMode(mode);
	}

	public GraphViz getGraphViz() {
		return gviz;
	}

	public Container getMainGUI() {
		return gviz.getMainGUI();
	}

	public JList getComponentKeywordList() {
		return keywordList;
	}

	public Peer getPeer() {
		return appContext.getPeer();
	}

	public AppContext getAppContext() {
		return appContext;
	}

	public KQueryAnalysisTool getKAnalysis() {
		return analysis;
	}

	public GTable getTopKTable() {
		return topKTable;
	}

	public CommonScreenHandler getScreenHandler() {
		return gviz.getGUIHandler(gviz.getGraphGUI());
	}

	/**
	 * The planner of the last query.
	 */
	public Object getQueryProcessor() {
		return queryProcessor;
	}

	/**
	 * The sub-tool of that class (e.g. ObjectSetSelector), or null.
	 */
	public Object getComponent(Class cls) {
		return appContext.getComponent(cls);
	}

	public RuntimeParameters getParameters() {
		return params;
	}

	/**
	 * Takes over the query settings (qproc.query.*, qproc.planner.*, qproc.option.*) of a loaded
	 * session.
	 */
	public void loadFromParameters(RuntimeParameters p) {
		if (p == null) return;
		// Keys are matched by prefix, so any key starting with one of these four strings is copied
		// and overwrites the current value; all other keys of p are ignored.
		for (Iterator it = p.getParameterMap().keySet().iterator(); it.hasNext();) {
			String k = String.valueOf(it.next());
			if (k.startsWith("qproc.query.topK") || k.startsWith("qproc.planner.class")
					|| k.startsWith("qproc.planner.resultTTL") || k.startsWith("qproc.option."))
				params.setParameter(k, p.getParameter(k));
		}
	}

	/**
	 * Stores the k-range as metadata of the selected keyword node of the query tree.
	 */
	public void addMetadata(KRange kr) {
		QPlannerDataModel model = (QPlannerDataModel) gviz.getModel();
		GShape s = model.getSelectedShape();
		// Resolves the selected shape to its graph object; only a Node gets the k-range, while any
		// other object, or no selection, just prompts the user.
		Object n = s != null ? model.getObjectByShape(s) : null;
		if (n instanceof Node) {
			model.getGraphData().addMetadata(n, kr);
			showConsole("k-range " + kr + " added to " + n);
		} else {
			showConsole("Select a keyword node to add the k-range " + kr + " to");
		}
	}

	/**
	 * Draws the schema in the schema view.
	 */
	public void showSchema(Schema s) {
		if (s == null) return;
		// Wraps the schema in a temporary GNode so ViewSchemaGraphCommand can run as if that node
		// had been clicked.
		GNode n = new GNode(s.getName(), s, gviz.getGraphGUI().getProperties());
		new ViewSchemaGraphCommand(gviz).actionPerformed(new ActionEvent(n, ActionEvent.ACTION_PERFORMED, "ViewSchemaGraph"));
	}

	public void setActiveSchema(Schema s) {
		QPlannerDataModel model = (QPlannerDataModel) gviz.getModel();
		model.setActiveSchema(s);
		showConsole("Active schema: " + (s != null ? s.getName() : null));
	}

	/**
	 * Shows the mappings the user chose for the query edge of that ID.
	 */
	public void displayUserMapping(String edgeId) {
		QPlannerDataModel model = (QPlannerDataModel) gviz.getModel();
		for (Iterator it = model.getGraphData().getEdges().iterator(); it.hasNext();) {
			Edge e = (Edge) it.next();
			// IDs are compared as strings, so a numeric ID matches its decimal text; only the
			// first matching edge is handled, and no match does nothing.
			if (String.valueOf(e.getID()).equals(edgeId)) {
				GShape shape = gviz.searchShapeByObject(e);
				GCommand cmd = gviz.getCommandFactory(gviz.getGraphGUI()).getCommand(GEdge.class, "ViewEdgeData");
				// Nothing happens when the edge has no shape on the canvas or the factory lists no
				// ViewEdgeData command for GEdge.
				if (shape != null && cmd != null)
					cmd.actionPerformed(new ActionEvent(shape, ActionEvent.ACTION_PERFORMED, cmd.getID()));
				return;
			}
		}
	}

	/**
	 * Refreshes the side tools for the clicked shape.
	 */
	public void update(GShape shape) {
		krangeEditor.update(shape);
	}

	/**
	 * Shows a status table given column by column.
	 */
	public void showTask(Vector headers, Vector columns) {
		// The row count is the length of the longest column, and shorter columns are padded with
		// null; columns of sizes 3 and 1 give 3 rows, with the second cell null in rows 2 and 3.
		int rows = 0;
		for (Iterator it = columns.iterator(); it.hasNext();) rows = Math.max(rows, ((Vector) it.next()).size());
		Vector data = new Vector();
		for (int r = 0; r < rows; r++) {
			Vector row = new Vector();
			for (Iterator it = columns.iterator(); it.hasNext();) {
				Vector c = (Vector) it.next();
				row.add(r < c.size() ? c.get(r) : null);
			}
			data.add(row);
		}
		// Replaces the whole previous table, then flags the Tasks tab.
		taskModel.setDataVector(data, headers);
		gviz.setNotification("Tasks");
	}

	public void showConsole(String msg) {
		console.addText(msg + TextConsole.NEW_LINE);
	}

	public void clearConsole() {
		console.clear();
	}

	public void showException(Exception ex) {
		// Unlike showConsole, an exception also flags the Console tab.
		console.addException(ex);
		gviz.setNotification("Console");
	}

	/**
	 * Empties the keyword results, the analysis, the top-k table and the data table.
	 */
	public void clear() {
		helper.clearResult();
		analysis.clear();
		topKTable.clear();
		clearDataTable();
	}

	public void clearGUI() {
		// Lighter than clear: the helper's results and the top-k table are kept, and the analysis
		// gets clearGUI rather than clear.
		analysis.clearGUI();
		clearDataTable();
	}

	public void clearDataTable() {
		dataTable.clear();
	}

	public void show() {
		gviz.show();
	}

	public static void main(String[] args) throws Exception {
		// Without a peer id the program prints its usage and exits with status 1.
		if (args.length < 1) {
			System.err.println("Usage: KQueryMain <peer id> [user|publisher]");
			System.exit(1);
		}
		PeerApp app = new PeerApp();
		// The peer is started before the workbench is built because the constructor reads it for
		// the frame title through the AppContext instance.
		app.startApp(args[0]);
		KQueryMain main = new KQueryMain(AppContext.getInstance());
		// Any second argument other than publisher, including user, keeps the user mode the
		// constructor set.
		if (args.length > 1 && args[1].equals("publisher")) main.setMode(MODE_PUBLISHER);
		main.show();
	}
}
