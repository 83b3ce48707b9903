/*
 * Builds a Swing frame around one main drawing canvas (a GraphUI) and a tabbed workbench,
 * configured from classpath property files that can include further files, and forwards drawing,
 * search and selection calls to a canvas while mirroring the drawn shapes into that canvas's graph
 * model. Nearly all per-canvas state is held in maps keyed by the GraphUI instance: scroll panes,
 * graph models, command factories, pop-up menus, property-editor pop-ups and pop-up contexts. The
 * constructor loads properties, creates the optional event manager, builds the frame and then runs
 * init, which creates the main canvas, its listeners, the workbench tabs, the model and the
 * commands, in that order. Secondary canvases made by createGraphUIInstance get their own
 * properties, handler, model, commands and pop-ups, registered in the same maps, so the
 * canvas-taking overloads work on them too. Overloads without a GraphUI parameter act on the main
 * canvas, or on the active one where getActiveGraphUI is called.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.Util;
import uk.ac.ic.doc.automed.p2p.gui.PopUpContext;
import uk.ac.ic.doc.automed.p2p.gui.PropertyChangedHandler;
import uk.ac.ic.doc.automed.p2p.gui.PropertyEditor;
import uk.ac.ic.doc.automed.p2p.gui.PropertyEditorPopUp;
import uk.ac.ic.doc.automed.p2p.gui.SimplePropertyObject;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommandFactory;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.EventQueueManager;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEvent;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEventListener;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEventReceiver;
import uk.ac.ic.doc.automed.p2p.gui.graph.script.Script;
import uk.ac.ic.doc.automed.p2p.gui.reps.GConstraint;
import uk.ac.ic.doc.automed.util.graph.impl.DataGraph;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

/**
 * Holds no canvas-independent drawing logic of its own: most public methods either delegate to a
 * GraphUI or keep the GraphUI and its graph model in step.
 */
public class GraphViz {
    /**
     * Merged properties of the main property file. Besides configuration it also stores runtime
     * entries written here: "mode" by setMode, "ModelFilePath" by saveModel and "GUIFilePath" by
     * saveGUI and loadGUI.
     */
    private Properties props = null;
    /**
     * scrollables maps every registered component (the main canvas and each one passed to
     * addComponent) to its JScrollPane, and its key set is the registry that name lookups,
     * getGraphUI(GShape), clear and setMode walk. compIndexMap maps a workbench component name to
     * its configured load index minus one and is only written in this class.
     */
    private Map scrollables, compIndexMap;
    
    /**
     * Command factory per canvas, filled by initCommands only when a factory could be created.
     */
    private Map cmdFactories;
    /**
     * Graph model per canvas, filled by initGuiModel; a canvas whose properties name no model
     * class has no entry, so getModel returns null for it.
     */
    private Map gmodels;
    /**
     * PopUpContext per canvas, created for "PopUpContext" load entries with index 0 and used by
     * show/hideHighlightedContext.
     */
    private Map popContexts;
    
    /**
     * Filled lazily by drawAlternative, one instance per drawer class, and shared by every canvas.
     */
    private Map drawerMap = new HashMap(); //to register GShape drawers that can be used by GraphUI instances for instantiating graphical shapes
    
    /**
     * gui is the main canvas created in init and the target of every overload that takes no
     * GraphUI; activeGui is whatever setActiveGraphGUI last set, falling back to gui on the first
     * getActiveGraphUI call.
     */
    private GraphUI gui, activeGui;
    /**
     * Workbench property editor; only created when a "PropertyEditor" load entry has a non-zero
     * index, so every use checks it for null.
     */
    private PropertyEditor propEditor;
    /**
     * Stays null when "Component.EventManagerClass" is missing or "null", in which case the event
     * methods do nothing and the wait variants return null.
     */
    private EventQueueManager evm;
    
    /**
     * Clipboard of the main canvas, taken from GClipboard.getInstance() in init; secondary
     * canvases get their own from GClipboard.getInstance(true).
     */
    private transient GClipboard clipboard;	

    private JTabbedPane workBench;
    /**
     * mainFrame is created as a JFrame by initMainFrame, and setGUIComponent casts it back to
     * JFrame, so a subclass replacing initMainFrame must keep a JFrame or also override
     * setGUIComponent. rootComponent is the component currently placed in the frame.
     */
    protected Container mainFrame;
    protected JComponent rootComponent;
    
    /**
     * Screen handler of the main canvas only; handlers of secondary canvases are attached in
     * registerHandlers(GraphUI) but not stored.
     */
    private CommonScreenHandler csh;
    
    private Image draggedCursor, draggedCursorGUI;
    private Cursor defaultCursor;
    private Toolkit toolKit;

    /**
     * A single shared Point instance; getPoint0 hands out this same object, so callers see each
     * other's changes if one moves it.
     */
    public static final Point Point0 = new Point(0,0);

    /**
     * Prefix of load keys. Their value is an integer index (0 attaches a pop-up, positive adds a
     * workbench component), a value starting with "-" that disables the entry, or a braced list
     * for GraphUI entries.
     */
    private static final String COMPONENT_LOAD = "Component.Load.";
    
    /**
     * Resource names, resolved under the package resource path used by loadComponentProperties.
     */
    public static final String DEFAULT_COMPONENT_PROPERTY_FILE = "ComponentProperty.properties";
    private static final String DEFAULT_PROP_FILE = "GraphViz.properties";

    /**
     * propEditors maps a canvas to its PropertyEditorPopUp and popMenus maps it to its GPopUpMenu;
     * both are filled only from load entries with index 0.
     */
    private Map propEditors, popMenus;
    private String propFile;
    
    /**
     * Fixed anchor for the highlighted-context pop-up, computed once in init from the main canvas
     * size at that moment.
     */
    private Point contextPoint;
    
    /**
     * Opaque object handed in by the caller; it is stored only after init finishes.
     */
    private Object appContext;
    
    /**
     * Uses the default property file and no application context.
     */
    public GraphViz(){
    	this(DEFAULT_PROP_FILE, null);
    }
    
    /**
     * appContext is assigned after init, so anything called during init (for example a command
     * factory's loadCommands(this)) sees getAppContext() return null.
     */
    public GraphViz(String propFile, Object appContext){
    	// A null file name falls back to the default file.
    	if (propFile == null)
    		propFile = DEFAULT_PROP_FILE;
    	this.propFile = propFile;
    	props = loadComponentProperties(propFile);
        // The event manager is created through newClassInstance with fork false, i.e. via a
        // no-argument constructor or a static getInstance().
        String evmCls = props.getProperty("Component.EventManagerClass");
        if (!isNull(evmCls))
            evm = (EventQueueManager)newClassInstance(evmCls, false);
    	
        initMainFrame();
    	init();
    	this.appContext = appContext;
    }
    
	/**
	 * Treats both a missing property and the literal text "null" in any case (e.g. "NULL") as
	 * absent.
	 */
	protected boolean isNull(String propVal) {
		return ((propVal == null) || (propVal.equalsIgnoreCase("null")));
	}
	
	public Object getAppContext(){
		return appContext;
	}
    
    /**
     * Reads a property file and everything it includes, depth first via a stack, keeping the first
     * value seen for each key. Example: A sets x=1 and has includes=B,C; B sets x=2 and C sets
     * x=3. A is read first so x stays 1; since B is pushed before C, C is popped and read before
     * B, so for keys only B and C share, C's value wins. A missing file is logged and skipped; an
     * IOException ends the whole loop and returns what was merged so far.
     */
    private Properties loadComponentProperties(String file) {
	 	// Absolute resource path, so GShape.class.getResourceAsStream resolves it from the
	 	// classpath root rather than from GShape's package.
	 	String path = "/uk/ac/ic/doc/automed/p2p/gui/graph/";
	       Properties myProps = new Properties();
	    try{
	    	//need to load all included property files and merge their properties so that values of identical
	    	//property names are not replaced by subsequent files but kept unchanged. 
	    	Stack files = new Stack();
	    	files.push(file);
	    	while(files.size() > 0){
	    		String f = (String)files.pop();
	    		Properties props = new Properties();
	    		InputStream is =  GShape.class.getResourceAsStream(path+f);
		    	if (is == null){
		    		System.err.println("Failed to load properties from file: "+f);
		    		continue;
		    	}
		        props.load(is);
		        Iterator it = props.keySet().iterator();
		        while (it.hasNext()){
		        	String pname = (String)it.next();
		        	// First file wins: a later file never overrides a key already taken, which is
		        	// what lets the top file override its includes.
		        	if (!myProps.containsKey(pname)){
		        		String pval = props.getProperty(pname);
		        		if (pval != null)
		        			myProps.put(pname, pval);
		        	}
		        }
		        // The "includes" key is read from each file's own properties, not from the merged
		        // set, so every file's include list is followed even though only the first one is
		        // kept in myProps.
		        String includes = props.getProperty("includes");
		        if (includes != null){
		        	String[] ifs = Util.split(includes, ",");
		        	for (int i = 0; i < ifs.length; i++){
		        		String ifile = ifs[i];
		        		files.push(ifile);
		        	}
		        }
	    	}
    }catch(IOException e){e.printStackTrace();}
        return myProps;
	}

    /**
     * Default frame: 800x600, and closing it exits the JVM. Protected so a subclass can build a
     * different container.
     */
    protected void initMainFrame() {
    	mainFrame = new JFrame("GraphViz");
    	JFrame mf = (JFrame)mainFrame;
        mf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        mf.setSize(800, 600);

    }
    
    /**
     * Returns false until init has created the workbench.
     */
    public boolean hasWorkBenchTab(String tabName){
    	if (workBench != null){
    		return workBench.indexOfTab(tabName) > -1;
    	}
    	return false;
    }
    
    /**
     * If a tab with this title already exists the new component is inserted at its index, pushing
     * the old tab right, so both tabs carry the title and indexOfTab then finds the new one. A
     * null component with no existing tab gets an empty JLabel as placeholder.
     */
    public void addToWorkBench(JComponent com, String tabName){
    	if (workBench != null){ 
    		int i = workBench.indexOfTab(tabName);
            if (i > -1)
            	workBench.insertTab(tabName, null, com, null, i);
            else if (com != null)
                workBench.add(com, tabName);
            else
                workBench.add(new JLabel(""), tabName);
    	}
    }
    
    /**
     * JTabbedPane.insertTab requires 0 <= index <= tab count and throws IndexOutOfBoundsException
     * otherwise.
     */
    public void addToWorkBench(JComponent com, String tabName, int index){
    	if (workBench != null)
            workBench.insertTab(tabName, null, com, null, index);
    }
    
    /**
     * Appends at the end when beforeTab is not found.
     */
    public void addToWorkBench(JComponent com, String tabName, String beforeTab){
    	if (workBench != null){
    		int index = workBench.indexOfTab(beforeTab);
            if (index > -1)
                workBench.insertTab(tabName, null, com, null, index);
            else
                workBench.add(com, tabName);
    	}
    }
    
    /**
     * Returns the index the tab had, or -1 when it is missing or there is no workbench.
     */
    public int removeFromWorkBench(String tabName){
    	if (workBench != null){
    		int index = workBench.indexOfTab(tabName);
            if (index > -1)     
                workBench.remove(index);
            return index;
    	}
        return -1;        
    }
    
    public void setSelectedWorkbenchTab(String tabName){
    	if (workBench != null) {
	        int index = workBench.indexOfTab(tabName);
	        if (index > -1)
	        	workBench.setSelectedIndex(index);
    	}	
    }
    
    /**
     * Out-of-range indexes are ignored instead of reaching JTabbedPane, which would throw.
     */
    public void setSelectedWorkbenchTab(int index){
    	if (workBench != null){
	        int c = workBench.getTabCount();
	        if (index >= 0 && index < c)
	    	    workBench.setSelectedIndex(index);
    	}
    }

    /**
     * Background that marks a tab as having news; the click listener added in init resets it to
     * the workbench background.
     */
    private static Color COLOR_NOTIFICATION = Color.GRAY;
    
    protected void setNotifiedWorkbenchTab(String tabName){
    	if (workBench != null){
	        int index = workBench.indexOfTab(tabName);
	        if (index > -1){
	        	workBench.setBackgroundAt(index, COLOR_NOTIFICATION);
	        }
    	}
    }

    /**
     * Puts the main canvas's scroll pane and com side by side, com getting a preferred width of
     * 20% of the canvas's preferred width at full height. Example: canvas preferred 800x600 gives
     * com 160x600 and the split pane 800x600. The split then takes the top (or, for a horizontal
     * split, the left) slot of the root through updateTopLayout.
     */
    public void addToGraph(JComponent com){
        
        // The scroll pane was registered for the main canvas in init; putting it into the new
        // split pane takes it out of whatever container held it before, since a Swing component
        // has one parent.
        JScrollPane gs = (JScrollPane)getScrollableComponent(gui); //the graph
        
        Dimension d = gui.getPreferredSize();	       
        Dimension dc = new Dimension((int)(d.width * 0.2), d.height);
        com.setPreferredSize(dc);
        com.setSize(dc);
        
        JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, gs, com);
        // A resize weight of 0.5 shares extra width equally between the graph and com.
        sp.setResizeWeight(0.5);
        sp.setOneTouchExpandable(true);
        sp.setContinuousLayout(true);
        // A negative location makes JSplitPane reset the divider to honour the left component's
        // preferred size.
        sp.setDividerLocation(-1);
        sp.setPreferredSize(d);
        sp.setSize(d);
        
