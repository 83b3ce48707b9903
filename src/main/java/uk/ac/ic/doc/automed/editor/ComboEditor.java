/*
 * Supplies a non-editable combo box as a JTable cell editor. setData reloads its items and records
 * the row and column being edited, which the getCurrent accessors report back, and
 * getCellEditorValue returns the chosen item. Listeners are attached straight to the combo box.
 */
package uk.ac.ic.doc.automed.editor;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * ComboEditor class.
 */
public class ComboEditor extends AbstractCellEditor implements TableCellEditor {
	
	private JComboBox<Object> _comboEditor;
	private JTable            _table;
	private int               _currRow, _currCol;
	
	public ComboEditor() {}
	/**
	 * Constructor class.
	 * 
	 * @param items
	 * @param table
	 */
	public ComboEditor(Object[] items, JTable table) {
		_table = table;
		
		// A null array gives an empty combo box, to be filled later through setData.
		if ( items != null ) 
			_comboEditor = new JComboBox<Object>(items);
		else
			_comboEditor = new JComboBox<Object>();
		_comboEditor.setEditable(false);
		// Each editor built on a table adds 5 pixels to that table's row height, so two editors
		// add 10.
		_table.setRowHeight(_table.getRowHeight() + 5);
		
	}
	
	/**
	 * @param editable
	 */
	public void setEditable(boolean editable) {
		_comboEditor.setEditable(editable);
	}

	/**
	 * @param items
	 */
	public synchronized void setData(Object[] items, int row, int col) {
		_currRow = row;
		_currCol = col;
		// Clearing first means items from an earlier call never remain; items must not be null.
		_comboEditor.removeAllItems();
		for ( int i = 0; i < items.length; i++ ) {
			_comboEditor.addItem(items[i]);
		}
	}
	/**
	 * Sets up the combo box contents setting the 'selected' item in the combobox.
	 * @param items
	 * @param selected
	 */
	public synchronized void setData(Object[] items, Object selected, int row, int col) {
		_currRow = row;
		_currCol = col;
		_comboEditor.removeAllItems();
		for ( int i = 0; i < items.length; i++ ) {
			_comboEditor.addItem(items[i]);
		}	
		// The visible row count is changed only when there are exactly three items.
		if ( items.length == 3 )
			_comboEditor.setMaximumRowCount(3);
		// Selection is set after filling so that it can match one of the loaded items.
		_comboEditor.setSelectedItem(selected);
	}
	/**
	 * Adds an ItemListener to the combo box.
	 * @param il, ItemListerner
	 */
	public void addItemListener(ItemListener il) { _comboEditor.addItemListener(il); }
	public void addActionListener(ActionListener al) { _comboEditor.addActionListener(al); }
	public void addMouseListener(MouseListener ml) { _comboEditor.addMouseListener(ml); }
	
	/**
	 * The point's x holds the row and y the column.
	 */
	public Point getCurrentCellPosition() { return new Point(_currRow, _currCol); }
	public int getCurrentRow() { return _currRow; }
	public int getCurrentCol() { return _currCol; }
	
	/**
	 * @see javax.swing.CellEditor#getCellEditorValue()
	 */
	public synchronized Object getCellEditorValue() { 
		return _comboEditor.getSelectedItem(); 
	}
	/**
	 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(JTable, Object, boolean, int, int)
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, 
			                                     boolean isSelected, int row, int column) { 
		// The cell value and position are ignored, so setData must load the items before editing
		// starts.
		return _comboEditor; 
	}
}
