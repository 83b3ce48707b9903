/*
 * Registers which command classes the query planner graph offers for each kind of component:
 * shapes in general, nodes, edges, groups of components and the whole view. It also supplies one
 * view mapping row. A single shared instance is created on first use and kept in its own static
 * field. getInstance(true) instead returns a fresh factory each time. initCommandClasses first
 * calls initCommonClasses and then stores the node, edge, group and view lists.
 * SchemaCommandFactory and SchemaFragCommandFactory override initCommandClasses with their own
 * lists but reuse initCommonClasses.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.CreateEdgeCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommandFactory;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GuiPropertiesCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.HighlightComponentCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.InvokeComponentOnClickCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.InvokeEdgeOnClickCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.InvokeShapeOnClickCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.PropertiesCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.RemoveEdgeCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.RemoveNodeCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.SaveAsGraphModelCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.SaveGraphModelCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.ShowGraphModelCommand;

public class QPlannerCommandFactory extends GCommandFactory {

	/**
	 * The shared instance of this factory, kept apart from the parent's field.
	 */
	private static GCommandFactory plannerInstance;
	
	/**
	 * The constructor is protected so subclasses can extend the factory; callers normally go
	 * through getInstance.
	 */
	protected QPlannerCommandFactory() {
	}
	
	/**
	 * @return the shared instance of this CommandFactory.
	 * Use getInstance(boolean fork) to obtain a separate instance.
	 */
	public static GCommandFactory getInstance() {
		// The instance is created on the first call, and every later call returns that same
		// object.
		if (plannerInstance == null) {
			plannerInstance = new QPlannerCommandFactory();
		}
				
		return plannerInstance;
	}

	
	/**
	 * If fork is true, returns a new factory instance;
	 * otherwise returns the shared instance.
	 */
	public static GCommandFactory getInstance(boolean fork) {
		// With fork false this returns the shared instance; with fork true each call builds a new
		// factory that is not stored anywhere.
		if (fork == false) {
			return QPlannerCommandFactory.getInstance();
		}

		GCommandFactory newInstance = new QPlannerCommandFactory();

		return newInstance;
	}
	

	/**
	 * sets up command and class mapping for all graph components
	 */
	protected void initCommonClasses() {
		List commonClasses = new ArrayList();

		// The mouse-over, click and double-click commands for single shapes and for shape groups
		// apply to every GShape.
		Collections.addAll(commonClasses, new Class[] { 
				InvokeShapeOnMouseOverCommand.class, 
				InvokeShapeGroupOnMouseOverCommand.class, 
				InvokeShapeOnClickCommand.class, 
				InvokeShapeGroupOnClickCommand.class,
				InvokeShapeOnDoubleClickCommand.class});

		this.cmdClassMap.put(GShape.class, commonClasses);

		// Holds one row of four strings, with the command named by its class name, which is handed
		// to the parent through cmdGUIMapArray.
		String[][] cmdGUIMap = { 
				{
					HighlightSchemaCommand.class.getName(),
					"8",
					"left", "left"
				},
		};

		this.cmdGUIMapArray = cmdGUIMap;

	}

	/**
	 * sets up command and class mapping for graph components
	 */
	protected void initCommandClasses() {
		
		List nodeCommandClasses = new ArrayList();
		List edgeCommandClasses = new ArrayList();
		List groupCommandClasses = new ArrayList();
		List guiCommandClasses = new ArrayList();
	
		// Fills the shared GShape entry and the view mapping before the type-specific lists below
		// are built.
		initCommonClasses();

		//Schema menu
		Collections.addAll(nodeCommandClasses, new Class[] { 
					LookUpCommand.class, 
					RemoveNodeCommand.class, 
					PropertiesCommand.class,
					HighlightNodeCommand.class,
					HighlightSchemaCommand.class,
					InvokeNodeOnClickCommand.class,
					InvokeNodeGroupOnClickCommand.class,
		});

		
		//edge popup
		Collections.addAll(edgeCommandClasses, new Class[] { 
					PropertiesCommand.class,
					ViewEdgeMappingCommand.class,
					HighlightEdgeCommand.class,
					RemoveEdgeCommand.class,
					ClearContextShapeCommand.class,
					InvokeEdgeOnClickCommand.class,
		});

		//groups of nodes
		Collections.addAll(groupCommandClasses, new Class[] { 
				HighlightComponentCommand.class,
				CreateEdgeCommand.class,
				InvokeComponentOnClickCommand.class,
		});

		//gui menu
		Collections.addAll(guiCommandClasses, new Class[] { 
				ExecuteGraphCommand.class,
				ExecuteQueryCommand.class, 
				TopKMappingCommand.class,

				ViewQueryMappingCommand.class,
				ShowGraphModelCommand.class,
				SaveGraphModelCommand.class,
				SaveAsGraphModelCommand.class,
				LoadGraphModelCommand.class, 
				LoadFromGraphModelCommand.class,
				ClearGraphModelCommand.class, 
				GuiPropertiesCommand.class,
				ClearUserData.class,
				WrapSchemaCommand.class,
		});

		// Each component class gets its own list. Groups of components receive only the highlight,
		// create-edge and click commands.
		this.cmdClassMap.put(GNode.class, nodeCommandClasses);
		this.cmdClassMap.put(GEdge.class, edgeCommandClasses);
		this.cmdClassMap.put(GraphComponent.class, groupCommandClasses);
		this.cmdClassMap.put(GraphUI.class, guiCommandClasses);
	}        


}
