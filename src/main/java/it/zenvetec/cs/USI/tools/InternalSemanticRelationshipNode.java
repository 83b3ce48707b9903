/*
 * A node in a hierarchy built from parent and child links. Two nodes are classified by comparing
 * their transitive ancestor and descendant sets.
 */
package it.zenvetec.cs.USI.tools;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class InternalSemanticRelationshipNode {

	private Set parents=new HashSet();
	private Set children;
	public String name;

	public InternalSemanticRelationshipNode(String name){
		this.name=name;
		children=new HashSet();
	}

	public void addChild(InternalSemanticRelationshipNode node){
		children.add(node);
	}

	public void addParent(InternalSemanticRelationshipNode node){
		parents.add(node);
	}

	/**
	 * Recursive union of the parents and their ancestors; the set keeps a node reached by several
	 * paths once, but parent links must form no cycle, since nothing stops the recursion.
	 */
	public Set getAncestors(){
		Set result=new HashSet();
		result.addAll(parents);
		for(Iterator it=parents.iterator();it.hasNext();)
			result.addAll(((InternalSemanticRelationshipNode)it.next()).getAncestors());
		return result;
	}

	public Set getDescendants(){
		Set result=new HashSet();
		result.addAll(children);
		for(Iterator it=children.iterator();it.hasNext();)
			result.addAll(((InternalSemanticRelationshipNode)it.next()).getDescendants());
		return result;
	}

	/**
	 * Tests run in this order and the first match wins: two parents of one shared child give INT
	 * even if they also share an ancestor, while siblings with a common parent and no common
	 * descendant give DIS.
	 */
	public int getSemanticRelationship(InternalSemanticRelationshipNode node){
		if(equals(node))
			return SemanticMappingConstants.EQ;

		Set desc=getDescendants();
		if(desc.contains(node))
			return SemanticMappingConstants.SUP;
		Set anc=getAncestors();
		if(anc.contains(node))
			return SemanticMappingConstants.SUB;

		Iterator it=desc.iterator();
		Set nodeDesc=node.getDescendants();
		while(it.hasNext())
			if(nodeDesc.contains(it.next()))
				return SemanticMappingConstants.INT;
		it=anc.iterator();
		Set nodeAnc=node.getAncestors();
		while(it.hasNext())
			if(nodeAnc.contains(it.next()))
				return SemanticMappingConstants.DIS;

		return SemanticMappingConstants.INC;
	}

	@Override
	public String toString(){
		return name.toString();
	}

}
