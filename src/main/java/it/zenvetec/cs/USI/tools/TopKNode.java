package it.zenvetec.cs.USI.tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class used to represent a mapping between relationships, discovering
 * interestingly mappings in a way similar to an A* search
 * 
 */
public class TopKNode {

	/**
	 * Shared by every node. Row i lists relationship i's mappings best first, and ToolKit replaces
	 * it at the start of each search.
	 */
	public static MappingValuePair[][] orderedMappings;

	private ArrayList children;
	private TopKNode parent;

	// This map is as follow: Integer -> Integer
	// key -> the index of a relationship whose mapping is not its best one
	// value -> the position of the chosen mapping in that relationship's ordered list
	// relationships not contained use their best mapping
	private Map mappings;
	private double maxLikelihoodInSubtree;
	private double likelihood;
	private boolean visited;

	/**
	 * The lowest relationship index this node's children may downgrade; a child built for index i
	 * gets i.
	 */
	private int minChildToCreate;

	private int level;

	public TopKNode(double likelihood, int minChildToCreate, int level) {
		this.children = new ArrayList();
		this.mappings = new TreeMap();
		this.level = level;
		this.likelihood = likelihood;
		this.maxLikelihoodInSubtree = likelihood;
		this.minChildToCreate = minChildToCreate;
	}

	/**
	 * Construct a new sub mapping of the given parent, by changing the mapping
	 * of the index relationship
	 */
	public TopKNode(TopKNode parent, int index, int level) throws Exception {
		this.parent = parent;
		// Children never touch relationships below index, which keeps each combination of
		// downgrades on a single path.
		minChildToCreate = index;
		// Recover parent mapping and update the current index relationships
		// mapping
		this.mappings = new TreeMap(parent.getMappings());
		Integer key = new Integer(index);
		int oldLevel = 0;
		if (this.mappings.containsKey(key)) {
			oldLevel = ((Integer) this.mappings.get(key)).intValue();
			// The relationship is already at the last position of its row and cannot move further
			// down.
			if (oldLevel == level - 1) {
				// Cannot go down
				throw new Exception("Cannot go down");
			}
			this.mappings.remove(key);
			this.mappings.put(key, new Integer(oldLevel + 1));
		} else {
			this.mappings.put(key, new Integer(1));
		}

		// Recover parent likelihood and update the current one (depending on
		// the
		// modified selected relationship)
		this.children = new ArrayList();
		// The parent's value is scaled by the new value over the one it replaces. With a parent of
		// 1 and row values 0.6, 0.3, this gives 0.5.
		this.maxLikelihoodInSubtree = this.likelihood = parent.getLikelihood()
				* orderedMappings[index][oldLevel + 1].getValue()
				/ orderedMappings[index][oldLevel].getValue();
	}

	/**
	 * Create a new child
	 */
	public void newChild(int index) {
		TopKNode node;
		try {
			node = new TopKNode(this, index, this.level);
		} catch (Exception e) {
			// A failed downgrade still adds a child. It has zero likelihood and is linked to this
			// node, so it is never preferred over a child with a positive subtree value.
			node = new TopKNode(0, 0, this.level);
			node.setParent(this);
		}
		children.add(node);
	}

	/**
	 * Remove the reference to the child
	 */
	public void deleteChild(TopKNode node) {
		children.remove(node);
	}

	// ========================
	// METHODS FOR THE SEARCH
	// ========================

	public void setParent(TopKNode node) {
		parent = node;
	}

	public TopKNode getParent() {
		return parent;
	}

	public void setMaxLikelihoodInSubtree(double value) {
		this.maxLikelihoodInSubtree = value;
	}

	public double getMaxLikelihoodInSubtree() {
		return maxLikelihoodInSubtree;
	}

	public Map getMappings() {
		return mappings;
	}

	public boolean isVisited() {
		return visited;
	}

	/**
	 * Mark this node as visited or not visited
	 */
	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	/**
	 * Return the children with max current likelihood
	 */
	public TopKNode getMaxChild() {
		// With no children, this returns a fresh zero node that is not linked to this one. Because
		// of >=, ties go to the later child.
		TopKNode tmp = new TopKNode(0, 0, this.level);
		tmp.setMaxLikelihoodInSubtree(0d);

		Iterator iterator = children.iterator();
		while (iterator.hasNext()) {
			TopKNode current = (TopKNode) iterator.next();
			if (current.getMaxLikelihoodInSubtree() >= tmp
					.getMaxLikelihoodInSubtree()) {
				tmp = current;
			}
		}

		return tmp;
	}

	// ========================
	// UTILITY METHODS
	// ========================

	public String toString() {
		StringBuffer sb = new StringBuffer();
		Iterator iterator = mappings.entrySet().iterator();
		sb.append("{");
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			sb.append("[" + entry.getKey() + ":" + entry.getValue() + "]");
			if (iterator.hasNext()) {
				sb.append(" ");
			}
		}
		sb.append("} -> " + likelihood);
		return sb.toString();
	}

	public int getMinChildToCreate() {
		return minChildToCreate;
	}

	public void setMinChildToCreate(int index) {
		minChildToCreate = index;
	}

	/**
	 * Starts from each row's best mapping and replaces only the downgraded ones; {2:1} puts row
	 * 2's second mapping at position 2.
	 */
	public int[] toMappingArray() {
		int[] tmp = new int[orderedMappings.length];
		for (int i = 0; i < orderedMappings.length; i++) {
			tmp[i] = orderedMappings[i][0].getMapping();
		}
		Iterator iterator = mappings.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			tmp[((Integer) entry.getKey()).intValue()] = orderedMappings[((Integer) entry
					.getKey()).intValue()][((Integer) entry.getValue())
					.intValue()].getMapping();
		}
		return tmp;
	}

	public double getLikelihood() {
		return likelihood;
	}

	public void setLikelihood(double likelihood) {
		this.likelihood = likelihood;
	}

	public void printChildren() {
		Iterator iterator = children.iterator();
		while (iterator.hasNext()) {
			TopKNode tmp = (TopKNode) iterator.next();
			System.out.print(tmp + " " + tmp.getMaxLikelihoodInSubtree()
					+ " * ");
		}
		System.out.println();
	}

	/**
	 * Recomputes the product of value ratios from the map alone, without using the parent chain.
	 */
	public double getDummyLikelihood() {
		double l = 1d;
		Iterator iterator = mappings.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry tmp = (Map.Entry) iterator.next();
			l *= orderedMappings[((Integer) tmp.getKey()).intValue()][((Integer) tmp
					.getValue()).intValue()].getValue()
					/ orderedMappings[((Integer) tmp.getKey()).intValue()][0]
							.getValue();
		}
		return l;
	}
}
