/*
 * A rooted tree built on the inherited graph: the first node added becomes the root, and edges run
 * from parent to child. A node's parent is the source of its first in-edge, and a leaf is any
 * non-root node with exactly one adjacent edge. Depth and leaf queries walk up through parents
 * from those leaves. Several queries return null rather than an empty list when nothing matches.
 */
package uk.ac.ic.doc.automed.util.graph.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GTree extends DataGraph {

    /**
     * Set by the first addNode(), replaced only by a non-null setRoot(), and reset by clear().
     */
    private Node _root;

    public GTree() {
        
    }

    public void addNode(Node n) {
        if (_root == null)
            _root = n;
        super.addNode(n);
    }

    /**
     * Counts the parent steps from each leaf up to a node without a parent and keeps the largest
     * count. For R→A→B, leaf B steps to A, then to R, giving 2. A lone root gives 0.
     */
    public int getDepth() {
        List leaves = getLeafNodes();
        Node n = null;
        Node parent = null;
        int depth = 0;
        if (leaves != null) {
            int nl = 0;
            Iterator it = leaves.iterator();
            while (it.hasNext()) {
                n = (Node) it.next();
                nl = 0;
                parent = getParent(n);
                while (parent != null) {
                    parent = getParent(parent);
                    nl++;
                }
                if (depth < nl)
                    depth = nl;
            }
        }
        return depth;
    }

    public Node getParent(Node n) {
        List inedges = getInEdges(n);
        // A null in-edge list is taken to mean the node has no parent, as with the root.
        if (inedges != null) {
            Edge e = (Edge) inedges.iterator().next();
            return e.getSource();
        }
        return null;
    }

    //Gets the immediate number of children
    public int getChildCount(Node n) {
        return getOutDegree(n);
    }

    /**
     * Counts only the children that have children of their own.
     */
    public int getNoneLeafChildCount(Node n) {
        List children = getOutNodes(n);
        int nlc = 0;
        if (children != null) {
            Iterator it = children.iterator();
            Node c;
            while (it.hasNext()) {
                c = (Node) it.next();
                if (getChildCount(c) > 0)
                    nlc++;
            }
        }
        return nlc;
    }

    public List getLeafChildEdges(Node n) {
        List children = getOutEdges(n);
        List lc = new ArrayList();
        if (children != null) {
            Iterator it = children.iterator();
            Edge e;
            while (it.hasNext()) {
                e = (Edge) it.next();
                if (getChildCount(e.getTarget()) == 0)
                    lc.add(e);
            }
        }
        // Gives null rather than an empty list when no child is a leaf.
        return lc.isEmpty() ? null : lc;
    }

    public List getNoneLeafChildEdges(Node n) {
        List children = getOutEdges(n);
        List nlc = new ArrayList();
        if (children != null) {
            Iterator it = children.iterator();
            Edge e;
            while (it.hasNext()) {
                e = (Edge) it.next();
                if (getChildCount(e.getTarget()) > 0)
                    nlc.add(e);
            }
        }
        // Gives null rather than an empty list when every child is a leaf.
        return nlc.isEmpty() ? null : nlc;
    }

    public List getLeafParents() {
        List leaves = getLeafNodes();
        Node n;
        Node p;
        if (leaves != null) {
            List lp = new ArrayList();
            Iterator it = leaves.iterator();
            while (it.hasNext()) {
                n = (Node) it.next();
                p = getParent(n);
                // Siblings share a parent, so the contains() check keeps each parent listed only
                // once.
                if (!lp.contains(p))
                    lp.add(p);
            }
            return lp;
        } else
            return null;
    }

    public Node getRoot() {
        return _root;
    }

    public void setRoot(Node root) {
        if (root != null)
            _root = root;
    }

    /**
     * The arguments are child then parent, but the edge runs from parent to child, with TAG_NORMAL
     * and no data.
     */
    public void addEdge(Node child, Node parent) {
        Edge e = new Edge(parent, child, null);
        super.addEdge(e);
    }

    public List getLeafNodes() {
        List nodes = new LinkedList();
        Collection adj = null;
        Node root = getRoot();
        // A single-node tree reports its root as the only leaf, because the adjacency test below
        // would exclude it.
        if (getNodes().size() == 1)
            nodes.add(root);
        else {
            Iterator it = nodeIterator();
            Node n;
            while (it.hasNext()) {
                n = (Node) it.next();
                adj = getAdjEdges(n);
                // A leaf's only adjacent edge is the one to its parent; the root is excluded, so a
                // root with a single child is not reported as a leaf.
                if (adj != null && adj.size() == 1 && !n.equals(root))
                    nodes.add(n);
            }
        }
        return (nodes.size() > 0 ? nodes : null);
    }

    public List getLeafNodesBottomLevel() {
        List nodes = new LinkedList();
        Node root = getRoot();
        Iterator it = nodeIterator();
        Node n;
        while (it.hasNext()) {
            n = (Node) it.next();
            // Also drops leaves hanging directly under the root, keeping only leaves at least two
            // levels down.
            if (getAdjEdges(n).size() == 1 && !n.equals(root)
                    && !getParent(n).equals(root))
                nodes.add(n);
        }
        return (nodes.size() > 0 ? nodes : null);
    }

    public void clear() {
        super.clear();
        // Resetting the root lets the next addNode() choose a new root.
        _root = null;
    }

    public String toString() {
        return super.toString();
    }

    //returns a copy of this GTree
    public GTree copy() {
        GTree g = new GTree();
        copy(g);
        return g;
    }

}