        updateTopLayout(sp);
    }

    /**
     * When the root is a split pane only its top slot (the left slot for a horizontal split) is
     * replaced, keeping the workbench below; otherwise jc becomes the root. The frame content is
     * rebuilt either way.
     */
    private void updateTopLayout(JComponent jc){
        if (rootComponent instanceof JSplitPane){
            JSplitPane jsp = (JSplitPane)rootComponent;
            jsp.setTopComponent(jc);
        }
        else
            rootComponent = jc;
        setGUIComponent(rootComponent);
    }
    
    /**
     * Replaces the whole content pane with com.
     */
    protected void setGUIComponent(JComponent com){
    	JFrame mf = (JFrame)mainFrame;
        mf.getContentPane().removeAll();
        mf.getContentPane().add(com);
    }

    /**
     * Creates the workbench property editor on the main canvas and adds it as a tab titled with
     * its component name.
     */
    public void initPropertyEditor(){
        propEditor = new PropertyEditor(gui);
        JComponent com = propEditor.getUI();
        workBench.add(com, com.getName());
    }
    
    /**
     * Runs once from the constructor. Order matters: the main canvas must exist before handlers
     * and listeners are attached, the scroll pane before the workbench layout, and the model
     * before registerPropertyEditorHandler, which reads it; commands come last.
     */
    private void init(){
        JScrollPane gs = null;

        scrollables = new HashMap();
        cmdFactories = new HashMap();
        gmodels = new HashMap();
        popMenus = new HashMap();
        propEditors = new HashMap();
        popContexts = new HashMap();
        
        // The main canvas shares the GClipboard.getInstance() instance.
        clipboard = GClipboard.getInstance();
        
        gui = GraphUI.getDrawingInstance(props);
        
        // Uses the canvas size as it is at this point, before setPreferredSize below. Example: a
        // height of 600 gives contextPoint (10, 500).
        Dimension guid = gui.getSize();
        contextPoint = new Point(10, (int)(5 * guid.getHeight() / 6));
        
        // Creates csh; the three register calls below skip when csh is null, so this must run
        // first.
        registerHandlers();        
        
        registerMouseMotionListener(gui);
        registerMouseListener(gui);
        registerKeyListener(gui);        
        
        //scroll pane for the graph
        Dimension d = new Dimension(800, 600);
        Dimension scrollDim = new Dimension(400,200);
        Color bg = Color.WHITE;

        gui.setPreferredSize(d);
        gui.setBackground(bg);

        gs = new JScrollPane(gui, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        gs.setPreferredSize(scrollDim);

        // Registers the main canvas so name lookups, clear and setMode also reach it.
        scrollables.put(gui, gs);

        //components on the workbench
        boolean loadWorkbench = false;
        
        //create component workbench
        workBench = new JTabbedPane();
        compIndexMap = new HashMap();
        workBench.setPreferredSize(new Dimension(400,150));
        // Clicking a tab clears the notification colour set by setNotifiedWorkbenchTab, but only
        // when the tab still shows that colour.
        workBench.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent e){
        		int ind = workBench.getSelectedIndex();
        		Color c = workBench.getBackgroundAt(ind);
        		if (c.equals(COLOR_NOTIFICATION))
        			workBench.setBackgroundAt(ind, workBench.getBackground());
        	}
        });
        
        // Properties iterates keys in hash order, and tabs are appended as they are met, so tab
        // order follows key iteration rather than the load index; the index only lands in
        // compIndexMap.
        Iterator it = props.keySet().iterator();
        while(it.hasNext()){
            String name = (String)it.next();
            if (name.startsWith(COMPONENT_LOAD)){
                String loadKey = props.getProperty(name);
                int loadIndex = -1;
                JComponent com = null;
                // A value starting with "-" disables the entry.
                if (loadKey.startsWith("-"))
                    continue;
                // Braced value for GraphUI entries, e.g. key "Component.Load.A.GraphUI" with value
                // "{1,Schema,Schema.properties}": cname is "GraphUI", items are
                // ["1","Schema","Schema.properties"] and loadIndex is 1. Other braced entries are
                // ignored.
                if (loadKey.startsWith("{")){ //special load key -- process differently
                    String cname = name.substring(name.lastIndexOf(".")+1);
                    // Strips the outer braces before splitting on commas.
                    loadKey = loadKey.substring(1,loadKey.length()-1);
                    if (cname.equals("GraphUI")){
                        String[] items = Util.split(loadKey,",");
                        String indexStr = items[0];
                        String comName = items[1];
                        String propFile = items[2];
                        loadIndex = Integer.parseInt(indexStr);
                        //load GraphUI component
                        if (loadIndex > 0){
                            // A third item such as "{left.properties|right.properties}" builds two
                            // canvases named comName+"1" and comName+"2" in one horizontal split,
                            // the left part getting 30% of extra width; more than two files are
                            // rejected.
                            if (propFile.startsWith("{")){//two components
                                String[] files = Util.split(propFile.substring(1,propFile.length()-1), "|");
                                if (files.length > 2)
                                    throw new InconsistentException("Currently supporting max of two components");
                                JComponent com1 = (JComponent)createGraphUIInstance(comName+1, files[0], true);
                                JComponent com2 = (JComponent)createGraphUIInstance(comName+2, files[1], true);
                                JSplitPane gsplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, com1, com2);
                                gsplit.setResizeWeight(0.3);
                                gsplit.setOneTouchExpandable(true);
                                gsplit.setContinuousLayout(true);
                                gsplit.setName(comName);                                
                                com = gsplit;
                                // The split pane and both canvases are recorded under the same
                                // workbench index.
                                int ind = loadIndex - 1;
                                workBench.add(com, com.getName());
                                compIndexMap.put(com.getName(), new Integer(loadIndex - 1));
                                compIndexMap.put(com1.getName(), new Integer(ind));
                                compIndexMap.put(com2.getName(), new Integer(ind));
                            }
                            else{
                                com = (JComponent)createGraphUIInstance(comName, propFile, true);
                                workBench.add(com, com.getName());
                                compIndexMap.put(com.getName(), new Integer(loadIndex - 1));
                            }
                        }
                    }
                }
                else{
                    // Plain integer index: 0 attaches a pop-up to the main canvas, a positive
                    // value adds a workbench component, and of those only "PropertyEditor" is
                    // recognised here.
                    loadIndex = Integer.parseInt(loadKey);
                    //load components
                    String cname = name.substring(name.lastIndexOf(".")+1);
                    if (loadIndex == 0){
                        if(cname.equals("PropertyEditorPopUp")){
                            PropertyEditorPopUp propEditorPop = new PropertyEditorPopUp(gui);
                            // Only the main canvas's property pop-up gets a
                            // PropertyChangedHandler; those made in initGuiComponents do not.
                            propEditorPop.addPropertyChangedListener(new PropertyChangedHandler(this));
                            propEditors.put(gui, propEditorPop);
                        }
                        else if(cname.equals("PopUpMenu")){
                            GPopUpMenu pupMenu = new GPopUpMenu(gui);
                            popMenus.put(gui, pupMenu);
                        }
                        else if (cname.equals("PopUpContext")){
                            PopUpContext pupcxt = new PopUpContext(gui);
                            popContexts.put(gui, pupcxt);
                        }
                    }
                    else{ //add a component to the workbench
                        if (cname.equals("PropertyEditor"))
                            initPropertyEditor();
                    }
                }
                if (loadIndex > 0 && com != null)
                    loadWorkbench = true;
            }
        }
        // With workbench tabs, the canvas sits above the workbench and receives 80% of extra
        // height; otherwise the canvas scroll pane alone is the root.
        if (loadWorkbench){
            JSplitPane jsplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, gs, workBench);
            jsplit.setResizeWeight(0.8);
            jsplit.setOneTouchExpandable(true);
            jsplit.setContinuousLayout(true);
            jsplit.setDividerLocation(-1);
            rootComponent = jsplit;
        }
        else
            rootComponent = gs;
        setGUIComponent(rootComponent);
        
        toolKit=Toolkit.getDefaultToolkit();
        // Cursor images are loaded from classpath resources through the default toolkit.
        draggedCursor= toolKit.getImage(getClass().getResource("/uk/ac/ic/doc/automed/p2p/gui/graph/draggedCursor.gif"));
        draggedCursorGUI= toolKit.getImage(getClass().getResource("/uk/ac/ic/doc/automed/p2p/gui/graph/node66.gif"));
        // Remembers the frame's cursor as it is before anything changes it.
        defaultCursor = mainFrame.getCursor();
        
        // fork false makes the model be created through the no-argument constructor or
        // getInstance().
        initGuiModel(gui, false);
        registerPropertyEditorHandler();
        initCommands(gui, false);
    }
    
    /**
     * Builds a scrollable or bare secondary canvas without repainting it.
     */
    public Component createGraphUIInstance(String name, String propertyFile, boolean scrollable){
    	return createGraphUIInstance(name, propertyFile, scrollable, false);
    }

    /**
     * Loads the canvas's own merged properties, then gives it a screen handler, a model and a
     * command factory (both created with fork true) and its index-0 pop-ups, and finally registers
     * it via addComponent. The returned component is the scroll pane when scrollable is true, else
     * the canvas itself.
     */
    public Component createGraphUIInstance(String name, String propertyFile, boolean scrollable, boolean repaint){
    	Properties myProps = loadComponentProperties(propertyFile);
        GraphUI guic = new GraphUI(myProps);
        guic.setName(name);
        // The handler is attached as mouse, motion and key listener but not kept in csh, so
        // clear() resets only the main canvas's handler.
        registerHandlers(guic);    
        initGuiModel(guic, true);
        initCommands(guic, true);
        initGuiComponents(guic);
        if (repaint)
        	guic.repaint();
    	return addComponent(guic, scrollable);
    }

	/**
	 * Creates the model named by "Component.GraphModelClass" in this canvas's properties. With
	 * fork true it is built via a (boolean) constructor or getInstance(boolean). With no class or
	 * a failed creation nothing is registered and null is returned; methods that dereference
	 * getModel(gui) without a check, such as searchShapeByObject and drawTreeNode, then need a
	 * model to be configured.
	 */
	private GraphModel initGuiModel(GraphUI guic, boolean fork) {
		Properties props = guic.getProperties();
	    String modelCls = props.getProperty("Component.GraphModelClass");
	    GraphModel gm = null;
	    if (!isNull(modelCls)){
	        gm = (GraphModel)newClassInstance(modelCls, fork);
	    }
	    if (gm != null)
	        gmodels.put(guic, gm);
		return gm;
	}

	/**
	 * Creates only the index-0 pop-ups of a secondary canvas. Every enabled load value must be a
	 * plain integer here: braced values, valid in the main file, would make parseInt throw.
	 * Entries with a positive index are read but build nothing.
	 */
	private void initGuiComponents(GraphUI gui) {
		Properties props = gui.getProperties();
		GPopUpMenu pop = null;
		PropertyEditorPopUp pepop = null;
        Iterator it = props.keySet().iterator();
        while(it.hasNext()){
            String name = (String)it.next();
            if (name.startsWith(COMPONENT_LOAD)){
                String loadKey = props.getProperty(name);
                int loadIndex = -1;
                JComponent com = null;
                if (loadKey.startsWith("-"))
                    continue;
                    loadIndex = Integer.parseInt(loadKey);
                    //load components
                    String cname = name.substring(name.lastIndexOf(".")+1);
                    if (loadIndex == 0){
                        if(cname.equals("PropertyEditorPopUp")){
                            pepop = new PropertyEditorPopUp(gui);
                            propEditors.put(gui, pepop);
                        }
                        else if(cname.equals("PopUpMenu")){
                        	pop = new GPopUpMenu(gui);
                        	popMenus.put(gui, pop);
                        }
                        else if (cname.equals("PopUpContext")){
                            PopUpContext pupcxt = new PopUpContext(gui);
                            popContexts.put(gui, pupcxt);
                        }
                    }
            }
        }
	}
		
	/**
	 * Always wraps c in a new scroll pane named like c and registers that pair, even when c itself
	 * is returned. Because the scroll pane became c's parent, adding the returned bare c to
	 * another container moves it out of that scroll pane.
	 */
	public Component addComponent(Component c, boolean scrollable){
		JComponent sc = new JScrollPane(c);
		sc.setName(c.getName());		
		scrollables.put(c, sc);
		if (scrollable)
			return sc;
		else
			return c;
    }
	
	/**
	 * Linear search of the registered components by name; with duplicate names the first one met
	 * in hash order wins, and the scroll panes themselves are not searched.
	 */
	public Component getComponent(String name){
		Iterator it = scrollables.keySet().iterator();
		while (it.hasNext()){
			Component c = (Component)it.next();
			String cname = c.getName();
			if (cname != null && cname.equals(name))
				return c;
		}
		return null;
	}

	public void setFocus(String name){
	    setSelectedWorkbenchTab(name);
	}

	public void setNotification(String name){
	    setNotifiedWorkbenchTab(name);
	}
	
	public void setPoint(GraphUI gui, Point p){
		gui.setPoint(p);
	}

	/**
	 * Same name search as getComponent, but returns the registered scroll pane of the match.
	 */
	public Component getScrollableComponent(String name){
		Iterator it = scrollables.keySet().iterator();
		while (it.hasNext()){
			Component c = (Component)it.next();
			String cname = c.getName();
			if (cname != null && cname.equals(name))
				return (JScrollPane)scrollables.get(c);
		}
		return null;
	}
	
	public Component getScrollableComponent(JComponent c){
		return (Component)scrollables.get(c);
	}
	
	/**
	 * Creates an object from a class name in up to two steps: a public constructor first
	 * ((boolean) when fork is true, else no-argument), then, if that throws for any reason, a
	 * static getInstance with the same signature. Failures are printed and yield null. A null name
	 * makes Class.forName throw, cls stays null and "Failed to load class: null" is printed.
	 */
	private Object newClassInstance(String clsName, boolean fork){
		Object obj = null;
		Class cls = null;
        try{
            cls = Class.forName(clsName);
            if (fork){
	            Constructor defaultConstructor = cls.getConstructor(new Class[]{boolean.class});
	            // fork is autoboxed to a Boolean for the reflective call.
	            obj = defaultConstructor.newInstance(new Object[]{fork});
            }
            else{
                Constructor defaultConstructor = cls.getConstructor(null);
                obj = defaultConstructor.newInstance(null);            	
            }
        }catch(Exception ex){
            if (cls != null){
                try{
                    Method instanceMethod = null;
                    if (fork){
	                    instanceMethod = cls.getMethod("getInstance", new Class[]{boolean.class});	                    
	                    obj = instanceMethod.invoke(null, new Object[]{fork});
                    }
                    else{
                        instanceMethod = cls.getMethod("getInstance", null);
                        obj = instanceMethod.invoke(null, null);            	
                    }
                }catch(Exception ex2){
                    System.out.println("Failed to load class: "+clsName);
                }
            }
            else{
                System.out.println("Failed to load class: "+clsName);
            }             
        }
		return obj;
	}

    /**
     * The factory loads its commands before it is put into cmdFactories, so during loadCommands
     * getCommandFactory(gui) still returns null for this canvas.
     */
    protected void initCommands(GraphUI gui, boolean fork){
        String cmdCls = gui.getProperties().getProperty("Component.CommandFactoryClass");
        GCommandFactory cmdf = (GCommandFactory)newClassInstance(cmdCls, fork);
        if (cmdf != null){
        	cmdf.loadCommands(this);
            cmdFactories.put(gui, cmdf);
        }
    }
    
    /**
     * Lazily falls back to the main canvas when no canvas was made active.
     */
    public GraphUI getActiveGraphUI(){
    	if (activeGui == null)
    		activeGui = getGraphGUI();
    	return activeGui;
    }

    public GraphUI getGraphGUI(){
        return gui;
    }

    /**
     * The found component is cast to GraphUI, so the name must belong to a canvas.
     */
    public GraphUI getGraphUI(String name){
    	GraphUI g=((GraphUI)getComponent(name));
        return g;
    }

    /**
     * Looks for the shape's ID in every registered canvas and returns the first canvas, in hash
     * order, whose searchShape finds it, or null.
     */
    public GraphUI getGraphUI(GShape shape){
    	String sid = shape.getID();
		Iterator it = scrollables.keySet().iterator();
		while (it.hasNext()){
			Component c = (Component)it.next();
			if (c instanceof GraphUI){
				GraphUI gui = (GraphUI)c;
				GShape s = searchShape(gui, sid);
				if (s != null)
					return gui;
			}
		}
        return null;
    }
    
    public Container getMainGUI(){
    	return mainFrame;
    }
    
    public void repaint(GraphUI gui){
    	gui.repaint();
    }

    public JComponent getRootComponent(){
        return rootComponent;
    }
    
    public CommonScreenHandler getGUIHandler(GraphUI gui){
        return gui.getHandler();
    }
    
    public Point getPoint0(){
    	return Point0;        
    }
    
    /**
     * Position of the main canvas, not the active one.
     */
    public Point getPoint(){
        return gui.getPoint();
    }
    
    /**
     * Bounding box of the model shapes mapped to objects of objClass, as [[minX, minY], [maxX,
     * maxY]] from each node's top-left and bottom-right points. Example: nodes spanning
     * (10,20)-(40,50) and (5,30)-(60,45) give [[5,20],[60,50]]. Each shape must be a GNode; null
     * is returned when the model returns no collection.
     */
    public double[][] getBorderPointsByObjectType(GraphUI gui, Class objClass){
        Collection shapes = searchShapesByObjectType(gui, objClass);
        double[][] bpoints = (double[][])null;
        if (shapes != null){
            bpoints = new double[2][2];
            GNode s = null;
            Point tl = null, br = null;
            double x = 0,y=0,brx=0,bry=0;
            double mx=0,my=0,Mx=0,My=0;
            for (Iterator it = shapes.iterator(); it.hasNext();){
                s = (GNode)it.next();            
                tl = s.getPoint();
                br = s.getBrPoint();
                x = tl.getX(); y = tl.getY();
                brx = br.getX(); bry = br.getY();
                if (Mx == 0 || brx > Mx)
                    Mx = brx;
                if (My == 0 || bry > My)
                    My = bry;
                if (mx == 0 || x < mx)
                    mx = x;
                if (my == 0 || y < my)
                    my = y;
            }
            bpoints[0][0] = mx;
            bpoints[0][1] = my;
            bpoints[1][0] = Mx;
            bpoints[1][1] = My;
        }
        return bpoints;
    }

    public void show(){
        mainFrame.setVisible(true);
    }
    
    /**
     * Without an event manager the listener is dropped silently.
     */
    public void addEventListener(int tag, GEventListener listener) {
        if (evm != null)
            evm.registerAppListener(tag, listener);
    }

    /**
     * The event goes to the manager together with its receiver and tag; nothing happens without a
     * manager.
     */
    public void raiseEvent(GraphUI gui, int tag, GEvent event, GEventReceiver receiver) {
        if (evm != null)
            evm.submitEvent(receiver, tag, event);
    }
    
    /**
     * Blocks until the manager returns a result; returns null without a manager, so callers cannot
     * tell that case from a null result.
     */
    public Object raiseEventAndWait(int tag, GEvent event) {
        if (evm != null)
            return evm.submitEventAndWait(tag, event);
        return null;
    }
    
    /**
     * Wraps a plain object in a GEvent with the same tag before submitting it.
     */
    public Object raiseObjectEventAndWait(int tag, Object obj) {
        GEvent e = new GEvent(obj, tag);
        return raiseEventAndWait(tag, e);
    }
    
    public void drawTreeNode(GraphUI gui, GNode s){
    	drawTreeNode(gui, s, true);
    }
    
    /**
     * Adds one node to the tree held by the canvas's model, which must be a DefaultGraphModel
     * whose graph data is a GTree. The first call has no shape for the tree yet, so it makes a
     * "qtree" container at copies of the node's point and bound, maps the tree to it and draws it;
     * later calls only redraw the container with the new node.
     */
    public void drawTreeNode(GraphUI gui, GNode s, boolean repaint){
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        GTree g = (GTree)gmodel.getGraphData();
        GraphComponent qshape = (GraphComponent)gmodel.getShapeByObject(g);
        Point tlPoint = null;
        Dimension bound = null;
        boolean newshape = false;
        if (qshape == null){
            newshape = true;
            // Copies keep the container's corner and size independent of later moves or resizes of
            // the first node.
            tlPoint = (Point)((Point)s.getPoint()).clone();
            bound = (Dimension)((Dimension)s.getBound()).clone();
            qshape = new SimpleGraphComponent("qtree", tlPoint, bound, props);
            setObjectbyShape(gui, g, qshape);
        }
        // The node is added to the model first, so its model object can be mapped to the shape
        // right after.
        Object o = addToModel(gmodel, s);
        qshape.addNode(s);
        setObjectbyShape(gui, o, s);
        if (newshape)
            drawComponent(gui, qshape, s, null, repaint);
        else
            redraw(gui, qshape, s, repaint);
    }
    
    public void drawTreeEdge(GraphUI gui, GEdge s){
    	drawTreeEdge(gui, s, true);
    }
    
    /**
     * Adds an edge to a tree whose container was created by drawTreeNode, otherwise throws. The
     * container grows before the tree is laid out again: if the edge's source now has more than
     * one child it widens by 2 x Node.MaxWidth, else it grows by 2 x Node.MaxHeight. Example:
     * MaxWidth 40 and bound 200x100 with a second child gives 280x100.
     */
    public void drawTreeEdge(GraphUI gui, GEdge s, boolean repaint){
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        GTree g = (GTree)gmodel.getGraphData();
        GraphComponent qshape = (GraphComponent)searchShapeByObject(gui, g);
        if (qshape == null)
        	throw new InconsistentException("Tree shape has not been initialised. Add some nodes first");
        Edge o = (Edge)addToModel(gmodel, s);
        qshape.addEdge(s);
        setObjectbyShape(gui, o, s);
        Dimension bound = (Dimension)qshape.getBound();
        // Both properties must be numeric, or parseDouble throws NumberFormatException.
        double hgap = Double.parseDouble(gui.getProperty("Node.MaxWidth"));
        double vgap = Double.parseDouble(gui.getProperty("Node.MaxHeight"));
        Node p = o.getSource();
        Node n = o.getTarget();
        if (g.getChildCount(p) > 1) //update width
            bound.setSize(bound.width + 2 * hgap, bound.height);
        else //update height
            bound.setSize(bound.width, bound.height + vgap*2);
        // Relayout reuses the existing shapes (createShape false) and leaves the repaint to redraw
        // below.
        drawTree(gui, g, qshape, false, false);
        redraw(gui, qshape, s, repaint);
    }

    public GShape drawConstraint(GraphUI gui, GShape so1, GShape so2, String cname, boolean repaint){
    	return drawConstraint(gui, so1, so2, cname, false, repaint);
    }
    
    /**
     * Draws a constraint shape labelled "cons" between two shapes, reusing any existing "cons"
     * shape whose compare accepts the same pair, so one pair gets one shape. New shapes are
     * grouped and drawn without a layer. With addToModel both shapes must map to graph Nodes; the
     * scheme [cname, node1, node2] is added to the model's DataGraph and the returned object
     * mapped to the shape. Otherwise the shape is marked to show only when highlighted, reused
     * ones included.
     */
    public GShape drawConstraint(GraphUI gui, GShape so1, GShape so2, String cname, boolean addToModel, boolean repaint){
    	List refObjects = new ArrayList();
    	refObjects.add(so1);
    	refObjects.add(so2);
    	Properties props = gui.getProperties();
    	String name = "cons";
    	String layerDef = null;
	    Collection eshapes = searchShapeByLabel(gui, name, layerDef);
	    GConstraint cshape = null;
	    boolean createNew = true;
	    if (eshapes != null){
		    for (Iterator it = eshapes.iterator(); it.hasNext();){
		    	cshape = (GConstraint)it.next();
		    	if (cshape.compare(refObjects)){
		    		createNew = false;
		    		break;
		    	}
		    }
	    }
    	if (createNew){
	    	cshape = new GConstraint(name, cname, refObjects, props);
	    	cshape.setIsGrouped(true);
	        drawComponent(gui, cshape, layerDef, repaint);
    	}
    	
    	//now add
    	if (addToModel){
	    	Node o1 = (Node)searchObjectByShape(gui, so1);
	        Node o2 = (Node)searchObjectByShape(gui, so2);
	        // Both endpoints must already be in the model, or the constraint is refused with an
	        // exception.
	        if (o1 == null || o2 == null)
	        	throw new InconsistentException("Failed to add constraint to graph model because not all required objects exist");
	    	DataGraph g = (DataGraph)getModel(gui).getGraphData();
	    	Object[] consScheme = new Object[3];
	        consScheme[0] = cname;
	        consScheme[1] = o1;
	        consScheme[2] = o2;
	        Object cobj = g.addConstraintObject(consScheme);
	        setObjectbyShape(gui, cobj, cshape);
    	}
    	else{
    		cshape.setVisibleOnHighlighted(true);
    	}
    	
    	return cshape;
    }
    
    /**
     * Lays the model's tree out again inside its existing container without creating shapes; the
     * container must already exist.
     */
    public void updateTree(GraphUI gui, boolean repaint){
        GraphModel gmodel = getModel(gui);
        GTree q = (GTree)gmodel.getGraphData();
        GraphComponent qshape = (GraphComponent)searchShapeByObject(gui, q);
        drawTree(gui, q, qshape, false, repaint);
    }
    
    /**
     * Builds every node and edge shape of q inside a new "qtree" container and only then makes q
     * the model's graph data, maps it to the container and draws it with a repaint.
     */
    public GShape drawTree(GraphUI gui, GTree q, Point tlPoint, Dimension bound){
        Properties props = gui.getProperties();
        GraphComponent qshape = new SimpleGraphComponent("qtree", tlPoint, bound, props);
        drawTree(gui, q, qshape, true, true);
        GraphModel gmodel = getModel(gui);
        gmodel.setGraphData(q);
        setObjectbyShape(gui, q, qshape);
        drawComponent(gui, qshape, (GShape)null, (String)null, true);
        return qshape;
    }
    
    /**
     * Lays a tree out bottom-up inside qshape: drawLevel puts all leaves on the container's bottom
     * edge and each parent above the middle of its children, level by level, collecting the root's
     * children; the root goes on the container's top edge above the middle of the first and last
     * of those. Gaps are twice Node.MaxWidth horizontally and twice Node.MaxHeight vertically.
     * With createShape false the existing shapes are moved and their edges marked changed.
     */
    private GShape drawTree(GraphUI gui, GTree q, GraphComponent qshape, boolean createShape, boolean repaint){
        Point p = null;
        GNode gn = null;
        GEdge ge = null;
        
        Point tlPoint = (Point)qshape.getBasePoint();
        Dimension bound = (Dimension)qshape.getBound();
        Properties props = gui.getProperties();
        
        List nodes = q.getLeafNodes();
        List level1GNodes = new ArrayList();
        
        double hgap = 2 * Double.parseDouble(gui.getProperty("Node.MaxWidth")); //horizontal gap between nodes
        double vgap = 2 * Double.parseDouble(gui.getProperty("Node.MaxHeight")); //vertical gap between tree levels
        // Bottom-left corner of the container. Example: base point (0,0) and height 300 give
        // (0,300), the top-left y of every leaf.
        Point blPoint = new Point((int)tlPoint.getX(), (int)(tlPoint.getY() + bound.height)); //bottom left corner point
        
        drawLevel(gui, q, qshape, nodes, null, level1GNodes, true, hgap, vgap, blPoint, createShape);
        if (!level1GNodes.isEmpty()){
            Node root = (Node)q.getRoot();
            GNode groot = null;
            //calculate mid x range
            GNode fnode = (GNode)level1GNodes.get(0), lnode = (GNode)level1GNodes.get(level1GNodes.size() - 1);
            Point fp = fnode.getPoint(), lp = lnode.getPoint();
            double midx = 0.5 * (fp.getX() + lp.getX());
            p = new Point((int)midx, (int)tlPoint.getY());            
            if (createShape){         
                groot = new GNode(root.getData().toString(), props);
                qshape.addNode(groot);
                setObjectbyShape(gui, root, groot);            
                for (Iterator it = level1GNodes.iterator(); it.hasNext(); ){
                    gn = (GNode)it.next();
                    ge = new GEdge("", props, groot, gn);
                    qshape.addEdge(ge);
                }
            }
            else{
                groot = (GNode)searchShapeByObject(gui, root);
                for (Iterator it = level1GNodes.iterator(); it.hasNext(); ){
                    gn = (GNode)it.next();
                    // Takes the first edge shape between root and child, so such an edge must
                    // exist when shapes are reused.
                    ge = (GEdge)searchEdgeShape(gui, groot, gn).iterator().next();
                    ge.setIsChanged(true);                    
                }                    
            }
            groot.setTLPoint(p);
        }
        return qshape;
    }

    /**
     * Places one tree level and recurses upwards. At the leaf level nodes go hgap apart starting
     * at blPoint; above it the shapes placed by the previous call are reused in the same order.
     * Children of the root are only collected into level1Nodes. Runs of consecutive nodes with the
     * same parent are stacked; when the parent changes, the parent shape is centred over the first
     * and last of the run at y pY and its edges are made or marked. Siblings must be adjacent in
     * nodes, or their parent is handled more than once.
     */
    private void drawLevel(GraphUI gui, GTree q, GraphComponent gshape, List nodes, List gnodes, List level1Nodes, boolean leaf, double hgap, double vgap, Point blPoint, boolean createShape){
        Properties props = gui.getProperties();        
        
        Point p = null; //current point
        GNode gn = null;
        GEdge ge = null;
        Node n = null;
        GNode gparent = null;
        Node root = (Node)q.getRoot();
        Node parent = null;
        Node prevParent = null;
        List pnodes = new ArrayList(); //parent nodes
        List pgnodes = new ArrayList(); 
        Iterator git = null;
        // Above the leaf level, gnodes lists the parent shapes placed by the caller in the same
        // order as nodes, and git walks them in step.
        if (!leaf)
            git = gnodes.iterator();
        double pY = -1;
        int ssize = 0;
        Stack nstack = new Stack(); //keep track of the nodes involved with a parent node in the current level
        for (Iterator it = nodes.iterator(); it.hasNext();){
            n = (Node)it.next();
            if (leaf){
                if (p == null)
                    p = blPoint;
                else
                    p = new Point((int)(p.getX() + hgap), (int)p.getY());                
                if (createShape){
                    gn = new GNode(n.getData().toString(), props);
                    gshape.addNode(gn);
                    setObjectbyShape(gui, n, gn);
                }
                else
                    gn = (GNode)searchShapeByObject(gui, n);
                gn.setTLPoint(p);
            }
            else
                gn = (GNode)git.next();
            // Every leaf gets the bottom line's y, whatever its depth.
            p = gn.getPoint();
            parent = (Node)q.getParent(n);
            if (parent != null){
                if (parent.equals(root)){
                    level1Nodes.add(gn);
                    continue;
                }
                // The parent changed: flush the run collected for the previous parent, whose
                // children are all on the stack.
                if (prevParent != null && !prevParent.equals(parent)){
                    // Example: a run with children at x 100 and 180 puts the parent at x 140.
                    double fX = ((GNode)nstack.get(0)).getPoint().getX();
                    double lX = ((GNode)nstack.get(nstack.size() - 1)).getPoint().getX();
                    gparent.setTLPoint(new Point((int)((fX + lX)/2), (int)pY));
                    ssize = nstack.size();
                    if (createShape){
                        gshape.addNode(gparent);
                        setObjectbyShape(gui, prevParent, gparent);
                        for (int i = 0; i < ssize; i++){
                            ge = new GEdge("", props, gparent, (GNode)nstack.pop());
                            gshape.addEdge(ge);
                        }
                    }
                    else{
                        for (int i = 0; i < ssize; i++){
                            ge = (GEdge)searchEdgeShape(gui, gparent, (GNode)nstack.pop()).iterator().next();
                            ge.setIsChanged(true);                    
                        }                    
                    }
                    pnodes.add(prevParent);
                    pgnodes.add(gparent);
                    prevParent = parent;
                    gparent = null;
                }
                else if (prevParent == null){
                    prevParent = parent;
                    pY = p.getY() - vgap;
                }
                // Parent shapes are made (or looked up) lazily, once per run.
                if (gparent == null)
                	if (createShape)
                		gparent = new GNode(prevParent.getData().toString(), props);
                	else
                		gparent = (GNode)searchShapeByObject(gui, prevParent);
                nstack.push(gn);
            }
        }
        // Flushes the last run, which no parent change closed.
        if (gparent != null){
            double fX = ((GNode)nstack.get(0)).getPoint().getX();
            double lX = ((GNode)nstack.get(nstack.size() - 1)).getPoint().getX();
            ssize = nstack.size();
            // A newly made parent is added only while it has no position yet.
            if (createShape && gparent.getPoint() == null){
                gshape.addNode(gparent);
                setObjectbyShape(gui, prevParent, gparent);
                for (int i = 0; i < ssize; i++){
                    ge = new GEdge("", props, gparent, (GNode)nstack.pop());
                    gshape.addEdge(ge);
                }
            }
            else if (!createShape){
                for (int i = 0; i < ssize; i++){
                    ge = (GEdge)searchEdgeShape(gui, gparent, (GNode)nstack.pop()).iterator().next();
                    ge.setIsChanged(true);                    
                }                    
            }
            gparent.setTLPoint(new Point((int)((fX + lX)/2), (int)pY));
            pnodes.add(prevParent);
            pgnodes.add(gparent);
        }
        // Recursion stops when every node of this level is a child of the root.
        if (!pnodes.isEmpty()){
            drawLevel(gui, q, gshape, pnodes, pgnodes, level1Nodes, false, hgap, vgap, blPoint, createShape);
        }
    }
    
    /**
     * Turns the labels into nodes with the canvas's properties and lets the canvas draw them as a
     * hub, optionally around an existing node.
     */
    public GraphComponent drawHub(GraphUI gui, GNode existingNode, String[] labels, int[][] edges, Dimension d){
        Properties props = gui.getProperties();
        GNode[] nodes = new GNode[labels.length];
        for (int i = 0; i < labels.length; i++){
            nodes[i] = new GNode(labels[i], labels, props);
        }
        return gui.drawHub(existingNode, nodes, edges, d, props);
    }
    
    public GraphComponent drawHub(GraphUI gui, GNode existingNode, String[] labels, Dimension d){
        return drawHub(gui, existingNode, labels, (int[][])null, d);
    }
    
    /**
     * This overload passes the main properties, not the canvas's own.
     */
    public GraphComponent drawHub(GraphUI gui, GNode[] nodes, GEdge[] edges, Dimension d){
        return gui.drawHub(nodes, edges, d, props);
    }
    
    public GraphComponent drawTable(GraphUI gui, String label, String caption, Point p, Dimension bound, Vector headers, Vector columns,  Properties props){
        return gui.drawTable(label, caption, p, bound, headers, columns, props);
    }

    /**
     * Places the table at a copy of the canvas point, so later changes to that point don't move
     * the table.
     */
    public GraphComponent drawTable(GraphUI gui, String label, String caption, Dimension bound, Vector headers, Vector columns, Properties props){
        Point p = (Point)((Point)gui.getPoint()).clone();
        return gui.drawTable(label, caption, p, bound, headers, columns, props);
    }
    
    public void updateTable(GraphUI gui, TableComponent tc, Vector headers, Vector columns){
        gui.updateTable(tc, headers, columns);
    }
    
    public void updateTableIncremental(GraphUI gui, TableComponent tc, Vector row){
        gui.updateTableIncremental(tc, row);
    }
    
    /**
     * Draws on the main canvas with the main properties: one node per keyword, labelled by
     * getLabel and holding the keyword as data, the first one at atPoint when given; the result is
     * mirrored into the model.
     */
    public void drawFreePath(Point atPoint, GVisualisable[] keywords){
        GNode[] nodes = new GNode[keywords.length];
        for (int i = 0; i < nodes.length; i++){
             nodes[i] = new GNode(keywords[i].getLabel(), keywords[i], props);
        }
        if (atPoint != null)
        	nodes[0].setTLPoint(atPoint);
        GraphComponent gc = gui.drawFreePath(nodes);
        addToModel(gui, gc);
    }

    /**
     * Nodes carry their own label as data and are built with the main properties, while the path
     * is drawn with the canvas's properties and edges. An optional colour is applied to every
     * node.
     */
    public GraphComponent drawPath(GraphUI gui, Point atPoint, String[] labels, Color c){
        GNode[] nodes = new GNode[labels.length];
        for (int i = 0; i < nodes.length; i++){
             GNode n = new GNode(labels[i], labels[i], props);
             if (c != null)
            	 n.setColorProperty(c, null, null);
             nodes[i] = n;
        }
        if (atPoint != null)
        	nodes[0].setTLPoint(atPoint);
        GraphComponent gc = gui.drawPath(nodes, gui.getProperties(), true);
        addToModel(gui, gc);
        return gc;
    }
    
    /**
     * Hangs a path below n0, starting 20 pixels below its centre. Example: centre (100,50) gives a
     * first node at (100,70).
     */
    public GraphComponent drawVertPathFrom(GraphUI gui, GNode n0, String[] labels, Color c){
        GNode[] nodes = new GNode[labels.length];
        for (int i = 0; i < nodes.length; i++){
            GNode n = new GNode(labels[i], labels[i], props);
            if (c != null)
           	 	n.setColorProperty(c, null, null);
            nodes[i] = n;
       }
        Point p0 = n0.getCenter();
        int gap = 20;
        String angle = "90";
        Point atPoint = new Point((int)p0.getX(), (int)(p0.getY()+gap));
        if (atPoint != null)
        	nodes[0].setTLPoint(atPoint);
        Properties props = gui.getProperties();
        // Path.TiltAngle is set to 90 in the GraphUI's own properties for this call only;
        // setProperty hands back the old value, which is put back after drawing, or the entry is
        // removed when there was none.
        String prevAngle = (String)props.setProperty("Path.TiltAngle", angle);
        GraphComponent gc = gui.drawPathFrom(n0, nodes, props);
        if (prevAngle != null)
            props.setProperty("Path.TiltAngle", prevAngle);
        else
            props.remove("Path.TiltAngle");
        // Mirrors the new path into the model, as the other path methods do.
        addToModel(gui, gc);
        return gc;
    }

    /**
     * Null props means the canvas's own properties, used both for the nodes and for drawing.
     */
    public GraphComponent drawPath(GraphUI gui, String[] labels, Properties props, boolean drawEdges){
        GNode[] nodes = new GNode[labels.length];
        Properties p = (props != null)? props: gui.getProperties();
        for (int i = 0; i < nodes.length; i++){
             nodes[i] = new GNode(labels[i], labels[i], p);
        }
        GraphComponent gc = drawPath(gui, nodes, p, drawEdges);
        addToModel(gui, gc);
        return gc;
    }

    public GraphComponent drawPath(GraphUI gui, GNode[] nodes, Properties props, boolean drawEdges){
        GraphComponent gc = gui.drawPath(nodes, props, drawEdges);
        addToModel(gui, gc);
        return gc;
    }
    
    /**
     * Draws on the main canvas, and only the resulting edges are added to the model; null edges
     * skip that.
     */
    public void drawPath(GNode[] nodes){
        GraphComponent gc = gui.drawPath(nodes, gui.getProperties(), true);
        GEdge edges[] = gc.getEdgesArray();
        if (edges != null){
        	addToModel(gui, edges);
        }
    }
    
    /**
     * Forwards with drawing switched on and mirrors the whole component into the model.
     */
    public void drawSemiPolygon(GraphUI gui, GNode node1, GNode node2, GNode[] nodes, GEdge[] edges, Properties props){
        GraphComponent gc = gui.drawSemiPolygon(node1, node2, nodes, edges, props, true);
        addToModel(gui, gc);        
    }

    public GShape drawLine(Point p, Dimension d, Properties props, boolean repaint){
        return gui.drawLine(p, d, props, repaint);
    }
    
    public GEdge drawEdge(GraphUI gui, GNode n1, GNode n2, boolean repaint){
        GEdge edge = gui.drawEdge(n1, n2, gui.getProperties(), repaint);
        return edge;
    }
    
    public GEdge drawEdge(GraphUI gui, GEdge edge, boolean repaint){
        gui.drawEdge(edge, repaint);
        return edge;
    }

    /**
     * Moves the node to p before drawing, then repaints.
     */
    public void drawNode(GraphUI gui, Point p, GNode node){
        node.setTLPoint(p);
        drawNode(gui, node, null, true);
    }

    public void drawNode(Point p, GNode node){
        drawNode(gui, p, node);
    }
    
    public void drawNode(GraphUI gui, GNode node){
        drawNode(gui, node, null, true);
    }

    /**
     * Creates a node with no data at p.
     */
    public GNode drawNode(GraphUI gui, String label, Point p, boolean repaint){
        GNode node = new GNode(label, null, gui.getProperties());
        node.setTLPoint(p);
        return drawNode(gui, node, null, repaint);
    }
    
    /**
     * Returns the node the canvas reports, which need not be the argument. The optional listener
     * gets an ActionEvent whose source is the node, with id 0 and no command.
     */
    private GNode drawNode(GraphUI gui, GNode node, ActionListener eventHandler, boolean repaint){
        GNode n = gui.drawNode(node, gui.getProperties(), repaint);
        if (eventHandler != null)
            eventHandler.actionPerformed(new ActionEvent(node,0,null));
        return n;
    }

    public void drawShapeContext(GraphUI gui, GShape shape, GraphComponent contextShape, String layerDef){
        drawShapeContext(gui, shape, contextShape, layerDef, false);
    }

    /**
     * The context component is added to the model only on request.
     */
    public void drawShapeContext(GraphUI gui, GShape shape, GraphComponent contextShape, String layerDef, boolean addToModel){
        gui.drawShapeContext(shape, contextShape, layerDef);
        if (addToModel)
        	addToModel(gui, contextShape);
    }
    
    /**
     * Each object becomes a node labelled by getLabel and holding the object as data, then the
     * canvas draws them as a hub on the edge.
     */
    public void drawShapeContextHub(GraphUI gui, GEdge edge, GVisualisable[] objs, Properties props){
        GNode[] nodes = new GNode[objs.length];
        for (int i = 0; i < nodes.length; i++){
             nodes[i] = new GNode(objs[i].getLabel(), objs[i], props);
        }
        gui.drawShapeContextHub(edge, nodes, props);
    }
    
    /**
     * Returns the context shape the canvas builds from shapeClass around the edge and its two
     * nodes.
     */
    public GShape drawShapeContext(GraphUI gui, Class shapeClass, Dimension myBound, GNode n1, GNode n2, GEdge edge, GNode[] nodes, GEdge[] edges, Properties props){
        GShape cxtShape = gui.drawShapeContext(edge, n1, n2, shapeClass, myBound, nodes, edges, props);
        return cxtShape;
    }

    /**
     * Objects become nodes, which the canvas draws as a semi-polygon on the base edge between n1
     * and n2.
     */
    public GShape drawShapeContext(GraphUI gui, GNode n1, GNode n2, GEdge baseEdge, GVisualisable[] objs, int[][] edges, Properties props){
        GNode[] nodes = new GNode[objs.length];
        for (int i = 0; i < nodes.length; i++){
             nodes[i] = new GNode(objs[i].getLabel(), objs[i], props);
        }
        GShape cxtShape = gui.drawSemiPolygon(baseEdge, n1, n2, nodes, edges, props);
        return cxtShape;
    }

    /**
     * Same as the object variant, with each label also used as the node's data.
     */
    public GShape drawShapeContext(GraphUI gui, GNode n1, GNode n2, GEdge baseEdge, String[] labels, int[][] edges, Properties props){
        GNode[] nodes = new GNode[labels.length];
        for (int i = 0; i < nodes.length; i++){
             nodes[i] = new GNode(labels[i], labels[i], props);
        }
        GShape cxtShape = gui.drawSemiPolygon(baseEdge, n1, n2, nodes, edges, props);
        return cxtShape;
    }

    public void drawShapeContextPath(GraphUI gui, GShape forShape, GNode n1, GNode n2, GVisualisable[] objs, Properties props){
        GNode[] nodes = new GNode[objs.length];
        for (int i = 0; i < nodes.length; i++){
             nodes[i] = new GNode(objs[i].getLabel(), objs[i], props);
        }
        gui.drawShapeContextPath(forShape, n1, n2, nodes, props);
    }
    
    /**
     * Main canvas and main properties are used.
     */
    public void drawShapeContextHub(GNode node, GVisualisable[] objs){
        GNode[] nodes = new GNode[objs.length];
        for (int i = 0; i < nodes.length; i++){
             nodes[i] = new GNode(objs[i].getLabel(), objs[i], props);
        }
        gui.drawShapeContextHub(node, nodes, props);
    }

    /**
     * The base node is passed as element 0 of the node array, followed by one node per object, so
     * the array is one longer than objs.
     */
    public void drawShapeContext(GNode node, GVisualisable[] objs, Properties props){
        GNode[] nodes = new GNode[objs.length + 1];
        nodes[0] = node;
        for (int i = 1; i < nodes.length; i++){
             nodes[i] = new GNode(objs[i-1].getLabel(), objs[i-1], props);
        }
        gui.drawShapeContext(node, nodes, props);
    }
    
    public void drawShapeContext(GNode node, String[] labels, Properties props){
        GNode[] nodes = new GNode[labels.length + 1];
        nodes[0] = node;
        for (int i = 1; i < nodes.length; i++){
             nodes[i] = new GNode(labels[i-1], labels[i-1], props);
        }
        gui.drawShapeContext(node, nodes, props);
    }
    
    /**
     * Removes the shape from the model and repaints.
     */
    public Collection removeShape(GraphUI gui, GShape shape){
        return removeShape(gui, shape, true);
    }

    /**
     * The model entry goes first; the canvas then returns the shapes its removal affected, and
     * their model entries are removed too.
     */
    public Collection removeShape(GraphUI gui, GShape shape, boolean repaint){
        removeShapeFromModel(gui, shape);
        Collection affectedShapes = gui.removeShape(shape, repaint);
        if (affectedShapes != null){
            for (Iterator sit = affectedShapes.iterator(); sit.hasNext(); ){
                GShape s = (GShape)sit.next();
                removeShapeFromModel(gui, s);
            }
        }
        return affectedShapes;
    }

    /**
     * Recurses into a component's parts only when the model actually held the component and it is
     * not grouped, so members of grouped components keep their entries.
     */
    private void removeShapeFromModel(GraphUI gui, GShape shape){
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        if (gmodel != null){ //optional call
	        Object o = (Object)gmodel.removeByShape(shape);
	        if (o != null && shape instanceof GraphComponent){
	        	GraphComponent gc = (GraphComponent)shape;
	        	if (!gc.getIsGrouped()){
		            Collection shapes = gc.getShapes();
		            GShape s = null;
		            for (Iterator it = shapes.iterator(); it.hasNext();){
		                s = (GShape)it.next();
		                removeShapeFromModel(gui, s);
		            }
	        	}
	        }
        }
    }

    /**
     * Works on the main canvas; maxShapes caps how many context shapes are removed. When anything
     * was removed the model must exist, since it is used without a null check.
     */
    public Collection removeShapeContext(GShape shape, int maxShapes, boolean repaint){
        Collection removed = gui.removeShapeContext(shape, maxShapes, repaint);
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        if (removed != null){
            for(Iterator it = removed.iterator(); it.hasNext(); ){
                GShape s = (GShape)it.next();
                gmodel.removeByShape(s);                
            }
        }
        return removed;
    }

    public int getNumContextShapes(GShape shape){
        return gui.getNumContextShapes(shape);
    }
    
    public void displayContextShape(GraphUI gui, GShape cxt){
        gui.displayContextShape(cxt);
    }
    
    public void removeShapeContext(GraphUI gui, GShape shape){
        removeShapeContext(gui, shape, false);
    }
    
    /**
     * Unlike the main-canvas variant, this does not touch the model.
     */
    public void removeShapeContext(GraphUI gui, GShape shape, boolean repaint){
        gui.removeShapeContext(shape, -1, repaint); //remove all
    }

    public void removeShapeContext(GraphUI gui, GShape shape, String label){
        gui.removeContextShape(shape, label);
    }

    /**
     * Looks the base shape up through the model, which must therefore exist.
     */
    public GShape removeShapeContext(GraphUI gui, Object baseObj, Object shapeID){
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        GShape baseShape = searchShapeByObject(gui, baseObj);
        return gui.removeContextShape(baseShape, shapeID);
    }
        
    public void addToShapeContext(GraphUI gui, GShape shape, GShape addShape){
        gui.addToShapeContext(shape, addShape);
    }
    
    /**
     * Extends a path from an existing node when the canvas finds one for the first keyword:
     * existing[0] is that node and, when present, existing[1] its component, whose properties are
     * copied for the new path; otherwise the main properties are copied. Only the new nodes and
     * the new edges go into the model. Example: keywords [A,B,C] with A found gives model nodes B
     * and C. Without a match a whole new path is drawn.
     */
    private void updatePath(Point startPoint, GVisualisable[] keywords, boolean drawEdges){
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        
        GNode[] nodes = null;
        //first try to find an existing node for the first keyword
        GVisualisable kw = keywords[0];
        GShape[] existing = gui.searchNode(kw);        
        GraphComponent gc = null;
        if (existing != null){
        	GNode n = (GNode)existing[0];
        	if (existing.length > 1)
        	     gc = (GraphComponent)existing[1];  
        	
            nodes = new GNode[keywords.length];
            nodes[0] = n;
            if (nodes.length > 1){
	            for (int i = 1; i < nodes.length; i++){
	                 nodes[i] = new GNode(keywords[i].getLabel(), keywords[i], gui.getProperties());
	            }
            }
            Properties newProps = null;
            if (gc != null) //get these properties from it
                newProps = (Properties)gc.getProperties().clone();
            else
                newProps = (Properties)props.clone();
            GraphComponent newGC = gui.updatePath(newProps, nodes);
            if (gmodel != null && nodes.length > 1){
                GNode[] newNodes = null;
                newNodes = new GNode[nodes.length - 1];
                System.arraycopy(nodes, 1, newNodes, 0, newNodes.length);                
                GEdge[] edges = newGC.getEdgesArray();
                addToModel(gui, newNodes);
                addToModel(gui, edges);
            }
        }
        else{
            //draw entire path
            nodes = new GNode[keywords.length];
            for (int i = 0; i < nodes.length; i++){
                 nodes[i] = new GNode(keywords[i].getLabel(), keywords[i], gui.getProperties());
            }
            if (startPoint != null)
            	nodes[0].setTLPoint(startPoint);
            GraphComponent newGC = gui.drawPath(nodes, gui.getProperties(), drawEdges);
            addToModel(gui, newGC);
        }
    }

    /**
     * Without a model the component is not mirrored.
     */
    private void addToModel(GraphUI gui, GraphComponent gc){
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        if (gmodel == null)
            return;
    	addToModel(gmodel, gc);
    }
        
    /**
     * Each shape is mirrored on its own; a null array is not handled.
     */
    private void addToModel(GraphUI gui, GShape[] shapes){
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        if (gmodel == null)
            return;
        GShape s = null;        
        for (int i = 0; i < shapes.length; i++){
            s = shapes[i];
            addToModel(gui, s);
        }        
    }
    
    /**
     * Dispatches by shape type; only nodes return their model object, the other branches return
     * null.
     */
    private Object addToModel(GraphUI gui, GShape s){
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        if (gmodel == null)
            return null;
        String sid = s.getID();
        if (s instanceof GNode){
        	return addToModel(gmodel, (GNode)s);
        }
        else if (s instanceof GEdge){
            addToModel(gmodel, (GEdge)s);
        }
        else if (s instanceof GraphComponent){
            addToModel(gmodel, (GraphComponent)s);
        }
        return null;
    }
    
    /**
     * A node is added by its label and only when the model does not already contain the shape; the
     * model object is returned only for a new node.
     */
    private Object addToModel(DefaultGraphModel gmodel, GNode s){
        Object o = null;
        if (!gmodel.containsObject(s))
        	o = (Object)gmodel.addNode(s.getLabel());
        return o;
    }
    
    /**
     * The edge shape itself and its two node shapes go to the model together with the edge's data.
     */
    private Object addToModel(DefaultGraphModel gmodel, GEdge s){
        GEdge e = (GEdge)s;
        GNode n1 = (GNode)e.getNode(0);
        GNode n2 = (GNode)e.getNode(1);
        return gmodel.addEdge((Object)s, n1, n2, e.getData());
    }

    /**
     * Walks the component's shapes recursively, nested components included.
     */
    private void addToModel(DefaultGraphModel gmodel, GraphComponent s){
    	GraphComponent gc = (GraphComponent)s;
        Collection shapes = gc.getShapes();
        for (Iterator it = shapes.iterator(); it.hasNext();){
            GShape shape = (GShape)it.next();
            if (shape instanceof GNode)
            	addToModel(gmodel, (GNode)shape);
            else if (shape instanceof GEdge)
                addToModel(gmodel, (GEdge)shape);
            else if (shape instanceof GraphComponent)
                addToModel(gmodel, (GraphComponent)shape);
        }
    }

    /**
     * Maps a model object to a shape; ignored when the canvas has no model.
     */
    public void setObjectbyShape(GraphUI gui, Object obj, GShape shape){
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        if (gmodel != null)
            gmodel.setObjectByShape(shape, obj);
    }

    public void removeShapebyObject(GraphUI gui, Object obj){
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        if (gmodel != null)
            gmodel.removeByObject(obj);
    }
    
    /**
     * Model of the main canvas, cast to DefaultGraphModel, so another model type makes this throw
     * ClassCastException.
     */
    public GraphModel getModel(){
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        return gmodel;
    }
    
    public GraphModel getModel(GraphUI gui){
    	return (GraphModel)gmodels.get(gui);
    }
    
    /**
     * The canvas must have a model.
     */
    public Object getModelData(GraphUI gui){
    	GraphModel gmodel = getModel(gui);
    	return gmodel.getGraphData();
    }

    /**
     * Saves the main model to the "ModelFilePath" file, creating it if missing. If the property is
     * absent or creation fails, a save dialog asks; cancelling saves nothing. The chosen path is
     * stored back into props for the next save.
     */
    public void saveModel() throws AutoMedException {
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        if (gmodel != null){
            String fileToSave = (String)props.getProperty("ModelFilePath");
            File f = null;
            if (fileToSave != null){
                f = new File(fileToSave);
                if (!f.exists()){
                    try{
                    boolean ok = f.createNewFile();
                    if (!ok){
                        f = null;
                    }
                    }catch(Exception e){e.printStackTrace(); f = null;}
                }
            }
            if (f == null){
                JFileChooser jfc = new JFileChooser();
        		int answer = jfc.showSaveDialog(gui);
                if (answer == JFileChooser.APPROVE_OPTION){
                    f = jfc.getSelectedFile();
                }
            }
            if (f != null) {                
                props.setProperty("ModelFilePath", f.getAbsolutePath());
                gmodel.save(f);
            }
        }
    }
    
    /**
     * Loads only from an existing "ModelFilePath" file and never opens a dialog; when the property
     * is absent the exception message ends in "null".
     */
    public DefaultGraphModel loadModel() throws AutoMedException{
        String fileToSave = (String)props.getProperty("ModelFilePath");
        File f = null;
        if (fileToSave != null){
            f = new File(fileToSave);
            if (!f.exists()){
                f = null;
            }
        }
        if (f == null){
            throw new AutoMedException("Could not read the specified model file: "+fileToSave);
        }
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        return gmodel.load(f);
    }
    
    public void saveModel(File f) throws AutoMedException {
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        if (gmodel != null)
            gmodel.save(f);
    }
    
    public void loadModel(File f) throws AutoMedException{
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        if (gmodel != null)
            gmodel.load(f);
    }

    /**
     * Same as saveModel, for the main canvas and the "GUIFilePath" property.
     */
    public void saveGUI() throws AutoMedException {
        if (gui != null){
            String fileToSave = (String)props.getProperty("GUIFilePath");
            File f = null;
            if (fileToSave != null){
                f = new File(fileToSave);
                if (!f.exists()){
                    try{
                    boolean ok = f.createNewFile();
                    if (!ok){
                        f = null;
                    }
                    }catch(Exception e){e.printStackTrace(); f = null;}
                }
            }
            if (f == null){
                JFileChooser jfc = new JFileChooser();
        		int answer = jfc.showSaveDialog(gui);
                if (answer == JFileChooser.APPROVE_OPTION){
                    f = jfc.getSelectedFile();
                }
            }
            if (f != null){
                props.setProperty("GUIFilePath", f.getAbsolutePath());
                gui.save(f);
            }
        }
    }
    
    /**
     * Like loadModel, from an existing "GUIFilePath" file; the path is written back as absolute.
     */
    public GraphUI loadGUI() throws AutoMedException{
        String fileToSave = (String)props.getProperty("GUIFilePath");
        File f = null;
        if (fileToSave != null){
            f = new File(fileToSave);
            if (!f.exists()){
                f = null;
            }
        }
        if (f == null){
            throw new AutoMedException("Could not read the specified GUI file: "+fileToSave);
        }
        props.setProperty("GUIFilePath", f.getAbsolutePath());
        return gui.load(f);
    }

    public void saveGUI(File f) throws AutoMedException {
        if (gui != null)
            gui.save(f);
    }
    
    public void loadGUI(File f) throws AutoMedException{
        if (gui != null)
            gui.load(f);
    }

    public GClipboard getClipboard(){
        return clipboard;
    }
    
    /**
     * Secondary canvases get their own clipboard from getInstance(true) and a new handler attached
     * as all three listener kinds.
     */
    private void registerHandlers(GraphUI gui){
        GClipboard clipb = GClipboard.getInstance(true);
        CommonScreenHandler csh = initListeners(gui, clipb);
        gui.addMouseListener(csh);
        gui.addMouseMotionListener(csh);
        gui.addKeyListener(csh);
    }
    
    /**
     * Only builds csh; attaching it is left to the register*Listener calls in init.
     */
    private void registerHandlers(){
        csh = initListeners(gui, clipboard);
    }
    
    public void setActiveGraphGUI(GraphUI gui){
        activeGui = gui;
    }

    private CommonScreenHandler initListeners(GraphUI gui, GClipboard clipboard){
        return new CommonScreenHandler(this, gui, clipboard);
    }
    
    /**
     * Changes the Point object returned by getPoint instead of passing the canvas a new one.
     */
    private void updatePoint(GraphUI gui, Point p){
        Point pX = gui.getPoint();
        pX.setLocation(p);
    }
    
    /**
     * Draws with repaint switched on, using bgColor for the highlight.
     */
    public GShape drawHighlightedShape(GraphUI gui, GShape shape, String label, String bgColor){
        GShape hshape = gui.drawHighlightedShape(shape, label, bgColor, true);
        return hshape;
    }

    public GShape drawHighlightedShape(GraphUI gui, GShape shape, String label, boolean repaint){
        return gui.drawHighlightedShape(shape, label, repaint);
    }

    public GShape drawHighlightedShape(GraphUI gui, GShape shape, boolean repaint){
        return drawHighlightedShape(gui, shape, null, repaint);
    }

    public GShape drawHighlightedShape(GraphUI gui, GShape shape, String label){
        return drawHighlightedShape(gui, shape, label, true);
    }
    
    /**
     * Highlights every edge between the two nodes that is not active; returns null when the canvas
     * returns no edge collection.
     */
    public Collection drawHighlightedShape(GraphUI gui, GNode node1, GNode node2, boolean repaint){
        Collection ecol = searchEdgeShape(gui, node1, node2);
        Collection hshapes = null;
        if (ecol != null){
            hshapes = new ArrayList();
            GEdge e;
            GShape hshape;
            for (Iterator it1 = ecol.iterator(); it1.hasNext();){
                e = (GEdge)it1.next();
                if (!e.isActive()){
                    hshape = drawHighlightedShape(gui, e, repaint);
                    hshapes.add(hshape);
                }
            }
        }
        return hshapes;
    }
    
    /**
     * Uses the first container found; it is highlighted only when visible, but returned either
     * way.
     */
    public GShape drawHighlightedContainer(GraphUI gui, GNode shape, Class[] containerClasses){
        Collection containers = gui.searchContainerShape(shape, containerClasses);
        if (containers != null){
            GShape container = (GShape)containers.iterator().next();
            if (container.getIsVisible())
                drawHighlightedShape(gui, container, null);
            return container;
        }
        return null;
    }

    /**
     * Unlike drawHighlightedContainer, a hidden container is neither marked nor returned.
     */
    public GShape drawCtrlContainer(GraphUI gui, GNode shape, Class[] containerClasses){
        Collection containers = gui.searchContainerShape(shape, containerClasses);
        if (containers != null){
            GShape container = (GShape)containers.iterator().next();
            if (container.getIsVisible()){
                drawCtrlShape(gui, container);
                return container;
            }
        }
        return null;
    }

    public GShape drawCtrlShape(GraphUI gui, GShape forShape){
        return drawCtrlShape(gui, forShape, true);
    }
    
    public GShape drawCtrlShape(GraphUI gui, GShape forShape, boolean repaint){
        GShape hshape = gui.drawCtrlShape(forShape, repaint);
        return hshape;
    }

    /**
     * Control shapes are drawn only for edges between the two nodes that are not active.
     */
    public Collection drawCtrlShape(GraphUI gui, GNode node1, GNode node2, boolean repaint){
        Collection ecol = searchEdgeShape(gui, node1, node2);
        Collection hshapes = null;
        if (ecol != null){
            hshapes = new ArrayList();
            GEdge e;
            GShape hshape;
            for (Iterator it1 = ecol.iterator(); it1.hasNext();){
                 e = (GEdge)it1.next();
                 if (!e.isActive()){
                    hshape = drawCtrlShape(gui, e, repaint);
                    hshapes.add(hshape);
           }
            }
        }
        return hshapes;
    }

    public void drawNote(GraphUI gui, Point p, Object noteObj, boolean repaint){
        gui.drawNote(p, noteObj, repaint);
    }
    
    public GShape drawScript(GraphUI gui, GShape atShape, Script objScript, Properties props){
        GShape gshape = gui.drawScript(atShape, objScript, props);
        return gshape;
    }

    public GShape drawScript(GraphUI gui, Point atPoint, Script objScript, Properties props){
        GShape gshape = gui.drawScript(atPoint, objScript, props);
        return gshape;
    }

    public GShape createFromScript(GraphUI gui, GShape atShape, Script objScript, Properties props){
   	    return gui.createFromScript(atShape, objScript, props);
    }

    public GShape createFromScript(GraphUI gui, Point atPoint, Script objScript, Properties props){
        return gui.createFromScript(atPoint, objScript, props);
    }
    
    /**
     * The copy has props as its defaults and also gets every key from props' own table, so keys
     * later added to props still show through it. Keys from props' own defaults are not copied but
     * stay reachable through that defaults chain.
     */
    public Properties copyProperties(Properties props, String[] propNames){
        Properties newProps = new Properties(props);
        Iterator kit = props.keySet().iterator();
        while (kit.hasNext()){
            String pname = (String)kit.next();
            boolean found = false;
            for (int i = 0; i < propNames.length; i++){
                if (pname.equals(propNames[i])){
                    newProps.setProperty(propNames[i], props.getProperty(pname)+"");
                    found = true;
                    break;
                }
            }
            if (!found)
                newProps.setProperty(pname, props.getProperty(pname));
        }
        return newProps;
    }

    /**
     * Runs the factory's deactivation command for "onMouseOver" with a null ActionEvent, so such
     * commands must accept null; the canvas must have a command factory.
     */
    private void invokeDeactiveShape(GraphUI gui, Point point, GShape shape){
        GCommand cmd = getCommandFactory(gui).getDefaultDeactiveCommand(gui, shape, "onMouseOver");
        if (cmd != null){
            ActionEvent e = null;
            cmd.actionPerformed(e);
        }
    }
    
    /**
     * The main model is read once when the listener is registered; the listener prints the
     * selected shape when it is an edge and that model exists. Nothing is registered when there is
     * no workbench property editor at this point.
     */
    private void registerPropertyEditorHandler(){
        final DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        if (propEditor != null){
            propEditor.addListener(new ActionListener(){
                public void actionPerformed(ActionEvent ae){
                    GShape selectedShape = (GShape)propEditor.getSelectedShape();
                    GVisualisable gobj = (GVisualisable)propEditor.getSelectedObject();
                    GCommandFactory cmdf = (GCommandFactory)cmdFactories.get(gui);
                    if (selectedShape instanceof GEdge){
                        if (gmodel != null){
                            System.out.println("GraphViz.registerPropertyEditorHandler() selected shape "+selectedShape);
                        }
                    }
                }
            });
        }
    }
    
    public Object processActionEvent(ActionEvent e){
        Object source = e.getSource();
        if (source instanceof PropertyEditor)
            return ((PropertyEditor)source).getSelectedObject();
        else
            return null;
    }
    
    /**
     * Only edges are handled: the edge shape becomes the model's selected shape and the
     * "ViewEdgeData" edge command runs with id 1001, the value of ActionEvent.ACTION_PERFORMED,
     * and the command's ID as command string.
     */
    public void displayUserData(Object keyObj){
        final DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        if (gmodel != null){
            GShape shape = (GShape)searchShapeByObject(gui, keyObj);
            if (shape instanceof GEdge){
                gmodel.setSelectedShape(shape);
                GCommandFactory cmdf = (GCommandFactory)cmdFactories.get(gui);
                GCommand cmd = cmdf.getCommand(GEdge.class, "ViewEdgeData");                
                ActionEvent e = new ActionEvent(this, 1001, cmd.getID());
                cmd.actionPerformed(e);
            }
        }
    }
    
    /**
     * These three attach csh and do nothing before registerHandlers() has created it.
     */
    public void registerMouseMotionListener(JComponent com){ //the GUI
        if (csh != null)
            com.addMouseMotionListener(csh);
    }

    public void registerMouseListener(JComponent com){ //the GUI
        if (csh != null)
            com.addMouseListener(csh);
    }

    public void registerKeyListener(JComponent com){ //the GUI
        if (csh != null)
            com.addKeyListener(csh);
    }

    /**
     * A shape that can't move leaves toPoint unchanged.
     */
    public Point moveShape(GraphUI gui, Point toPoint, GShape shape){
    	if (shape.isMovable())
    		return gui.moveShape(toPoint, shape);
    	else
    		return toPoint;
    }

    /**
     * Unlike the point variant, an immovable shape yields null here.
     */
    public Point moveShape(GraphUI gui, double dX, double dY, GShape shape){
    	if (shape.isMovable())
            return gui.moveShape(dX, dY, shape);
    	else
    		return null;
    }
    
    /**
     * Highlights every shape inside the rectangle; returns null when the canvas finds none.
     */
    public Collection selectShapes(GraphUI gui, Point p1, Point p2){
        GShape[] shapes = gui.searchShapesInArea(p1, p2);
        Collection hshapes = null;
        if (shapes != null){
            hshapes = new ArrayList();
            for (int i = 0; i < shapes.length; i++){
                GShape s = shapes[i];
                GShape hshape = drawHighlightedShape(gui, s, null);
                hshapes.add(hshape);
            }
        }
        return hshapes;
    }
    
    /**
     * Turns the clipboard's dragged object into data. A node gives its data and an edge gives
     * [source data, target data]. Anything else not a GShape must be an Object[]: each leading
     * edge gives a pair, and the first non-edge ends the loop, leaving that row and the rest null.
     * Example: [edgeA, node, edgeB] gives [[a1,a2], null, null].
     */
    public Object getDraggedObjectData(){
    	Object draggedObj = clipboard.getDraggedObject();
    	if (draggedObj != null){
    		if (!(draggedObj instanceof GShape)){ //multiple objects            
    			Object[] objs = (Object[])draggedObj;
    			Object[][] edges = new Object[objs.length][];
    			GEdge e;
    			GNode n1, n2;
    			for (int i = 0; i < objs.length; i++){
    				Object obj = objs[i];
    				if (obj instanceof GEdge){
    					e = (GEdge)obj;
    					n1 = (GNode)e.getNode(0);
    					n2 = (GNode)e.getNode(1);
    					Object[] edata = {n1.getData(),n2.getData()};
    					edges[i] = edata;
    				}
    				else
    					break;                
    			}    	                
	            return edges;
	        }
	        else if (draggedObj instanceof GNode){
	    	    return ((GNode)draggedObj).getData();
	        }
	        else if (draggedObj instanceof GEdge){
	        	GEdge e = (GEdge)draggedObj;
				GNode n1 = (GNode)e.getNode(0);
				GNode n2 = (GNode)e.getNode(1);
				return new Object[]{n1.getData(),n2.getData()};
	        }            
    	}
    	return null;
    }
    
    public GShape getSelectedShape(GraphUI gui){
        return gui.getSelectedShape();
    }
    
    /**
     * Acts only when the shape differs from the clipboard's current selection: draws its control
     * shape and records it there.
     */
    public void setSelectedShape(GraphUI gui, GShape shape){
   		GShape currShape = (GShape)getClipboard().getSelectedObject();
   		if ((currShape == null) || !currShape.equals(shape)){
   		    drawCtrlShape(gui, shape);
   		    getClipboard().setSelectedObject(shape);
   		}
    }
    
    /**
     * Searches the active canvas, selects the shape when found and returns it, possibly null.
     */
    public GShape setSelectedShape(Object shapeID){
    	GraphUI gui = getActiveGraphUI();
    	GShape shape = searchShape(gui, shapeID);
    	if (shape != null)
    		setSelectedShape(gui, shape);
		return shape;
    }
    
    public Collection getSelectedShapes(GraphUI gui){
        return gui.getHandler().getActiveShapes();
    }

    /**
     * Both overloads use the main canvas and only deselect the shape currently held by the
     * clipboard.
     */
    public void deselectShape(Object shapeID){ 
        GShape shape = gui.searchShape(shapeID);
        if (shape != null)
           deselectShape(shape);
    }
            
    public void deselectShape(GShape shape){ 
        if (shape != null){
       		GShape currShape = (GShape)getClipboard().getSelectedObject();
       		if (currShape != null && currShape.equals(shape)){
   		        gui.toggleOnClick(shape, false, true);
                getClipboard().setSelectedObject(null);
       		}
        }
    }
            
    /**
     * Picks node, edge or group menu items by shape type; the model's selected shape is set only
     * when the canvas has a menu.
     */
    public void displayContext(GraphUI gui, Point mousePoint, GShape shape){
        GPopUpMenu pop = (GPopUpMenu)popMenus.get(gui);
        GCommandFactory cmdf = getCommandFactory(gui);
        if (pop != null){
            if (shape instanceof GNode)
                pop.showMenuItems(mousePoint, shape, cmdf.getNodeMenuItems());
            else if (shape instanceof GEdge)
                pop.showMenuItems(mousePoint, shape, cmdf.getEdgeMenuItems());
            else
                pop.showMenuItems(mousePoint, shape, cmdf.getShapeGroupMenuItems());
            DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
            if (gmodel != null)
                gmodel.setSelectedShape(shape);
        }        
    }
    
    //reuse the pop up context
    public void showHighlightedContext(GraphUI gui, Component jscrollable){
    	// The pop-up always appears at contextPoint, fixed in init.
    	PopUpContext popcxt = (PopUpContext)popContexts.get(gui);
        if (popcxt != null){
            popcxt.setDisplayObject(contextPoint, jscrollable);
        }    	    
    }
    
    //reuse the pop up context
    public void hideHighlightedContext(GraphUI gui){
    	PopUpContext popcxt = (PopUpContext)popContexts.get(gui);
        if (popcxt != null)
            popcxt.setVisible(false);
    }
    
    public boolean toggleShapeContext(GraphUI gui, GShape shape){
    	return gui.toggleShapeContext(shape);
    }
        
    public GCommandFactory getCommandFactory(GraphUI gui){
        return (GCommandFactory)cmdFactories.get(gui);
    }
    
    /**
     * Runs the factory's automatic commands for the event; does nothing without a factory.
     */
    public void notifyEvent(GraphUI gui, GEvent e){
    	GCommandFactory cmdf = getCommandFactory(gui);
        if (cmdf != null){
            cmdf.invokeAutoCommands(e);
        }    	                
    }
    
    /**
     * The factory and the command must both exist, and the command gets a null event.
     */
    public void invokeGUICommand(GraphUI gui, Class cls, String cmdID){
    	GCommand scmd = getCommandFactory(gui).getCommand(cls, cmdID);
        scmd.actionPerformed(null);
    }

    /**
     * Default commands use the "onMouseOver" event.
     */
    public GCommand getDefaultCommand(GraphUI gui, GShape shape){
    	return getDefaultCommand(gui, "onMouseOver", shape);
    }
    
    public GCommand getDefaultCommand(GraphUI gui, String eventID, GShape shape){
    	GCommandFactory cmdf = getCommandFactory(gui);
    	return (GCommand)cmdf.getDefaultCommand(shape, eventID);
    }
    
    public GCommand getDefaultCommand(GraphUI gui, String eventID, Collection shapes){
    	GCommandFactory cmdf = getCommandFactory(gui);
    	return (GCommand)cmdf.getDefaultCommand(shapes, eventID);
    }

    public void displayContext(GraphUI gui, Point mousePoint){
        GPopUpMenu pop = (GPopUpMenu)popMenus.get(gui);
        if (pop != null){
            pop.showMenuItems(mousePoint, null, getCommandFactory(gui).getCanvasMenuItems());
        }
    }
    
    public void displayGroupContext(GraphUI gui, Point p){
        GPopUpMenu pop = (GPopUpMenu)popMenus.get(gui);
        if (pop != null){
            pop.showMenuItems(p, null, getCommandFactory(gui).getShapeGroupMenuItems());
        }    	        
    }

    /**
     * Shows the shape's own property objects.
     */
    public void displayProperty(Point point, GShape shape){
        Collection propObjs = shape.getPropertyObjects();
        displayProperty(point, shape, propObjs);
    }
    
    /**
     * Shows the canvas's property objects with no shape.
     */
    public void displayProperty(Point point, GraphUI gui){
        Collection propObjs = gui.getPropertyObjects();
        PropertyEditorPopUp propEditor = (PropertyEditorPopUp)propEditors.get(gui);
        if (propEditor != null)
            propEditor.setProperties(point, null, propObjs);
    }

    /**
     * Always uses the main canvas's property pop-up, whichever canvas holds the shape.
     */
    public void displayProperty(Point point, GShape shape, Collection propObjs){
        PropertyEditorPopUp propEditor = (PropertyEditorPopUp)propEditors.get(gui);
        if (propEditor != null)
            propEditor.setProperties(point, shape, propObjs);
    }
    
    /**
     * Forwards with the main canvas.
     */
    public void displayPropertyObjects(GShape shape, final String context, Object result, int selectedIndex, ActionListener handler){
    	displayPropertyObjects(gui, shape, context, result, selectedIndex, handler);
    }
    
    public void addPropertyObjects(GShape shape, final String context, Collection result, int selectedIndex, ActionListener handler){
        if (propEditor != null)
            propEditor.addGVisualisableObjects(shape, result, selectedIndex, handler);
    }
    
    /**
     * Fills the workbench property editor from one of three result forms. A Collection[] is merged
     * into its first element, so that collection itself grows. A Collection is used as is.
     * Anything else becomes one item with a single property named context whose value is the
     * result as text. Example: context "count" and result 42 show count = "42". Nothing happens
     * without the editor.
     */
    public void displayPropertyObjects(GraphUI gui, GShape shape, final String context, Object result, int selectedIndex, ActionListener handler){
        Collection gvizObjs = null;
        if (result instanceof Collection[]){
            Collection[] cols = (Collection[])result;
            gvizObjs = (Collection)cols[0];
            for (int i = 1; i < cols.length; i++){
                gvizObjs.addAll((Collection)cols[i]);
            }
        }
        else if (result instanceof Collection){
            gvizObjs = (Collection)result;
        }
        else{
            gvizObjs = new LinkedList();
            GVisualisable gvo = new GVisualisable(){
                public String getLabel(){
                    return "";
                }

                public void setProperty(String prop, String val){}

                public Collection getPropertyObjects(){
                    Collection objs = new LinkedList();
                    Collections.addAll(objs,new SimplePropertyObject[]{
                            new SimplePropertyObject(){
                            public String getName(){
                                return context;
                            }
                            public Object getValue(){
                                // String concatenation turns a null result into "null".
                                Object val = result+"";
                                return val;
                            }}
                    });
                    return objs;
                }
            };
            gvizObjs.add(gvo);                    
        }
        if (gvizObjs != null && propEditor != null)
             propEditor.setGVisualisableObjects(shape, gvizObjs, selectedIndex, handler);
    }
    
    /**
     * Clears the workbench editor when the main model has no selected shape, then asks the main
     * canvas to update.
     */
    public void updateGUI(){
			//this is used to update the dynamic GUI components such as Property Editor (see PropertyEditor)
            DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
            if (propEditor != null && gmodel != null){
                GShape s = (GShape)gmodel.getSelectedShape();
                if (s == null){
                    propEditor.clear();
                }
            }
            gui.update();
    }

    public void setShapeProperty(GShape shape, String propName, String propValue){
        if (shape != null){
            shape.setProperty(propName, propValue);
        }
    }
    
    /**
     * Needs a public constructor taking exactly (String, Point, Dimension, GNode[], Properties);
     * on any failure the stack trace is printed and null returned.
     */
    public GShape getShapeInstance(String label, Class shapeClass, Point atPoint, Dimension bound, GNode[] nodes, Properties props){
    	GShape shape = null;
    	try{
    		Constructor cons = shapeClass.getConstructor(new Class[]{String.class, Point.class, Dimension.class, GNode[].class, Properties.class});
    		shape = (GShape)cons.newInstance(new Object[]{label, atPoint, bound, nodes, props});
    	}catch(Exception ex){
    		System.err.println("Failed to create a shape instance");
    		ex.printStackTrace();
    	}
    	return shape;
    }

    /**
     * Same as the Point variant, with the anchor given as a GNode.
     */
    public GShape getShapeInstance(String label, Class shapeClass, GNode atNode, Dimension bound, GNode[] nodes, Properties props){
    	GShape shape = null;
    	try{
    		Constructor cons = shapeClass.getConstructor(new Class[]{String.class, GNode.class, Dimension.class, GNode[].class, Properties.class});
    		shape = (GShape)cons.newInstance(new Object[]{label, atNode, bound, nodes, props});
    	}catch(Exception ex){
    		System.err.println("Failed to create a shape instance");
    		ex.printStackTrace();
    	}
    	return shape;
    }
    
    public void redraw(GraphUI gui, GraphComponent gc, GShape newShape, boolean repaint){
        gui.redraw(gc, newShape, repaint);
    }

    public void drawComponent(GraphUI gui, GraphComponent gc, String layerName, boolean repaint){
    	drawComponent(gui, gc, null, layerName, repaint);
    }

    public void drawComponent(GraphUI gui, GraphComponent gc, GShape newShape, String layerName, boolean repaint){
        gui.drawComponent(gc, newShape, layerName, repaint);
    }
 
    /**
     * Drawer instances are built once per class through a no-argument constructor and cached. If
     * building fails nothing is cached, null is passed on, and the next call tries again.
     */
    public void drawAlternative(GraphUI gui, GraphComponent gc, Class drawerClass, boolean repaint){
    	GShape drawerInstance = (GShape)drawerMap.get(drawerClass);
    	if (drawerInstance == null){
    		try{
    			drawerInstance = (GShape)drawerClass.getDeclaredConstructor(null).newInstance(null);
    			drawerMap.put(drawerClass, drawerInstance);
    		}
    		catch(Exception ex){
    			System.err.println("Failed to create a new drawer instance for class "+drawerClass);
    			ex.printStackTrace();
    		}
    	}
    	gui.drawAlternative(gc, drawerInstance, repaint);
    }
    
    public void addNodes(GraphUI gui, GraphComponent gc, GNode[] nodes){
        gui.addNodes(gc, nodes);
    }

    /**
     * Searches the main canvas by ID.
     */
    public GShape getShape(Object shapeID){
        GShape s = gui.searchShape(shapeID);
        return s;
    }

    public GShape searchShapeByObject(Object obj){
        return searchShapeByObject(getActiveGraphUI(), obj);
    }

    /**
     * The canvas must have a model.
     */
    public GShape searchShapeByObject(GraphUI gui, Object obj){
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        GShape s = (GShape)gmodel.getShapeByObject(obj);
        return s;
    }

    public Collection searchShapesByObjectType(GraphUI gui, Class objClass){
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        Collection shapes = gmodel.getShapesByObjectType(objClass);
        return shapes;
    }
    
    /**
     * Finds a shape connected to the shapes of every object in def: the shapes mapped to the
     * objects are looked up, then their connected-shape lists are intersected. Example: a
     * connected to [X,Y] and b to [Y,Z] leave [Y], so Y is returned. Objects without shapes and
     * shapes without connections are skipped; null comes back when nothing is common.
     */
    public GShape searchShapeByDef(GraphUI gui, Object[] def){
        List defShapes = new ArrayList();
        GShape n = null;
        for (int i = 0; i < def.length; i++){
            Object obj = def[i];
            n = searchShapeByObject(gui, obj);
            if (n != null)
                defShapes.add(n);
        }
        List common = null, c = null;
        GShape s = null;
        GShape s2 = null;
        for (Iterator it = defShapes.iterator(); it.hasNext(); ){
            s = (GShape)it.next();
            c = (List)searchConnectedShapes(gui, s);           
            if (c != null){
                if (common == null){
                    // common is the list returned for the first shape and is pruned in place
                    // below.
                    common = c;
                    continue;
                }
                for (int si = 0; si < common.size(); si++){
                    s2 = (GShape)common.get(si);
                    if (!c.contains(s2)){
                        common.remove(s2);
                        // Stepping back keeps the index on the element that moved into the removed
                        // slot.
                        si--;
                    }
                }
            }
        }
        GShape shape = null;
        if (common != null && !common.isEmpty())
            shape = (GShape)common.iterator().next();
        return shape;
    }
    
    /**
     * True only when the object's shape on the active canvas is in the clicked state.
     */
    public boolean isActiveShape(Object objID){
        GShape s = searchShapeByObject(objID);
        if (s != null)
            return s.isOnClick();
        return false;
    }
    
    public Collection getShapeByLabel(Object label){
        return gui.searchShapeByLabel(label);
    }
    
    public Collection getShapeByLabel(GraphComponent gc, Object label){
        return gui.searchShapeByLabel(gc, label);
    }

    public boolean isVisible(Object obj){
        GShape shape = searchShapeByObject(obj);
        boolean visible = false;
        if (shape != null)
        	visible = shape.getIsVisible();
        return visible;
    }
    
    /**
     * Shows the object's shape on the active canvas; false when it has none.
     */
    public boolean showShape(Object obj){
        boolean result = false;
        GraphUI gui = getActiveGraphUI();
        GShape shape = searchShapeByObject(gui, obj);
        if (shape != null){
        	gui.showShape(shape, true);
        	result = true;
        }
    	return result;
    }
    
    public GShape getContextShape(GraphUI gui, GShape base, String label){
    	return gui.getShapeContext(base, label);    	
    }
    
    public Collection getContextShapes(GraphUI gui, GShape base){
		return gui.getContextShapes(base);
	}

    public Collection getContextShapes(GraphUI gui, GShape base, Class shapeCls){
		return gui.getContextShapes(base, shapeCls);
	}
    
    public Properties getProperty(){
        return props;
    }
    
    public String getPropertyFile(){
    	return propFile;
    }

    /**
     * Runs the main canvas's "ClearGraphModel" command, then clears the model and content of every
     * registered canvas (the main one included), followed by the clipboard, the workbench editor
     * and the main handler.
     */
    public void clear(){
        GraphUI gui = getGraphGUI();
        invokeGUICommand(gui, GraphUI.class, "ClearGraphModel");
        //now loop round all other GUIs
		Iterator cit = scrollables.keySet().iterator();
		while (cit.hasNext()){
			Component c = (Component)cit.next();
			if (c instanceof GraphUI){
				GraphUI guic = (GraphUI)c;
                DefaultGraphModel gmodel = (DefaultGraphModel)getModel(guic);
                if (gmodel != null)
                    gmodel.clear();
				guic.clear(true);
			}
		}
        clipboard.clear();
        if (propEditor != null){
            propEditor.clear();
        }
        if (csh != null){
            csh.clear();
        }
    }

    public void clear(GraphUI gui, boolean repaint){
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        if (gmodel != null)
            gmodel.clear();
		gui.clear(repaint);
    }
    
    /**
     * Stores the mode as text in props, passes it to every registered canvas, then gives it to
     * every command factory and clears that factory.
     */
    public void setMode(int mode){
        String key = "mode";
        if (props != null)
            props.setProperty("mode", mode + "");
        Iterator it = scrollables.keySet().iterator();
		while (it.hasNext()){
			Component c = (Component)it.next();
			if (c instanceof GraphUI){
				GraphUI gui = (GraphUI)c;
                gui.setMode(mode);
			}
		}
        final Iterator it1 = cmdFactories.values().iterator();
        while(it1.hasNext()){
            GCommandFactory cmd = (GCommandFactory)it1.next();
            cmd.setMode(mode);
            cmd.clear();
        }
    }
    
    /**
     * Mode defaults to 0 when unset; a non-integer value makes parseInt throw.
     */
    public int getMode(){
        int mode = 0;
        if (props != null){
            String p = (String)props.getProperty("mode");
            if (p != null)
                mode = Integer.parseInt(p);
        }
        return mode;
    }

    /**
     * Clears the clipboard and editor, resets the active canvas and clears the user data of its
     * model.
     */
    public void resetGraph(){
        clipboard.clear();
        if (propEditor != null){
            propEditor.clear();
        }
        GraphUI gui = getActiveGraphUI();
        gui.resetGraph(true);
        DefaultGraphModel gmodel = (DefaultGraphModel)getModel(gui);
        if (gmodel != null)
            gmodel.clearUserData();
    }    

    public Collection searchConnectedShapes(GraphUI gui, GShape shape){
        return gui.searchConnectedShapes(shape);
    }
        
    public GShape searchBaseShape(GraphUI gui, GNode node){
        return gui.searchBaseShape(node);
    }
    
    public GShape searchBaseShape(GraphUI gui, GShape cxtShape){
        return gui.searchBaseShape(cxtShape);
    }
        
    public Collection searchContainerShape(GraphUI gui, GNode node, Class[] containerClasses){
        return gui.searchContainerShape(node, containerClasses);
    }
    
    public Collection searchContainerShape(GraphUI gui, GShape shape, Class containerClass){
        return gui.searchContainerShape(shape, containerClass);
    }           

    public GShape searchShape(Object shapeID){
        return searchShape(getActiveGraphUI(), shapeID);
    }

    public GShape searchShape(GraphUI gui, Object shapeID){
        return gui.searchShape(shapeID);
    }
         
    public Collection searchEdgeShape(GraphUI gui, GNode n1, GNode n2){
        return gui.searchEdgeShape(n1, n2);
    }    
    
    public Collection searchShapeByLabel(GraphUI gui, String label, String layerDef){
        return gui.searchShapeByLabel(label, layerDef);
    }
    
    public Collection searchShapeByLabel(GraphUI gui, GraphComponent gc, String label){
        return gui.searchShapeByLabel(gc, label);
    }
    
    /**
     * The canvas must have a model.
     */
    public Object searchObjectByShape(GraphUI gui, GShape shape){        
        DefaultGraphModel model = (DefaultGraphModel)getModel(gui);
        return (Object)model.getObjectByShape(shape);
    }

    public EventQueueManager getEventQueueManager(){
        return evm;
    }
    
    /**
     * Adds the throwable's message to the dialog text and prints its stack trace; the dialog is
     * centred on the main canvas.
     */
    public void showError(String title, String msg, Throwable t){
    	if (t != null){
	    	msg += ("\nException: " + t.getMessage());
	    	t.printStackTrace();
    	}
    	JOptionPane.showMessageDialog(gui, msg, title, JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Status messages only go to standard error.
     */
    public void showErrorStatus(String msg){
    	System.err.println(msg);
    }

    public void showInfo(String title, String msg){
    	JOptionPane.showMessageDialog(gui, msg, title, JOptionPane.INFORMATION_MESSAGE);
    }
    
    public void showStatus(String title, String msg){
    	System.out.println(title+": "+msg);
    }
    
    /**
     * defaultOption picks the preselected button and must be 0, 1 or 2. The result is 0 for yes, 1
     * for no, 2 for cancel, or JOptionPane.CLOSED_OPTION (-1) when the dialog is closed.
     */
    public int showConfirm(Component parent, String msg, String title, int defaultOption){
    	Object[] options = {"yes", "no", "cancel"};
        int confirm = JOptionPane.showOptionDialog(parent, msg,
        title, JOptionPane.YES_NO_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE, null,
        options, options[defaultOption]);
    	return confirm;
    }

}
