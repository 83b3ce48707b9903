package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A list of records (e.g. the queries typed so far) shown one at a time, with previous/next
 * buttons and a "new" button. Listeners hear ActionEvent(this, 101) when the user asks for a new
 * record and ActionEvent(this, 100) when another record is selected.
 */
public class RecordScroller {
	public static final int EVENT_SELECT = 100;
	public static final int EVENT_NEW = 101;

	private JPanel ui;
	private JLabel label = new JLabel();
	private JComboBox box;
	private List records = new ArrayList();
	private List listeners = new ArrayList();
	/**
	 * True while code changes the list, so the combo box's own selection events do not reach
	 * listeners as EVENT_SELECT.
	 */
	private boolean quiet;

	/**
	 * @param editable whether the shown record can be typed over
	 * @param showButtons whether the previous, next and new buttons are shown
	 */
	public RecordScroller(boolean editable, boolean showButtons) {
		ui = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		box = new JComboBox();
		box.setEditable(editable);
		box.setPrototypeDisplayValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		box.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Index -1 is never reported; this covers an emptied box or text typed into an
				// editable box.
				if (!quiet && box.getSelectedIndex() >= 0) fire(EVENT_SELECT);
			}
		});
		ui.add(label);
		ui.add(box);
		if (showButtons) {
			ui.add(button("<", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					step(-1);
				}
			}));
			ui.add(button(">", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					step(1);
				}
			}));
			ui.add(button("New", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					fire(EVENT_NEW);
				}
			}));
		}
	}

	private JButton button(String text, ActionListener l) {
		JButton b = new JButton(text);
		b.setMargin(new java.awt.Insets(1, 4, 1, 4));
		b.addActionListener(l);
		return b;
	}

	/**
	 * Steps out of range do nothing: "<" on the first record and ">" on the last. A valid step
	 * fires EVENT_SELECT through the box's listener.
	 */
	private void step(int d) {
		int i = box.getSelectedIndex() + d;
		if (i >= 0 && i < records.size()) box.setSelectedIndex(i);
	}

	public void setLabel(String text) {
		label.setText(text);
	}

	public void addListener(ActionListener l) {
		listeners.add(l);
	}

	/**
	 * Appends a record (a blank one is not kept) and, with select, shows it without telling the
	 * listeners.
	 */
	public void addNew(String record, boolean select) {
		if (record == null || record.trim().length() == 0) return;
		quiet = true;
		try {
			records.add(record);
			box.addItem(shorten(record));
			// Selecting here is not reported, because quiet is still true.
			if (select) box.setSelectedIndex(records.size() - 1);
		} finally {
			quiet = false;
		}
	}

	/**
	 * This is called after records.add, so the number is the 1-based position. A 70-character
	 * record shows as "3: " plus its first 60 characters and "...".
	 */
	private String shorten(String r) {
		String s = r.replace('\n', ' ').trim();
		return (records.size()) + ": " + (s.length() > 60 ? s.substring(0, 60) + "..." : s);
	}

	/**
	 * The record shown, or null.
	 */
	public Object getSelectedObject() {
		int i = box.getSelectedIndex();
		// Returns null when nothing is selected or the index lies outside the records.
		return i >= 0 && i < records.size() ? records.get(i) : null;
	}

	public java.awt.Component getUI() {
		return ui;
	}

	public void clear() {
		quiet = true;
		try {
			records.clear();
			box.removeAllItems();
		} finally {
			quiet = false;
		}
	}

	private void fire(int id) {
		ActionEvent e = new ActionEvent(this, id, id == EVENT_NEW ? "new" : "select");
		for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();)
			((ActionListener) it.next()).actionPerformed(e);
	}
}
