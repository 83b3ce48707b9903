package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JMenuItem;

import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEvent;
import uk.ac.ic.doc.automed.p2p.util.DataToolKit;

/**
 * Base for graph commands. Each has an ID, a label derived from the ID when none is set, and mode
 * bits deciding which menus list it and whether it runs on events.
 */
public abstract class GCommand implements ActionListener
{
    protected GraphViz gviz;
    private Object output;

    protected String label = null;
    protected String cmdID = null;
    
    public static final int MODE_NOSHOW = 1;
    
    public static final int MODE_USER = 1<<1;
    public static final int MODE_ADVANCED = 1<<2;
    public static final int MODE_PUBLISHER = 1<<3;
    
    public static final int MODE_AUTORUN = 1<<4;
    
    /**
     * Default is 6 (user and advanced); MODE_ALL is 14, adding publisher.
     */
    public static final int MODE_DEFAULT = MODE_USER | MODE_ADVANCED;
    public static final int MODE_ALL = MODE_USER | MODE_ADVANCED | MODE_PUBLISHER;
    
    /**
     * Flag of the command, indicates which mode can this command run in
     * Flag|MODE_NOSHOW(1) | MODE_USER(2) | MODE_ADVANCED(4) | MODE_PUBLISHER(8) 
     *     |MODE_AUTORUN(16)
     * NOSHOW is not a mode, it indicates if the command should be shown up
     * in the menus
     * AUTORUN indicates if the command can be executed automatically when 
     * an event occurs, through eventPerformed.
     */
    protected int mode;
    
    /**
     * User-defined events
     */
    public static final String EVENT_ON_CLICK = "onClick";
    public static final String EVENT_ON_MOUSE_OVER = "onMouseOver";
    public static final String EVENT_ON_DOUBLE_CLICK = "onDoubleClick";
    
    public static final String CMD_EDIT_LABEL = "EditLabel";
    public static final String CMD_SHOW_PROPERTIES = "Properties";
    
    public GCommand(GraphViz gviz) 
    {
        this.gviz = gviz;
        mode = MODE_DEFAULT;
        // init runs inside this constructor, before a subclass constructor body sets cmdID, label
        // or mode, so overrides must not rely on those.
        init();
    }
    
    protected void init() {
    }

    public void eventPerformed(GEvent e) {
        
    }
    
    public void updateMenu(JMenuItem jmi){
        
    }
    
    /**
     * 
     * @return a string, a GMenuItem or a map of labels to sub-item collections
     */
    public Object getMenuDef(){
        return getLabel();
    }
    
    public int getMode(){
        return mode;
    }
    
    public boolean isAutoCommand(){
        // True only when the AUTORUN bit (16) is set; the factory then passes events to
        // eventPerformed.
        return ((mode & MODE_AUTORUN) == MODE_AUTORUN);
    }
    
    /**
     * Returns a new Properties that falls back to props and holds a copy of each of its keys.
     * Named keys get their value appended to "", so a value getProperty cannot return as a String
     * becomes the text "null".
     */
    protected Properties copyProperties(Properties props, String[] propNames){
        Properties newProps = new Properties(props);
        Iterator kit = props.keySet().iterator();
        Object pobj;
        boolean found;
        while(kit.hasNext()){
            pobj = kit.next();
            found = false;
            for(int i=0; i<propNames.length; i++){
                if(pobj.equals(propNames[i])){ 
                    newProps.setProperty(propNames[i], props.getProperty((String)pobj)+"");
                    found = true;
                    break;
                }
            }
            if(!found){
                newProps.setProperty((String)pobj, props.getProperty((String)pobj));
            }
        }
        return newProps;
    }
    
    /**
     * By default 
     * the action label is derived from the
     * command id by adding a space 
     * before each capital letter
     * @return the label
     */
    public String getLabel(){
        // The result is cached in label, so a later change of cmdID does not alter it.
        if(label==null){
            String id = getID();
            StringBuffer sb = new StringBuffer();
            char ch;
            for(int i=0; i<id.length(); i++){
                ch = id.charAt(i);
                // Example: "ClearGraphModel" gives "Clear Graph Model"; the first character never
                // gets a space before it.
                if(i>0  && ch>='A' && ch<='Z') sb.append(" ");
                sb.append(ch);
            }
            label = sb.toString();
        }
        return label;
    }
    
    public String getID(){
        return cmdID;
    }
    
    public void setOutput(Object output){
        this.output = output;
    }
    
    public Object getOutput(){
        return output;
    }

    protected String getPeerName() {
		return DataToolKit.getPeerName();
    }

}
