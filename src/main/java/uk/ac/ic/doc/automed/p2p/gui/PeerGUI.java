package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.KeyboardFocusManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.ic.doc.automed.editor.Gui;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;
import uk.ac.ic.doc.automed.p2p.protocol.model.SchemaDescription;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.RuntimeParameters;

/**
 * The peer GUI application: LoginFrame starts and logs in a peer of this JVM, then
 * MySchemasFrame lists the schemas of its repository, AllSchemasFrame the public schemas of the
 * directory and SchemaInfoFrame the peers implementing one of them. The buttons go to the peer's
 * protocols (SICP, QEP). Usage: PeerGUI
 */
public class PeerGUI implements PeerApplication {

	private PeerStateHandler stateHandler = new PeerStateHandler();
	private Peer peer;
	/** the public schema each SchemaInfoFrame shows */
	private Map frameSchemas = new HashMap();
	/**
	 * Set only while showSchema constructs a SchemaInfoFrame. Calls made during construction,
	 * before the frame is entered into frameSchemas, still find its schema.
	 */
	private String nextInfoSchema;

	public PeerStateHandler getStateHandler() {
		return stateHandler;
	}

	public Collection getObjectsFor(MainFrame frame) {
		try {
			if (frame instanceof MySchemasFrame) {
				List l = new ArrayList();
				String[] names = Schema.getSchemaNames();
				// A null name array is treated as an empty repository.
				for (int i = 0; names != null && i < names.length; i++)
					l.add(new SchemaDescription(names[i], "schema of " + peerName(), null));
				return l;
			}
			if (frame instanceof AllSchemasFrame) {
				List l = new ArrayList();
				// No peer is logged in yet, so the window has no rows.
				if (peer == null) return l;
				Map assoc = peer.getSICP().askPeerSchemaAssociations("*", "*");
				if (assoc != null) {
					// The association values are the schema names; the set drops duplicates and
					// keeps first-seen order.
					Set names = new LinkedHashSet(assoc.values());
					for (Iterator it = names.iterator(); it.hasNext();) {
						String s = (String) it.next();
						l.add(new SchemaDescription(s, "public schema", null));
					}
				}
				return l;
			}
			if (frame instanceof SchemaInfoFrame) {
				String s = schemaOf(frame);
				if (peer == null || s == null) return Collections.EMPTY_LIST;
				Collection peers = peer.getSICP().askPeersImplementingSchema(s, null);
				return peers != null ? peers : Collections.EMPTY_LIST;
			}
		} catch (Exception ex) {
			// Any failure is reported, and the window then shows no rows.
			P2PGui.error(frame, "Failed to get the objects of " + frame.getClass().getSimpleName(), ex);
		}
		return Collections.EMPTY_LIST;
	}

	private String schemaOf(MainFrame frame) {
		String s = (String) frameSchemas.get(frame);
		return s != null ? s : nextInfoSchema;
	}

	private String peerName() {
		return peer != null ? peer.getName() : "this peer";
	}

	public String getTitleFor(MainFrame frame) {
		if (frame instanceof MySchemasFrame) return "Schemas of " + peerName();
		if (frame instanceof AllSchemasFrame) return "Public schemas known to the directory";
		if (frame instanceof SchemaInfoFrame) return "Peers implementing " + schemaOf(frame);
		return peerName();
	}

	public void refreshFor(MainFrame frame) {
		// Only the schemas window reloads anything here; the other frames do nothing.
		if (frame instanceof MySchemasFrame) Schema.reloadSchemas();
	}

	public AutoMedPeer getAutoMedPeer() {
		return peer;
	}

	/**
	 * Starts a peer of the name in the domain (it says hello to the domain's directory service
	 * peer) and opens the window of its schemas.
	 */
	public void doLogin(String domain, String name, Properties options) throws Exception {
		// With no domain, no config entry is added before the peer starts.
		if (domain != null) AppToolKit.addPeerConfig(AppToolKit.getConfigKey(domain), name);
		// A second login replaces the peer this application uses.
		peer = Peer.newPeer(name, stateHandler, null, null, true, options);
		MySchemasFrame f = new MySchemasFrame(this);
		f.setVisible(true);
	}

	public ProtectedGui getGUI() {
		return null;
	}

	/**
	 * True: this is the stand-alone peer application, not one run from within the editor.
	 */
	public boolean isStandAlone() {
		return true;
	}

	public void showAllSchemas() {
		new AllSchemasFrame(this).setVisible(true);
	}

	/**
	 * Opens the schema editor.
	 */
	public void launchGui() {
		try {
			new Gui().setVisible(true);
		} catch (Exception ex) {
			P2PGui.error(null, "Failed to open the editor", ex);
		}
	}

