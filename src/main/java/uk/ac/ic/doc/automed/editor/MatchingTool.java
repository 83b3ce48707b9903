/*
 * Shows a Swing window that compares two schemas, lists the relationships found between their
 * elements, lets the user tick, edit and add them, and then merges the two schemas from the ticked
 * ones. getTool builds the window and starts run on a new thread. run adds empty result panels and
 * calls discoverRelationships, which runs the column, column-edge and table passes, feeds their
 * output to a relationship extractor and fills the editable table. The module name list, the three
 * Boolean applicability lists and the result, viewed and panel lists are parallel, indexed by
 * module position. Exit sets STOP, which the discovery thread polls between steps, and the Merge
 * items read only ticked, complete rows from MyTableModel.
 */
package uk.ac.ic.doc.automed.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.matching.Aggregator;
import uk.ac.ic.doc.automed.matching.BidirectionalDegree;
import uk.ac.ic.doc.automed.matching.BidirectionalMap;
import uk.ac.ic.doc.automed.matching.DegreeCombinator;
import uk.ac.ic.doc.automed.matching.Filter;
import uk.ac.ic.doc.automed.matching.Integrator;
import uk.ac.ic.doc.automed.matching.IntegratorException;
import uk.ac.ic.doc.automed.matching.RelationshipConflictException;
import uk.ac.ic.doc.automed.matching.RelationshipExtractor;
import uk.ac.ic.doc.automed.matching.SQLIntegrator;
import uk.ac.ic.doc.automed.matching.SQLIntegratorMerger;
import uk.ac.ic.doc.automed.matching.SQLRelationshipExtractor;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPairRelationship;
import uk.ac.ic.doc.automed.matching.SimilarSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.Util;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;
import uk.ac.ic.doc.automed.matching.modules.bidirectionalmap.CheckExistenceModule;
import uk.ac.ic.doc.automed.matching.modules.bidirectionalmap.DataTypeModule;
import uk.ac.ic.doc.automed.matching.modules.bidirectionalmap.ElementNameModule;
import uk.ac.ic.doc.automed.matching.modules.bidirectionalmap.NaiveBayesModule;
import uk.ac.ic.doc.automed.matching.modules.bidirectionalmap.NumberInstancesModule;
import uk.ac.ic.doc.automed.matching.modules.bidirectionalmap.PrecisionModule;
import uk.ac.ic.doc.automed.matching.modules.bidirectionalmap.StatisticsModule;
import uk.ac.ic.doc.automed.matching.relationships.Compatibility;
import uk.ac.ic.doc.automed.matching.relationships.Disjointness;
import uk.ac.ic.doc.automed.matching.relationships.Equivalence;
import uk.ac.ic.doc.automed.matching.relationships.Overlapness;
import uk.ac.ic.doc.automed.matching.relationships.SemanticRelationship;
import uk.ac.ic.doc.automed.matching.relationships.Subset;
import uk.ac.ic.doc.automed.matching.relationships.Superset;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.PostgresWrapperFactory;

