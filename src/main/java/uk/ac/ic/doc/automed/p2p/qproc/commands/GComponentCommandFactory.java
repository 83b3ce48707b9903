/*
 * Supplies the graph command classes used by the query GUI components, registered by shape or view
 * type in cmdClassMap. getInstance lazily creates one shared factory held in a static field of
 * this class, while getInstance(true) returns a new factory that is not stored. Every GShape gets
 * the mouse-over and click commands, and every GraphUI gets this package's ClearGraphModelCommand.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommandFactory;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.InvokeShapeOnClickCommand;

/**
 * This command factory builds a dictionary of specialised
 * graph commands for KQuery GUI components.
 * 
 */
public class GComponentCommandFactory extends GCommandFactory {

    /**
     * The shared instance of this factory, kept apart from the parent's field.
     */
    private static GCommandFactory componentInstance;

    protected GComponentCommandFactory() {
    }

    public static GCommandFactory getInstance() {
        // Created on first use and reused by later calls without the fork flag.
        if(componentInstance == null)
            componentInstance = new GComponentCommandFactory();
        return componentInstance;
    }

    public static GCommandFactory getInstance(boolean fork) {
        if(!fork)
            return getInstance();

        // A forked factory is returned without being stored, so the shared instance is unaffected.
        GCommandFactory newInstance = new GComponentCommandFactory();
        return newInstance;
    }

    @Override
    protected void initCommonClasses() {
        List commonClasses = new ArrayList();
        Collections.addAll(commonClasses, new Class[] {
            // On mouse-over and on click commands
            InvokeShapeOnMouseOverCommand.class,
            InvokeShapeOnClickCommand.class,
        });

        cmdClassMap.put(GShape.class, commonClasses);
    }

    @Override
    protected void initCommandClasses() {
        List guiCommandClasses = new ArrayList();

        // initCommandClasses registers the shape commands first, so calling it alone fills both
        // entries of the map.
        initCommonClasses();

        Collections.addAll(guiCommandClasses, new Class[] {
                ClearGraphModelCommand.class
        });

        // This maps GraphUI to this package's ClearGraphModelCommand, the subclass that also
        // clears the application state.
        cmdClassMap.put(GraphUI.class, guiCommandClasses);
    }

}
