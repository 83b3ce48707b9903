package uk.ac.ic.doc.automed.xmlschema.tree;

import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Lets the nodes of a tree be dragged: the dragged path is kept in dragged for the tree's
 * TreeDropTarget, and the node's text is what is transferred.
 */
public class TreeDragSource implements DragGestureListener, DragSourceListener {

	private JTree tree;

	/** The path being dragged, null when none. */
	TreePath dragged;

	public TreeDragSource(JTree tree, int actions) {
		this.tree = tree;
		// TreeDropTarget finds this object through this client property, keyed by the class, to
		// read dragged.
		tree.putClientProperty(TreeDragSource.class, this);
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(tree, actions, this);
	}

	public void dragGestureRecognized(DragGestureEvent dge) {
		TreePath path = tree.getSelectionPath();
		// A path of one is the root, which cannot be dragged.
		if (path == null || path.getPathCount() < 2)
			return;
		dragged = path;
		// Always starts with the move cursor, whatever actions were passed in.
		dge.startDrag(DragSource.DefaultMoveDrop, new StringSelection(path.getLastPathComponent().toString()), this);
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		// Cleared after every drop, accepted or not, so a drop with no drag in progress is
		// rejected.
		dragged = null;
	}

	public void dragEnter(DragSourceDragEvent dsde) {
	}

	public void dragExit(DragSourceEvent dse) {
	}

	public void dragOver(DragSourceDragEvent dsde) {
	}

	public void dropActionChanged(DragSourceDragEvent dsde) {
	}
}