public class MatchingTool
	extends GUITool
	implements Runnable, MouseListener, ItemListener
{
	/**
	 * Elements of the first schema, filled in the constructor: one array fetched with level 1 and
	 * false, and two fetched with level 2 that differ in the boolean flag; the arrays ending in 2
	 * hold the same for the second schema.
	 */
	private SchemaElement[]    elementsTables1;
	private SchemaElement[]    elementsColumns1;
	private SchemaElement[]    elementsColumnEdges1;

	private SchemaElement[]    elementsTables2;
	private SchemaElement[]    elementsColumns2;
	private SchemaElement[]    elementsColumnEdges2;

	/**
	 * Output of the relationship extractor. Its length is the number of table rows that came from
	 * discovery; rows past it were added through Add Mapping.
	 */
	private SchemaElementPairRelationship[] discoveredRels;

	/**
	 * The two input schemas in order: index 0 supplies the left-column elements and index 1 the
	 * right-column ones, both in the combos and in MyTableModel.setValueAt.
	 */
	private Schema[] schemas;
	/**
	 * Set only after a merge succeeds, together with SCHEMAS_INTEGRATED.
	 */
	private Schema  integratedSchema = null;

	/**
	 * Relationships from the precision, number-of-instances and existence modules, appended by
	 * addRels in every pass, so they accumulate across passes.
	 */
	private ArrayList precisionRels = new ArrayList();
	private ArrayList numofinstancesRels = new ArrayList();
	private ArrayList existenceRels = new ArrayList();

	/**
	 * When true, the relationship combo offers only Compatibility; otherwise it offers five
	 * relationships.
	 */
	private boolean binary = false;

	/**
	 * Built by discoverRelationships or setRelationships. The element and relationship renderers
	 * read jtable's selected row, so they rely on these being set before any combo is opened.
	 */
	private MyTableModel model = null;
	private JTable jtable = null;

	// modules for the selection of nodals and link nodals
	ArrayList modules = new ArrayList();  // array of all modules (types of matches in view menu)
	/**
	 * Checkbox items for the three view submenus, one per entry of modules and in the same order,
	 * so index i in each list is module i.
	 */
	ArrayList nodalItems = new ArrayList();	// array of all nodal match menu items
	ArrayList linknodalAtomicItems = new ArrayList();  // array of all link-nodal atomic menu items
	ArrayList linknodalNonatomicItems = new ArrayList();  // array of all link-nodal non-atomic menu items

	ArrayList nodalModules = new ArrayList();  // array of all modules applicable for nodal match
	/**
	 * One Boolean per module, aligned with modules. True enables that checkbox and makes the
	 * matching pass build a results panel at that index; false leaves the panel null.
	 */
	ArrayList linknodalAtomicModules = new ArrayList();  // array of all modules applicable for link-nodal atomic
	ArrayList linknodalNonatomicModules = new ArrayList();  // array of all modules applicable for link-nodal non-atomic

	/**
	 * Shared Boolean instances stored in the flag and viewed lists.
	 */
	Boolean trueValue = new Boolean( true );
	Boolean falseValue = new Boolean( false );

	// storage for the results of viewed matches (used to avoid creating multiple tabs/menu checkbox issues)
	ArrayList nodalModulesResults = new ArrayList();  // array of results for all applicable nodal modules
	/**
	 * Per-module relationship arrays filled by the passes; the nodal and non-atomic lists hold
	 * null for modules whose results that pass does not produce.
	 */
	ArrayList linknodalAtomicModulesResults = new ArrayList();  // array of results for all applicable atomic link-nodal modules
	ArrayList linknodalNonAtomicModulesResults = new ArrayList();  // array of results for all applicable non-atomic link-nodal modules

	// storage for what modules/menu items were viewed
	ArrayList nodalModulesViewed = new ArrayList();  // array of viewed status for all nodal modules
	/**
	 * Whether the panel at the same index is currently a tab; updateModulesViewed compares it with
	 * the checkbox state to decide whether to add or remove that tab.
	 */
	ArrayList linknodalAtomicModulesViewed = new ArrayList();	// array of viewed status for all link-nodal atomic modules
	ArrayList linknodalNonatomicModulesViewed = new ArrayList();	// array of viewed status for all link-nodal non-atomic modules

	// storage for the JScrollPane viewing of results
	ArrayList nodalModulesPanel = new ArrayList();  // array of result panels for all nodal modules
	/**
	 * Start as empty panes added in run, then are replaced with ArrayList.set by the passes, or
	 * set to null for modules that are not applicable.
	 */
	ArrayList linknodalAtomicModulesPanel = new ArrayList();	// array of result panels for all link-nodal atomic modules
	ArrayList linknodalNonatomicModulesPanel = new ArrayList();	// array of result panels for all link-nodal non-atomic modules

	private JMenuItem  validate6Item = null;
	private JMenuItem  validate2Item = null;
	private JMenuItem  exitItem = null;

	private JMenuItem addRelationshipItem = null;
	private JMenuItem matchSchemasItem = null;

	private JTextArea  outputTextArea = new JTextArea();
	private ComboBoxRenderer comboBoxRenderer = null;
	private MyDefaultTableCellRenderer renderer = null;

	/**
	 * results is the tab pane for every view; finalRelsPanel holds the editable relationships
	 * table and is reselected when a view item is unchecked or a mapping is added.
	 */
	private JTabbedPane results = null;
	private JScrollPane  finalRelsPanel = null;

	/**
	 * Swapped by mouseEntered and mouseExited to show whether discovery has finished.
	 */
	private Cursor     waitCursor = new Cursor( Cursor.WAIT_CURSOR );
	private Cursor     normalCursor = new Cursor( Cursor.DEFAULT_CURSOR );

	private static AutoMedWrapperFactory sqlWF = new PostgresWrapperFactory();

	public static final int ALL = -1;
	public static final int LAST = 1;

	/**
	 * STOP is set by Exit and polled by the discovery thread between steps.
	 * RELATIONSHIPS_DISCOVERED gates the view menu, the cursor and the Merge and Add Mapping
	 * items. These plain booleans are shared between the discovery thread and the event thread.
	 */
	private boolean STOP = false;
	private boolean RELATIONSHIPS_DISCOVERED = false;
	private boolean RELATIONSHIPS_ARE_BEING_DISCOVERED = false;
	private boolean SCHEMAS_INTEGRATED = false;

	/**
	 * Placeholder shown in unset element cells and kept as entry 0 of each element combo; choosing
	 * it sets that element to null.
	 */
	private String selectElementString = new String( "select element" );

	/**
	 * Takes the two schemas from args[0] and args[1], builds and shows the window on the calling
	 * thread, and runs discovery on a separate thread named matcher. It returns null at once, so a
	 * caller reads the outcome later through areSchemasIntegrated and getIntegratedSchema.
	 */
	public static UserActionResult getTool(Object[] args)
	{
		MatchingTool matcher = new MatchingTool( false, (Schema)args[0], (Schema)args[1] );
		Thread thread = new Thread( matcher, "matcher" );

		thread.start();

		return null;
	}

	/**
	 * Adds one empty scroll pane per module to each of the three panel lists and then runs
	 * discovery. The placeholders must exist first, because the passes fill the panels with
	 * ArrayList.set, and set throws IndexOutOfBoundsException for an index that is not yet
	 * present. Each applicability list has seven entries, so each panel list gains seven panes per
	 * call.
	 */
	public void run()
	{
		// The constructor leaves the menus unbuilt when the schema elements could not be read.
		if ( matchSchemasItem == null )
			return;

		// Disables Match... while discovery runs.
		matchSchemasItem.setEnabled( false );

		// adds the placeholders for the result panels of the view menu items
		Iterator atomicModuleIterator = linknodalAtomicModules.iterator();
		while( atomicModuleIterator.hasNext() )
		{
			atomicModuleIterator.next();
			linknodalAtomicModulesPanel.add( new JScrollPane() );
		}

		// adds the placeholders for the result panels of the view menu items
		Iterator nonatomicModuleIterator = linknodalNonatomicModules.iterator();
		while( nonatomicModuleIterator.hasNext() )
		{
			nonatomicModuleIterator.next();
			linknodalNonatomicModulesPanel.add( new JScrollPane() );
		}

		// adds the placeholders for the result panels of the view menu items
		Iterator nodalModuleIterator = nodalModules.iterator();
		while( nodalModuleIterator.hasNext() )
		{
			nodalModuleIterator.next();
			nodalModulesPanel.add( new JScrollPane() );
		}

		discoverRelationships();
	}

	/**
	 * True only after Exit was chosen.
	 */
	public boolean stopped()
	{
		return STOP;
	}

	/**
	 * True after a merge succeeded; until then getIntegratedSchema returns null.
	 */
	public boolean areSchemasIntegrated()
	{
		return SCHEMAS_INTEGRATED;
	}

	public Schema getIntegratedSchema()
	{
		return integratedSchema;
	}

	/**
	 * Uses the non-binary relationship choices.
	 */
	public MatchingTool( Schema s1, Schema s2 )
	{
		this( false, s1, s2 );
	}

	/**
	 * Loads and prints the element arrays of both schemas, then builds the menus, the tab pane and
	 * the intermediate output tab, and shows the window. If loading throws, the error is reported
	 * and the constructor returns early. In that case the menus and window are not built and
	 * matchSchemasItem stays null, which run checks for.
	 */
	public MatchingTool( boolean binary, Schema s1, Schema s2 )
	{
		super( "Discovering Relationships between schemas " + s1.getName() + " and " + s2.getName(), false, null );

		// Closing the window does nothing; Exit is the menu item here that disposes it and sets
		// STOP.
		setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
		
		this.binary = binary;
		schemas = new Schema[]{ s1, s2 };

		try
			{
			Util.printDate( "Starting initialisation of schema: " + s1.getName() );
			// Three arrays are fetched for each schema, with (1, false), (2, false) and (2, true).
			// They feed the table pass, the column-edge pass and the column pass respectively.
			elementsTables1 = SchemaElement.getSchemaElements( s1, 1, false );
			elementsColumnEdges1 = SchemaElement.getSchemaElements( s1, 2, false );
			elementsColumns1 = SchemaElement.getSchemaElements( s1, 2, true );

			Util.printDate( "Starting initialisation of schema: " + s2.getName() );
			elementsTables2 = SchemaElement.getSchemaElements( s2, 1, false );
			Util.printDate( "......... tables finished" );
			elementsColumnEdges2 = SchemaElement.getSchemaElements( s2, 2, false );
			Util.printDate( "......... link-nodal false finished" );
			elementsColumns2 = SchemaElement.getSchemaElements( s2, 2, true );
			Util.printDate( "......... link-nodal true finished" );

			// These prints run before System.out is replaced further down, so they go to the
			// original stream.
			System.out.println( "---" );

			for ( int i = 0; i < elementsColumns1.length; i++ )
				System.out.println( elementsColumns1[i] );

			System.out.println( "---" );

			for ( int i = 0; i < elementsColumnEdges1.length; i++ )
					System.out.println( elementsColumnEdges1[i] );

			System.out.println( "---" );

			for ( int i = 0; i < elementsTables1.length; i++ )
				System.out.println( elementsTables1[i] );

			System.out.println( "-----------------------------------------------------------" );

			for ( int i = 0; i < elementsColumns2.length; i++ )
				System.out.println( elementsColumns2[i] );

			System.out.println( "---" );

			for ( int i = 0; i < elementsColumnEdges2.length; i++ )
				System.out.println( elementsColumnEdges2[i] );

			System.out.println( "---" );

			for ( int i = 0; i < elementsTables2.length; i++ )
				System.out.println( elementsTables2[i] );

			System.out.println( "---" );
			}
		catch( Exception e )
			{
			reportException( "Can't discover relationships", e );

			return;
			}

		// The order of the module names added next fixes the index every parallel list uses: 0
		// data type, 1 statistics, 2 name, 3 number of instances, 4 existence, 5 naive-Bayes, 6
		// precision. The explicit size is replaced later when pack sizes the window to its
		// content's preferred size.
		setSize( new Dimension( 600, 200 ) );

		// modules available for matching
		modules.add( "Data-Type Module" );
		modules.add( "Statistics Module" );

		modules.add( "Name Module" );
		modules.add( "Number of Instances Module" );
		modules.add( "Existence Module" );
    		modules.add( "Naive-Bayes Module" );
    		modules.add( "Precision Module" );

		// for Nodal matches ... applicable modules
		nodalModules.add( falseValue );	// DataType
		// Of the three flag lists, nodal and non-atomic link-nodal enable only indices 2 and 3,
		// while atomic link-nodal also enables 4 and 6. Each list must keep exactly one entry per
		// module, or the get(i) calls in the menu loops below fail.
		nodalModules.add( falseValue );	// Statistics

		nodalModules.add( trueValue );	// name
		nodalModules.add( trueValue );	// number of instances
		nodalModules.add( falseValue );	// existence

		nodalModules.add( falseValue );	// naive bayes
		nodalModules.add( falseValue );	// precision

		// for Link Nodal Atomic match ... applicable modules
		linknodalAtomicModules.add( falseValue );	// DataType
		linknodalAtomicModules.add( falseValue );	// Statistics

		linknodalAtomicModules.add( trueValue );	// name
		linknodalAtomicModules.add( trueValue );	// number of instances
		linknodalAtomicModules.add( trueValue );	// existence

		linknodalAtomicModules.add( falseValue );	// naive bayes
		linknodalAtomicModules.add( trueValue );	// precision

		// for Link Nodal match (non-atomic) ... applicable modules
		linknodalNonatomicModules.add( falseValue );	// DataType
		linknodalNonatomicModules.add( falseValue );	// Statistics

		linknodalNonatomicModules.add( trueValue );	// name
		linknodalNonatomicModules.add( trueValue );	// number of instances
		linknodalNonatomicModules.add( falseValue );	// existence

		linknodalNonatomicModules.add( falseValue );	// naive bayes
		linknodalNonatomicModules.add( falseValue );	// precision

		// BUILD ACTIONS MENU
		JMenu        menu = new JMenu("Actions");

		// Every action item registers this window as listener, and actionPerformed tells the items
		// apart by event source.
		matchSchemasItem = new JMenuItem("Match...");
		menu.add( matchSchemasItem );
		matchSchemasItem.addActionListener( this );

		addRelationshipItem = new JMenuItem("Add Mapping");
		menu.add( addRelationshipItem );
		addRelationshipItem.addActionListener( this );

		// Merge Schemas (6) runs SQLIntegrator and Merge Schemas (2) runs SQLIntegratorMerger;
		// both use only ticked rows that have both elements set.
		validate6Item = new JMenuItem("Merge Schemas (6)");
		menu.add( validate6Item );
		validate6Item.addActionListener( this );

		validate2Item = new JMenuItem("Merge Schemas (2)");
		menu.add( validate2Item );
		validate2Item.addActionListener( this );

		exitItem = new JMenuItem("Exit");
		menu.add( exitItem );
		exitItem.addActionListener( this );

		// BUILD VIEW MENU
		JMenu        view = new JMenu( "View" );


		JMenu nodalMenu = new JMenu( "Nodal Match" );

		// Builds one checkbox per module, disabled when the module's flag is false, with its
		// viewed flag starting false. When updateModulesViewed later finds an item checked, it
		// adds that item's tab.
		int i = 0;
		JCheckBoxMenuItem nodalItem;
		Iterator it = modules.iterator();
		while( it.hasNext() )
		{
			nodalItem = new JCheckBoxMenuItem( (String) it.next() );
			nodalItem.setEnabled( ((Boolean) nodalModules.get(i)).booleanValue() );
			nodalModulesViewed.add( falseValue );
			nodalItem.addItemListener( this );
			nodalItems.add( nodalItem );
			nodalMenu.add( nodalItem );
			i++;
		}
		view.add( nodalMenu );

		JMenu linknodalAtomicMenu = new JMenu( "Link-Nodal Atomic Match" );

		i = 0;
		JCheckBoxMenuItem linknodalAtomicItem;
		Iterator atomicIt = modules.iterator();
		while( atomicIt.hasNext() )
		{
			linknodalAtomicItem = new JCheckBoxMenuItem( (String) atomicIt.next() );
			linknodalAtomicItem.setEnabled( ((Boolean) linknodalAtomicModules.get(i)).booleanValue() );
			linknodalAtomicModulesViewed.add( falseValue );
			linknodalAtomicItem.addItemListener( this );
			linknodalAtomicItems.add( linknodalAtomicItem );
			linknodalAtomicMenu.add( linknodalAtomicItem );
			i++;
		}
		view.add( linknodalAtomicMenu );

		JMenu linknodalNonatomicMenu = new JMenu( "Link-Nodal Match" );

		i = 0;
		JCheckBoxMenuItem linknodalNonatomicItem;
		Iterator nonatomicIt = modules.iterator();
		while( nonatomicIt.hasNext() )
		{
			linknodalNonatomicItem = new JCheckBoxMenuItem( (String) nonatomicIt.next() );
			linknodalNonatomicItem.setEnabled( ((Boolean) linknodalNonatomicModules.get(i)).booleanValue() );
			linknodalNonatomicModulesViewed.add( falseValue );
			linknodalNonatomicItem.addItemListener( this );
			linknodalNonatomicItems.add( linknodalNonatomicItem );
			linknodalNonatomicMenu.add( linknodalNonatomicItem );
			i++;
		}
		view.add( linknodalNonatomicMenu );

		// finds the place of these modules in modules, wants to automatically make them viewing modules
		int precisionModuleIndex = modules.indexOf( "Precision Module" );
		// The positions are looked up by module name, so a renamed module would make indexOf
		// return -1 and get(-1) throw. The three atomic items checked below fire item events, but
		// itemStateChanged ignores them because discovery has not finished; their tabs first
		// appear when discoverRelationships calls updateModulesViewed.
		int instancesModuleIndex = modules.indexOf( "Number of Instances Module" );
		int existenceModuleIndex = modules.indexOf( "Existence Module" );

		( (JCheckBoxMenuItem) linknodalAtomicItems.get( precisionModuleIndex ) ).setState( true );
		( (JCheckBoxMenuItem) linknodalAtomicItems.get( instancesModuleIndex ) ).setState( true );
		( (JCheckBoxMenuItem) linknodalAtomicItems.get( existenceModuleIndex ) ).setState( true );

		// ADD MENUS TO JMenuBar
		JMenuBar     menuBar = new JMenuBar();
		menuBar.add( menu );
		menuBar.add( view );
		setJMenuBar( menuBar );

		// A one-cell grid, so the tab pane fills the content area.
		JPanel           containerPane = new JPanel(new GridLayout(1, 1));
		containerPane.setOpaque(true);

		results = new JTabbedPane();
		results.setPreferredSize( new Dimension(700,300));
		containerPane.add(results);
		// Mouse events on the tab pane drive the wait cursor.
		results.addMouseListener(this);

		// The output area is disabled, so the user cannot edit the log.
		outputTextArea.setEnabled(false);
		outputTextArea.setPreferredSize( results.getPreferredSize());
		results.add(new JScrollPane(outputTextArea),"Intermediate Results");

		// System.out is replaced by a RedirectOutput built from the previous stream and
		// outputTextArea, so later println calls in this class go through it.
		RedirectOutput redirect = new RedirectOutput(System.out, outputTextArea);
		System.setOut(redirect);

		getContentPane().add(containerPane);

		// pack sizes the window to the tab pane's 700x300 preferred size before it is shown.
		pack();
		display();
	}

	/**
	 * Builds the editable relationships tab from a given array instead of running discovery, using
	 * the same steps as the end of discoverRelationships, and marks relationships as discovered.
	 * The array becomes the model's rows and sets the EditableJTable's discovered-row count, while
	 * the renderers get a cloned copy. The parameter shadows the discoveredRels field, which this
	 * method does not assign.
	 */
	public void setRelationships( SchemaElementPairRelationship[] discoveredRels )
		{
		// The model and the table get the array itself, while the renderers get these copies to
		// compare each row's current relationship against.
		SchemaElementPairRelationship[] clonedRels = cloneRelationships( discoveredRels );
		model = new MyTableModel( discoveredRels );
		jtable = new EditableJTable( model, discoveredRels );

		TableColumn      leftElementColumn = jtable.getColumnModel().getColumn( 0 );
		JComboBox        leftElementBox = new JComboBox();
		// The left combo lists the placeholder first, then the first schema's level-1 elements,
		// then its level-2 columns. Index 0 must stay the placeholder, because the element
		// listeners reset the combo with setSelectedIndex(0).
		leftElementBox.addItem( selectElementString );
		for ( int i = 0; i < elementsTables1.length; i++ )
			leftElementBox.addItem( elementsTables1[i].toString() );
		for ( int i = 0; i < elementsColumns1.length; i++ )
			leftElementBox.addItem( elementsColumns1[i].toString() );
		leftElementColumn.setCellEditor( new DefaultCellEditor(leftElementBox ));

		// Same layout for the right combo, drawn from the second schema.
		TableColumn      rightElementColumn = jtable.getColumnModel().getColumn( 2 );
		JComboBox        rightElementBox = new JComboBox();
		rightElementBox.addItem( selectElementString );
		for ( int i = 0; i < elementsTables2.length; i++ )
			rightElementBox.addItem( elementsTables2[i].toString() );
		for ( int i = 0; i < elementsColumns2.length; i++ )
			rightElementBox.addItem( elementsColumns2[i].toString() );
		rightElementColumn.setCellEditor( new DefaultCellEditor(rightElementBox ));

		// Each element renderer is also its combo's action listener, so a new pick is checked
		// against existing mappings and constructs and may be reset to the placeholder.
		FirstElementRenderer firstElementRenderer = new FirstElementRenderer( model, clonedRels );
		leftElementBox.setRenderer( firstElementRenderer );
		leftElementBox.addActionListener( firstElementRenderer );

		SecondElementRenderer secondElementRenderer = new SecondElementRenderer( model, clonedRels );
		rightElementBox.setRenderer( secondElementRenderer );
		rightElementBox.addActionListener( secondElementRenderer );

		TableColumn      relColumn = jtable.getColumnModel().getColumn( 1 );
		JComboBox        relBox = new JComboBox();

		// Binary mode offers only Compatibility; otherwise the five relationships are listed in
		// this order.
		if( binary )
			{
			relBox.addItem( Compatibility.INSTANCE );
			}
		else
			{
			relBox.addItem( Equivalence.INSTANCE );
			relBox.addItem( Superset.INSTANCE );
			relBox.addItem( Subset.INSTANCE );
			relBox.addItem( Overlapness.INSTANCE );
			relBox.addItem( Disjointness.INSTANCE );
			}

		// The dropdown renderer reads jtable's selected row to colour that row's discovered
		// relationship blue.
		ComboBoxRenderer comboBoxRenderer = new ComboBoxRenderer( jtable, clonedRels );		
		relBox.setRenderer( comboBoxRenderer );
		relColumn.setCellEditor( new DefaultCellEditor(relBox ));

		// Column 1 shows the discovered relationship in blue and a changed one in black; the
		// tooltip invites editing.
		DefaultTableCellRenderer renderer = new MyDefaultTableCellRenderer( clonedRels );
		renderer.setToolTipText( "Click to adjust relationship" );
		relColumn.setCellRenderer( renderer );

		// Column reordering is turned off because the editors, renderers and EditableJTable
		// address columns by fixed index.
		jtable.getTableHeader().setReorderingAllowed( false );
		jtable.setPreferredScrollableViewportSize( new Dimension( 600, 200 ) );
		initColumnSizes( jtable );

		finalRelsPanel = new JScrollPane( jtable );

		results.add( finalRelsPanel, "Semantic Rels" );
		results.setSelectedComponent( finalRelsPanel );
		setTitle( "Discovered Relationships between schemas " + schemas[0].getName() + " and " + schemas[1].getName() );

		// Set last, so that itemStateChanged, mouseEntered and the Merge and Add Mapping guards
		// act only once the table and model exist.
		RELATIONSHIPS_DISCOVERED = true;
		}

	/**
	 * Runs the three comparison passes in order with the same thresholds, refreshes the view tabs,
	 * merges the pass results through SQLRelationshipExtractor and then builds the editable table.
	 * Any exception is reported and ends the call, leaving no table and RELATIONSHIPS_DISCOVERED
	 * false. STOP is checked between the passes and before the table is built, so Exit ends the
	 * thread early.
	 */
	public void discoverRelationships()
	{

		try
			{

			Util.printDate( "Starting relationship discovery..." );

			if ( STOP ) return;

			SchemaElementPairRelationship[] discoveredColumnRels = new SchemaElementPairRelationship[0];

			Util.printDate( "Comparing columns as atoms...." );
			// The four values are mainThreshold, eqThreshold, overThreshold and disThreshold in
			// that order. Only getRelationshipsColumns uses the first (through
			// Filter.getCompatibles); every pass builds its BidirectionalMap from the other three.
			discoveredColumnRels = getRelationshipsColumns
				(
				1.1,
				0.85,
				0.3,
				0.15
				);
			if ( STOP ) return;

			SchemaElementPairRelationship[] discoveredColumnEdgeRels = new SchemaElementPairRelationship[0];

			Util.printDate( "Comparing columns as link-nodals...." );
			discoveredColumnEdgeRels = getRelationshipsColumnEdges
				(
				1.1,
				0.85,
				0.3,
				0.15
				);
			if ( STOP ) return;

			SchemaElementPairRelationship[] discoveredTableRels = new SchemaElementPairRelationship[0];

			Util.printDate( "Comparing tables...." );
			discoveredTableRels = getRelationshipsTables
				(
				1.1,
				0.85,
				0.3,
				0.15
				);
			// this updates the window for Nodal, and Link-Nodal (atomic and nonatomic)
			updateModulesViewed();

			System.out.println( "-----------------------------------------------------------" );

			for ( int i = 0; i < discoveredColumnRels.length; i++ )
				System.out.println( discoveredColumnRels[i] );

			System.out.println( "---" );

			for ( int i = 0; i < discoveredColumnEdgeRels.length; i++ )
				System.out.println( discoveredColumnEdgeRels[i] );

			System.out.println( "---" );

			for ( int i = 0; i < discoveredTableRels.length; i++ )
				System.out.println( discoveredTableRels[i] );

			System.out.println( "---" );

			if ( STOP ) return;

                        // Table relationships, followed by column-edge relationships, go to the
                        // extractor as non-atomic pairs, while the column pass supplies the atomic
                        // ones.
                        ArrayList nonatomic = new ArrayList();
			nonatomic.addAll( Arrays.asList( discoveredTableRels ) );
			nonatomic.addAll( Arrays.asList( discoveredColumnEdgeRels ) );

			RelationshipExtractor extractor = new SQLRelationshipExtractor();
			extractor.setSchemas( schemas );
			extractor.setAtomicPairRelationships( discoveredColumnRels );
			extractor.setNonAtomicPairRelationships
				(
				(SchemaElementPairRelationship[])
				nonatomic.toArray( new SchemaElementPairRelationship[0] )
				);
			// The extractor's combined result is the array the table rows start from.
			discoveredRels = extractor.getRelationships();
			}
		catch(Exception e)
			{
			reportException("Can't discover relationships", e);
			return;
			}

		if ( STOP ) return;

		// From here the steps match setRelationships, with the rows taken from the discoveredRels
		// field just assigned.
		SchemaElementPairRelationship[] clonedRels = cloneRelationships( discoveredRels );
		model = new MyTableModel( discoveredRels );
		// Rows below discoveredRels.length keep their element cells fixed; only the relationship
		// and tick cells of those rows can be edited.
		jtable = new EditableJTable( model, discoveredRels );

		TableColumn      leftElementColumn = jtable.getColumnModel().getColumn( 0 );
		JComboBox        leftElementBox = new JComboBox();
		leftElementBox.addItem( selectElementString );
		for ( int i = 0; i < elementsTables1.length; i++ )
			leftElementBox.addItem( elementsTables1[i].toString() );
		for ( int i = 0; i < elementsColumns1.length; i++ )
			leftElementBox.addItem( elementsColumns1[i].toString() );
		leftElementColumn.setCellEditor( new DefaultCellEditor(leftElementBox ));

		TableColumn      rightElementColumn = jtable.getColumnModel().getColumn( 2 );
		JComboBox        rightElementBox = new JComboBox();
		rightElementBox.addItem( selectElementString );
		for ( int i = 0; i < elementsTables2.length; i++ )
			rightElementBox.addItem( elementsTables2[i].toString() );
		for ( int i = 0; i < elementsColumns2.length; i++ )
			rightElementBox.addItem( elementsColumns2[i].toString() );
		rightElementColumn.setCellEditor( new DefaultCellEditor(rightElementBox ));

		FirstElementRenderer firstElementRenderer = new FirstElementRenderer( model, clonedRels);
		leftElementBox.setRenderer( firstElementRenderer );
		leftElementBox.addActionListener( firstElementRenderer );

		SecondElementRenderer secondElementRenderer = new SecondElementRenderer( model, clonedRels);
		rightElementBox.setRenderer( secondElementRenderer );
		rightElementBox.addActionListener( secondElementRenderer );

		TableColumn      relColumn = jtable.getColumnModel().getColumn( 1 );
		JComboBox        relBox = new JComboBox();

		if( binary )
			{
			relBox.addItem( Compatibility.INSTANCE );
			}
		else
			{
			relBox.addItem( Equivalence.INSTANCE );
			relBox.addItem( Superset.INSTANCE );
			relBox.addItem( Subset.INSTANCE );
			relBox.addItem( Overlapness.INSTANCE );
			relBox.addItem( Disjointness.INSTANCE );
			}

		ComboBoxRenderer comboBoxRenderer = new ComboBoxRenderer( jtable, clonedRels );		
		relBox.setRenderer( comboBoxRenderer );
		relColumn.setCellEditor( new DefaultCellEditor(relBox ));

		DefaultTableCellRenderer renderer = new MyDefaultTableCellRenderer( clonedRels );
		renderer.setToolTipText( "Click to adjust relationship" );
		relColumn.setCellRenderer( renderer );

		jtable.getTableHeader().setReorderingAllowed(false);
		jtable.setPreferredScrollableViewportSize(new Dimension(600, 200));
		initColumnSizes( jtable );

		finalRelsPanel = new JScrollPane( jtable );
		results.add( finalRelsPanel, "Semantic Rels" );
		results.setSelectedComponent( finalRelsPanel );
		
		setTitle( "Discovered Relationships between schemas " + schemas[0].getName() + " and " + schemas[1].getName() );
		RELATIONSHIPS_DISCOVERED = true;
	}

	/**
	 * Only entering and leaving the tab pane matter here; clicks, presses and releases are
	 * ignored.
	 */
	public void mouseClicked(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	/**
	 * Shows the wait cursor while discovery has not finished, so pointing at the tab pane during a
	 * run signals that work is still going on.
	 */
	public void mouseEntered(MouseEvent e)
		{
		if ( !RELATIONSHIPS_DISCOVERED )
			setCursor( waitCursor );
		else 
			setCursor( normalCursor );
		}
	public void mouseExited(MouseEvent e)
		{
		setCursor( normalCursor );
		}

	/**
	 * Empty implementations of the protected field hooks.
	 */
	protected void createFields() {}
	protected void updateFields() {}

	// updates the result tabs to match the checked view menu items
	private void updateModulesViewed()
	{
		// For each of the three menus, walks the checkboxes by index and acts only where a
		// checkbox and its viewed flag differ. A newly checked item adds its panel as a tab titled
		// with a prefix and the module name, selects it and sets the flag; a newly cleared item
		// removes that tab. For example, atomic index 6 checked with its flag false adds the tab
		// "LN Atomic Precision Module".
		int i;
		// viewing depends on modules available to specific type of match
		i = 0;
		Iterator it = nodalItems.iterator();
		while( it.hasNext() )
		{
			boolean checked = ((JCheckBoxMenuItem) it.next()).getState();				
			if ( checked != ( (Boolean) nodalModulesViewed.get(i)).booleanValue() )
			{
				if ( checked ) {
					nodalModulesViewed.set(i, trueValue);
					results.add( (JScrollPane) nodalModulesPanel.get(i), "Nodal " + (String) modules.get(i) );
					results.setSelectedComponent( (JScrollPane) nodalModulesPanel.get(i) );
				} else {
					nodalModulesViewed.set(i, falseValue);
					results.remove((JScrollPane) nodalModulesPanel.get(i) );
				}
			}
			i++;
		}

		i = 0;
		Iterator atomicIt = linknodalAtomicItems.iterator();
		while( atomicIt.hasNext() )
		{
			boolean checked = ((JCheckBoxMenuItem) atomicIt.next()).getState();				
			if ( checked != ( (Boolean) linknodalAtomicModulesViewed.get(i)).booleanValue() )
			{
				if ( checked ) {
					linknodalAtomicModulesViewed.set(i, trueValue);
					results.add( (JScrollPane) linknodalAtomicModulesPanel.get(i), "LN Atomic " + (String) modules.get(i) );
					results.setSelectedComponent( (JScrollPane) linknodalAtomicModulesPanel.get(i) );
				} else {
					linknodalAtomicModulesViewed.set(i, falseValue);			
					results.remove( (JScrollPane) linknodalAtomicModulesPanel.get(i) );
				}
			}
			i++;
		}
		
		i = 0;
		Iterator nonatomicIt = linknodalNonatomicItems.iterator();
		while( nonatomicIt.hasNext() )
		{
			boolean checked = ((JCheckBoxMenuItem) nonatomicIt.next()).getState();				
			if ( checked != ( (Boolean) linknodalNonatomicModulesViewed.get(i)).booleanValue() )
			{
				if ( checked ) {
					linknodalNonatomicModulesViewed.set(i, trueValue);
					results.add( (JScrollPane) linknodalNonatomicModulesPanel.get(i), "LN Non-Atomic " + (String) modules.get(i) );
					results.setSelectedComponent( (JScrollPane) linknodalNonatomicModulesPanel.get(i) );
				} else {
					linknodalNonatomicModulesViewed.set(i, falseValue);			
					results.remove( (JScrollPane) linknodalNonatomicModulesPanel.get(i) );
				}
			}
			i++;
		}
	}

	/**
	 * Ignored until discovery has finished. After that, any checkbox toggle resynchronises all
	 * tabs, and unchecking an item reselects the relationships tab, because the tab just removed
	 * may have been the selected one.
	 */
	public void itemStateChanged( ItemEvent e )
	{
		int state = e.getStateChange();
		if ( !RELATIONSHIPS_DISCOVERED ) {
			// don't do anything while the results are still pending... wouldn't want to add
			// viewings before the relevant results come back
			return;
		}
		
		updateModulesViewed();
		
		// Lays out the tab pane again after tabs were added or removed.
		results.revalidate();

		if( state == ItemEvent.DESELECTED )
			results.setSelectedComponent( finalRelsPanel );
	}

	/**
	 * Dispatches on the menu item that fired. The guards come first: Match... is refused while
	 * RELATIONSHIPS_ARE_BEING_DISCOVERED is set, and the Merge items and Add Mapping are refused
	 * until the table exists, because they read model, which is null before then.
	 */
	public void actionPerformed( ActionEvent e )
	{
		Object source = e.getSource();

		if ( source == matchSchemasItem && RELATIONSHIPS_ARE_BEING_DISCOVERED )
		{
			reportException( "Wait until relationships have been discovered",
					 new Exception( "Relationships have not yet been discovered" ) );
			return;
		}

		if ( ( source == validate6Item || source == validate2Item ) && !RELATIONSHIPS_DISCOVERED )
			{
			reportException( "Wait until relationships have been discovered",
					 new Exception( "Relationships have not yet been discovered" ) );
			return ;
			}

		if ( source == addRelationshipItem && !RELATIONSHIPS_DISCOVERED )
			{
			reportException( "Wait until relationships have been discovered",
					 new Exception( "Relationships have not yet been discovered" ) );
			return ;
			}

		// rediscovery of relationships can be set off from the menu
		if ( source == matchSchemasItem )
		{
			// run is called directly, so rediscovery runs on the event thread and the window does
			// not respond until it returns; run also disables this item at its start.
			RELATIONSHIPS_ARE_BEING_DISCOVERED = true;
			run();
		}

		if ( source == validate6Item )
			{
			// Only rows whose tick is set and whose two elements are both chosen reach the
			// integrator.
			SchemaElementPairRelationship validatedRels[] = model.getValidatedRelationships();
			try
				{
				// The integrator receives the schemas and relationships, then resolves naming
				// conflicts, merges, and resolves structural conflicts, in that order. The merged
				// schema is read as element 0 of getSchemas, and the window closes only when every
				// step succeeds. On a failure the error is reported, the window stays open and
				// SCHEMAS_INTEGRATED stays false.
				SQLIntegrator integrator = new SQLIntegrator();
				integrator.setSchemas( schemas );
				integrator.setRelationships( validatedRels );
				integrator.resolveNamingConflicts();
				integrator.mergeSchemas();
				integrator.resolveStructuralConflicts();

				integratedSchema = integrator.getSchemas()[0];
				SCHEMAS_INTEGRATED = true;
				dispose();
				}
			catch( IntegratorException exc )
				{
				reportException( exc );
				}
			catch( IntegrityException ic )
				{
				reportException(ic);
				}
			}

		if ( source == validate2Item )
			{
			SchemaElementPairRelationship validatedRels[] = model.getValidatedRelationships();

			try
				{
				// Same sequence, run through the Integrator interface with SQLIntegratorMerger.
				Integrator integrator = new SQLIntegratorMerger();
				integrator.setSchemas( schemas );
				integrator.setRelationships( validatedRels );
				integrator.resolveNamingConflicts();
				integrator.mergeSchemas();
				integrator.resolveStructuralConflicts();

				integratedSchema = integrator.getSchemas()[0];
				SCHEMAS_INTEGRATED = true;
				dispose();
				}
			catch( IntegratorException exc )
				{
				reportException(exc);
				}
			catch( IntegrityException ic )
				{
				reportException(ic);
				}
			}

		if ( source == addRelationshipItem )
			{
			// Appends an empty row with no elements and Compatibility. The row lies past the
			// discovered rows, so its element cells are editable.
			model.addRelationship();
			results.setSelectedComponent( finalRelsPanel );
			}

		if ( source == exitItem )
			{
			// STOP is set before closing, so the discovery thread stops at its next check.
			STOP = true;
			dispose();
			}

		System.setOut( System.out );
	}

	/**
	 * Builds a read-only three-column table for one module's results, with no column reordering
	 * and widths fitted to its content.
	 */
	private JTable relationshipsJTable( SchemaElementPairRelationship[] rels )
	{
		RelationshipsTableModel model = new RelationshipsTableModel( rels );
		JTable                  jtable = new JTable( model ) {
			public String getToolTipText( MouseEvent e )
			{
				String tip = null;
				Point  p = e.getPoint();
				int    rowIndex = rowAtPoint( p );
				int    columnIndex = columnAtPoint(p);
				TableModel m = getModel();

				// rowAtPoint returns -1 below the last row, which gives no tip; otherwise the tip
				// joins the row's first and second elements.
				if ( rowIndex < 0 )
					return null;

				tip = m.getValueAt( rowIndex, 0 ) + " " + m.getValueAt( rowIndex, 2 );

				return tip;
			}
		};
		jtable.getTableHeader().setReorderingAllowed(false);
		jtable.setPreferredScrollableViewportSize(new Dimension(600, 200));
		initColumnSizes( jtable );

		return jtable;
	}

	/**
	 * Sets the preferred width of columns 0 to 2 to the widest rendered cell in each; in the
	 * four-column relationships table the tick column keeps its default width.
	 */
	private void initColumnSizes( JTable jtable )
	{
		TableModel m = jtable.getModel();
		TableColumnModel cm = jtable.getColumnModel();
		int                     max0 = getMaximumWidth( m, 0, null, jtable );
		cm.getColumn( 0 ).setPreferredWidth( max0 );
		int                     max1 = getMaximumWidth( m, 1, null,jtable );
		cm.getColumn( 1 ).setPreferredWidth( max1 );
		int                     max2 = getMaximumWidth( m, 2, null,jtable );
		cm.getColumn( 2 ).setPreferredWidth( max2 );
	}

 	/**
 	 * Renders every cell of the column with the table's default renderer for the column class and
 	 * keeps the largest preferred width. An empty model gives 0, and returning before
 	 * getColumnClass matters because both table models take the column class from row 0.
 	 */
 	private int getMaximumWidth( TableModel m, int columnIndex, FontMetrics metrics, JTable jtable )
	{
		int max = 0;

		int rows = m.getRowCount();
		if( rows <= 0 )
			return max;

		Class c = jtable.getModel().getColumnClass( columnIndex );
		for( int i = 0; i < rows; i++ )
			{
			TableCellRenderer renderer = jtable.getDefaultRenderer( c );
			Component comp =
				renderer.getTableCellRendererComponent
					(
					jtable,
					m.getValueAt( i, columnIndex ),
			 		false,
			 		false,
			 		i,
			 		columnIndex
					);

			int cellWidth = comp.getPreferredSize().width;
			if(cellWidth > max)
		 		max = cellWidth;
		    	}
		return max;
	}

	/**
	 * Returns a new array holding clone() of each element in the same order; a null element would
	 * throw NullPointerException.
	 */
	private SchemaElementPairRelationship[] cloneRelationships( SchemaElementPairRelationship[] array )
		{
		SchemaElementPairRelationship[] clone = new SchemaElementPairRelationship[array.length];

		for( int i = 0; i < array.length; i++ )
			clone[i] = (SchemaElementPairRelationship) array[i].clone();

		return clone;
		}

	/** Discover relationships between atoms (tables) of two schemas. */
	public SchemaElementPairRelationship[] getRelationshipsTables( double mainThreshold, double eqThreshold, double overThreshold, double disThreshold ) throws UninstantiatedException, RelationshipConflictException, Exception 
	{
		AbstractModule datatype = null;
		AbstractModule statistics = null;
		AbstractModule names = null;
		AbstractModule numOfInstances = null;
		AbstractModule existence = null;
		AbstractModule naivebayes = null;
		AbstractModule precision = null;
                SchemaElementPairRelationship[] rels;

		// If either schema has no elements at this level, the pass returns an empty array and
		// skips everything below, including the nodal results and panels.
		if(  elementsTables1.length == 0 || elementsTables2.length == 0  )
			return new SchemaElementPairRelationship[0];

		names = new ElementNameModule( elementsTables1, elementsTables2 );
		numOfInstances = new NumberInstancesModule( elementsTables1, elementsTables2 );
		existence = new CheckExistenceModule( elementsTables1, elementsTables2 );

		precision = new PrecisionModule( elementsTables1, elementsTables2 );
		// This filter returns every pair through getAllPairs with no threshold, so mainThreshold
		// is not used in this pass. The pairs are sorted by their natural ordering and printed.
		Filter comparator = new Filter( elementsTables1, elementsTables2 );

		comparator.addModule( numOfInstances );
		comparator.addModule( precision );
		comparator.addModule( existence );
		comparator.addModule( names );
		SimilarSchemaElementPair[] allpairs = comparator.getAllPairs();
		Arrays.sort( allpairs );
		System.out.println( "Sorted ...." );

		for (int i = 0; i < allpairs.length; i ++ )
			System.out.println( allpairs[i] );

		// The map turns a pair's bidirectional degree into a semantic relationship using the three
		// thresholds. The combinator uses the instances, existence and precision modules to
		// produce one relationship set for the pass.
		BidirectionalMap map = new BidirectionalMap( eqThreshold, overThreshold, disThreshold );
		DegreeCombinator doi = new DegreeCombinator( allpairs );
		doi.setNumberInstancesModule( numOfInstances );
		doi.setExistenceModule( existence );
		doi.setPrecisionModule( precision );
		rels = doi.getRelationships( map );
		// These calls also append to the precision, existence and instances lists that accumulate
		// across passes.
		addPrecisionRels( precision, map );
		addExistenceRels( existence, map );
		addNumofinstancesRels( numOfInstances, map );

		// results adds null if non-selectable, which signals that the result of
		// this comparison shouldn't be stored since results from this
		// module are unavailable
		nodalModulesResults.add( null );	// DataType
		nodalModulesResults.add( null );	// Statistics
		nodalModulesResults.add( getRelationships( names, map ) );
		nodalModulesResults.add( getRelationships( numOfInstances, map ) );
		nodalModulesResults.add( getRelationships( existence, map ) );
		nodalModulesResults.add( null );
		nodalModulesResults.add( null );
		nodalModulesResults.add( getRelationships( precision, map ) );

		// sets up the viewing panels for nodalModules
		// ( we want to get this done to avoid errors of null memory in the update of the menu )
		int i = 0;
		// For each enabled nodal module, a read-only table of the result stored at the same index
		// becomes that index's panel; disabled modules get a null panel.
		Iterator it = nodalModules.iterator();
		while( it.hasNext() )
		{
			if ( ((Boolean) it.next()).booleanValue() ) {
				SchemaElementPairRelationship anrel[] = (SchemaElementPairRelationship[]) nodalModulesResults.get(i);
				nodalModulesPanel.set( i, new JScrollPane( relationshipsJTable( anrel ) ) );
			} else 
				nodalModulesPanel.set( i, null );
			i++;
		}

		return rels;
	}

	/** Discover relationships between sub-structures (columns) of atoms (tables), compared as atoms */
	public SchemaElementPairRelationship[] getRelationshipsColumns( double mainThreshold, double eqThreshold, double overThreshold, double disThreshold ) throws UninstantiatedException, RelationshipConflictException, Exception 
	{
		if( elementsColumns1.length == 0 || elementsColumns2.length == 0 )
			return new SchemaElementPairRelationship[0];

		AbstractModule datatype = null;
		AbstractModule statistics = null;
		AbstractModule names = null;
		AbstractModule numOfInstances = null;
		AbstractModule existence = null;
		AbstractModule naivebayes = null;
		AbstractModule precision = null;
                SchemaElementPairRelationship[] rels;		

		// Each module computes its degrees before the next one is built, and STOP is checked after
		// each; an early stop returns an empty array to discoverRelationships.
		datatype = new DataTypeModule( elementsColumns1, elementsColumns2 );
		datatype.getBidirectionalDegrees();
		if ( STOP ) return new SchemaElementPairRelationship[0];

		statistics = new StatisticsModule( elementsColumns1, elementsColumns2 );
		statistics.getBidirectionalDegrees();
		if ( STOP ) return new SchemaElementPairRelationship[0];

		names = new ElementNameModule( elementsColumns1, elementsColumns2 );
		names.getBidirectionalDegrees();
		if ( STOP ) return new SchemaElementPairRelationship[0];

		numOfInstances = new NumberInstancesModule( elementsColumns1, elementsColumns2 );
		numOfInstances.getBidirectionalDegrees();
		if ( STOP ) return new SchemaElementPairRelationship[0];

		existence = new CheckExistenceModule( elementsColumns1, elementsColumns2 );
		existence.getBidirectionalDegrees();
		if ( STOP ) return new SchemaElementPairRelationship[0];

		precision = new PrecisionModule( elementsColumns1, elementsColumns2 );
		precision.getBidirectionalDegrees();
		if ( STOP ) return new SchemaElementPairRelationship[0];

		naivebayes = new NaiveBayesModule( elementsColumns1, elementsColumns2 );
		naivebayes.getBidirectionalDegrees();
		if ( STOP ) return new SchemaElementPairRelationship[0];

		//comparator
		Filter comparator = new Filter( elementsColumns1, elementsColumns2 );
		comparator.addModule( datatype );
		comparator.addModule( statistics );
		comparator.addModule( naivebayes );
		comparator.addModule( precision );
		comparator.addModule( names );
		comparator.addModule( existence );
		SimilarSchemaElementPair[] filtered = comparator.getCompatibles( mainThreshold );

		//aggregator
		Aggregator combinator = new Aggregator( filtered );
		// Five modules go in as non-auxiliary and the name module as auxiliary; the aggregated
		// pairs are sorted before they are combined.
		combinator.addNonAuxiliaryModule( datatype );
		combinator.addNonAuxiliaryModule( statistics );
		combinator.addNonAuxiliaryModule( precision );
		combinator.addNonAuxiliaryModule( existence );
		combinator.addNonAuxiliaryModule( numOfInstances );
		combinator.addAuxiliaryModule( names );
		SimilarSchemaElementPair[] aggregated = combinator.getPairs();
		Arrays.sort( aggregated );
		System.out.println( "Sorted ...." );

		for ( int i = 0; i < aggregated.length; i ++ )
			System.out.println( aggregated[i] );

		BidirectionalMap map = new BidirectionalMap( eqThreshold, overThreshold, disThreshold );
		DegreeCombinator doi = new DegreeCombinator( aggregated );
		doi.setNumberInstancesModule( numOfInstances );
		doi.setExistenceModule( existence );
		doi.setPrecisionModule( precision );
		rels = doi.getRelationships( map );

		// sets up the viewing panels for the link-nodal atomic modules:
		// for each applicable module, the results of all modules are added
		int i = 0;
		// For every enabled atomic flag, the results of all seven modules are appended in module
		// order; with flags 2, 3, 4 and 6 enabled, one call appends 28 arrays.
		Iterator it = linknodalAtomicModules.iterator();
		while( it.hasNext() )
		{
			if ( ( (Boolean) it.next() ).booleanValue() )
			{
				linknodalAtomicModulesResults.add( getRelationships( datatype, map ) );
				linknodalAtomicModulesResults.add( getRelationships( statistics, map ) );
				linknodalAtomicModulesResults.add( getRelationships( names, map ) );
				linknodalAtomicModulesResults.add( getRelationships( numOfInstances, map ) );
				linknodalAtomicModulesResults.add( getRelationships( existence, map ) );
				linknodalAtomicModulesResults.add( getRelationships( naivebayes, map ) );
				linknodalAtomicModulesResults.add( getRelationships( precision, map ) );
			}
			i++;
		}

		i = 0;
		// Panels are then built from the entry at each enabled index i; indices 0, 1 and 5 are
		// disabled and get null.
		it = linknodalAtomicModules.iterator();
		while( it.hasNext() )
		{
			if ( ( (Boolean) it.next() ).booleanValue() ) {
				SchemaElementPairRelationship anrel[] = (SchemaElementPairRelationship[]) linknodalAtomicModulesResults.get( i );
				linknodalAtomicModulesPanel.set( i, new JScrollPane( relationshipsJTable( anrel ) ) );
			} else 
				linknodalAtomicModulesPanel.set( i, null );
			i++;
		}

		// These calls feed the accumulating lists after the panels are built.
		addPrecisionRels( precision, map );
		addExistenceRels( existence, map );
		addNumofinstancesRels( numOfInstances, map );
		
		return rels;
	}

	/** Discover relationships between sub-structures (columns) of atoms (tables), compared as link-nodals */
	public SchemaElementPairRelationship[] getRelationshipsColumnEdges( double mainThreshold, double eqThreshold, double overThreshold, double disThreshold ) throws UninstantiatedException, RelationshipConflictException, Exception 
	{
		// An empty element array on either side returns an empty result and leaves the non-atomic
		// results and panels untouched.
		if ( elementsColumnEdges1.length == 0 || elementsColumnEdges2.length == 0 ) 
			return new SchemaElementPairRelationship[0];

		AbstractModule datatype = null;
		AbstractModule statistics = null;
		AbstractModule names = null;
		AbstractModule numOfInstances = null;
		AbstractModule existence = null;
		AbstractModule naivebayes = null;
		AbstractModule precision = null;
        SchemaElementPairRelationship[] rels;
		
		names = new ElementNameModule( elementsColumnEdges1, elementsColumnEdges2 );
		numOfInstances = new NumberInstancesModule( elementsColumnEdges1, elementsColumnEdges2 );
		existence = new CheckExistenceModule( elementsColumnEdges1, elementsColumnEdges2 );
		precision = new PrecisionModule( elementsColumnEdges1, elementsColumnEdges2 );

		// Same shape as the table pass: four modules, every pair kept with no threshold, sorted,
		// then combined with the three thresholds.
		Filter comparator = new Filter( elementsColumnEdges1, elementsColumnEdges2 );
		comparator.addModule( precision );
		comparator.addModule( names );
		comparator.addModule( existence );
		comparator.addModule( numOfInstances );
		SimilarSchemaElementPair[] allpairs = comparator.getAllPairs();
		Arrays.sort( allpairs );
		System.out.println( "Sorted ...." );

		for ( int i = 0; i < allpairs.length; i ++ )
			System.out.println( allpairs[i] );

		BidirectionalMap map = new BidirectionalMap( eqThreshold, overThreshold, disThreshold );
		DegreeCombinator doi = new DegreeCombinator( allpairs );
		doi.setNumberInstancesModule( numOfInstances );
		doi.setExistenceModule( existence );
		doi.setPrecisionModule( precision );
		rels = doi.getRelationships( map );

		// Null marks modules this pass does not run; the enabled indices 2 and 3 hold the name and
		// instances results.
		linknodalNonAtomicModulesResults.add( null );	// datatype
		linknodalNonAtomicModulesResults.add( null );	// statistics
		linknodalNonAtomicModulesResults.add( getRelationships( names, map ) );
		linknodalNonAtomicModulesResults.add( getRelationships( numOfInstances, map ) );
		linknodalNonAtomicModulesResults.add( getRelationships( existence, map ) );
		linknodalNonAtomicModulesResults.add( null );
		linknodalNonAtomicModulesResults.add( null );
		linknodalNonAtomicModulesResults.add( getRelationships( precision, map ) );

		// adds the results to the respective submenus if needed
		int i = 0;
		// Enabled non-atomic modules get a read-only results table as their panel; the others get
		// null.
		Iterator it = linknodalNonatomicModules.iterator();
		while( it.hasNext() )
		{
			if ( ( (Boolean) it.next() ).booleanValue() ) {
				SchemaElementPairRelationship anrel[] = (SchemaElementPairRelationship[]) linknodalNonAtomicModulesResults.get(i);
				linknodalNonatomicModulesPanel.set( i, new JScrollPane( relationshipsJTable( anrel ) ) );
			} else 
				linknodalNonatomicModulesPanel.set( i, null );
			i++;
		}
		return rels;
	}

	/**
	 * Each of these helpers converts one module's pairs to relationships with the pass's map and
	 * appends them to its own accumulating list.
	 */
	private void addPrecisionRels( AbstractModule module,  BidirectionalMap map )
	{
		addRels( module.getBidirectionalDegrees(), map, precisionRels );
	}

	private void addExistenceRels( AbstractModule module, BidirectionalMap map )
	{
		addRels( module.getBidirectionalDegrees(), map, existenceRels );
	}

	// keeps track of the numofinstancesRels
	private void addNumofinstancesRels( AbstractModule module, BidirectionalMap map )
	{
		addRels( module.getBidirectionalDegrees(), map, numofinstancesRels );
	}

	/**
	 * Appends one relationship per pair, in pair order, keeping both elements and mapping the
	 * degree through the map. The target list is not cleared first, so repeated calls accumulate.
	 */
	private void addRels( SimilarSchemaElementPair[] pairs, BidirectionalMap map, ArrayList rels )
	{
		for( int i = 0; i < pairs.length; i++ )
			{
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			BidirectionalDegree degree = pairs[i].getDegree();
			rels.add
				(
				new SchemaElementPairRelationship
					(
					first,
			 		second,
			 		map.getRelationship( degree )
					)
				);
			}
	}

	/**
	 * Same conversion as addRels, but into a new array of exactly pairs.length entries. A module
	 * with no pairs gives an empty array, which relationshipsJTable shows as an empty table.
	 */
	private SchemaElementPairRelationship[] getRelationships( AbstractModule module, BidirectionalMap map )
	{
		SimilarSchemaElementPair[] pairs = module.getBidirectionalDegrees();
		SchemaElementPairRelationship[] result = new SchemaElementPairRelationship[pairs.length];

		for( int i = 0; i < pairs.length; i++ )
			{
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			BidirectionalDegree degree = pairs[i].getDegree();
			result[i] =
				new SchemaElementPairRelationship
					(
					first,
			 		second,
			 		map.getRelationship( degree )
					);
			}

		return result;
	}

	/**
	 * Returns a new list without the entries equal to the string "null", keeping the order of the
	 * rest. Each element must be a non-null String, because each one is cast and has equals called
	 * on it.
	 */
	private static ArrayList removeNulls( ArrayList tuple )
	{
		ArrayList notnulls = new ArrayList();
		String value;

		Iterator it = tuple.iterator();

		while( it.hasNext() )
		{
			value = (String) it.next();

			if ( !value.equals( "null" ) )
				notnulls.add( value );
		}

		return notnulls;
	}

	/**
	 * Read-only model with three columns: first element, relationship, second element. A null
	 * array gives zero rows. getColumnClass reads row 0 and getValueAt returns null when there are
	 * no rows, so the column class can be asked for only while a row exists.
	 */
	class RelationshipsTableModel
		extends AbstractTableModel
		{
		SchemaElementPairRelationship[] rels = null;

		public RelationshipsTableModel( SchemaElementPairRelationship[] rels )
			{
			this.rels = rels;
			}

		public boolean isCellEditable( int row, int column )
			{
			return false;
			}

		public int getColumnCount()
			{
			return 3;
			}

		public int getRowCount()
			{
			if ( rels == null )
				return 0;

			return rels.length;
			}

		public String getColumnName( int col )
			{
			return null;
			}

		public Object getValueAt( int row, int col )
			{
			if( getRowCount() == 0 )
				return null;
			SchemaElementPairRelationship rel = rels[row];
			if ( col == 0 )
				return rel.getFirstElement();
			if ( col == 2 )
				return rel.getSecondElement();

			return rel.getRelationship();
			}

		public Class getColumnClass( int c )
			{
			return getValueAt( 0, c ).getClass();
			}
		}

	/**
	 * For rows that came from discovery (index below rels.length), columns 0 and 2 get no editor,
	 * so only their relationship and tick cells can change. Later rows are fully editable: with 5
	 * discovered rows, the element cells of row 5 open the element combos.
	 */
	class EditableJTable
		extends JTable
		{
		SchemaElementPairRelationship[] rels = null;

		public EditableJTable( TableModel tm, SchemaElementPairRelationship[] rels )
			{
			super( tm );
			this.rels = rels;
			}

		public TableCellEditor getCellEditor( int row, int col )
			{
			if ( row < rels.length && (col == 0 || col == 2) )
				return null;
			return super.getCellEditor( row, col );
			}
		}

	/**
	 * Editable four-column model over ValidatedRelationship wrappers: 0 first element name, 1
	 * relationship, 2 second element name, 3 tick. Every cell reports itself editable, and
	 * EditableJTable limits the element cells of discovered rows. Edits are written straight into
	 * the wrapped relationship objects, and those objects are what getValidatedRelationships hands
	 * to the integrator.
	 */
	class MyTableModel
		extends AbstractTableModel
		{
		/**
		 * Pairs a relationship with its tick state. The tick starts unset, so no discovered row is
		 * merged until the user ticks it.
		 */
		class ValidatedRelationship
			{
			SchemaElementPairRelationship rel = null;
			boolean validated = false;

			public ValidatedRelationship( SchemaElementPairRelationship rel )
				{
				this.rel = rel;
				}

			public SchemaElementPairRelationship getRelationship()
				{
				return rel;
				}

			public boolean isValid()
				{
				return validated;
				}

			public void validate()
				{
				validated = true;
				}

			public void invalidate()
				{
				validated = false;
				}

			public void setValid( boolean value )
				{
				validated = value;
				}
			}

		/**
		 * List of ValidatedRelationship. It is null only after the no-argument constructor, in
		 * which case getRowCount gives 0.
		 */
		ArrayList rels = null;

		public MyTableModel()
			{
			}

		public MyTableModel( SchemaElementPairRelationship rels[] )
			{
			this.rels = new ArrayList();

			for( int i = 0; i < rels.length; i++ )
				this.rels.add
					(
					new ValidatedRelationship( rels[i] )
					);
			}

		/**
		 * Replaces all rows with new, unticked wrappers without firing a table event.
		 */
		public void setRelationships( SchemaElementPairRelationship rels[] )
			{
			this.rels = new ArrayList();

			for( int i = 0; i < rels.length; i++ )
				this.rels.add
					(
					new ValidatedRelationship( rels[i] )
					);
			}

		/**
		 * The new row has null elements, so getAllRelationships and getValidatedRelationships skip
		 * it until both elements are chosen. The insert event names index rels.size(), taken after
		 * the add.
		 */
		public void addRelationship()
			{
			rels.add
				(
				new ValidatedRelationship
					(
					new SchemaElementPairRelationship
						(
						null,
						null,
						Compatibility.INSTANCE
						)
					)
				);
			fireTableRowsInserted( rels.size(), rels.size() );
			}

		public ValidatedRelationship[] getRelationships()
			{
			return (ValidatedRelationship[]) rels.toArray( new ValidatedRelationship[0] );
			}

		/**
		 * Returns the relationships of every row with both elements set, ticked or not; the
		 * element listeners and renderers use it to find pairings already made.
		 */
		public SchemaElementPairRelationship[] getAllRelationships()
			{
			ArrayList validatedList = new ArrayList();
			SchemaElementPairRelationship rel;

			Iterator it = rels.iterator();

			while( it.hasNext() )
				{
				ValidatedRelationship validatedRel = (ValidatedRelationship) it.next();
				rel = validatedRel.getRelationship();
				if ( rel.getFirstElement() != null && rel.getSecondElement() != null )
					validatedList.add( rel );
				}

			return (SchemaElementPairRelationship[]) validatedList.toArray( new SchemaElementPairRelationship[0] );
			}

		/**
		 * Same filter as getAllRelationships, but it also requires the row to be ticked; this is
		 * the set the Merge actions pass on.
		 */
		public SchemaElementPairRelationship[] getValidatedRelationships()
			{
			ArrayList validatedList = new ArrayList();

			Iterator it = rels.iterator();

			while( it.hasNext() )
				{
				ValidatedRelationship validatedRel = (ValidatedRelationship) it.next();

				if( validatedRel.isValid() )
					{
					SchemaElementPairRelationship rel = validatedRel.getRelationship();
					if ( rel.getFirstElement() != null && rel.getSecondElement() != null )
						validatedList.add( rel );
					}
				}

			return (SchemaElementPairRelationship[]) validatedList.toArray( new SchemaElementPairRelationship[0] );
			}

		public boolean isCellEditable( int row, int column )
			{
			return true;
			}

		public int getColumnCount()
			{
			return 4;
			}

		public int getRowCount()
			{
			if ( rels == null )
				return 0;

			return rels.size();
			}

		public String getColumnName( int col )
			{
			return null;
			}

		/**
		 * Column 3 gives a new Boolean of the tick. Columns 0 and 2 give the element's toString,
		 * or the placeholder when unset, so they are always Strings. Any other column gives the
		 * SemanticRelationship.
		 */
		public Object getValueAt( int row, int col )
			{
			if( col == 3 )
				return
					new Boolean
						(
						(
						(ValidatedRelationship) rels.get( row )
						).isValid()
						);

			SchemaElementPairRelationship rel = ((ValidatedRelationship) rels.get( row )).getRelationship();

			if ( col == 0 )
				{
				SchemaElement e = rel.getFirstElement(); 
				if ( e == null )
					return selectElementString;
				return e.toString();
				}
			if ( col == 2 )
				{
				SchemaElement e = rel.getSecondElement(); 
				if ( e == null )
					return selectElementString;
				return e.toString();
				}

			return rel.getRelationship();
			}

		/**
		 * Taken from row 0, which makes column 3 Boolean so JTable shows it as a checkbox; this
		 * requires at least one row.
		 */
		public Class getColumnClass( int c )
			{
			return getValueAt( 0, c ).getClass();
			}

		/**
		 * Column 3 stores the tick and column 1 replaces the relationship. Columns 0 and 2 look
		 * the chosen name up in schemas[0] or schemas[1] and turn it into a SchemaElement, while
		 * the placeholder clears the element. A failed lookup prints a stack trace and keeps the
		 * previous element. One cell-updated event follows in every case.
		 */
		public void setValueAt( Object value, int row, int col )
			{
			if( col == 3 )
				{
				((ValidatedRelationship) rels.get( row )).setValid
					(
					((Boolean) value).booleanValue()
					);
				}

			if( col == 1 )
				{
				SchemaElementPairRelationship rel = ((ValidatedRelationship) rels.get( row )).getRelationship();
				rel.setRelationship( (SemanticRelationship) value );
				}

			if ( col == 0 )
				{
				SchemaElementPairRelationship rel = ((ValidatedRelationship) rels.get( row )).getRelationship();
				if ( ((String) value).equals( selectElementString ) )
					rel.setFirstElement( null );
				else try
					{
					rel.setFirstElement( SchemaElement.getElement( schemas[0].getSchemaObject( (String) value ), false ) );
					}
				catch( Exception exc )
					{
					exc.printStackTrace(System.err);
					}
				}
			if ( col == 2 )
				{
				SchemaElementPairRelationship rel = ((ValidatedRelationship) rels.get( row )).getRelationship();
				if ( ((String) value).equals( selectElementString ) ) 
					rel.setSecondElement( null );
				else try
					{
					rel.setSecondElement( SchemaElement.getElement( schemas[1].getSchemaObject( (String) value ), false ) );
					}
				catch( Exception exc )
					{
					exc.printStackTrace(System.err);
					}
				}

			fireTableCellUpdated( row, col );
			}
		}

	/**
	 * Draws the relationship column in a plain font. For discovered rows, the text is blue when
	 * the row still holds the same relationship object as the cloned array and black otherwise.
	 * Added rows keep the table's normal or selection colours.
	 */
	class MyDefaultTableCellRenderer
		extends DefaultTableCellRenderer
		{
		private SchemaElementPairRelationship[] discoveredRels = null;

		public MyDefaultTableCellRenderer()
		{
			super();
			Font oldFont = getFont();
			setFont( new Font( oldFont.getName(), Font.PLAIN, oldFont.getSize() ) );
		}

		public MyDefaultTableCellRenderer( SchemaElementPairRelationship[] discoveredRels )
			{
			super();
			this.discoveredRels = discoveredRels;
			Font oldFont = getFont();
			setFont( new Font( oldFont.getName(), Font.PLAIN, oldFont.getSize() ) );
			}

		public void setRelationships( SchemaElementPairRelationship[] discoveredRels )
			{
			this.discoveredRels = discoveredRels;
			}

		public Component getTableCellRendererComponent(
			JTable jtable,
			Object value,
	 		boolean isSelected,
	 		boolean hasFocus,
	 		int row,
	 		int column
			)
			{
			SemanticRelationship rel = (SemanticRelationship) value;

			if ( isSelected )
				{
				setBackground( jtable.getSelectionBackground() );
				setForeground( jtable.getSelectionForeground() );
				}
			else
				{
				setBackground( jtable.getBackground() );
				setForeground( jtable.getForeground() );
				}

			if ( discoveredRels != null && row >= 0 && row < discoveredRels.length )
				{
				SemanticRelationship discoveredRel = discoveredRels[row].getRelationship();
				if ( rel == discoveredRel )
					setForeground( Color.BLUE );
				else
					setForeground( Color.BLACK );
				}

			setText( rel.toString() );

			return this;
			}
		}

		/**
		 * Renders and guards the left element combo. It acts only on rows past the discovered
		 * ones. getSelectedRow returns -1 when nothing is selected, which is also below the
		 * discovered count, so that case is handled like a discovered row.
		 */
		class FirstElementRenderer
			extends JLabel
			implements ListCellRenderer, ActionListener
			{
			private SchemaElementPairRelationship[] discoveredRels = null;
			private MyTableModel model = null;

			public FirstElementRenderer( MyTableModel model, SchemaElementPairRelationship[] discoveredRels )
				{
				super();
				this.model = model;
				this.discoveredRels = discoveredRels;
				setOpaque( true );
				}

		/**
		 * After a pick in an added row, resets the combo to the placeholder when the chosen left
		 * element is already mapped to this row's right element in any complete row, or when both
		 * elements resolve to constructs with different names; otherwise it reselects the pick.
		 * For example, if a complete row maps A to B and a new row's right element is B, picking A
		 * reverts to the placeholder. A failed lookup prints a stack trace and leaves its
		 * construct null, which skips the construct check.
		 */
		public void actionPerformed( ActionEvent e )
			{
			JComboBox cb = (JComboBox) e.getSource();

			int row = jtable.getSelectedRow();
			
			if ( row < discoveredRels.length )
				return;
				
			String secondElementName = (String) model.getValueAt( row, 2 );
			Construct secondElementConstruct = null;
			try
				{
				if ( !secondElementName.equals( selectElementString ) )
				secondElementConstruct = schemas[1].getSchemaObject( secondElementName ).getConstruct();
				}
			catch( Exception exc )
				{
				exc.printStackTrace( System.err );
				}

			String firstElementName = (String) cb.getSelectedItem();
			Construct firstElementConstruct = null;
			try
				{
				if ( !firstElementName.equals( selectElementString ) )
					firstElementConstruct = schemas[0].getSchemaObject( firstElementName ).getConstruct();
				}
			catch( Exception exc )
				{
				exc.printStackTrace( System.err );
				}
			
			System.out.println( secondElementName );
			System.out.println( secondElementConstruct );
			System.out.println( firstElementName );
			System.out.println( firstElementConstruct );

			ArrayList unapplicableElements = findUnapplicableAssociations( secondElementName );
			if( unapplicableElements.contains( firstElementName ) )
				{
				cb.setSelectedIndex( 0 );
				return;
				}
			System.out.println( "here" );

			if ( firstElementConstruct != null && secondElementConstruct != null
				&& !firstElementConstruct.getName().equals(  secondElementConstruct.getName() ) )
				{
				cb.setSelectedIndex( 0 );
				return;
				}

			cb.setSelectedItem( firstElementName );
			}

		/**
		 * Collects the left element names of the complete rows whose right element's text equals
		 * the given name; the placeholder gives an empty list. Complete rows have both elements
		 * set, so the toString calls here act on non-null elements.
		 */
		private ArrayList findUnapplicableAssociations( String secondElementName )
			{
			ArrayList list = new ArrayList();
			SchemaElementPairRelationship[] allRels = null;
			String second;
			String first;

			if ( secondElementName.equals( selectElementString ) )
				return list;

			allRels = model.getAllRelationships();
			System.out.println( " hhhh " );

			for ( int i = 0; i < allRels.length; i++ )
				{
				SchemaElementPairRelationship rel = allRels[i];
				rel.getSecondElement();
				second = rel.getSecondElement().toString();

				System.out.println( "- " + second );

				if ( second.equals( secondElementName ) )
					{
					first = rel.getFirstElement().toString();
					System.out.println( "-- " + first );
					list.add( first );
					}
					}

			return list;
			}

		/**
		 * For added rows, greys options that would repeat an existing pairing with the row's right
		 * element, or whose construct differs from the right element's construct; here the
		 * constructs are compared with equals rather than by name. For discovered rows, or when
		 * nothing is selected, it only sets the text and keeps the colours the label had last.
		 */
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
			{
			String firstElementName = (String) value;
			Construct firstElementConstruct = null;
			try
				{
				if ( !firstElementName.equals( selectElementString ) )
					firstElementConstruct = schemas[0].getSchemaObject( firstElementName ).getConstruct();
				}
			catch( Exception exc )
				{
				exc.printStackTrace( System.err );
				}

			int row = jtable.getSelectedRow();
			if ( row < discoveredRels.length )
				{
				setText( firstElementName );
				return this;
				}

			String secondElementName = (String) model.getValueAt( row, 2 );
			Construct secondElementConstruct = null;
			try
				{
				if ( !secondElementName.equals( selectElementString ) )
					secondElementConstruct = schemas[1].getSchemaObject( secondElementName ).getConstruct();
				}
			catch( Exception exc )
				{
				exc.printStackTrace( System.err );
				}

			if ( isSelected ) {
				setBackground( list.getSelectionBackground() );
				setForeground( list.getSelectionForeground() );
			} else {
				setForeground( list.getForeground() );
				setBackground( Color.WHITE );
			}

			ArrayList elementsAssociatedAlready = findUnapplicableAssociations( secondElementName );
			if ( elementsAssociatedAlready.contains( firstElementName ) )
				setBackground( Color.GRAY );
			if ( firstElementConstruct != null && secondElementConstruct != null
				&& !firstElementConstruct.equals(  secondElementConstruct ) )
				setBackground( Color.GRAY );

			Font oldFont = getFont();
			setFont( new Font( oldFont.getName(), Font.PLAIN, oldFont.getSize() ) );
			setText( firstElementName );

			return this;
			}
		}

	/**
	 * Mirror of FirstElementRenderer for the right combo: the row's left element is looked up in
	 * schemas[0] and the chosen right element in schemas[1], and constructs are compared with
	 * equals in both the listener and the renderer.
	 */
	class SecondElementRenderer
		extends JLabel
		implements ListCellRenderer, ActionListener
		{
		private SchemaElementPairRelationship[] discoveredRels = null;
		private MyTableModel model = null;

		public SecondElementRenderer( MyTableModel model, SchemaElementPairRelationship[] discoveredRels )
			{
			super();
			this.model = model;
			this.discoveredRels = discoveredRels;
			setOpaque( true );
			}

		/**
		 * Resets the combo to the placeholder when the picked right element is already paired with
		 * this row's left element in a complete row, or when the two constructs differ. For
		 * example, if a complete row maps A to B and a new row's left element is A, picking B
		 * reverts to the placeholder.
		 */
		public void actionPerformed( ActionEvent e )
			{
			JComboBox cb = (JComboBox) e.getSource();

			int row = jtable.getSelectedRow();
			
			if ( row < discoveredRels.length )
				return;
				
			String firstElementName = (String) model.getValueAt( row, 0 );
			Construct firstElementConstruct = null;
			try
				{
				if ( !firstElementName.equals( selectElementString ) )
				firstElementConstruct = schemas[0].getSchemaObject( firstElementName ).getConstruct();
				}
			catch( Exception exc )
				{
				exc.printStackTrace( System.err );
				}

			String secondElementName = (String) cb.getSelectedItem();
			Construct secondElementConstruct = null;
			try
				{
				if ( !secondElementName.equals( selectElementString ) )
					secondElementConstruct = schemas[1].getSchemaObject( secondElementName ).getConstruct();
				}
			catch( Exception exc )
				{
				exc.printStackTrace( System.err );
				}

			ArrayList unapplicableElements = findUnapplicableAssociations( firstElementName );
			if( unapplicableElements.contains( secondElementName ) )
				{
				cb.setSelectedIndex( 0 );
				return;
				}

			if ( firstElementConstruct != null && secondElementConstruct != null
				&& !firstElementConstruct.equals(  secondElementConstruct ) )
				{
				cb.setSelectedIndex( 0 );
				return;
				}

			cb.setSelectedItem( secondElementName );
			}

		/**
		 * Collects the right element names of the complete rows whose left element's text equals
		 * the given name; the placeholder gives an empty list.
		 */
		private ArrayList findUnapplicableAssociations( String firstElementName )
			{
			ArrayList list = new ArrayList();
			SchemaElementPairRelationship[] allRels = null;
			String first, second;

			if ( firstElementName.equals( selectElementString ) )
				return list;

			allRels = model.getAllRelationships();

			for ( int i = 0; i < allRels.length; i++ )
				{
				SchemaElementPairRelationship rel = allRels[i];
				rel.getFirstElement();
				first = rel.getFirstElement().toString();

				if ( first.equals( firstElementName ) )
					{
					second = rel.getSecondElement().toString();
					list.add( second );
					}
				}

			return list;
			}

		/**
		 * Greys right-element options that repeat an existing pairing or differ in construct from
		 * the row's left element; discovered rows, and no selection, get only the text.
		 */
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
			{
			String secondElementName = (String) value;

			Construct secondElementConstruct = null;
			try
				{
				if ( !secondElementName.equals( selectElementString ) )
					secondElementConstruct = schemas[1].getSchemaObject( secondElementName ).getConstruct();
				}
			catch( Exception exc )
				{
				exc.printStackTrace( System.err );
				}

			int row = jtable.getSelectedRow();
			if ( row < discoveredRels.length )
			{
				setText( secondElementName );
				return this;
			}
				
			String firstElementName = (String) model.getValueAt( row, 0 );
			Construct firstElementConstruct = null;
			try
				{
				if ( !firstElementName.equals( selectElementString ) )
					firstElementConstruct = schemas[0].getSchemaObject( firstElementName ).getConstruct();
				}
			catch( Exception exc )
				{
				exc.printStackTrace( System.err );
				}

			if ( isSelected ) {
				setBackground( list.getSelectionBackground() );
				setForeground( list.getSelectionForeground() );
			} else {
				setForeground( list.getForeground() );
				setBackground( Color.WHITE );
			}

			ArrayList unapplicableElements = findUnapplicableAssociations( firstElementName );
			if ( unapplicableElements.contains( secondElementName ) )
				setBackground( Color.GRAY );
			if ( firstElementConstruct != null && secondElementConstruct != null
				&& !firstElementConstruct.equals(  secondElementConstruct ) )
				setBackground( Color.GRAY );

			Font oldFont = getFont();
			setFont( new Font( oldFont.getName(), Font.PLAIN, oldFont.getSize() ) );
			setText( secondElementName );

			return this;
			}
		}


	/**
	 * Renders the entries of the relationship dropdown in a plain font. The entry that is the same
	 * object as the selected row's discovered relationship turns blue and the others black. With
	 * no selection or an added row, the list's own colours stay.
	 */
	class ComboBoxRenderer
		extends JLabel
		implements ListCellRenderer
		{
		private JTable jtable;
		private SchemaElementPairRelationship[] discoveredRels = null;

		public ComboBoxRenderer( JTable jtable )
			{
			super();
			this.jtable = jtable;
			setOpaque( true );
			}

		public ComboBoxRenderer( JTable jtable, SchemaElementPairRelationship[] discoveredRels )
			{
			super();
			this.discoveredRels = discoveredRels;
			this.jtable = jtable;
			setOpaque( true );
			}

		public void setRelationships( SchemaElementPairRelationship[] discoveredRels )
			{
			this.discoveredRels = discoveredRels;
			}

		public Component getListCellRendererComponent(
			JList list,
			Object value,
	 		int index,
	 		boolean isSelected,
	 		boolean cellHasFocus
			)
			{
			SemanticRelationship rel = (SemanticRelationship) value;

			if ( isSelected )
				{
				setBackground( list.getSelectionBackground() );
				setForeground( list.getSelectionForeground() );
				}
			else
				{
				setForeground( list.getForeground() );
				setBackground( Color.WHITE );
				}

			// The row comes from the table's selection rather than from the list, because the
			// dropdown belongs to the cell being edited, which is in the selected row.
			int row = jtable.getSelectedRow();

			if ( discoveredRels != null && row >= 0 && row < discoveredRels.length )
				{
				SemanticRelationship discoveredRel = discoveredRels[row].getRelationship();
				if ( rel == discoveredRel )
					setForeground( Color.BLUE );
				else
					setForeground( Color.BLACK );
				}

			Font oldFont = getFont();
			setFont( new Font( oldFont.getName(), Font.PLAIN, oldFont.getSize() ) );
			setText( rel.toString() );

			return this;
			}
		}
	}
