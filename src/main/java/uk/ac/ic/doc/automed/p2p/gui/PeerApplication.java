package uk.ac.ic.doc.automed.p2p.gui;

import java.util.Collection;
import java.util.Properties;

import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;
import uk.ac.ic.doc.automed.p2p.protocol.model.SchemaDescription;

/**
 * The application behind the peer GUI (LoginFrame and the MainFrame windows): it logs the peer
 * in, supplies the objects and titles of the windows and carries out their buttons.
 */
public interface PeerApplication {

	/**
	 * A GUI of the application that is told to protect itself when the peer state changes.
	 */
	public interface ProtectedGui {
		public void protect();
	}

	/**
	 * @return the rows of the window: SchemaDescriptions or PeerDescriptions
	 */
	public Collection getObjectsFor(MainFrame frame);

	public String getTitleFor(MainFrame frame);

	/**
	 * Fetches the window's objects again.
	 */
	public void refreshFor(MainFrame frame);

	public AutoMedPeer getAutoMedPeer();

	/**
	 * Starts the peer under the name and joins the domain.
	 *
	 * @param options "enableSMR": "true" or "false"
	 */
	public void doLogin(String domain, String name, Properties options) throws Exception;

	/**
	 * The editor GUI, or null when none is open.
	 */
	public ProtectedGui getGUI();

	/**
	 * True when the application runs on its own rather than from within the editor.
	 */
	public boolean isStandAlone();

	public void showAllSchemas();

	public void launchGui();

	public void publishSchema();

	/**
	 * Opens a window listing the peers that implement the described schema.
	 */
	public void showSchema(SchemaDescription sd);

	/**
	 * Advertises the pathway of the described schema to the network.
	 */
	public void advertizePath(SchemaDescription sd);

	public void getSchema(SchemaDescription sd);

	public void broker(PeerDescription pd);

	public void query(PeerDescription pd);

	public void wrap(PeerDescription pd);

	public void getSourcePath(PeerDescription pd);

	public void getPathway(PeerDescription pd);
}
