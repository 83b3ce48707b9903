package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import uk.ac.ic.doc.automed.p2p.gui.framework.JGui;
import uk.ac.ic.doc.automed.p2p.util.IQLToolKit;

/**
 * An HTML list of descriptors. Each entry shows its text with a "choose" or "dechoose" link; a
 * click on the text makes the entry current ("select"), a click on the link chooses or dechooses
 * it. Listeners hear ActionEvent(this viewer, command "select", "choose" or "dechoose").
 */
public class HTMLObjectListViewer implements ObjectList, JGui {

	/**
	 * An entry of the list: an ID and its HTML text.
	 */
	public static class Descriptor {
		private Object id;
		private String html;

		public Descriptor(Object id, String html) {
			this.id = id;
			this.html = html;
		}

		public Object getID() {
			return id;
		}

		public String getHTML() {
			return html;
		}

		public String toString() {
			return html;
		}
	}

	private Object id;
	private String label = "";
	private List entries = new ArrayList();
	/**
	 * Holds IDs, not descriptors, so entries that share an ID are chosen and dechosen together.
	 */
	private Set chosen = new LinkedHashSet();
	private Descriptor current;
	private Descriptor highlighted;
	private String searchText;
	private List listeners = new ArrayList();
	private JEditorPane pane;
	private JScrollPane scroll;

