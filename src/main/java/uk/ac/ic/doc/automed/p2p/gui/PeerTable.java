package uk.ac.ic.doc.automed.p2p.gui;

import java.util.Collection;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * The table of a peer GUI window; a row stands for its directory object.
 */
public class PeerTable extends JTable {
	private static final long serialVersionUID = 389278167000012202L;

	private PeerTableModel model;

	public PeerTable(PeerTableModel model) {
		super(model);
		this.model = model;
		// Single selection means getSelectedValue always covers the whole selection.
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	/**
	 * The object of the selected row, or null.
	 */
	public Object getSelectedValue() {
		int r = getSelectedRow();
		// Converts the view row to the model row, so a sorted or filtered view still yields the
		// right object.
		return r >= 0 ? model.getObjectAt(convertRowIndexToModel(r)) : null;
	}

	/**
	 * Shows these objects instead.
	 */
	public void refresh(Collection objects) {
		model.setObjects(objects);
	}
}
