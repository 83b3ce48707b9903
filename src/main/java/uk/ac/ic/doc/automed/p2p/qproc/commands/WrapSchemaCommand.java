/*
 * Runs a user workflow and makes the resulting schema the application's active schema. The
 * application and peer are fetched on the first call and reused afterwards. A workflow is
 * requested with the options "-aT user -aW 20". The schema named by the workflow is used if it
 * exists; otherwise the HDM schema name is tried.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.apps.MainApp;
import uk.ac.ic.doc.automed.p2p.editor.KQueryMain;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.workflow.P2PWorkflow;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Wraps a schema through a user workflow and makes it the active schema.
 *
 */
public class WrapSchemaCommand extends GCommand {
	/**
	 * Cached across calls: sapp is created once, and app and peer are filled together on the first
	 * action.
	 */
	private MainApp sapp = null;	// main app
	private KQueryMain app = null;
	private Peer peer = null;

	public WrapSchemaCommand(GraphViz gviz) {
		super(gviz);
		cmdID = "WrapSchema";
		mode = 9;
	}
	
	@Override
	protected void init() {
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(sapp == null) sapp = new MainApp();
		if(peer == null) {
			// The application context must be a KQueryMain, because its peer is needed for the
			// workflow request.
			app = (KQueryMain)gviz.getAppContext();
			peer = app.getPeer();
		}
		
		// Passed as the string "20" after the "-aW" option.
		final int feature = 20;
		P2PWorkflow wf = sapp.getWorkflowInstance(peer, 
				new String[]{"-aT", "user", "-aW", ""+feature}, 
				true);
		
		if(wf != null) {
			String hdmName = wf.getHDMSchemaName();
			String psname = wf.getSchemaName();
			
			Schema ps = null;
			
			// Any exception is only printed, so the active schema stays as it was.
			try {
				// prefer the wrapped schema, fall back to the HDM schema
				if(psname != null && Schema.exists(psname)) ps = Schema.getKnownSchema(psname);
				else if(hdmName != null) ps = Schema.getKnownSchema(hdmName);
				ps.listSchema();
				
				app.setActiveSchema(ps);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
