/*
 * Adapts directory objects to a Swing table: the column names come from the metadata of a blank
 * description of the chosen type, and each cell is that row object's value list at the column
 * index. setObjects copies the collection and tells the table to redraw every row.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import uk.ac.ic.doc.automed.p2p.protocol.model.P2PDirectoryObject;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;
import uk.ac.ic.doc.automed.p2p.protocol.model.SchemaDescription;

/**
 * Rows of directory objects: type 0 SchemaDescriptions, type 1 PeerDescriptions. The columns are
 * the objects' own fields (getMetaData / getAsList).
 */
public class PeerTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 389278167000012201L;

	public static final int TYPE_SCHEMA = 0;
	public static final int TYPE_PEER = 1;

	private List rows = new ArrayList();
	private List columns;

	public PeerTableModel(Collection objects, int type) {
		// Any type other than TYPE_PEER gets the schema columns.
		columns = (type == TYPE_PEER ? new PeerDescription(null, null) : new SchemaDescription(null, null, null)).getMetaData();
		setObjects(objects);
	}

	public void setObjects(Collection objects) {
		// A null collection gives an empty table.
		rows = objects != null ? new ArrayList(objects) : new ArrayList();
		fireTableDataChanged();
	}

	/**
	 * The object shown in the row.
	 */
	public Object getObjectAt(int row) {
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columns.size();
	}

	public String getColumnName(int c) {
		return (String) columns.get(c);
	}

	public Object getValueAt(int r, int c) {
		Object o = rows.get(r);
		if (o instanceof P2PDirectoryObject) {
			List values = ((P2PDirectoryObject) o).getAsList();
			// A value list shorter than the columns leaves the trailing cells empty.
			return c < values.size() ? values.get(c) : null;
		}
		// Other objects show their text only in the first column.
		return c == 0 ? String.valueOf(o) : null;
	}
}