	/**
	 * Publishes a schema of the repository, chosen by the user, under its own name.
	 */
	public void publishSchema() {
		String[] names = Schema.getSchemaNames();
		if (names == null || names.length == 0) {
			P2PGui.error(null, "Publish schema", "The repository holds no schema");
			return;
		}
		String s = (String) JOptionPane.showInputDialog(null, "Schema to publish", "Publish schema",
				JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
		// The user cancelled the dialog.
		if (s == null) return;
		try {
			// Published under its own name. Before login peer is null, and the resulting exception
			// is reported like any other failure.
			peer.getSICP().publishSchema(s, s, null);
			P2PGui.informSuccess(null);
		} catch (Exception ex) {
			P2PGui.error(null, "Failed to publish " + s, ex);
		}
	}

	/**
	 * Opens the list of peers implementing the schema.
	 */
	public void showSchema(SchemaDescription sd) {
		// Cleared right after construction, so later frames fall back to frameSchemas alone.
		nextInfoSchema = sd.getName();
		SchemaInfoFrame f = new SchemaInfoFrame(this);
		frameSchemas.put(f, sd.getName());
		nextInfoSchema = null;
		f.setVisible(true);
	}

	public void advertizePath(SchemaDescription sd) {
		try {
			peer.getSICP().advertisePathway(sd.getName());
			P2PGui.informSuccess(null);
		} catch (Exception ex) {
			P2PGui.error(null, "Failed to advertise the pathway of " + sd.getName(), ex);
		}
	}

	/**
	 * Wraps the public schema from the first peer implementing it into the repository.
	 */
	public void getSchema(SchemaDescription sd) {
		try {
			Collection peers = peer.getSICP().askPeersImplementingSchema(sd.getName(), null);
			// An empty collection fails at next() instead; that failure is reported through the
			// catch below.
			if (peers == null) {
				P2PGui.error(null, "Get schema", "No peer implements " + sd.getName());
				return;
			}
			// Only the first peer returned is asked.
			Schema s = peer.getSICP().wrapSchema(sd.getName(), (PeerDescription) peers.iterator().next());
			P2PGui.inform(null, "Get schema", "Wrapped as " + (s != null ? s.getName() : "nothing"));
		} catch (Exception ex) {
			P2PGui.error(null, "Failed to get " + sd.getName(), ex);
		}
	}

	public void broker(PeerDescription pd) {
		ask(pd, true);
	}

	public void query(PeerDescription pd) {
		ask(pd, false);
	}

	/**
	 * Sends an IQL query on the frame's schema to the peer (which, as a broker, passes it on to
	 * the other peers implementing the schema) and shows the results per peer.
	 */
	private void ask(PeerDescription pd, boolean broker) {
		String schema = schemaFor(pd);
		String q = JOptionPane.showInputDialog(null, "IQL query on " + schema, "Query " + pd.getName(), JOptionPane.QUESTION_MESSAGE);
		// A cancelled or blank query sends nothing.
		if (q == null || q.trim().length() == 0) return;
		try {
			QueryProcessorConfiguration qpc = new QueryProcessorConfiguration();
			RuntimeParameters params = qpc.getRuntimeParameters();
			params.setParameter("qproc.filter.op", "include");
			// The include filter limits the query to the given peer.
			params.setParameter("qproc.filter.peers", new ArrayList(Collections.singletonList(pd.getName())));
			// Recursive routing makes that peer pass the query on to the other peers implementing
			// the schema.
			if (broker) params.setParameter("qproc.query.broker", "qproc.option.routingRecursive");
			Map result = peer.getQEP().executeQuery(q, schema, qpc);
			P2PGui.inform(null, "Query result", String.valueOf(result));
		} catch (Exception ex) {
			P2PGui.error(null, "Query failed", ex);
		}
	}

	/** The schema of the SchemaInfoFrame the user acts in (the active window), else of any one. */
	private String schemaFor(PeerDescription pd) {
		// Frames are the map keys, so this matches only when the active window is a
		// SchemaInfoFrame.
		String active = (String) frameSchemas.get(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
		if (active != null) return active;
		// Otherwise the first schema in HashMap order is used, and that order is unspecified. With
		// no info frame open, the result is null.
		for (Iterator it = frameSchemas.values().iterator(); it.hasNext();) {
			String s = (String) it.next();
			if (s != null) return s;
		}
		return null;
	}

	public void wrap(PeerDescription pd) {
		String schema = schemaFor(pd);
		try {
			Schema s = peer.getSICP().wrapSchema(schema, pd);
			P2PGui.inform(null, "Wrap", "Wrapped " + schema + " of " + pd.getName() + " as " + (s != null ? s.getName() : "nothing"));
		} catch (Exception ex) {
			P2PGui.error(null, "Failed to wrap " + schema, ex);
		}
	}

	public void getSourcePath(PeerDescription pd) {
		String schema = schemaFor(pd);
		try {
			List paths = peer.getSICP().requestAbstractPathwayToSource(schema);
			P2PGui.inform(null, "Source pathways of " + schema, String.valueOf(paths));
		} catch (Exception ex) {
			P2PGui.error(null, "Failed to get the source pathways of " + schema, ex);
		}
	}

	/**
	 * The pathways from the schema to the named schema, among those to the sources.
	 */
	public void getPathway(PeerDescription pd) {
		String schema = schemaFor(pd);
		String target = JOptionPane.showInputDialog(null, "Pathway from " + schema + " to schema", "Get pathway", JOptionPane.QUESTION_MESSAGE);
		// Cancelled. An empty target matches every pathway, because indexOf("") is 0.
		if (target == null) return;
		try {
			List paths = peer.getSICP().requestAbstractPathwayToSource(schema);
			List found = new ArrayList();
			for (Iterator it = paths != null ? paths.iterator() : Collections.EMPTY_LIST.iterator(); it.hasNext();) {
				Object p = it.next();
				// Pathways are matched by substring of their string form.
				if (String.valueOf(p).indexOf(target) >= 0) found.add(p);
			}
			P2PGui.inform(null, "Pathway " + schema + " to " + target, found.isEmpty() ? "none" : found.toString());
		} catch (Exception ex) {
			P2PGui.error(null, "Failed to get the pathway of " + schema, ex);
		}
	}

	public static void main(String[] args) {
		PeerGUI app = new PeerGUI();
		// The same state handler is passed to the peer that doLogin starts.
		LoginFrame f = new LoginFrame(app, app.getStateHandler());
		f.pack();
		f.setVisible(true);
	}
}
