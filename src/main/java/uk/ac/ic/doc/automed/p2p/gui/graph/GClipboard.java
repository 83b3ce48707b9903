package uk.ac.ic.doc.automed.p2p.gui.graph;

/**
 * The selected shape and the payload of a drag (a shape or an array of shapes) of a GraphUI.
 */
public class GClipboard {
	private static GClipboard instance;

	private Object selected;
	private Object dragged;

	protected GClipboard() {
	}

	/**
	 * The clipboard shared by the main GraphUI.
	 */
	public static synchronized GClipboard getInstance() {
		// Created lazily under the class lock, so concurrent first calls share one instance.
		if (instance == null) instance = new GClipboard();
		return instance;
	}

	/**
	 * With fork, a new clipboard of its own; otherwise the shared one.
	 */
	public static GClipboard getInstance(boolean fork) {
		// Every forked call makes a fresh clipboard. It never becomes the shared one.
		return fork ? new GClipboard() : getInstance();
	}

	public synchronized Object getSelectedObject() {
		return selected;
	}

	public synchronized void setSelectedObject(Object obj) {
		selected = obj;
	}

	public synchronized Object getDraggedObject() {
		return dragged;
	}

	public synchronized void setDraggedObject(Object obj) {
		dragged = obj;
	}

	public synchronized void clear() {
		selected = null;
		dragged = null;
	}
}
