package uk.ac.ic.doc.automed.editor;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * CheckBoxEditor class.
 */
public class CheckBoxEditor extends AbstractCellEditor implements TableCellEditor {
	private JCheckBox    _chkEditor;
	private JTable       _table;
	
	public CheckBoxEditor() {}
	/**
	 * Constructor class.
	 * 
	 * @param defaultState
	 * @param table
	 */
	public CheckBoxEditor(boolean defaultState, JTable table) {
		_table = table;
		getSelectedValue(table);
		_chkEditor = new JCheckBox();
		_chkEditor.setSelected(defaultState);
		
		// Each row grows by the checkbox's maximum height plus its top and bottom insets so the
		// editor fits. Every editor built on the same table adds this again.
		int scrollHeight = _chkEditor.getMaximumSize().height +
			               _chkEditor.getInsets().top + _chkEditor.getInsets().bottom;
		_table.setRowHeight(_table.getRowHeight() + scrollHeight);
		
		// A click flips the checkbox only on the cell it edits, when the checkbox did not take the click itself.
		_table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				int row = _table.rowAtPoint(me.getPoint()), col = _table.columnAtPoint(me.getPoint());
				if (_table.getCellEditor() != CheckBoxEditor.this || row != _table.getEditingRow()
						|| col != _table.getEditingColumn() || _chkEditor.isShowing())
					return;
				boolean current = _chkEditor.isSelected();
				_chkEditor.setSelected(!current);
			}
		});
	}
	
	/**
	 * Adds an ItemListener to the checkbox.
	 * @param il, ItemListerner
	 */
	public void addItemListener(ItemListener il) { _chkEditor.addItemListener(il); }
	/**
	 * @see javax.swing.CellEditor#getCellEditorValue()
	 */
	public Object getCellEditorValue() { return new Boolean(_chkEditor.isSelected()); }
	/**
	 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(JTable, Object, boolean, int, int)
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, 
			                                     boolean isSelected, int row, int column) { 
		// The checkbox shows the cell's boolean value.
		_chkEditor.setSelected(Boolean.TRUE.equals(value));
		return _chkEditor; 
	}
	/**
	 * Utility method:  Returns value contained in JTable given indicated parameters.
	 * 
	 * @param table - JTable currently in use.
	 * 
	 * @return String value representing value of cell at (row,column).
	 */
	protected String getSelectedValue(JTable table) {
		// An empty string comes back when no row is selected (-1), when the row is past the end,
		// or when the cell is null.
		int row = table.getSelectedRow(), col = table.getSelectedColumn();
		String value = null;
		
		if ( row >= 0 && table.getRowCount() > row) {
			Object obj = table.getValueAt(row, col);
			value = ( obj != null ) ? table.getValueAt(row, col).toString() : ""; 
		} else
			value = "";

		return value;
	}

	/**
	 * determines the length of the display of the String value for a given component.
	 * @param c Component to base display length upon.
	 * @param value String value contained within component
	 * @return int length of String value within given component.
	 */
	public static int calculateCellValueLength(Component c, String value) {
		// getGraphics returns null until the component is displayable, so c must already be on
		// screen.
		FontMetrics metrics = c.getGraphics().getFontMetrics(c.getFont());
		return metrics.stringWidth(value);
	}
	
}
