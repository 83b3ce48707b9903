/*
 * Builds, stores and hands out the command objects of a graph visualiser, grouped by the kind of
 * thing they act on: nodes, edges, graph components and the canvas. The constructor records which
 * command classes belong to each kind, loadCommands turns those classes into instances keyed by
 * id, and getMenuItems builds and caches menu items from those instances, filtered by the
 * factory's mode. The getDefault...Command methods pick the command to run for a shape and an
 * event name, falling back to generic shape commands. invokeAutoCommands passes events to commands
 * flagged to run automatically.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.lang.reflect.Constructor;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GMenuItem;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEvent;
import uk.ac.ic.doc.automed.util.ListMap;

public class GCommandFactory {
    /**
     * Shared instance, created lazily by getInstance(); forked factories are never stored here.
     */
    protected static GCommandFactory instance;

    protected Map cmdClassMap; //stores the command classes for each shape type
    /**
     * Each value is a ListMap from command object to its menu item. It is built on the first
     * getMenuItems call for a type and reused afterwards until clear().
     */
    protected Map menuMap; //stores information about the menu items list for each shape
    /**
     * loadCommands fills each value as a TreeMap from id to instance, so ids must be unique within
     * a type; a later class with the same id replaces the earlier one.
     */
    protected Map cmdMap; //stores the command objects, by id, for each shape type
    /**
     * A bit set of GCommand's MODE_ constants; it decides which commands reach menus and which
     * layout row getLayoutPosition matches.
     */
    protected int mode;
    
    protected GCommandFactory(){
        mode = GCommand.MODE_DEFAULT;
        cmdClassMap = new HashMap();
        cmdMap = new HashMap();
        menuMap = new HashMap();
        // Only the class lists exist after construction; loadCommands must run before menus are
        // built or commands are looked up.
        initCommandClasses();
    }

    public static GCommandFactory getInstance(){
        if(instance==null) instance = new GCommandFactory();
        return instance;
    }
    
    /**
     * With fork true, a fresh factory with its own maps is returned and the shared instance is
     * left as it was.
     */
    public static GCommandFactory getInstance(boolean fork){
        if(!fork) return getInstance();
        GCommandFactory newInstance = new GCommandFactory();
        return newInstance;
        
    }
    
    /**
     * Menus already built keep their old filtering; call clear() so the next getMenuItems rebuilds
     * them under the new mode.
     */
    public void setMode(int mode){
        this.mode = mode;
    }

    public GCommand getDefaultCommand(Collection shapes, String eventID){
        String cmd = null;
        
        // A null event counts as a click; events other than click and mouse over leave cmd null.
        if(eventID==null) eventID = GCommand.EVENT_ON_CLICK;
        
        if(eventID.equals(GCommand.EVENT_ON_CLICK)) cmd = "InvokeShapeGroupOnClick";
        else if(eventID.equals(GCommand.EVENT_ON_MOUSE_OVER)) cmd = "InvokeShapeGroupOnMouseOver";

        //unimplemented eventID ignored
        
        return getCommand(GShape.class, cmd);
    }
    
    public GCommand getDefaultCommand(GShape shape, String eventID){
        // Dispatch is by the shape's runtime type; a shape that is none of the three falls back to
        // the generic shape command.
        if(shape instanceof GNode) return getDefaultNodeCommand(shape, eventID);
        else if(shape instanceof GEdge) return getDefaultEdgeCommand(shape, eventID);
        else if(shape instanceof GraphComponent) return getDefaultGraphComponentCommand(shape, eventID);
        else return getDefaultShapeCommand(eventID);
   }
    
    /**
     * Looks up the command with the given id for the class of the shape
     * @param shape
     * @param eventID
     * @param cmdID
     */
    public void addDefaultCommand(GShape shape, String eventID, 
            String cmdID){
        // Only the lookup is made: the result is not stored and eventID is not read.
        getCommand(shape.getClass(), cmdID);
    }
    
    /**
     * @param shape
     * @param eventID
     * @return the default command for a node and the given event
     */
    public GCommand getDefaultNodeCommand(GShape shape, String eventID) {
        // A null event means mouse over, which for nodes uses the generic shape command rather
        // than a node-specific one.
        if(eventID==null) eventID = GCommand.EVENT_ON_MOUSE_OVER;
        String cmd=null;
        Class cls = GNode.class;
        
        if(eventID.equals(GCommand.EVENT_ON_MOUSE_OVER))  cmd = "InvokeShapeOnMouseOver";
        else{
            // If the lookup throws or finds no node command, the generic shape command for the same
            // event is used.
            try{
                if(eventID.equals(GCommand.EVENT_ON_CLICK)) cmd = "InvokeNodeOnClick";
                else if(eventID.equals(GCommand.EVENT_ON_DOUBLE_CLICK)) cmd = "InvokeNodeOnDoubleClick";
                // Events other than click and double click have no node default.
                if(cmd==null) return null;
                GCommand gc = getCommand(cls, cmd);
                // A node command missing from the GNode map also falls back to the shape command,
                // e.g. a click with no "InvokeNodeOnClick" loaded gives "InvokeShapeOnClick".
                return gc!=null ? gc : getDefaultShapeCommand(eventID);
            }catch(Exception ex){
                return getDefaultShapeCommand(eventID);
            }
        }
        
        // Reached only for mouse over.
        return getCommand(GShape.class, cmd);
   }

    public GCommand getDefaultShapeCommand(String eventID){
        // A null event means mouse over, as in the node and edge variants.
        if(eventID==null) eventID = GCommand.EVENT_ON_MOUSE_OVER;
        String cmd=null;
        Class cls = GShape.class;
        
        if(eventID.equals(GCommand.EVENT_ON_MOUSE_OVER)) {
            cmd = "InvokeShapeOnMouseOver";
            return getCommand(GShape.class, cmd);
        }
        
        if(eventID.equals(GCommand.EVENT_ON_CLICK)) cmd = "InvokeShapeOnClick";
        else if(eventID.equals(GCommand.EVENT_ON_DOUBLE_CLICK)) cmd = "InvokeShapeOnDoubleClick";
        
        if(cmd!=null) return getCommand(cls, cmd);
        
        // Any event other than mouse over, click and double click has no default.
        return null;
   }

    /**
     * 
     * @param shape
     * @param eventID 
     * @return the default command for an edge and the given event
     */
    public GCommand getDefaultEdgeCommand(GShape shape, String eventID) {
        if(eventID==null) eventID = GCommand.EVENT_ON_MOUSE_OVER;
        String cmd=null;
        Class cls = GEdge.class;
        
        // Mouse over always goes to the generic shape command.
        if(eventID.equals(GCommand.EVENT_ON_MOUSE_OVER)) return getCommand(GShape.class,
        		"InvokeShapeOnMouseOver");
        
        else{
            try{
                if(eventID.equals(GCommand.EVENT_ON_CLICK)) cmd = "InvokeEdgeOnClick";
                else if(eventID.equals(GCommand.EVENT_ON_DOUBLE_CLICK)) cmd = "InvokeEdgeOnDoubleClick";
                if(cmd==null) return null;
                // Unlike the node version, a missing edge command is returned as null; the shape
                // fallback applies only when the lookup throws.
                return getCommand(cls, cmd);
            }catch(Exception ex){
                return getDefaultShapeCommand(eventID);
            }
        }
   }

    /**
     * Mouse over uses the generic shape command, clicking uses the
     * component's own command; other events have no default
     * @param shape
     * @param eventID
     * @return the default command for a graph component and the given event
     */
	public GCommand getDefaultGraphComponentCommand(GShape shape,
			String eventID) {
		if(eventID==null) eventID = GCommand.EVENT_ON_MOUSE_OVER;
        
		try{
            if(eventID.equals(GCommand.EVENT_ON_MOUSE_OVER)) return getCommand(GShape.class, "InvokeShapeOnMouseOver");
        
	        else if(eventID.equals(GCommand.EVENT_ON_CLICK)) return getCommand(
	    			GraphComponent.class, "InvokeComponentOnClick");
		}catch(Exception ex){
			return getDefaultShapeCommand(eventID);
		}
        // Events other than mouse over and click have no component default.
        return null;
	}
    
    /**
     * Only the shape is deactived (not selected), the GUI is active
     * @param gui
     * @param shape
     * @param eventID
     * @return
     */
    public GCommand getDefaultDeactiveCommand(GraphUI gui, GShape shape, String eventID){
        return null;
    }
    
    public GCommand getDefaultCanvasCommand(String eventID){
        // The event is ignored: the canvas always gets the command with id CMD_SHOW_PROPERTIES
        // registered for GraphUI.
        return getCommand(GraphUI.class, GCommand.CMD_SHOW_PROPERTIES);
    }
    
    /**
     * The type must already have a class list and a loaded command map, so loadCommands must have
     * run for it.
     */
    public void addCommand(Class type, GCommand cmd){
        Collection classes = (Collection)cmdClassMap.get(type);
        classes.add(cmd.getClass());
        Map m = (Map)cmdMap.get(type);
        m.put(cmd.getID(), cmd);
        m = (Map)menuMap.get(type);
        if(m==null){
            // Building the menu here also puts in items for the commands already loaded that pass
            // the mode filter.
            getMenuItems(type);
        }
        m = (Map)menuMap.get(type);
        // This entry is added whatever the command's mode, so it skips the mode filter that
        // getMenuItems applies.
        m.put(cmd, new GMenuItem(cmd));
    }
    
    /**
     * The class list in cmdClassMap is left unchanged, so a later loadCommands creates the command
     * again.
     */
    public void removeCommand(Class type, GCommand cmd){
        Map cmds = (Map)cmdMap.get(type);
        Object id = cmd.getID();
        Object lbl = cmd.getLabel();
        
        if(cmds!=null){
            cmds.remove(id);
        }
        
        //remove the menu item(s)
        Map m = (Map)menuMap.get(type);
        if(m==null) return;
        JMenuItem gmi;

        // The keys are copied first so entries can be removed from the map while it is scanned.
        List mkeys = new ArrayList(m.keySet());
        
        for(int i=0; i<mkeys.size(); i++){
            gmi = (JMenuItem)m.get(mkeys.get(i));
            // Matching is by menu text, so any other item of this type that shows the same label
            // is removed as well.
            if(gmi.getText().equals(lbl)){
                m.remove(mkeys.get(i));
            }
        }
    }
    
     /**
     * Commonly used command classes
     */
    protected void initCommonClasses() {
        
    }

    /**
     * Sets the command classes associated with nodes, edges, shape groups and the canvas
     */
    protected void initCommandClasses() {
        List nodeCommandClasses = new ArrayList();
        List edgeCommandClasses = new ArrayList();
        List groupCommandClasses = new ArrayList();
        List guiCommandClasses = new ArrayList();

        
        //initialisation for shared command classes
        initCommonClasses();
        
        // Kept as a List so duplicates and order survive; PropertiesCommand appears for both nodes
        // and edges, and each type gets its own instance.
        Collections.addAll(nodeCommandClasses, 
                new Class[] {
                    HighlightNodeCommand.class, 
                    RemoveNodeCommand.class, 
                    PropertiesCommand.class,
                    InvokeShapeOnClickCommand.class, 
                    }
        );
        
        Collections.addAll(edgeCommandClasses, 
                new Class[] {
                    HighlightEdgeCommand.class, 
                    RemoveEdgeCommand.class,
                    PropertiesCommand.class,
                    ViewEdgeDataCommand.class,
                    InvokeEdgeOnClickCommand.class,
                    }
        );
        
        Collections.addAll(groupCommandClasses, 
                new Class[] {
                    HighlightComponentCommand.class, 
                    CreateEdgeCommand.class,
                    InvokeComponentOnClickCommand.class,
                    }
        );
        
        Collections.addAll(guiCommandClasses, 
                new Class[] {
                    ShowGraphModelCommand.class,
                    SaveGraphModelCommand.class,
                    SaveAsGraphModelCommand.class,
                    LoadGraphModelCommand.class,
                    LoadFromGraphModelCommand.class,
                    ClearGraphModelCommand.class,
                    }
        );        
        
        // Lookups go by exact class, so commands kept under GNode.class are not found through
        // GShape.class or through a subclass of GNode.
        cmdClassMap.put(GNode.class, nodeCommandClasses);
        cmdClassMap.put(GEdge.class, edgeCommandClasses);
        cmdClassMap.put(GraphComponent.class, groupCommandClasses);
        cmdClassMap.put(GraphUI.class, guiCommandClasses);
    }

    public void loadCommands(GraphViz gviz) throws ProviderException{
        //Developers can
        //overwrite this method
        //to load their own commands
        Iterator it = cmdClassMap.keySet().iterator();
        Class type;
        Collection cmdClasses;
        Map cmdObjs;
        GCommand gc;
        Class cls;
        Constructor c;
        while(it.hasNext()){
            type = (Class)it.next(); 
            cmdClasses = (Collection)cmdClassMap.get(type);
            cmdObjs = (Map)cmdMap.get(type);
            if(cmdObjs==null){
                // A TreeMap orders commands by id, which gives the order of items in a freshly
                // built menu.
                cmdObjs = new TreeMap();
                cmdMap.put(type, cmdObjs);
            }
            Iterator cit = cmdClasses.iterator();
            while(cit.hasNext()){
                cls = (Class)cit.next();
                
                try{
                    // Every command class needs a public constructor that takes only a GraphViz.
                    c = cls.getConstructor(new Class[]{GraphViz.class});
                    gc = (GCommand)c.newInstance(new Object[]{gviz});
                    cmdObjs.put(gc.getID(), gc);
                }catch(Exception e){
                    // One failing class stops the whole load; types and classes not yet reached
                    // are left unloaded.
                    throw new ProviderException("Failed to load command: "+
                            cls.getName(), e);
                }
            }
        }
    }
    
    /**
     * @return the nodeMenuItems
     */
    public JMenuItem[] getNodeMenuItems() {
    	return getMenuItems(GNode.class);
    }

    /**
     * @return the edgeMenuItems
     */
    public JMenuItem[] getEdgeMenuItems() {
        return getMenuItems(GEdge.class);
    }

    /**
     * @return the viewPaneMenuItems
     */
    public JMenuItem[] getCanvasMenuItems() {
        return getMenuItems(GraphUI.class);
    }

    /**
     * @return the shapeGroupMenuItems
     */
    public JMenuItem[] getShapeGroupMenuItems() {
        return getMenuItems(GraphComponent.class);
    }
    
    protected JMenuItem[] getMenuItems(Class type){
        Map m = (Map)menuMap.get(type);
        Collection mitems = null;
        if(m==null) {
            mitems = new ArrayList();
            m = new ListMap();
            // The empty map is registered before it is filled, so later calls take the update
            // branch.
            menuMap.put(type, m);
            Map cmdObjs = (Map)cmdMap.get(type);
            Iterator it = cmdObjs.values().iterator();
            GCommand cmd;
            int cmode, mod;
            boolean noshow;
            JMenuItem cm;
            while(it.hasNext()){
                cmd = (GCommand)it.next();
                cmode = cmd.getMode();
                mod = cmode & mode;
                noshow = (cmode & GCommand.MODE_NOSHOW) == GCommand.MODE_NOSHOW;
                //only the commands with the same mode as current and have NOSHOW 
                //unset can be added into the menu
                if(!noshow && mod==mode) {
                	cm = getMenuUI(cmd);
                	m.put(cmd, cm);
                	mitems.add(cm);
                }
            }  
        }
        else{ //update menu
        	// On later calls nothing is filtered again; each existing item is only passed to its
        	// command's updateMenu so the command can refresh it.
        	mitems = m.values();
            Iterator it = m.keySet().iterator();
            GCommand cmd;
            JMenuItem jmi;
            while(it.hasNext()){
                cmd = (GCommand)it.next();
                jmi = (JMenuItem)m.get(cmd);
                if(jmi!=null) cmd.updateMenu(jmi);
            }
        }
        
        JMenuItem[] itemArr = new JMenuItem[mitems.size()];
        mitems.toArray(itemArr);
            
        return itemArr;
    }
    
    /**
     * 
     * @param cmd
     * @return the menu item built from the command's menu definition
     */
    public JMenuItem getMenuUI(GCommand cmd){
        JMenuItem jm = null;
        
        // A menu definition is a string, a ready GMenuItem, or a map from top-level labels to
        // collections of sub-item definitions.
        Object menuDef = cmd.getMenuDef();
        
        if(menuDef!=null){
            
            if(menuDef instanceof String){
                String str = (String)menuDef;
                
                // The separator marker string gets a plain JMenuItem with no command bound; any
                // other string becomes a GMenuItem bound to this command.
                if(str.equals("\u223c")) jm = new JMenuItem(str);
                else jm = new GMenuItem(str, 
                        true, 
                        cmd
                );
            }else if(menuDef instanceof GMenuItem) jm = (GMenuItem)menuDef;
            else {
                Map mmap = (Map)menuDef;
                /*
                 * this map is used to override
                 * the 1st layer menus with the same text 
                 */
                Iterator it = mmap.keySet().iterator();
                String lbl;
                Collection subitems;
                while(it.hasNext()){
                    lbl = (String)it.next();
                    // jm is replaced on each key, so when the map has several keys only the menu
                    // for the last key visited is returned.
                    if(lbl.equals("\u223c")) jm = new JMenuItem(lbl);
                    else{
                        jm = new JMenu(lbl);
                        subitems = (Collection)mmap.get(lbl);
                        fillSubMenu(subitems, (JMenu)jm, cmd);
                    }
                }
            }
        }
        return jm;
    }

    /**
     * Works recursively: strings become items or separators, GMenuItems are added as given, and
     * maps become nested submenus.
     */
    private void fillSubMenu(Collection items, 
            JMenu jm, GCommand cmd){
        JMenuItem ji=null;
        Iterator it = items.iterator();
        String lbl;
        Collection subitems;
        Object itemDef;
        while(it.hasNext()){
            itemDef = it.next();
            if(itemDef instanceof String){
                String str = (String)itemDef;
                if(str.equals("\u223c")) jm.addSeparator();
                else {
                    ji = new GMenuItem(str, true, cmd);
                    jm.add(ji);
                }
            } else if(itemDef instanceof GMenuItem){
                ji = (GMenuItem)itemDef;
                jm.add(ji);
            }
            else{
                Map imap = (Map)itemDef;
                // Only the first key of a nested map is used; any other keys in that map are
                // ignored.
                lbl = (String)imap.keySet().iterator().next();
    
                subitems = (Collection)imap.get(lbl);
                ji = new JMenu(lbl);
                fillSubMenu(subitems, (JMenu)ji, cmd);
                jm.add(ji);
            }
        }
    }

    /**
     * Searches every type's map in HashMap order and returns the first match; when an id exists
     * under several types, which instance comes back is not fixed.
     */
    public GCommand getCommand(String cmdName) throws ProviderException {
        if (cmdMap != null){
            Iterator it = cmdMap.keySet().iterator();
            Map cmds;
            GCommand gc;
            while(it.hasNext()){
                cmds = (Map)cmdMap.get(it.next());
                if(cmds!=null){
                    gc = (GCommand)cmds.get(cmdName);
                    if(gc!=null) return gc;
                }
            }
            return null;
        }
        else throw new ProviderException("No commands loaded");
    }
    
    /**
     * Returns null for an unknown id or for a class with no command map, and null for every class
     * before loadCommands has run.
     */
    public GCommand getCommand(Class shapeCls, String cmdName) throws ProviderException{
        if (cmdMap != null){
            GCommand gc;
            Map cmds = (Map)cmdMap.get(shapeCls);
            if(cmds!=null){
                gc = (GCommand)cmds.get(cmdName);
                
                return gc;
            }
            return null;
        }
        else throw new ProviderException("No commands loaded");
    }
    
    //array containing GUI buttons with associated commands.
    protected String[][] cmdGUIMapArray = null;

    /**
     * Each row of cmdGUIMapArray is read as class name, mode as a decimal integer, then two
     * position strings. A row matches only when its mode equals the factory mode exactly, and its
     * last two entries are returned.
     */
    public String[] getLayoutPosition(String cmdClassName){
        if (cmdGUIMapArray != null && cmdGUIMapArray.length > 0) {
            String[] m;
            int umode;
            for(int i=0; i<cmdGUIMapArray.length; i++){
                m = cmdGUIMapArray[i];
                if(m[0].equals(cmdClassName)){
                    umode = Integer.parseInt(m[1]);
                    if(umode==mode) return new String[]{m[2], m[3]};
                }
            }
        }
      
        return null;
    }
    
    public void invokeAutoCommands(GEvent e){
        if(cmdMap!=null){
            Iterator it = cmdMap.keySet().iterator();
            Map cmds;
            Iterator cit;
            GCommand gc;
            while(it.hasNext()){
                cmds = (Map)cmdMap.get(it.next());
                if(cmds!=null){
                    cit = cmds.values().iterator();
                    while(cit.hasNext()){
                        gc = (GCommand)cit.next();
                        // Only commands with the MODE_AUTORUN bit (16) receive the event; all
                        // others are skipped.
                        if(gc.isAutoCommand()) gc.eventPerformed(e);
                    }
                } //if
            } //while
        } //if
    }
    
    public void clear(){
        // Only the cached menus are dropped; loaded commands stay, and the next getMenuItems
        // rebuilds each type's menu under the current mode.
        menuMap.clear();
    }
}
