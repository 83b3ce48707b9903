package uk.ac.ic.doc.automed.xmlschema.tree;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import uk.ac.ic.doc.automed.wrappers.xsdomobject.XSDOMObject;

/**
 * Renders the nodes of an XML Schema tree: the open, closed and leaf icons given (or the icon
 * file an XSDOMObject names), and the object's type as tool tip.
 */
public class IconAndTipRenderer extends DefaultTreeCellRenderer {

	public IconAndTipRenderer(ImageIcon open, ImageIcon closed, ImageIcon leaf) {
		setOpenIcon(open);
		setClosedIcon(closed);
		setLeafIcon(leaf);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		// The super call sets the default text and icon first. The lines below then override them.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		Object o = ((DefaultMutableTreeNode) value).getUserObject();
		if (o instanceof XSDOMObject) {
			XSDOMObject x = (XSDOMObject) o;
			if (x.getIcon() != null)
				setIcon(new ImageIcon(x.getIcon()));
			// A null type gives no tool tip. Tips show only if the tree is registered with
			// ToolTipManager.
			setToolTipText(x.getType());
		}
		return this;
	}
}
