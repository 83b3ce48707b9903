package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.Component;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * A table of shapes drawn on a GraphUI of its own (a TableComponent): the top-k query table and
 * the mapping tables. Cells are shapes, so clicking one runs the canvas commands (a GCheckBox cell
 * toggles and tells its handler).
 */
public class GTable {
	private GraphViz gviz;
	private GraphUI gui;
	private Component scrollable;
	private TableComponent table;
	private String caption;

	/**
	 * Creates the table's GraphUI, named uiName, from the property file.
	 */
	public GTable(GraphViz gviz, String uiName, String propFile) {
		this.gviz = gviz;
		this.caption = uiName;
		scrollable = gviz.createGraphUIInstance(uiName, propFile, true);
		gui = gviz.getGraphUI(uiName);
	}

	/**
	 * The scroll pane holding the table's GraphUI, for placing it in a window.
	 */
	public Component getScrollableUI() {
		return scrollable;
	}

	public Properties getProperties() {
		return gui.getProperties();
	}

	public boolean isEmpty() {
		// True before the first setData and after clear.
		return table == null || table.isEmpty();
	}

	/**
	 * The GraphUI the table is drawn on.
	 */
	public Component getUI() {
		return gui;
	}

	/**
	 * Draws the table with the header shapes and the columns (each a Vector of cell shapes),
	 * replacing the content of an existing table.
	 */
	public void setData(Vector header, Vector columns) {
		// The first call draws a new table named "table" with the caption. Later calls update it
		// in place.
		if (table == null)
			table = (TableComponent) gviz.drawTable(gui, "table", caption, null, header, columns, gui.getProperties());
		else
			gviz.updateTable(gui, table, header, columns);
	}

	/**
	 * Appends a row of cell shapes, one per column.
	 */
	public void addRow(Vector row) {
		gviz.updateTableIncremental(gui, table, row);
	}

	/**
	 * @return {the Row, the Column} holding the cell, or null when the cell is not in the table
	 */
	public TableStruct[] getRowColumn(GShape cell) {
		if (table == null || cell == null) return null;
		TableStruct row = null, col = null;
		// The first row holding the cell wins, and the loop stops there; the columns are searched
		// the same way.
		for (Iterator it = table.getRows().iterator(); it.hasNext() && row == null;) {
			TableStruct r = (TableStruct) it.next();
			if (r.getObjects().contains(cell)) row = r;
		}
		for (int i = 0; i < table.getColumnCount() && col == null; i++) {
			TableStruct c = table.getColumn(i);
			if (c != null && c.getObjects().contains(cell)) col = c;
		}
		// One entry of the returned pair is null when the cell is found only in a row or only in a
		// column.
		if (row == null && col == null) return null;
		return new TableStruct[]{row, col};
	}

	/**
	 * Removes the table from its GraphUI.
	 */
	public void clear() {
		gui.clear(true);
		// Reset so the next setData draws a new table instead of updating the removed one.
		table = null;
	}

	/**
	 * A vector of cell shapes.
	 */
	public static class TableStruct {
		protected Vector objects;

		public TableStruct() {
			this(new Vector());
		}

		public TableStruct(Vector shapes) {
			// A null vector becomes an empty one. getObjects hands out this same vector.
			objects = shapes != null ? shapes : new Vector();
		}

		public Object getElement(int i) {
			return objects.get(i);
		}

		public Vector getObjects() {
			return objects;
		}

		public void setObjects(Vector objects) {
			// Stored as given, with no null check.
			this.objects = objects;
		}

		public Iterator iterator() {
			return objects.iterator();
		}

		public int getSize() {
			return objects.size();
		}

		public boolean isEmpty() {
			return objects.isEmpty();
		}

		public void clear() {
			objects.clear();
		}

		public void addObject(GShape s) {
			objects.add(s);
		}

		public void setObjectAt(GShape s, int i) {
			// Past the end, the gap is padded with nulls. Example: size 2 and i = 5 puts nulls at
			// 2 to 4 and s at index 5.
			if (i < objects.size()) objects.set(i, s);
			else {
				objects.setSize(i);
				objects.add(s);
			}
		}
	}

	public static class Row extends TableStruct {
		private double height;

		public Row() {
			super();
		}

		public Row(Vector shapes) {
			super(shapes);
		}

		public double getHeight() {
			return height;
		}

		public void setHeight(double height) {
			this.height = height;
		}
	}

	/**
	 * The header row.
	 */
	public static class Header extends Row {
		public Header(Vector shapes) {
			super(shapes);
		}
	}

	public static class Column extends TableStruct {
		private double width;

		public Column(Vector shapes) {
			super(shapes);
		}

		public double getWidth() {
			return width;
		}

		public void setWidth(double width) {
			this.width = width;
		}
	}
}
