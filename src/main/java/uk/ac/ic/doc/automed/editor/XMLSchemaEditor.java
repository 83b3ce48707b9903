/*
 * Provides a Swing window that loads an XML Schema file or a Postgres database into an AutoMed
 * schema. It shows that schema's XSDOM Document as a JTree on the left and a text log on the
 * right. Each load path (the two-argument constructor, the file chooser listener, the database
 * menu item) sets the shared fields doc, schema and treeModel and swaps the tree model. The
 * transform, key and link actions replace schema with the result of an AutoMed operation, and the
 * link and key actions read the tree selection kept by the selection listener. The output actions
 * rebuild a Document from the tree and write it, so a load has to happen before they run.
 */
package uk.ac.ic.doc.automed.editor;

import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.XMLSchemaModelDef;
import uk.ac.ic.doc.automed.modelmanagement.modelgen.HighLevelToHDM;
import uk.ac.ic.doc.automed.modelmanagement.operators.ModelGen;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.reps.RelationalOutputter;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.reps.XMLSchemaOutputter;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;
import uk.ac.ic.doc.automed.wrappers.PostgresWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.SQLWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.XMLFileFilter;
import uk.ac.ic.doc.automed.wrappers.XMLSchemaWrapper;
import uk.ac.ic.doc.automed.wrappers.XMLSchemaWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.AutoMedToXSDOM;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.ComplexType;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Document;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Element;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.XSDOMObject;
import uk.ac.ic.doc.automed.xmlschema.JTreeTransform;
import uk.ac.ic.doc.automed.xmlschema.XMLSchemaBuilder;
import uk.ac.ic.doc.automed.xmlschema.output.XMLOutputter;
import uk.ac.ic.doc.automed.xmlschema.tree.BuildJTree;
import uk.ac.ic.doc.automed.xmlschema.tree.IconAndTipRenderer;
import uk.ac.ic.doc.automed.xmlschema.tree.TreeDragSource;
import uk.ac.ic.doc.automed.xmlschema.tree.TreeDropTarget;

/**
* Xml Schema editor. Loads a new XML Schema file, or loads the source
* database with it's XMLSChemaWrapper file.
*/
public class XMLSchemaEditor extends GUITool {

    /**
     * Drag source on leftTree that allows move actions only.
     */
    private TreeDragSource ds;
    /**
     * Drop target that ties leftTree, the text area and this editor together.
     */
    private TreeDropTarget dt;
    /**
     * Model of leftTree, replaced on every load; it is null after the no-argument constructor
     * until a file or database is opened, and the XML Schema output action reads its root.
     */
    private DefaultTreeModel treeModel;
    /**
     * Last node of the newest lead selection path; it keeps the previous node when the lead path
     * becomes null.
     */
    private DefaultMutableTreeNode leadSelection;
    /**
     * Set by the output action to the first preorder node, which is the tree root.
     */
    private DefaultMutableTreeNode rootNode;

    /**
     * Shared by all editors; atDebugLevel(3) must be true for the schema listings to print.
     */
    private static int debug = 0;
    /**
     * Document shown in the tree; the output action replaces it with one rebuilt from the tree.
     */
    private Document doc;
    /**
     * Null until the first selection event and whenever the selection is empty; link needs exactly
     * two entries and key needs exactly one.
     */
    private TreePath[] selectedPaths = null;

    // the current Schema being built
    private Schema schema;
    // the source Schema if necessary
    private Schema sourceSchema;
    /**
     * Bare file name, without directory, of the last file approved in either chooser.
     */
    private String filename;
    /**
     * Text before the first dot of the loaded file name, or the database source name after a
     * database load.
     */
    private String schemaName;
    /**
     * Wrapper of the most recently loaded XML Schema file, from which doc and both schemas are
     * taken.
     */
    private XMLSchemaWrapper xsw;



