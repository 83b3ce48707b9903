/*
 * Builds a frame of five buttons, each of which reads the selected table entry as a
 * PeerDescription and passes it to the matching request on the shared PeerApplication. The button
 * actions all go through getSelectedPeer. When nothing is selected, getSelectedPeer shows a notice
 * and returns null, and the action then stops without sending anything. The constructor must
 * create the buttons before handing them to initGui, because the array passed there is built from
 * the fields.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;
import uk.ac.ic.doc.automed.p2p.protocol.model.SchemaDescription;

/**
 * Displays the properties of a schema found at the Repository
 */
public class SchemaInfoFrame extends MainFrame
{
    /**
     * Assigned in initButtons. The constructor passes them to initGui in the order getPathway,
     * getSourcePath, query, broker, wrap, which differs from the order declared here.
     */
    JButton getPathway;
    JButton getSourcePath;
    JButton query;
    JButton wrap;
    JButton broker;

    /**
     * Creates a new instance of SchemaInfoFrame
     */
    public SchemaInfoFrame(final PeerApplication application) {
        super(application);
        // Must run before initGui, because the array on the next line reads these fields, which
        // stay null until initButtons assigns them.
        initButtons();
        initGui(new JButton[]{getPathway, getSourcePath, query, broker, wrap});
    }

    /**
     * Creates the buttons with tooltips and then wires their listeners. The method is public, and
     * a second call would point the fields at new buttons that were not in the array already given
     * to initGui.
     */
    public void initButtons() {
        getPathway = new JButton("Get Pathway");
        getPathway.setToolTipText("Request the pathway held at a peer from the slected public schema to some other named schema at that peer");

        getSourcePath = new JButton("Source Pathways");
        getSourcePath.setToolTipText("Request all the pathways held at a peer from the selected public schema to all data sources known at that peer.");

        query = new JButton("Query");
        query.setToolTipText("Send a query to the selected peer, and ask it to answer the query from its data sources");

        wrap = new JButton("Wrap");
        wrap.setToolTipText("Create a wrapper for this peer, making it appear in the local repository as a data source");

        broker = new JButton("Broker Query");
        broker.setToolTipText("Send a query to the selected peer, and ask it to answer the query from its data sources and from any other peers it knows of implementing this public schema");

        // Runs only after all five buttons exist, because addListeners dereferences every field.
        addListeners();
    }

    private void addListeners() {
        // Each anonymous listener only delegates to the frame method of the same name, so the
        // click behaviour lives in the methods below.
        getPathway.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SchemaInfoFrame.this.getPathway();
                }
            });


        getSourcePath.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SchemaInfoFrame.this.getSourcePath();

                }
            });

        query.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SchemaInfoFrame.this.query();
                }
            });

        wrap.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SchemaInfoFrame.this.wrap();
                }
            });

        broker.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SchemaInfoFrame.this.broker();
                }
            });

    }


    /**
     * broker, query, wrap, getSourcePath and getPathway share one pattern: fetch the selection,
     * and forward it to the application only when it is non-null.
     */
    protected void broker() {
        PeerDescription peer = getSelectedPeer();
        if (peer != null) {
            application.broker(peer);
        }
    }

    protected void query() {
        PeerDescription peer = getSelectedPeer();
        if (peer != null) {
            application.query(peer);
        }
    }

    protected void wrap() {
        PeerDescription peer = getSelectedPeer();
        if (peer != null) {
            application.wrap(peer);
        }
    }

    protected void getSourcePath() {
        PeerDescription peer = getSelectedPeer();
        if (peer != null) {
            application.getSourcePath(peer);
        }
    }

    private void getPathway() {
        PeerDescription peer = getSelectedPeer();
        if (peer != null) {
            application.getPathway(peer);
        }
    }

    /**
     * Casts whatever the table has selected to PeerDescription. On an empty selection it informs
     * the user and returns null, which callers treat as the signal to skip their request. Because
     * the cast is unchecked, callers depend on the table holding peers.
     */
    private PeerDescription getSelectedPeer() {
        PeerDescription peer = (PeerDescription) myTable.getSelectedValue();
        if (peer == null)
            P2PGui.inform(SchemaInfoFrame.this, "No Peer Selected", "You must select a peer first");
        return peer;
    }

    /**
     * Follows the same null-check pattern as getSelectedPeer, but reads the selection as a
     * SchemaDescription and forwards it to application.showSchema.
     */
    private void showSchemaInfo() {
        SchemaDescription schema = (SchemaDescription) myTable.getSelectedValue();
        if (schema == null)
            P2PGui.inform(SchemaInfoFrame.this, "No Schema Selected", "You must select a schema first");
        else
            application.showSchema(schema);

    }

    private void showAll() {
        application.showAllSchemas();

    }

    private void launchGui() {
        application.launchGui();
    }

    private void publishSchema() {
        application.publishSchema();
    }

    protected int getObjectType() {
        return 1;
    }

}
