/*
 * Builds a panel that shows a caption over a scrollable single-selection JTree, drawing leaves
 * with an icon loaded next to the class. Its size is derived from the dimensions of the dialog
 * that holds it, with the minimum also limited by the screen size. Callers can relabel it, swap
 * its model, add selection listeners or clear it to a placeholder root, and main builds a small
 * sample tree to show the panel.
 */
package uk.ac.ic.doc.automed.p2p.editor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

/**
 * Displays a K-Query tree in a panel, with a label above a scrollable tree.
 */
public class KQueryTree extends JPanel {
	
	private JLabel lblPeerList;
	private JTree tree;

	/**
	 * clear installs this one shared placeholder root; the instance stays in use across calls.
	 */
	private static final TreeNode EMPTY_ROOT = new DefaultMutableTreeNode(".");
	
	private ImageIcon _nodeImage;

	/**
	 * Constructs a new K-Query tree panel.
	 * @param size Dimensions of the main query dialog window.
	 */
	public KQueryTree(Dimension size) {
		this(new DefaultTreeModel(new DefaultMutableTreeNode(".")), size);
	}

	/**
	 * Constructs a new K-Query tree panel.
	 * @param tmodel The model for the tree.
	 * @param size Dimensions of the main query dialog window.
	 */
	public KQueryTree(TreeModel tmodel, Dimension size) {
		lblPeerList = new JLabel("K-Query tree:");
		tree = new JTree(tmodel);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		DefaultTreeCellRenderer nodeRend = new DefaultTreeCellRenderer();
        // The icon file is looked up relative to this class's package and is used only for leaf
        // nodes.
        ImageIcon nodeImage = new ImageIcon(getClass().getResource("treeNode.gif"));
        if (nodeImage != null) {
        	nodeRend.setLeafIcon(nodeImage);
        }
        tree.setCellRenderer(nodeRend);
		
		JScrollPane treePane = new JScrollPane(tree);

		int height = (int) size.getHeight();

		setLayout(new GridBagLayout());
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.weightx = 1;
		labelConstraints.insets = new Insets(10, 0, 10, 0);
		labelConstraints.gridx = 0;
		labelConstraints.gridy = 0;
		labelConstraints.fill = GridBagConstraints.HORIZONTAL;
		add(lblPeerList, labelConstraints);

		GridBagConstraints treeConstraints = new GridBagConstraints();
		treeConstraints.weightx = 1;
		treeConstraints.weighty = 1;
		treeConstraints.gridx = 0;
		treeConstraints.gridy = 1;
		treeConstraints.fill = GridBagConstraints.BOTH;
		add(treePane, treeConstraints);

		// For a 1000x800 dialog the preferred size is 300x560, and the tree row absorbs any extra
		// height because only it has weighty.
		setPreferredSize(new Dimension((int) (size.getWidth() * 0.3),
				(int) (size.getHeight() * 0.7)));
		// With a 1000x800 dialog and a 1920x1080 screen the minimum is min(200, 384) by min(400,
		// 216), that is 200x216.
		setMinimumSize(new Dimension((int) Math.min(size.getWidth() * 0.2,
				screen.getWidth() * 0.2), (int) Math.min(size.getHeight() * 0.5,
				screen.getHeight() * 0.2)));
	}

	public void setLabel(String label) {
		lblPeerList.setText(label);
	}

	public void addListener(TreeSelectionListener listener) {
		tree.addTreeSelectionListener(listener);
	}
	
	public void setModel(TreeModel tm) {
		tree.setModel(tm);
	}

	public JTree getTree() {
		return tree;
	}
	
	public void clear() {
		// The model's root must be a DefaultMutableTreeNode, or this cast throws.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		root.removeAllChildren();
		// The old root is emptied and detached before a new model is built on the placeholder
		// root.
		root.removeFromParent();
		TreeModel tm = new DefaultTreeModel(EMPTY_ROOT);
		tree.setModel(tm);
		
	}
	
	/**
	 * Opens a frame holding a sample tree of one branch with two leaves.
	 */
	public static void main(String[] args) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(".root");
		DefaultMutableTreeNode br1 = new DefaultMutableTreeNode("domain1");
		DefaultMutableTreeNode p1 = new DefaultMutableTreeNode("p1");
		DefaultMutableTreeNode p2 = new DefaultMutableTreeNode("p2");
		br1.add(p1);
		br1.add(p2);
		root.add(br1);
		TreeModel model = new DefaultTreeModel(root);
		KQueryTree peerList = new KQueryTree(model, new Dimension(500, 500));
		JFrame test = new JFrame("Test peer list");
		test.getContentPane().add(peerList, BorderLayout.NORTH);
		test.pack();
		test.setVisible(true);
		test.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

}