    /** Creates new form XMLSchesmaEditor */
    public XMLSchemaEditor(){
        // Must run first, since it creates leftTree and textArea, which the drag and drop objects
        // and the renderer need.
        initComponents();
        ds = new TreeDragSource(leftTree, DnDConstants.ACTION_MOVE);
        dt = new TreeDropTarget(leftTree, textArea, this);

        // configure the leftTree for icon and tool tips
        IconAndTipRenderer rend2 = new IconAndTipRenderer(
        new ImageIcon("/homes/user1/automed/XMLSchema/icons/dir_open.gif"),
        new ImageIcon("/homes/user1/automed/XMLSchema/icons/dir.gif"),
        new ImageIcon("/homes/user1/automed/XMLSchema/icons/ball_red.gif")
        );
        // The renderer draws tree cells with the three icons: the open folder, the closed folder
        // and the leaf ball.
        leftTree.setCellRenderer(rend2);
    }

    /** Creates new form XMLSchesmaEditor */
    public XMLSchemaEditor(Schema sourceSchema, Document doc){
        // Same widget setup as the no-argument constructor, then shows the given Document at once.
        initComponents();
        ds = new TreeDragSource(leftTree, DnDConstants.ACTION_MOVE);
        dt = new TreeDropTarget(leftTree, textArea, this);

        // configure the leftTree for icon and tool tips
        IconAndTipRenderer rend2 = new IconAndTipRenderer(
        new ImageIcon("/homes/user1/automed/XMLSchema/icons/dir_open.gif"),
        new ImageIcon("/homes/user1/automed/XMLSchema/icons/dir.gif"),
        new ImageIcon("/homes/user1/automed/XMLSchema/icons/ball_red.gif")
        );
        leftTree.setCellRenderer(rend2);
        // If building the tree throws, treeModel, doc and schema stay unset and only the message
        // is printed.
        try {
            BuildJTree bt = new BuildJTree(doc);
            DefaultMutableTreeNode treeRoot = bt.createJTree();
            treeModel = new DefaultTreeModel(treeRoot);
            leftTree.setModel(treeModel);
            jScrollPane1.setViewportView(leftTree);
            this.doc = doc;
            // The sourceSchema parameter goes into the schema field, which the transform and key
            // actions later replace.
            schema = sourceSchema;
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /** Does nothing in the XMLSchemaEditor */
    protected void createFields() {}

    /** Does nothing in the XMLSchemaEditor */
    protected void updateFields() {}

    /** Sets the debugging level */
    public static void setDebugLevel(int debug){
        // A level of 3 or more turns on the schema listings after each transformation.
        XMLSchemaEditor.debug = debug;
    }

    /** Checks if the debugging level is high enough to print */
    public static boolean atDebugLevel(int level){
        // With debug at 0, atDebugLevel(3) is false; after setDebugLevel(3) it is true.
        return debug >= level;
    }

    /** Updates the schema being edited */
    public void setSchema(Schema s) {
        schema = s;
    }

    /** Returns the schema being edited */
    public Schema getSchema() {
        return schema;
    }

    /**
     * Adds every ComplexType below parentNode to the Document in preorder, each before its nested
     * types and each once; element nodes are descended into too, since an element's complex type
     * hangs below it. Every node's user object must be an XSDOMObject or the cast throws.
     */
    private void addXSDOMComplexType(DefaultMutableTreeNode parentNode) {
        XSDOMObject XSDOMObj = null;
        DefaultMutableTreeNode node = null;
        for (int i =0; i <parentNode.getChildCount(); i++) {
             node =(DefaultMutableTreeNode)parentNode.getChildAt(i);
             XSDOMObj =(XSDOMObject)node.getUserObject();
             // The contains check stops a type reached from two nodes, or the root type added
             // earlier by the output action, from being added twice.
             if ( XSDOMObj instanceof ComplexType && !doc.getRootTypes().contains(XSDOMObj))
                 doc.addRootType((ComplexType)XSDOMObj);
             // Recursion runs for every child, complex type or not, so types nested at any depth
             // are reached.
             addXSDOMComplexType(node);
        }
    }

    /**
     * Enumeration used only by the output action, which reads just its first element.
     */
    private Enumeration e;
    /**
     * Rebuilds a Document from the current tree and, when the dialog was approved, writes the
     * schema and a matching XML file. The rebuild comes before the approval check, so a cancelled
     * dialog still replaces doc.
     */
    private void fileChooserOutputActionPerformed(java.awt.event.ActionEvent evt) {

        // get the root node from which we can get the XSDOMObject
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeModel.getRoot();
        // A preorder enumeration returns the root itself first, so rootNode is the same node as
        // root.
        e = root.preorderEnumeration();
        rootNode = (DefaultMutableTreeNode)e.nextElement();
        XSDOMObject rootTtn = (XSDOMObject)rootNode.getUserObject();

        // generate the Document object from the tree
        Element XSDOMroot = new Element(
                rootTtn.getName(),
                rootTtn.getType());
        // The new Document's root element takes the tree root's name and type.
        doc = new Document(XSDOMroot);
        // if the root is a complextype need to add additional information
        if (rootTtn instanceof ComplexType) {
            // The root type is added before the walk, so addXSDOMComplexType's contains check
            // skips it.
            doc.addRootType((ComplexType)(ComplexType)rootTtn);
        }
        // now add the child complextypes, if necessary
        addXSDOMComplexType(rootNode);
        // Adds a processing instruction carrying the XML Schema namespace string.
        doc.addPI("http://www.w3.org/2001/XMLSchema");
        // get the filename that the output will be saved as
        File f =fileChooserOutput.getSelectedFile();
        // JFileChooser fires APPROVE_SELECTION for OK and CANCEL_SELECTION for Cancel, so only OK
        // continues.
        if (f==null || !javax.swing.JFileChooser.APPROVE_SELECTION.equals(evt.getActionCommand()))
            return;
        filename = f.getName();
        String path = f.getPath();
        // The schema is written to exactly the path the user picked, extension included.
        String schemaLocation = path;
        try {
            // now output the schema to the text area and to file
            XMLSchemaOutputter xso = new XMLSchemaOutputter(doc);
            // output() with no argument returns the schema text for display; output(path) writes
            // the same schema to the file.
            textArea.setText(xso.output());
            xso.output(schemaLocation);

            // output the associated xml file
            XMLOutputter xmo = new XMLOutputter(schema,path);
            // The XML file name is the chosen path up to the first dot of its file name plus ".xml". For example,
            // "out.xsd" gives "out.xml" and "a.b.xsd" gives "a.xml". A path with no dot makes
            // substring throw; the catch below prints it, and the .xsd has already been written.
            String xmlFileName = path.substring(0,path.indexOf(".", path.lastIndexOf(File.separator))) + ".xml";
            // Writes an XML file with data from the current AutoMed schema next to the .xsd.
            xmo.output(xmlFileName);
        }
        catch(Exception exep) {
            // Any failure is only printed; the text area may already show the new schema text.
            exep.printStackTrace();
        }
    }

    /**
     * Builds every widget and menu and wires the listeners. Menu labels do not follow field names:
     * helpMenu is labelled File, fileMenu Transform and editMenu Output, and aboutMenuItem opens a
     * file, cutMenuItem runs HDM to Relational, copyMenuItem makes a primary key and
     * updateMenuItem outputs XML Schema.
     */
    private void initComponents() {
        desktopPane = new javax.swing.JDesktopPane();
        jInternalFrame1 = new javax.swing.JInternalFrame();
        jSplitPane1 = new javax.swing.JSplitPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        fileChooser = new javax.swing.JFileChooser();
        fileFilter = new XMLFileFilter();
        // The input chooser lists .xml and .xsd files; the output chooser gets no filter.
        fileFilter.addExtension("xml");
        fileFilter.addExtension("xsd");
        fileFilter.setDescription("XML Documents");
        fileChooser.setFileFilter(fileFilter);
        fileChooserOutput = new javax.swing.JFileChooser();
        // adding actionPerformed method - when any file is selected
        fileChooser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Fires for both OK and Cancel; the handler tells them apart by the action
                // command.
                fileChooserActionPerformed(evt);
            }
        });
        // adding actionPerformed method - after the file is selected and the ok button pressed.
        fileChooserOutput.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fileChooserOutputActionPerformed(evt);
            }
        });
        leftTree = new javax.swing.JTree();
        leftTree.addTreeSelectionListener(new TreeSelectionListener(){

            // Keeps leadSelection and selectedPaths current on each selection change, for the link
            // and key actions.
            public void valueChanged(TreeSelectionEvent e) {
                TreePath leadPath =e.getNewLeadSelectionPath();
                // The lead path is null when the selection is cleared, so leadSelection keeps its
                // old node in that case.
                if (leadPath != null) {
                    leadSelection =(DefaultMutableTreeNode)leadPath.getLastPathComponent();
                }

                // JTree returns null for an empty selection, which the link and key actions test
                // for.
                selectedPaths =leftTree.getSelectionPaths();
            }
        });
        rightScrollPane = new javax.swing.JScrollPane();
        textArea = new javax.swing.JTextArea();
        // Word wrapping keeps long transformation listings readable without horizontal scrolling.
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        menuBar = new javax.swing.JMenuBar();
        fileMenu = new javax.swing.JMenu();
        linkMenuItem = new javax.swing.JMenuItem();
        transformMenuItem = new javax.swing.JMenuItem();
        updateMenuItem = new javax.swing.JMenuItem();
        editMenu = new javax.swing.JMenu();
        cutMenuItem = new javax.swing.JMenuItem();
        copyMenuItem = new javax.swing.JMenuItem();
        ouputRelationalMenuItem = new javax.swing.JMenuItem();
        deleteMenuItem = new javax.swing.JMenuItem();
        helpMenu = new javax.swing.JMenu();
        contentMenuItem = new javax.swing.JMenuItem();
        aboutMenuItem = new javax.swing.JMenuItem();
        openDbMenuItem = new javax.swing.JMenuItem();

        // Preferred size of the desktop, which pack() uses to size the window.
        desktopPane.setPreferredSize(new java.awt.Dimension(800, 400));

        setDefaultLookAndFeelDecorated(true);
        setTitle("XML Schema Editor");
        // Closing disposes only this window, not the whole application.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jInternalFrame1.setIconifiable(true);
        jInternalFrame1.setMaximizable(true);
        jInternalFrame1.setResizable(true);
        jInternalFrame1.setTitle("Schema Layout Editor");
        jInternalFrame1.setToolTipText("This is the layout editor");
        jInternalFrame1.setVisible(true);
        // Puts the divider 200 pixels from the left, with the tree on the left and the text on the
        // right.
        jSplitPane1.setDividerLocation(200);
        jSplitPane1.setLeftComponent(jScrollPane1);

        rightScrollPane.setViewportView(textArea);

        jSplitPane1.setRightComponent(rightScrollPane);

        jInternalFrame1.getContentPane().add(jSplitPane1, "Center");

        // Position and size of the internal frame within the desktop pane.
        jInternalFrame1.setBounds(50, 20, 550, 320);
        desktopPane.add(jInternalFrame1, javax.swing.JLayeredPane.DEFAULT_LAYER);

        getContentPane().add(desktopPane, "Center");

        // helpMenu is the menu shown as "File".
        helpMenu.setText("File");

        aboutMenuItem.setText("Open file");
        aboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Only opens the input chooser; loading happens in its action listener.
                openMenuItemActionPerformed(evt);
            }
        });

        helpMenu.add(aboutMenuItem);

        openDbMenuItem.setText("Open database");
        openDbMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openDbMenuItemActionPerformed(evt);
            }
        });

        helpMenu.add(openDbMenuItem);

        menuBar.add(helpMenu);

        // fileMenu is the menu shown as "Transform".
        fileMenu.setText("Transform");
        transformMenuItem.setText("XMLSchema to HDM");
        transformMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                transformMenuItemActionPerformed(evt);
            }
        });

        fileMenu.add(transformMenuItem);
    
        // cutMenuItem is used for the HDM to Relational step.
        cutMenuItem.setText("HDM to Relational");
        cutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                transformHDMToRelMenuItemActionPerformed(evt);
            }
        });

        fileMenu.add(cutMenuItem);

        linkMenuItem.setText("Link");
        linkMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                linkMenuItemActionPerformed(evt);
            }
        });

        fileMenu.add(linkMenuItem);

        // copyMenuItem is used for Make Primary Key.
        copyMenuItem.setText("Make Primary Key");
        copyMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pkMenuItemActionPerformed(evt);
            }
        });

        fileMenu.add(copyMenuItem);

        deleteMenuItem.setText("Delete");
        deleteMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            }
        });

        fileMenu.add(deleteMenuItem);

        menuBar.add(fileMenu);

        editMenu.setText("Output");
        updateMenuItem.setText("Output XMLSchema");
        updateMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The dialog's return value is ignored; the output chooser's action listener does
                // the work on approval.
                fileChooserOutput.showOpenDialog(null);
            }
        });

        editMenu.add(updateMenuItem);
        ouputRelationalMenuItem.setText("Output Relational Schema");
        ouputRelationalMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                outputRelationalMenuItemActionPerformed(evt);
            }
        });

        editMenu.add(ouputRelationalMenuItem);

        menuBar.add(editMenu);

        setJMenuBar(menuBar);

        // Sizes the window to its components' preferred sizes, including the 800 by 400 desktop.
        pack();
    }
    /**
     * Loads an XML Schema file through an AutoMed wrapper and replaces doc, sourceSchema, schema
     * and the tree.
     */
    private void fileChooserActionPerformed(java.awt.event.ActionEvent evt) {

        File f =fileChooser.getSelectedFile();
        // cancel pressed on the dialogue pressed
        if (f==null || !javax.swing.JFileChooser.APPROVE_SELECTION.equals(evt.getActionCommand()))
            return;
        filename = f.getName();
        String path = f.getPath();
        // For example "books.xsd" gives "books" and "a.b.xsd" gives "a"; a name with no dot makes
        // substring throw here, before the try block.
        schemaName = filename.substring(0, filename.indexOf("."));
        try {
            // create the modeldef and the wrapper factory for the XML Schema model
            XMLSchemaModelDef xsmd = new XMLSchemaModelDef();
            XMLSchemaWrapperFactory xswf = new XMLSchemaWrapperFactory();
           
            // define the modeldef
            xsmd.setFeatures(0);
            // The xmlschema model is created only if the repository does not already have it.
            if (!Model.exists("xmlschema")) {
                xsmd.createModel();
            }

            // if the schema name exists, retract it
            if (Schema.exists(schemaName))
                Schema.getSchema(schemaName).retract();

            // create the new AutoMed Wrapper
            xsw = (XMLSchemaWrapper)AutoMedWrapper.selectNewAutoMedWrapper("", "", 
                    Protocol.getProtocol("xmlschema"), 
                    "uk.ac.ic.doc.automed.wrappers.XMLSchemaWrapper" , 
                    "file:"+path, schemaName, xswf);
            
            doc = xsw.getDoc();
            // sourceSchema holds the wrapper's own schema, while schema is the new AutoMed schema
            // that later actions transform.
            sourceSchema = xsw.getSchema();
            schema = xsw.newAutoMedSchema(schemaName);
            // The tree is rebuilt only after all the steps above succeed; any earlier failure
            // leaves the old tree shown.
            BuildJTree bt = new BuildJTree(doc);
            DefaultMutableTreeNode treeRoot = bt.createJTree();
            treeModel = new DefaultTreeModel(treeRoot);
            leftTree.setModel(treeModel);
            jScrollPane1.setViewportView(leftTree);
        }
        catch (DataSourceException dse){
            System.out.println(dse.getMessage());
            textArea.setText(dse.getMessage());
            dse.printStackTrace();
            return;
        }
        catch (Exception e) {
            System.out.println("Editor message: " +e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The result is ignored because fileChooser's action listener handles both OK and Cancel.
     */
    private void openMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        fileChooser.showOpenDialog(null);
    }

    /**
     * Wraps the automeddata database on the local Postgres server as an AutoMed schema, converts
     * it to HDM, builds an XSDOM Document from it and shows that Document in the tree.
     */
    private void openDbMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // The account is a setting: -Dautomeddata.username=... -Dautomeddata.password=...
        String username = System.getProperty("automeddata.username", "postgres");
        String password = System.getProperty("automeddata.password", "PASSWORD_PLACEHOLDER");
        String driver = "org.postgresql.Driver";
        String urlbase = "jdbc:postgresql://localhost/automeddata";
        String source = "automeddata";
        String dbName = "user1";

        try {
            // create the modeldef and the wrapper factory for the relational model
            schemaName = source;
            SQLWrapperFactory wf =  new PostgresWrapperFactory();
            wf.getModelDefinition().setFeatures(30);

            // Retracts an existing schema named after the source so the wrapper can create it
            // again.
            if (Schema.exists(source)) Schema.getSchema(source).retract();
            AutoMedWrapper sw = AutoMedWrapper.selectNewAutoMedWrapper(
                username, password, Protocol.assertProtocol("jdbc"),
                driver, urlbase, source, wf ); 
            // The AutoMed schema is named with an "_am" suffix, giving "automeddata_am" here.
            Schema s = wf.createAutoMedSchema(sw, source + "_am");

            HighLevelToHDM hlth = new HighLevelToHDM(s);
            // The HDM form returned here replaces s, and that HDM schema is what the editor keeps
            // and shows.
            s = hlth.highLevelToHDM("sql_22", 0);
    
            // write success message
            textArea.setText("Created schema " + source + " from database "+urlbase);
            if (atDebugLevel(3)) s.listSchema();
            // schema is set to the HDM schema before the Document is built, so later transforms
            // start from it.
            schema = s;
            XMLSchemaBuilder xsb  = new XMLSchemaBuilder(s);
            doc = xsb.createXSDOM();
            BuildJTree bt = new BuildJTree(doc);
            DefaultMutableTreeNode treeRoot = bt.createJTree();
            treeModel = new DefaultTreeModel(treeRoot);
            leftTree.setModel(treeModel);
            jScrollPane1.setViewportView(leftTree);
            return;
        }
        catch(AutoMedException e){
            textArea.setText("There was a problem opening the database " + urlbase +
                    "\n"+e.getMessage());
            return;
        }
    }

    /**
     * Creates relational tables from the current schema; failures are only printed.
     */
    private void outputRelationalMenuItemActionPerformed(java.awt.event.ActionEvent ae) {
        try {
            RelationalOutputter ro = new RelationalOutputter(schema, "");
            ro.createRelationalTables();
        }
        catch(AutoMedException e) {
            e.printStackTrace();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the current schema to HDM using the xmlschema model. On failure schema stays
     * unchanged, because it is assigned only from the returned value.
     */
    private void transformMenuItemActionPerformed(java.awt.event.ActionEvent ae){
        try{
            HighLevelToHDM xst = new HighLevelToHDM(schema);
            schema = xst.highLevelToHDM("xmlschema", 0);
            if (atDebugLevel(3)) schema.listSchema();
        }
        catch(NotFoundException nfe){
            // A NotFoundException message is shown to the user, while other AutoMed errors are
            // only printed.
            textArea.setText(nfe.getMessage());
        }
        catch(AutoMedException e){
            e.printStackTrace();
        }
    }

    /**
     * Generates a relational schema from the current one with ModelGen and replaces schema only on
     * success.
     */
    private void transformHDMToRelMenuItemActionPerformed(java.awt.event.ActionEvent ae){
        try{
            ModelGen mg = new ModelGen();
            schema = mg.modelGen(schema, "sql_30");
            if (atDebugLevel(3)) schema.listSchema();
        }
        catch(AutoMedException e){
            e.printStackTrace();
        }
    }

    /**
     * Links two selected nodes as a key and a key reference: the first selected path gives the key
     * and the second the node that refers to it.
     */
    private void linkMenuItemActionPerformed(java.awt.event.ActionEvent evt){
        DefaultMutableTreeNode pkNode, pkParentNode;
        DefaultMutableTreeNode fkNode, fkParentNode;
        XSDOMObject pkTtn, pkParentTtn, fkTtn, fkParentTtn;
        if ( (selectedPaths==null) || (selectedPaths.length != 2)) {
            textArea.append("Two elements must be selected for a link\n");
        }
        else if (selectedPaths.length == 2) {
            // we have two nodes, we need to create a key from the first to the second
            // as in primary key, foreign key
            pkNode = (DefaultMutableTreeNode)selectedPaths[0].getLastPathComponent();
            // If the tree root is selected it has no parent, and the getUserObject call below then
            // throws.
            pkParentNode = (DefaultMutableTreeNode)pkNode.getParent();
            fkNode = (DefaultMutableTreeNode)selectedPaths[1].getLastPathComponent();
            fkParentNode = (DefaultMutableTreeNode)fkNode.getParent();
            pkTtn = (XSDOMObject)pkNode.getUserObject();
            pkParentTtn = (XSDOMObject)pkParentNode.getUserObject();
            fkTtn = (XSDOMObject)fkNode.getUserObject();
            fkParentTtn = (XSDOMObject)fkParentNode.getUserObject();

            // An untyped key is given the "xsinteger" type, so the referencing node always gets a
            // type to copy.
            if (pkTtn.getType() == null)
                pkTtn.setType("xsinteger");

            // set up the foreign key type
            fkTtn.setType(pkTtn.getType());
            // Types and icons are changed before the transformation is tried, so they remain
            // changed even if the link then fails.
            fkTtn.setIcon("/homes/user1/automed/XMLSchema/icons/hand_right.gif");
            fkNode.setUserObject(fkTtn);

            // set up the primary key icon
            pkTtn.setIcon("/homes/user1/automed/XMLSchema/icons/edit.gif");
            pkNode.setUserObject(pkTtn);

            try {
                // get the transformation simulator
                JTreeTransform xst = new JTreeTransform(schema);
                // try adding the key
                Schema transformedSchema = xst.addKeyRef(fkTtn, pkTtn, pkParentTtn, fkParentTtn);
                String transforms = "";
                // Lists the steps between the old and new schema, one transformation per line, in
                // the text area.
                Pathway pw = Pathway.findShortestPathway(schema, transformedSchema);
                Transformation[] trans = pw.getTransformations();
                for (int i=0; i<trans.length; i++) 
                    transforms += trans[i].toString() + "\n";
                textArea.append(transforms);
                // if all okay set to this new schema
                schema = transformedSchema;
            }
            catch (AutoMedException ae) {
                // setText clears the whole log before showing the failure.
                textArea.setText("Failed to link " + pkTtn.getName() + " to " +
                    fkTtn.getName() + "\n" + ae.getMessage());
                return;
            }
            textArea.append("Linking " + pkTtn.getName() + " to " +
                fkTtn.getName() + "\n");
            if ( atDebugLevel(3) ) schema.listSchema();
        }
    }


    /**
     * Makes the single selected node a key of its parent node through an AutoMed transformation.
     */
    private void pkMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        DefaultMutableTreeNode pkNode, pkParentNode;
        XSDOMObject pkTtn, pkParentTtn;
        if ( (selectedPaths==null) || (selectedPaths.length !=1)) {
            textArea.append("One element must be selected for a key\n");
        }
        else if (selectedPaths.length ==1 ) {
            // we have one node, we need to make it a key of its parent
            pkNode = (DefaultMutableTreeNode)selectedPaths[0].getLastPathComponent();
            // Selecting the tree root leaves the parent null, and the getUserObject call below
            // then throws.
            pkParentNode = (DefaultMutableTreeNode)pkNode.getParent();

            pkTtn = (XSDOMObject)pkNode.getUserObject();
            pkParentTtn = (XSDOMObject)pkParentNode.getUserObject();

            try {
                // get the transformation simulator
                JTreeTransform xst = new JTreeTransform(schema);
                // try adding the key
                Schema transformedSchema = xst.addKey(pkTtn, pkParentTtn);
                String transforms = "";
                Pathway pw = Pathway.findShortestPathway(schema, transformedSchema);
                Transformation[] trans = pw.getTransformations();
                for (int i=0; i<trans.length; i++) 
                    transforms += trans[i].toString() + "\n";
                textArea.append(transforms);
                // if all okay set to this new schema
                schema = transformedSchema;
            }
            catch (AutoMedException ae) {
                textArea.setText("Failed to make " + pkTtn.getName() +
                    " a primary key\n" + ae.getMessage());
                ae.printStackTrace();
                return;
            }
            // set up the primary key icon
            pkTtn.setIcon("/homes/user1/automed/XMLSchema/icons/edit.gif");
            pkNode.setUserObject(pkTtn);
            textArea.append("Made " + pkTtn.getName() + " a key.\n");
            if(atDebugLevel(3)) schema.listSchema();
        }
    }

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        try {
            // Starts with an empty tree; treeModel stays null until a file or database is opened.
            XMLSchemaEditor xstb = new XMLSchemaEditor();
            xstb.setVisible(true);
        }
        catch (Exception ae) {
            ae.printStackTrace();
        }
    }

    /**
     * Converts the Schema in o[0] to an XSDOM Document and prints the schema and XML text. It also
     * writes the XML file to a fixed path and always returns null; o must hold a Schema at index 0
     * or the cast throws, which is caught and printed.
     */
    public static UserActionResult loadSchema(Object o[]) {
        try {
            Schema s = (Schema)o[0];
            AutoMedToXSDOM amxs = new AutoMedToXSDOM(s);
            amxs.XMLSchemaToXSDOM();
            Document doc = amxs.getDoc();
            String path = "/homes/user1/test.xsd";
            XMLSchemaOutputter xso = new XMLSchemaOutputter(doc);
            System.out.println(xso.output());
            XMLOutputter xmo = new XMLOutputter(s, path);
            System.out.println(xmo.output());
            // Cuts at the first dot in the whole path rather than in the file name alone; for this
            // path that dot is the extension's.
            String xmlFileName = path.substring(0, path.indexOf(".")) + ".xml";
            xmo.output(xmlFileName);
        }
        catch (Exception ae) {
            ae.printStackTrace();
        }
        return null;
    }

    /** Not implemented */
    public void actionPerformed(ActionEvent e ) {
    }


    // menu items
    private javax.swing.JMenuItem aboutMenuItem;
    private javax.swing.JMenuItem contentMenuItem;
    private javax.swing.JMenuItem copyMenuItem;
    private javax.swing.JMenuItem cutMenuItem;
    private javax.swing.JMenuItem deleteMenuItem;
    private javax.swing.JDesktopPane desktopPane;
    private javax.swing.JMenu editMenu;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JMenu helpMenu;
    private javax.swing.JInternalFrame jInternalFrame1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSplitPane jSplitPane1;
    /**
     * Shows the current Document; its model is swapped on each load.
     */
    private javax.swing.JTree leftTree;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenuItem linkMenuItem;
    private javax.swing.JMenuItem openDbMenuItem;
    private javax.swing.JMenuItem ouputRelationalMenuItem;
    private javax.swing.JScrollPane rightScrollPane;
    /**
     * Shared log: successes append to it, while failures and loads mostly replace its text.
     */
    private javax.swing.JTextArea textArea;
    private javax.swing.JMenuItem updateMenuItem;
    private javax.swing.JMenuItem transformMenuItem;
    /**
     * Input chooser for opening files.
     */
    private javax.swing.JFileChooser fileChooser;
    /**
     * Output chooser for saving the schema.
     */
    private javax.swing.JFileChooser fileChooserOutput;
    private XMLFileFilter fileFilter;
    
}
