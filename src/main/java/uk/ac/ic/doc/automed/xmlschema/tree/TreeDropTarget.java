/*
 * Handles a node dropped on the tree by turning the drag into a key and foreign-key link. drop
 * reads the TreeDragSource stored as the tree's client property to learn which path is dragged,
 * finds the node under the drop point, and rejects the drop unless both are distinct non-root
 * nodes. The target then takes the dragged node's type, JTreeTransform builds the linked schema
 * from the editor's schema, and the pathway between the two schemas is listed in the text area.
 * The editor is given the new schema only when the transformation succeeds.
 */
package uk.ac.ic.doc.automed.xmlschema.tree;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.editor.XMLSchemaEditor;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.XSDOMObject;
import uk.ac.ic.doc.automed.xmlschema.JTreeTransform;

/**
 * Dropping a dragged node (a key) on another node of the tree links the two as key and foreign
 * key, as the editor's link command does: the editor's schema is transformed, the
 * transformations are written to the text area and the editor gets the new schema.
 */
public class TreeDropTarget implements DropTargetListener {

	private JTree tree;
	private JTextArea textArea;
	private XMLSchemaEditor editor;

	public TreeDropTarget(JTree tree, JTextArea textArea, XMLSchemaEditor editor) {
		this.tree = tree;
		this.textArea = textArea;
		this.editor = editor;
		// Passing the tree makes this listener the tree's drop target, and only move drops are
		// offered to it; no field keeps the DropTarget.
		new DropTarget(tree, DnDConstants.ACTION_MOVE, this, true);
	}

	public void drop(DropTargetDropEvent dtde) {
		// The TreeDragSource constructor stores itself under this key, so source is null when the
		// tree has no drag source.
		TreeDragSource source = (TreeDragSource) tree.getClientProperty(TreeDragSource.class);
		Point p = dtde.getLocation();
		// The closest path is taken, so a drop below the last row still lands on the nearest row;
		// it is null only for an empty tree.
		TreePath target = tree.getClosestPathForLocation(p.x, p.y);
		// A path count below 2 is the root element, which TreeDragSource also refuses to drag;
		// dropping a node on itself is refused too.
		if (source == null || source.dragged == null || target == null || target.getPathCount() < 2
				|| target.equals(source.dragged)) {
			dtde.rejectDrop();
			return;
		}
		dtde.acceptDrop(DnDConstants.ACTION_MOVE);
		DefaultMutableTreeNode pkNode = (DefaultMutableTreeNode) source.dragged.getLastPathComponent();
		DefaultMutableTreeNode fkNode = (DefaultMutableTreeNode) target.getLastPathComponent();
		XSDOMObject pk = (XSDOMObject) pkNode.getUserObject();
		XSDOMObject fk = (XSDOMObject) fkNode.getUserObject();
		// Both paths hold at least two nodes, so each node has a parent; in BuildJTree an
		// element's parent node shows its complex type.
		XSDOMObject pkParent = (XSDOMObject) ((DefaultMutableTreeNode) pkNode.getParent()).getUserObject();
		XSDOMObject fkParent = (XSDOMObject) ((DefaultMutableTreeNode) fkNode.getParent()).getUserObject();
		// A key without a type gets "xsinteger", so the foreign key always receives a type from
		// the key.
		if (pk.getType() == null)
			pk.setType("xsinteger");
		fk.setType(pk.getType());
		try {
			Schema schema = editor.getSchema();
			Schema transformed = new JTreeTransform(schema).addKeyRef(fk, pk, pkParent,
					fkParent);
			// The shortest pathway from the old schema to the linked one gives the steps addKeyRef
			// applied, each written on its own line.
			Transformation[] trans = Pathway.findShortestPathway(schema, transformed).getTransformations();
			for (int i = 0; i < trans.length; i++)
				textArea.append(trans[i].toString() + "\n");
			editor.setSchema(transformed);
			textArea.append("Linking " + pk.getName() + " to " + fk.getName() + "\n");
			dtde.dropComplete(true);
		} catch (AutoMedException e) {
			// On failure the text area is replaced, not appended to, and the editor keeps its old
			// schema.
			textArea.setText("Failed to link " + pk.getName() + " to " + fk.getName() + "\n" + e.getMessage());
			dtde.dropComplete(false);
		}
	}

	/**
	 * The drag callbacks do nothing, so no drag is refused early and drop alone decides.
	 */
	public void dragEnter(DropTargetDragEvent dtde) {
	}

	public void dragExit(DropTargetEvent dte) {
	}

	public void dragOver(DropTargetDragEvent dtde) {
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
	}
}
