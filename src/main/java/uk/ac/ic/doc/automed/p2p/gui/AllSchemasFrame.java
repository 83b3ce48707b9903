/*
 * Schema window built on MainFrame with four buttons. The constructor creates the buttons and
 * their listeners first, then passes them to initGui. Schema Info, Get Schema and Advertise Path
 * each act on the schema selected in myTable and show a message when none is selected. Publish
 * Schema calls the application directly without reading the selection.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import uk.ac.ic.doc.automed.p2p.protocol.model.SchemaDescription;

public class AllSchemasFrame extends MainFrame{

    JButton schemaInfo;
    JButton getSchema;
    JButton advertisePath;
    JButton publishSchema;
    
    public AllSchemasFrame(PeerApplication application){
        super(application);

        // Has to run before initGui, because the array passed to it reads these button fields, and
        // before this call they are null.
        initButtons();
        
        initGui(new JButton[]{schemaInfo, getSchema, advertisePath, publishSchema});
    }

    /**
     * Reports 0 as this frame's object type to MainFrame.
     */
    public int getObjectType(){
        return 0;
    }
 
    public void initButtons(){
        schemaInfo = new JButton("Schema Info");
        schemaInfo.setToolTipText("List all peers that support this public schema");
        getSchema = new JButton("Get Schema");
        getSchema.setToolTipText("Load public schema into local repository");
        advertisePath = new JButton("Advertise Path");
        advertisePath.setToolTipText("Inform directory that local repository\ncontains path to public schema");
        publishSchema = new JButton("Publish Schema");
        publishSchema.setToolTipText("Add a schema from the local repository\nas a new public schema in the directory");   
        // Listeners are attached here, so any subclass that overrides initButtons without calling
        // this method ends up with buttons that do nothing.
        addListeners();
    }
        
    
    private void addListeners(){
        schemaInfo.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event){
                showSchemaInfo();
            }
        });
        getSchema.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event){
                getSchema();
            }
        });
        advertisePath.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event){
                advertizePath();
            }
        });
        publishSchema.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event){
                application.publishSchema();
            }
        });
    }
    
    
    /**
     * Casts the selection to SchemaDescription, so the table is expected to hold those objects.
     * With no selection, the user gets a message instead of the call.
     */
    private void showSchemaInfo(){
        SchemaDescription schema = (SchemaDescription)myTable.getSelectedValue();
        if (schema == null){
            P2PGui.inform(this, "No Schema Selected", "You must select a schema first");
        } else {
            application.showSchema(schema);
        }
    }
    
    /**
     * Same selection check as showSchemaInfo, then hands the schema to application.advertizePath.
     */
    private void advertizePath(){
        SchemaDescription schema = (SchemaDescription)myTable.getSelectedValue();
        if (schema == null){
            P2PGui.inform(this, "No Schema Selected", "You must select a schema first");
        } else {
            application.advertizePath(schema);
        }
    }    

    /**
     * Same selection check, then asks the application to fetch the selected schema.
     */
    private void getSchema(){
        SchemaDescription schema = (SchemaDescription)myTable.getSelectedValue();
        if (schema == null){
            P2PGui.inform(this, "No Schema Selected", "You must select a schema first");
        } else {
            application.getSchema(schema);
        }
    }
}
