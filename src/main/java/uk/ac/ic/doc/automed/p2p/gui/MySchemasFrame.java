package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import uk.ac.ic.doc.automed.p2p.protocol.model.SchemaDescription;

/**
 * Represents the frame that shows a table with the registered public schemas
 * and a menu that contains options on user public schemas (My Schemas)  
 * such as 
 * <li>Explore schema(s) which opens a window with the peers that support the selected schema </li>
 * <li>Show the schemas in the network, which opens a window with all the available schemas
 * registered with the directory service </li>
 * <li>Publish a new schema, for making available in the network new schemas as part
 * of the local AutoMed repository </li>
 * <li>Open the AutoMed GUI </li>
 * 
 */
public class MySchemasFrame extends MainFrame  {

	JButton schemaInfo;
    JButton showAll;
    JButton publishSchema;
    JButton launchGui;
   
    
    
    /**
     * Default constructor for MySchemasFrame class
     * @param application
     */
    public MySchemasFrame(PeerApplication application)   {
    	super(application);
    	// The buttons must exist before initGui places them in the table panel.
    	initButtons();
    	
    	// A stand-alone application shows all four buttons. Otherwise only Schema Info appears,
    	// though the other buttons are still built and wired.
    	if (application.isStandAlone()) {
    		initGui(new JButton[] {schemaInfo, showAll,
    			publishSchema, launchGui});
    	} else {
    		initGui(new JButton[] {schemaInfo  });
    	}
    }
    
   /**
    * Initialise all the buttons of the MySchemasFrame class
    *  and sets their functionality 
    */
    public void initButtons() 
    {
    	this.schemaInfo = new JButton("Schema Info");
        this.schemaInfo.setToolTipText(
        "Open a window with a list of all peers that support the selected public schema");
    	
        
        this.showAll = new JButton("Show All");
        this.showAll.setToolTipText("Open a window with a list of all public schemas in the directory");
        
        this.publishSchema = new JButton("Publish New");
        this.publishSchema.setToolTipText("Publish a schema in the local AutoMed repository as a new public schema");
        
        this.launchGui = new JButton("Editor");
        this.launchGui.setToolTipText("Open AutoMed GUI");       
    
        // Runs after all four buttons are created, because it attaches a listener to each one.
        addListeners();
    }
    
    private void addListeners() {
    	this.schemaInfo.addActionListener(
	    		new ActionListener()    {
	                public void actionPerformed(ActionEvent e) {
	                	showSchemaInfo();
	            	}
	            }
    	);

    	this.launchGui.addActionListener(
    		new ActionListener()    {
    			public void actionPerformed(ActionEvent e) { 	            	
    				launchGui();
    			}
    		}
    	);  
    	
    	this.showAll.addActionListener(
    		new ActionListener ()    {
    			public void actionPerformed(ActionEvent e)  {
    				showAll();
    			}
    		}
    	);  	
    	this.publishSchema.addActionListener(
    		new ActionListener()    {
    			public void actionPerformed(ActionEvent e) {
    				publishSchema();
    			}
    		}
    	); 	   	
    }
    
  
    
    private void showSchemaInfo() {
    	// With nothing selected the user is told so, and the application is not called.
    	SchemaDescription schema = (SchemaDescription) myTable.getSelectedValue();
    	if(schema==null){
    		P2PGui.inform(this, "No Schema Selected", 
    					"You must select a schema first");
    	}
    	else 
    		this.application.showSchema(schema);
    }
    
    private void showAll()
    {   	
	    this.application.showAllSchemas();
    }
    
    private void launchGui()
    {   	
    	this.application.launchGui();
    }
    
    private void publishSchema()   {
    	 
    	this.application.publishSchema();
    }
	@Override
	protected int getObjectType() {
		// Type 0 is what PeerTableModel receives for this frame's table.
		return 0;
	}
}