	public HTMLObjectListViewer(Object viewerID) {
		this.id = viewerID;
		pane = new JEditorPane("text/html", "");
		pane.setEditable(false);
		pane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				handleLink(e);
			}
		});
		scroll = new JScrollPane(pane);
	}

	private void handleLink(HyperlinkEvent e) {
		String d = e.getDescription();
		// Link descriptions have the form "command:index", e.g. "choose:3". Any other form is
		// ignored.
		if (d == null || d.indexOf(':') < 0) return;
		String cmd = d.substring(0, d.indexOf(':'));
		int i;
		try {
			i = Integer.parseInt(d.substring(d.indexOf(':') + 1));
		} catch (NumberFormatException ex) {
			return;
		}
		// The index refers to entries as they were at the last render. An index that is out of
		// range now is ignored.
		if (i < 0 || i >= entries.size()) return;
		Descriptor desc = (Descriptor) entries.get(i);
		// Hovering only tracks the highlighted entry; it neither renders nor notifies.
		if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
			highlighted = desc;
			return;
		}
		if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
			highlighted = null;
			return;
		}
		if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
		// Any activated link makes its entry current, including the choose and dechoose links.
		current = desc;
		if (cmd.equals("choose")) chosen.add(desc.getID());
		else if (cmd.equals("dechoose")) chosen.remove(desc.getID());
		else cmd = "select";
		// Rendered before the listeners hear of it, so the pane already shows the new check mark
		// and background.
		render();
		fire(cmd);
	}

	public void registerListener(ActionListener l) {
		listeners.add(l);
	}

	private void fire(String cmd) {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd);
		for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();)
			((ActionListener) it.next()).actionPerformed(e);
	}

	public JComponent getContentComponent(boolean scrollable) {
		// The pane sits inside the scroll pane, and a Swing component has only one parent. Add
		// only one of the two to a container.
		return scrollable ? (JComponent) scroll : pane;
	}

	public void add(Descriptor d, boolean selected) {
		entries.add(d);
		if (selected) chosen.add(d.getID());
		render();
	}

	public void clear(boolean repaint) {
		entries.clear();
		chosen.clear();
		current = null;
		highlighted = null;
		searchText = null;
		if (repaint) render();
	}

	public void clear() {
		clear(true);
	}

	public Object getID() {
		return id;
	}

	public void setID(Object id) {
		this.id = id;
	}

	public void setLabel(String html) {
		label = html != null ? html : "";
		render();
	}

	/**
	 * Shows the descriptors; other objects are listed by their text under the ID their getID()
	 * gives (the object itself when it has none).
	 */
	public void setModel(Collection objects, Collection descriptors) {
		// The chosen IDs are kept, so a new entry that carries a previously chosen ID shows as
		// chosen.
		entries.clear();
		if (descriptors != null) {
			for (Iterator it = descriptors.iterator(); it.hasNext();) {
				Object o = it.next();
				// Plain objects are escaped because render inserts the text as HTML. A
				// Descriptor's HTML is inserted as it is.
				entries.add(o instanceof Descriptor ? (Descriptor) o : new Descriptor(idOf(o), IQLToolKit.escapeHTML(String.valueOf(o))));
			}
		}
		render();
	}

	private Object idOf(Object o) {
		try {
			// Any public no-argument getID is used. When it is missing, throws or returns null,
			// the object itself serves as the ID.
			Method m = o.getClass().getMethod("getID", new Class[0]);
			Object i = m.invoke(o, new Object[0]);
			return i != null ? i : o;
		} catch (Exception ex) {
			return o;
		}
	}

	/**
	 * The current entry: the one last clicked or set.
	 */
	public Descriptor getSelectedObject() {
		return current;
	}

	/**
	 * The entry under the pointer, or null.
	 */
	public Descriptor getHighlightedObject() {
		return highlighted;
	}

	/**
	 * The chosen entries.
	 */
	public Object[] getSelectedObjects() {
		List l = new ArrayList();
		for (Iterator it = entries.iterator(); it.hasNext();) {
			Descriptor d = (Descriptor) it.next();
			if (chosen.contains(d.getID())) l.add(d);
		}
		return l.toArray();
	}

	/**
	 * Makes the entry of that ID current and chosen.
	 */
	public void setSelectedObject(Object objectID) {
		Descriptor d = find(objectID);
		if (d != null) {
			current = d;
			chosen.add(d.getID());
			render();
		}
	}

	public boolean isSelected(Object objectID) {
		return chosen.contains(objectID);
	}

	private Descriptor find(Object objectID) {
		for (Iterator it = entries.iterator(); it.hasNext();) {
			Descriptor d = (Descriptor) it.next();
			// IDs are compared with equals; a null ID matches only null.
			if (d.getID() == null ? objectID == null : d.getID().equals(objectID)) return d;
		}
		return null;
	}

	/**
	 * Marks the entries whose text contains the text (ignoring case), makes the first current and
	 * scrolls to it.
	 */
	public void search(String text) {
		// Lower-cased once for render's highlighting. A null or empty text highlights nothing.
		searchText = text != null && text.length() > 0 ? text.toLowerCase() : null;
		// A null text is skipped by the matcher, so nothing is found. find returns the first entry
		// with the found ID, which may be an earlier entry that shares it.
		Object[] found = search(new Object[]{text}, false);
		if (found.length > 0) current = find(found[0]);
		render();
		if (found.length > 0) {
			int i = entries.indexOf(current);
			// Jumps to the anchor "e<index>" that render writes before each entry.
			pane.scrollToReference("e" + i);
		}
	}

	/**
	 * @return the IDs of the entries whose text equals (exact) or contains one of the objects'
	 *         text, ignoring case
	 */
	public Object[] search(Object[] objs, boolean exact) {
		List ids = new ArrayList();
		for (Iterator it = entries.iterator(); it.hasNext();) {
			Descriptor d = (Descriptor) it.next();
			// Matching runs on the HTML source, so tags and entities count as text.
			String t = d.getHTML() != null ? d.getHTML().toLowerCase() : "";
			for (int i = 0; i < objs.length; i++) {
				if (objs[i] == null) continue;
				String s = objs[i].toString().toLowerCase();
				if (exact ? t.equals(s) : t.indexOf(s) >= 0) {
					ids.add(d.getID());
					break;
				}
			}
		}
		return ids.toArray();
	}

	/**
	 * Shows the list again, e.g. after a descriptor's text changed.
	 */
	public void update(Object obj) {
		render();
	}

	public void setTextPos(int pos) {
		int len = pane.getDocument().getLength();
		// setCaretPosition rejects positions outside the document, so pos is clamped. For example,
		// 500 on a 120-character document becomes 120, and -3 becomes 0.
		pane.setCaretPosition(Math.max(0, Math.min(pos, len)));
	}

	private void render() {
		StringBuffer sb = new StringBuffer("<html><body style='font-family:sans-serif;font-size:10pt'>");
		if (label.length() > 0) sb.append("<div><b>").append(label).append("</b></div>");
		for (int i = 0; i < entries.size(); i++) {
			Descriptor d = (Descriptor) entries.get(i);
			boolean isChosen = chosen.contains(d.getID());
			boolean hit = searchText != null && d.getHTML() != null && d.getHTML().toLowerCase().indexOf(searchText) >= 0;
			// The current entry's background wins over a search hit.
			String bg = d == current ? "#DDE8FF" : (hit ? "#FFFFCC" : "#FFFFFF");
			// Hrefs are "select:i" and "choose:i" or "dechoose:i"; handleLink parses these, with i
			// as the index into entries.
			sb.append("<div style='background:").append(bg).append("'><a name='e").append(i).append("'></a>")
				.append(isChosen ? "&#10003; " : "").append("<a href='select:").append(i).append("'>")
				.append(d.getHTML()).append("</a> [<a href='").append(isChosen ? "dechoose" : "choose").append(':')
				.append(i).append("'>").append(isChosen ? "dechoose" : "choose").append("</a>]</div>");
		}
		sb.append("</body></html>");
		pane.setText(sb.toString());
	}
}
