/*
 * A table cell editor whose component is a text field beside a "..." button, set up by the table
 * constructor. The table calls getTableCellEditorComponent, which fills the field and records the
 * cell; the button then opens one shared detached editor on that cell. Static helpers build text
 * areas and scroll panes and measure text width.
 */
package uk.ac.ic.doc.automed.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * A table cell editor: a text field with a "..." button that shows the whole cell value in a
 * {@link DetachedTextEditor}. Built on a table, it becomes the table's editor for every column.
 */
public class TextEditor extends AbstractCellEditor implements TableCellEditor {
	private JTable _table;
	private JPanel _panel;
	private JTextField _field;
	private DetachedTextEditor _detached;
	/**
	 * The cell given by the last getTableCellEditorComponent call, read by showDetached.
	 */
	private int _row, _col;

	public TextEditor() {
	}

	public TextEditor(JTable table) {
		_table = table;
		_field = new JTextField();
		_field.setBorder(null);
		JButton more = new JButton("...");
		more.setMargin(new Insets(0, 2, 0, 2));
		more.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showDetached();
			}
		});
		_panel = new JPanel(new BorderLayout());
		_panel.add(_field, BorderLayout.CENTER);
		_panel.add(more, BorderLayout.EAST);
		// Becomes the editor for every column the table has no more specific editor for.
		table.setDefaultEditor(Object.class, this);
	}

	protected void showDetached() {
		// Built once on first use, owned by the enclosing JFrame, or by none when the table sits
		// in another kind of window.
		if (_detached == null) {
			Component w = SwingUtilities.getWindowAncestor(_table);
			_detached = new DetachedTextEditor(w instanceof JFrame ? (JFrame) w : null);
		}
		// The recorded cell is selected before the detached editor is shown for it.
		_table.changeSelection(_row, _col, false, false);
		_detached.display(_table, _row, _col);
	}

	public Object getCellEditorValue() {
		// Only the no-argument constructor leaves _field null, giving null here.
		return _field == null ? null : _field.getText();
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
			int column) {
		_row = row;
		_col = column;
		_field.setText(value == null ? "" : value.toString());
		return _panel;
	}

	public static JTextArea getTextArea(String text, boolean editable, boolean wrapped, int cols, int rows) {
		JTextArea area = new JTextArea(text, rows, cols);
		area.setBackground(Color.WHITE);
		area.setEditable(editable);
		area.setLineWrap(wrapped);
		area.setWrapStyleWord(true);
		area.setOpaque(true);
		// Caret at 0 so a scroll pane shows the text from its start.
		area.setCaretPosition(0);
		return area;
	}

	public static JScrollPane getScrollPane(JTextArea area) {
		return new JScrollPane(area, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}

	/** The value of the selected cell, or "" when none is selected or it is null. */
	protected String getSelectedValue(JTable table) {
		int row = table.getSelectedRow(), col = table.getSelectedColumn();
		// Any negative index means no selection; the row bound also covers a selection left over
		// from a larger model.
		if (row < 0 || col < 0 || row >= table.getRowCount())
			return "";
		Object obj = table.getValueAt(row, col);
		return obj != null ? obj.toString() : "";
	}

	/** The width in pixels of the value in the component's font. */
	public static int calculateCellValueLength(Component c, String value) {
		FontMetrics metrics = c.getFontMetrics(c.getFont());
		// Null is measured as an empty string, which is 0 wide.
		return metrics.stringWidth(value == null ? "" : value);
	}
}
