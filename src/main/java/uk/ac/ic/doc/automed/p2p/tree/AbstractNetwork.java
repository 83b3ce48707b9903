/*
 * Groups transformation objects into chains whose schemas link end to start, and sets ident
 * actions aside. The constructor feeds each transformation to addTransformation in list order.
 * Each one either starts a chain, extends one at its head or tail, or joins two chains. At the end
 * the AbstractPathway chains are swapped for plain lists of the transformation objects, which
 * getPathways returns.
 */
package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ic.doc.automed.reps.PersistentKey;

public class AbstractNetwork {
	
	
	/**
	 * Holds AbstractPathway instances during construction and lists of AutoMedObject afterwards,
	 * and convertPathwaysToLists makes the switch.
	 */
	private List pathways = new ArrayList();	//this will contain lists of transformations
	private List idents = new ArrayList();
		
	public AbstractNetwork(List transformations) throws AutoMedTreeException {
		for (int i = 0; i < transformations.size(); i++) {
			AutoMedObject transformation = (AutoMedObject)transformations.get(i);
			addTransformation(transformation);
		}
		// Must run last, because toString and getPathways cast entries to lists of AutoMedObject.
		convertPathwaysToLists();
	}
	
	
	public List getPathways() {
		return pathways;
	}
	
	
	public List getIdents() {
		return idents;
	}
	
	
	public String toString() {
		String result = "";
		result += "-------   AbstractNetwork  -------\n";
		result += " P A T H W A Y S: \n";
		for (int i = 0; i < pathways.size(); i++) {
			List path = (List)pathways.get(i);
			result += "(" + (i + 1) + ") ";
			for (int j = 0; j < path.size(); j++) {
				AutoMedObject o = (AutoMedObject)path.get(j);
				result += "| " + o.getKey().getKeyId();
			}
			result += "\n";
		}
		result += "\n\n I D E N T S: \n";
		for (int j = 0; j < idents.size(); j++) {
			AutoMedObject o = (AutoMedObject)idents.get(j);
			result += "\n" + o.getKey().getKeyId();
		}
		result += "\n ------------------------------------- ";
		return result;
	}
	
	
	
	//converts pathways from lists of AbstractPathway to lists of objects
	private void convertPathwaysToLists() {
		List temp = new ArrayList();
		for (int i = 0; i < pathways.size(); i++) {
			AbstractPathway pathway = (AbstractPathway)pathways.get(i);
			temp.add(pathway.getRealTranformations());
		}
		pathways = temp;
	}
	
	
	private void addTransformation(AutoMedObject transformation) throws AutoMedTreeException {
		if (isIdent(transformation)) {
			idents.add(transformation);
			return;
		}
		
		TransformationNode node = new TransformationNode(transformation);
		// Iterates over a copy because matching pathways are removed from the live list inside the
		// loop. Each pathway touched is then re-added at the end.
		List tempPathways = new ArrayList(pathways);
		List matchingPathways = new ArrayList();
		
		for (int i = 0; i < tempPathways.size(); i++) {
			AbstractPathway pathway = (AbstractPathway)tempPathways.get(i);
			if (pathway.matches(node)) {
				pathways.remove(pathway);
				matchingPathways.add(pathway);
			}
		}
		
		if (matchingPathways.size() == 0) {	//new pathway
			pathways.add(new AbstractPathway(node));
		}
		else {	
			AbstractPathway pathway1 = (AbstractPathway)matchingPathways.get(0);
			if (matchingPathways.size() == 1) { //add this node to this pathway in the head or tail
				pathway1.add(node);
				pathways.add(pathway1);
			}
			else if (matchingPathways.size() == 2) { //merge two pathways with this node
				AbstractPathway pathway2 = (AbstractPathway)matchingPathways.get(1);
				AbstractPathway merged = pathway1.merge(pathway2, node);
				// Example: pathway1 A to B and pathway2 C to B both end at B, so link B to D
				// cannot join them. pathway1 becomes A, B, D and pathway2 is kept as it was.
				if (merged == null) {	//both end, or both start, at this node: extend one, keep the other
					pathway1.add(node);
					pathways.add(pathway2);
					merged = pathway1;
				}
				pathways.add(merged);
			}
			else {
				// Three matches can occur, for example two chains ending at the link's source plus
				// one starting at its target.
				throw new AutoMedTreeException("Something is very wrong. Schould not have more than 2 matching pathways");
			}
		}
	}
	
	
	/**
	 * Requires an action field, whose value id is compared with the string ident.
	 */
	private boolean isIdent(AutoMedObject transformation) {
		return transformation.getFieldValue("action").getId().equals("ident");
	}
	
	
	private class TransformationNode {
		AutoMedObject transformation;
		public PersistentKey fromSchema; 
		public PersistentKey toSchema;  
		public TransformationNode(AutoMedObject transformation) {
			this.transformation = transformation;
			
			fromSchema = ((Reference)transformation.getFieldValue("fromSchema")).getKey();
			toSchema = ((Reference)transformation.getFieldValue("toSchema")).getKey();
		}
	}
	
	
	private class AbstractPathway {
		List transformations = new ArrayList();
		PersistentKey startSchema;
		PersistentKey endSchema;
		
		public AbstractPathway(TransformationNode newNode) {
			transformations.add(newNode);
			startSchema = newNode.fromSchema;
			endSchema = newNode.toSchema;
		}
		
		public List getRealTranformations() {
			List result = new ArrayList();
			for (int i = 0; i < transformations.size(); i++) {
				result.add(((TransformationNode)transformations.get(i)).transformation);
			}
			return result;
		}
		
		public boolean matches(TransformationNode candidate) {
			// True when the candidate can follow this chain's end or precede its start.
			return candidate.fromSchema.equals(endSchema) || candidate.toSchema.equals(startSchema);
		}
		
		public AbstractPathway merge(AbstractPathway other, TransformationNode link) {
			// Example: this A to B, link B to C and other C to D yield one chain A to D held in
			// this. The mirrored case returns other instead.
			if (link.fromSchema.equals(endSchema) && link.toSchema.equals(other.startSchema)) { //this + link + other
				return addAndAppend(link, other);
			}
			else  if (link.fromSchema.equals(other.endSchema) && link.toSchema.equals(startSchema)) {
				return other.addAndAppend(link, this);
			}
			return null;
		}
		public boolean add(TransformationNode node) {
			// Prepending is tried first, so a node that fits both ends, such as B to A on chain A
			// to B, goes at the head.
			if (startSchema.equals(node.toSchema)) {
				startSchema = node.fromSchema;
				transformations.add(0, node);
				return true;
			}
			else if (endSchema.equals(node.fromSchema)) {
				endSchema = node.toSchema;
				transformations.add(node);
				return true;
			}
			return false;
		}
		
		/**
		 * Changes this chain in place and takes other's end schema. Other's start schema is not
		 * checked.
		 */
		public AbstractPathway addAndAppend(TransformationNode link, AbstractPathway other) {
			transformations.add(link);
			transformations.addAll(other.transformations);
			endSchema = other.endSchema;
			return this;
		}
	}
}
