package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommandFactory;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.PropertiesCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.SaveAsGraphModelCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.SaveGraphModelCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.ShowGraphModelCommand;

/**
 * schema fragments
 *
 */
public class SchemaFragCommandFactory extends QPlannerCommandFactory {

	/**
	 * The shared instance of this factory, kept apart from the parent's field.
	 */
	private static GCommandFactory schemaFragInstance;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private SchemaFragCommandFactory() {
	}
	
	/**
	 * @return the shared instance of this CommandFactory.
	 * Use getInstance(boolean fork) to obtain a separate instance.
	 */
	public static GCommandFactory getInstance() {
		// Created on first call and reused by every later call.
		if (schemaFragInstance == null) {
			schemaFragInstance = new SchemaFragCommandFactory();
		}
		return schemaFragInstance;
	}

	
	/**
	 * If fork is true, returns a new factory instance;
	 * otherwise returns the shared instance.
	 */
	public static GCommandFactory getInstance(boolean fork) {
		// With fork false this returns the shared instance; with fork true it returns a fresh,
		// unstored factory.
		if (fork == false) {
			return SchemaFragCommandFactory.getInstance();
		}

		GCommandFactory newInstance = new SchemaFragCommandFactory();

		return newInstance;
	}

	/**
	 * sets up command and class mapping for graph components
	 */
	protected void initCommandClasses() {
		// LookUp is registered for both nodes and edges. It reads the selected shape's "data"
		// property, so an edge needs one for the lookup to run.
		List nodeCommandClasses = new ArrayList();
		List edgeCommandClasses = new ArrayList();
		List groupCommandClasses = new ArrayList();
		List guiCommandClasses = new ArrayList();
	
		// The common shape commands and the GUI map come from the parent before the per-kind
		// lists.
		initCommonClasses();
		
		//for nodes
		Collections.addAll(nodeCommandClasses, new Class[] {
				PropertiesCommand.class,
				LookUpCommand.class,
				HighlightNodeCommand.class,
				InvokeHDMNodeOnDoubleClickCommand.class});

		//for edges
		Collections.addAll(edgeCommandClasses, new Class[] { 
				LookUpCommand.class,
				PropertiesCommand.class,
				ViewEdgeConstraintsCommand.class,
				HighlightEdgeCommand.class,
		});

		//for UI
		Collections.addAll(guiCommandClasses, new Class[] { 
				ShowGraphModelCommand.class,
				PropertiesCommand.class,
				SaveGraphModelCommand.class,
				SaveAsGraphModelCommand.class,
				uk.ac.ic.doc.automed.p2p.gui.graph.commands.LoadGraphModelCommand.class,
				uk.ac.ic.doc.automed.p2p.gui.graph.commands.LoadFromGraphModelCommand.class,
				uk.ac.ic.doc.automed.p2p.gui.graph.commands.ClearGraphModelCommand.class,
		});

		//command caching for various classes of graph components

		this.cmdClassMap.put(GNode.class, nodeCommandClasses);
		this.cmdClassMap.put(GEdge.class, edgeCommandClasses);
		// The group list stays empty, so node groups get no commands here.
		this.cmdClassMap.put(GraphComponent.class, groupCommandClasses);
		this.cmdClassMap.put(GraphUI.class, guiCommandClasses);
	}        
}
