package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.Component;
import java.awt.event.ActionListener;

import uk.ac.ic.doc.automed.p2p.editor.KQueryMain;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;

/**
 * Modifies the behaviour {@link ObjectBrowser} to allow it to perform various operations
 * depending on the kind of objects it is browsing.
 * For the meantime it allows different behaviours depending on the kind of browser
 * the tool is encapsulating.
 *
 */
public abstract class BrowserTool {
    //display tool gui
    protected ObjectBrowser sbr;
    protected KQueryMain main;
    protected String title;
    /**
     * The superclass constructor calls getSearchHandler and getViewHandler, so subclass fields are
     * not yet set when they run; main must be non-null.
     */
    public BrowserTool(KQueryMain main){
        this.main=main;
        SearchBrowserHandler shandler=this.getSearchHandler();
        sbr=new ObjectBrowser(main.getMainGUI(),shandler);        
        ActionListener viewHandler=getViewHandler();
        sbr.registerListener(viewHandler);
    }
    public Component getUI(){
        return sbr.getUI();
    }
    public ObjectList getUI(Object viewerID,boolean scrollable){
        return sbr.getUI(viewerID,scrollable);
    }
    public void add(Edge e,HTMLObjectListViewer.Descriptor desc){
        sbr.addMain(e,desc,false);
    }
    public void clear(){
        sbr.clear();
    }
    /**
     * Null unless a subclass sets title.
     */
    public String getTitle(){
        return title;
    }
    protected abstract ActionListener getViewHandler();
    protected abstract SearchBrowserHandler getSearchHandler();
}
