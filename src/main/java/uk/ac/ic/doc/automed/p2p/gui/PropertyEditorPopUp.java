/*
 * Shows a small undecorated window near a point on the graph view, listing name/value pairs of
 * property objects in a two-column table and passing user edits on to registered listeners. The
 * window, title label and table are built once, on the first call to setProperties, and then
 * reused for every later showing. Each showing replaces the table rows and records the shape,
 * which listeners read back through getShape. An edit goes from the table model's setValueAt to
 * setValue on the property, then through the overridden edited hook to fireChanged.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;

/**
 * A popup name/value table of PropertyObjects shown at a point of a GraphUI. An edited value of an
 * editable property goes to PropertyObject.setValue, and then the listeners are told (event source
 * this popup, command the property name; getShape gives the shape).
 */
public class PropertyEditorPopUp {
	private GraphUI gui;
	private JWindow window;
	private JLabel title;
	/**
	 * The anonymous subclass hooks edits into this popup, so every value accepted by the table
	 * reaches the listeners.
	 */
	private PropertyTableModel model = new PropertyTableModel() {
		protected void edited(PropertyObject po) {
			fireChanged(po);
		}
	};
	/**
	 * Raw list of ActionListener; adding the same listener twice makes it hear each change twice.
	 */
	private List listeners = new ArrayList();
	private GShape shape;

	public PropertyEditorPopUp(GraphUI gui) {
		this.gui = gui;
	}

	public void addPropertyChangedListener(ActionListener l) {
		listeners.add(l);
	}

	public GShape getShape() {
		return shape;
	}

	/**
	 * Null until getWindow first runs, which is always before setProperties uses it.
	 */
	private JTable table;

	private JWindow getWindow() {
		if (window == null) {
			Window owner = SwingUtilities.getWindowAncestor(gui);
			window = new JWindow(owner);
			JPanel panel = new JPanel(new BorderLayout());
			panel.setBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY));
			JPanel top = new JPanel(new BorderLayout());
			title = new JLabel();
			top.add(title, BorderLayout.CENTER);
			JButton close = new JButton("x");
			close.setMargin(new java.awt.Insets(0, 4, 0, 4));
			close.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					hide();
				}
			});
			top.add(close, BorderLayout.EAST);
			panel.add(top, BorderLayout.NORTH);
			table = new JTable(model);
			table.setName("PropertyTable");
			panel.add(new JScrollPane(table), BorderLayout.CENTER);
			window.getContentPane().add(panel);
			window.setSize(new Dimension(300, 220));
			// Losing focus commits a half-typed value instead of leaving it in the editor; the
			// commit goes through setValueAt and so fires the listeners.
			window.addWindowFocusListener(new WindowAdapter() {
				public void windowLostFocus(WindowEvent e) {
					if (table.isEditing()) table.getCellEditor().stopCellEditing();
				}
			});
		}
		return window;
	}

	/**
	 * Shows the properties at the point of the GraphUI.
	 *
	 * @param shape the shape they belong to, or null for the canvas
	 */
	public void setProperties(Point p, GShape shape, Collection props) {
		this.shape = shape;
		JWindow w = getWindow();
		// Cancelling rather than committing stops a value typed for the previous rows from being
		// written into the new rows.
		if (table.isEditing()) table.getCellEditor().cancelCellEditing();
		model.setObjects(props);
		// A shape labelled A of class GNode gives " A (GNode)"; a null shape gives " canvas".
		title.setText(" " + (shape != null ? shape.getLabel() + " (" + shape.getClass().getSimpleName() + ")" : "canvas"));
		// The window is only moved while the graph view is on screen; otherwise it keeps its last
		// location. A null point stands for the view's top-left corner, and the copy leaves the
		// caller's point unchanged.
		if (gui.isShowing()) {
			Point sp = new Point(p != null ? p : new Point(0, 0));
			SwingUtilities.convertPointToScreen(sp, gui);
			w.setLocation(sp);
		}
		w.setVisible(true);
		w.toFront();
	}

	/**
	 * Does nothing if the window has never been built.
	 */
	public void hide() {
		if (window != null) window.setVisible(false);
	}

	private void fireChanged(PropertyObject po) {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, po.getName());
		// A copy is iterated so a listener that adds listeners while being called does not disturb
		// the loop.
		for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();)
			((ActionListener) it.next()).actionPerformed(e);
	}

	/**
	 * Rows of PropertyObjects: name, value. A value is editable when its property is; an edited one
	 * is passed to edited.
	 */
	static class PropertyTableModel extends AbstractTableModel {
		private List rows = new ArrayList();

		void setObjects(Collection props) {
			// Copying keeps the rows fixed even if the caller's collection changes later; null
			// gives an empty table. Row order follows the collection's iteration order.
			rows = props != null ? new ArrayList(props) : new ArrayList();
			fireTableDataChanged();
		}

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int c) {
			return c == 0 ? "Name" : "Value";
		}

		public Object getValueAt(int r, int c) {
			PropertyObject po = (PropertyObject) rows.get(r);
			// A property whose getter throws a runtime exception shows an empty cell instead of
			// breaking table painting.
			try {
				return c == 0 ? po.getName() : po.getValue();
			} catch (RuntimeException ex) {
				return null;
			}
		}

		public boolean isCellEditable(int r, int c) {
			return c == 1 && ((PropertyObject) rows.get(r)).isEditable();
		}

		public void setValueAt(Object v, int r, int c) {
			PropertyObject po = (PropertyObject) rows.get(r);
			// The row is refreshed after setValue so the table shows the value the property
			// actually holds, which may differ from the one typed.
			po.setValue(v);
			fireTableRowsUpdated(r, r);
			edited(po);
		}

		/**
		 * Default hook does nothing; the popup's model overrides it.
		 */
		protected void edited(PropertyObject po) {
		}
	}
}
