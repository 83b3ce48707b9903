package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommandFactory;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.PropertiesCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.RemoveEdgeCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.ShowGraphModelCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.ViewEdgeDataCommand;

/**
 * A smaller command set for schema graphs. Nodes can only be highlighted or inspected, and node
 * groups get no commands.
 */
public class SchemaCommandFactory extends QPlannerCommandFactory {

	/**
	 * The shared instance of this factory, kept apart from the parent's field.
	 */
	private static GCommandFactory schemaInstance;
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private SchemaCommandFactory() {
	}
	
	/**
	 * @return the shared instance of this CommandFactory.
	 * Use getInstance(boolean fork) to obtain a separate instance.
	 */
	public static GCommandFactory getInstance() {
		// Created on first call and reused by every later call.
		if (schemaInstance == null) {
			schemaInstance = new SchemaCommandFactory();
		}
				
		return schemaInstance;
	}

	
	/**
	 * If fork is true, returns a new factory instance;
	 * otherwise returns the shared instance.
	 */
	public static GCommandFactory getInstance(boolean fork) {
		// With fork false this returns the shared instance; with fork true it returns a fresh,
		// unstored factory.
		if (fork == false) {
			return SchemaCommandFactory.getInstance();
		}

		GCommandFactory newInstance = new SchemaCommandFactory();

		return newInstance;
	}

	/**
	 * sets up command and class mapping for graph components
	 */
	protected void initCommandClasses() {
		List nodeCommandClasses = new ArrayList();
		List edgeCommandClasses = new ArrayList();
		List groupCommandClasses = new ArrayList();
		List guiCommandClasses = new ArrayList();

		// The common shape commands and the GUI map still come from the parent.
		initCommonClasses();

		//for nodes
		Collections.addAll(nodeCommandClasses, new Class[] { 
				HighlightNodeCommand.class,
				PropertiesCommand.class,
		});

		//for edges
		Collections.addAll(edgeCommandClasses, new Class[] { 
				RemoveEdgeCommand.class,
				PropertiesCommand.class,
				ViewEdgeDataCommand.class,
		});

		//for UI
		Collections.addAll(guiCommandClasses, new Class[] { 
				ShowGraphModelCommand.class,
				uk.ac.ic.doc.automed.p2p.gui.graph.commands.ClearGraphModelCommand.class,
		});

		//command caching for various classes of graph components

		this.cmdClassMap.put(GNode.class, nodeCommandClasses);
		this.cmdClassMap.put(GEdge.class, edgeCommandClasses);
		// The group list stays empty, so node groups get no commands from this factory.
		this.cmdClassMap.put(GraphComponent.class, groupCommandClasses);
		this.cmdClassMap.put(GraphUI.class, guiCommandClasses);
	}        

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommandFactory#getDefaultNodeCommand(uk.ac.ic.doc.automed.p2p.gui.graph.GShape, java.lang.String)
	 */
	public GCommand getDefaultNodeCommand(GShape shape, String eventID) {
		// Every node event uses the HighlightNode command, whatever the shape or event id.
		return this.getCommand(GNode.class, "HighlightNode");
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommandFactory#getDefaultEdgeCommand(uk.ac.ic.doc.automed.p2p.gui.graph.GShape, java.lang.String)
	 */
	public GCommand getDefaultEdgeCommand(GShape shape, String eventID) {
		// There is no default for edges or the canvas, so callers get null.
		return null;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommandFactory#getDefaultCanvasCommand(java.lang.String)
	 */
	public GCommand getDefaultCanvasCommand(String eventID) {
		return null;
	} 
	
}
