/*
 * Internal frame that wraps an ObjectBrowser. The add method hands an Edge and its descriptor to
 * the browser as a main entry, and both clear and the File menu's Clear item empty the browser.
 * The frame registers itself as the browser's listener, so browser action events come back to
 * actionPerformed. There the selected descriptor is looked up by the viewer's ID and printed to
 * standard error.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import uk.ac.ic.doc.automed.p2p.editor.KQueryAnalysisTool;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;

/**
 * Internal frame that lists search results in an object browser.
 */
public class SearchResultBrowserTool extends JInternalFrame
        implements ActionListener {

    ///////////////////////////// OBJECT BROWSER /////////////////////////////

    private ObjectBrowser sbr;   // search browser

    private KQueryAnalysisTool kanalysis;

    public SearchResultBrowserTool(KQueryAnalysisTool kan, String title) {
        super(title);

        final int WIDTH = 200;

        kanalysis = kan;
        // Closing only hides the frame, so its contents are kept. setClosable(false) below also
        // removes the close control.
        setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);

        Dimension d = new Dimension(WIDTH, 400);
        setPreferredSize(d);
        setSize(d);

        SearchBrowserHandler shandler =
                new SearchBrowserHandler() {
                    public Map findRelated(Object source, HTMLObjectListViewer.Descriptor d) {
                        // the source is the object displayed in browser
                        System.err.println("Implement findRelatedMappings()");
                        return null;
                    }
                };
        sbr = new ObjectBrowser(this, shandler);
        // Routes the browser's action events to actionPerformed below, which expects an
        // HTMLObjectListViewer as the event source.
        sbr.registerListener(this);

        getContentPane().add(sbr.getUI());

        initMenu();

        // properties
        setClosable(false);
        setMaximizable(true);
        setIconifiable(true);
        setResizable(true);
        // Starts hidden, so a caller has to show it.
        setVisible(false);
    }

    protected void initMenu() {
        JMenuBar mb = new JMenuBar();

        JMenu file = new JMenu("File");
        JMenuItem tmp = null;
        file.add(tmp = new JMenuItem("Clear"));
        tmp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SearchResultBrowserTool.this.clear();
            }
        });

        mb.add(file);

        setJMenuBar(mb);
    }

    ///////////////////////// PUBLIC METHODS

    public void add(Edge e, HTMLObjectListViewer.Descriptor desc) {
        // actionPerformed casts viewer IDs to Edge, which matches the entries added here.
        sbr.addMain(e, desc, false);
    }

    public void clear() {
        sbr.clear();
    }

    public void actionPerformed(ActionEvent e) {
        // The event source must be an HTMLObjectListViewer whose ID is an Edge, and it must have a
        // selected descriptor, because all three are used without checks.
        HTMLObjectListViewer sv = (HTMLObjectListViewer) e.getSource();
        String command = e.getActionCommand();
        HTMLObjectListViewer.Descriptor mdesc = sbr.getSelectedObject(sv.getID());
        Object omid = mdesc.getID();
        Edge edge = (Edge) sv.getID();
        System.err.println("SearchResultBrowser: to handle selected object " +
                omid);
    }

}
