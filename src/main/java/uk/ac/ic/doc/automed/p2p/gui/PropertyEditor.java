package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GVisualisable;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;

/**
 * The docked "Property Editor": a list of GVisualisable objects (by label) and, for the selected
 * one, its PropertyObjects as a name/value table. Selecting an object or editing a value tells the
 * listeners and the handler given with the objects (event source this editor).
 */
public class PropertyEditor {
	public static final String NAME = "Property Editor";

	private JSplitPane ui;
	private DefaultListModel listModel = new DefaultListModel();
	private JList list;
	private PropsModel propsModel = new PropsModel();
	private List objects = new ArrayList();
	private List listeners = new ArrayList();
	private ActionListener handler;
	private GShape shape;

	public PropertyEditor(GraphUI gui) {
		list = new JList(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Waits until the selection settles, so one change fires once.
				if (e.getValueIsAdjusting()) return;
				Object o = getSelectedObject();
				// A non-GVisualisable or no selection shows an empty table.
				propsModel.setObject(o instanceof GVisualisable ? (GVisualisable) o : null);
				// Clearing the selection fires nothing.
				if (o != null) fire("select");
			}
		});
		JTable table = new JTable(propsModel);
		ui = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), new JScrollPane(table));
		// The list gets 30% of any extra width.
		ui.setResizeWeight(0.3);
		ui.setName(NAME);
	}

	public JComponent getUI() {
		return ui;
	}

	public void addListener(ActionListener l) {
		listeners.add(l);
	}

	/**
	 * The shape the shown objects belong to.
	 */
	public Object getSelectedShape() {
		return shape;
	}

	/**
	 * The selected GVisualisable, or null.
	 */
	public Object getSelectedObject() {
		int i = list.getSelectedIndex();
		return i >= 0 && i < objects.size() ? objects.get(i) : null;
	}

	/**
	 * Replaces the shown objects and selects the one at selectedIndex (none if out of range).
	 */
	public void setGVisualisableObjects(GShape shape, Collection objs, int selectedIndex, ActionListener handler) {
		objects.clear();
		listModel.clear();
		addGVisualisableObjects(shape, objs, selectedIndex, handler);
	}

	/**
	 * Appends objects; selectedIndex counts from the first appended one.
	 */
	public void addGVisualisableObjects(GShape shape, Collection objs, int selectedIndex, ActionListener handler) {
		this.shape = shape;
		// Each call replaces the handler, so only the last one given hears later events.
		this.handler = handler;
		int start = objects.size();
		if (objs != null) {
			for (Iterator it = objs.iterator(); it.hasNext();) {
				Object o = it.next();
				objects.add(o);
				String label = o instanceof GVisualisable ? ((GVisualisable) o).getLabel() : null;
				// Unlabelled objects are listed by their 1-based position; for example, the third
				// object is shown as "3".
				listModel.addElement(label == null || label.length() == 0 ? String.valueOf(objects.size()) : label);
			}
		}
		// With 2 objects already listed and selectedIndex 1, row 3 is selected.
		int sel = start + selectedIndex;
		// Otherwise the table shows the last object's properties without selecting it in the list.
		if (selectedIndex >= 0 && sel < objects.size()) list.setSelectedIndex(sel);
		else propsModel.setObject(objects.isEmpty() ? null
				: (objects.get(objects.size() - 1) instanceof GVisualisable ? (GVisualisable) objects.get(objects.size() - 1) : null));
	}

	public void clear() {
		objects.clear();
		listModel.clear();
		propsModel.setObject(null);
		shape = null;
	}

	private void fire(String cmd) {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd);
		// The handler hears the event before the listeners do.
		if (handler != null) handler.actionPerformed(e);
		for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();)
			((ActionListener) it.next()).actionPerformed(e);
	}

	class PropsModel extends PropertyEditorPopUp.PropertyTableModel {
		void setObject(GVisualisable o) {
			setObjects(o != null ? o.getPropertyObjects() : null);
		}

		protected void edited(PropertyObject po) {
			// Every cell edit fires "edit", which the handler and the listeners hear.
			fire("edit");
		}
	}
}
