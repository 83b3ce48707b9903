/*
 * Shows a table cell's full text in a non-modal, fixed-size dialog placed over the cell when the
 * text is wider than its column, and hides the dialog otherwise. The constructor builds a
 * read-only, wrapped text area in a scroll pane and a check box that toggles wrapping, then strips
 * any buttons from the dialog. ESC typed in either component hides the dialog through
 * DialogKeyListener. display is called for each cell.
 */
package uk.ac.ic.doc.automed.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * This class creates a component that can be used as a "cell renderer" for table cells.
 * Long entries can be displayed in this "floating" panel.  A check box is provided which
 * toggles the text wrapping of the display.  The component can be used to scroll longer
 * text fields easily.
 */

public class DetachedTextEditor extends TextEditor
{
	private JDialog   _dialog;
	private JTextArea _textEditor;
	private JScrollPane _scrollPane;
	private JCheckBox _chkWrapped;

	public DetachedTextEditor(JFrame parentFrame)
	{
		boolean wrapped = true, editable = false;
		_textEditor = getTextArea("", editable, wrapped, 20, 5);
		_scrollPane = getScrollPane(_textEditor);

		// check box toggles line wrapping
		_chkWrapped = new JCheckBox("Wrapped");
		_chkWrapped.setSelected(wrapped);
		_chkWrapped.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED) _textEditor.setLineWrap(true);
				else _textEditor.setLineWrap(false);
			}
		});
		// This static setting only affects dialogs created after it, so it must come before the
		// JDialog is built, and it applies to every later JDialog in the program.
		JDialog.setDefaultLookAndFeelDecorated(true);
		_dialog = new JDialog(parentFrame, "<view entry>");

		// remove any buttons
		removeButtons(_dialog, 0);

		// ESC is a way of closing
		DialogKeyListener dkl = new DialogKeyListener(_dialog);
		// The listener is added to both components so ESC works whichever one has focus.
		_textEditor.addKeyListener(dkl);
		_chkWrapped.addKeyListener(dkl);

		_dialog.setModal(false);
		_dialog.setResizable(false);

		// create main panel
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(_chkWrapped, BorderLayout.PAGE_START);
		// With left-to-right orientation AFTER_LINE_ENDS puts the scroll pane east of the check
		// box row.
		panel.add(_scrollPane, BorderLayout.AFTER_LINE_ENDS);
		_dialog.getContentPane().add(panel);
	}

	/**
	 * hide() called from here resolves to the enclosing DetachedTextEditor's hide, since this
	 * class defines none.
	 */
	class DialogKeyListener implements KeyListener
	{
		JDialog _dialog;

		public DialogKeyListener(JDialog dialog)
		{
			_dialog = dialog;
		}

		public void keyTyped(KeyEvent e)
		{
			// keyTyped gives a character rather than a key code, so the typed character is
			// compared with the ESC code.
			byte b = (byte)e.getKeyChar();
			if (b == 27) hide();	// ESC
		}

		public void keyPressed(KeyEvent e)
		{
		}

		public void keyReleased(KeyEvent e)
		{
		}
	}

	/**
	 * Walks the tree depth first: any AbstractButton is taken out of its parent, but its children
	 * (and a JMenu's popup items) are still visited; indent is passed on unchanged.
	 */
	public void removeButtons(Component comp, int indent)
	{
		if (comp instanceof AbstractButton) comp.getParent().remove(comp);
		if (comp instanceof Container)
		{
			Component[] children = ((Container)comp).getComponents();
			for (int i = 0; i < children.length; i++) removeButtons(children[i], indent);
		}
		if (comp instanceof JMenu)
		{
			Component[] children = ((JMenu)comp).getMenuComponents();
			for (int i = 0; i < children.length; i++) removeButtons(children[i], indent);
		}
	}

	public void display(JTable table, int row, int col)
	{
		String cellValue = getSelectedValue(table);
		// The popup appears only when the rendered text is wider than the column; the column is
		// looked up by its name.
		if (calculateCellValueLength(table, cellValue) > table.getColumn(table.getColumnName(col)).getWidth())
		{
			_textEditor.setText(cellValue);
			// Moves the caret to 0 so the scroll pane shows the start of the text.
			_textEditor.setCaretPosition(0);
			_scrollPane.setVisible(true);
			Rectangle rect = table.getCellRect(row, col, true);
			Point tablePoint = rect.getLocation();
			// The cell rectangle is relative to the table, but dialog locations are screen
			// coordinates.
			SwingUtilities.convertPointToScreen(tablePoint, table);
			_dialog.setLocation(tablePoint);
			// pack sizes the dialog from the text area's preferred size before it is shown.
			_dialog.pack();
			_dialog.setVisible(true);
		}
		else
		{
			_textEditor.setText("");
			hide();
		}
	}

	public void hide()
	{
		// The null check lets hide run before the dialog exists.
		if (_dialog != null) _dialog.setVisible(false);
	}
}
