/*
 * Represents one persisted object as a tree node whose id is its PersistentKey and whose children
 * may only be Field nodes. It looks up field values by name, gathers references, writes itself as
 * an XML object element and flattens its fields into a name-to-string map.
 */
package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import uk.ac.ic.doc.automed.reps.PersistentKey;
import uk.ac.ic.doc.automed.reps.PersistentObject;

/**
 * Tree node corresponding to an AutoMed model object, i.e. a transformation or a schema
 *
 */
public class AutoMedObject extends TreeNode {
	
	/**
	 * Stays null when the object is built from a key alone, until setRealObject is called.
	 */
	PersistentObject realObject = null;
	
	public AutoMedObject(PersistentKey key) {
		super(key);
	}
	
	public AutoMedObject(PersistentObject po) {
		this(po.getKey());
		realObject = po;
	}
	
	/**
	 * Collects References held directly in fields plus those inside ValueList fields.
	 */
	public List getAllReferences() {
		List refs = new ArrayList();
		List fields = getChildren();
		for (int i = 0; i < fields.size(); i++) {
			Field field = (Field)fields.get(i);
			Value value = field.getValue();
			if (value instanceof Reference)
				refs.add(value);
			if (value instanceof ValueList)
				refs.addAll(((ValueList)value).getAllReferences());
		}
		return refs;
	}
	
	
	
	public Class getObjectClass() {
		return getKey().getObjectClass();
	}
	
	public PersistentKey getKey() {
		// Throws ClassCastException if the node id is not a PersistentKey.
		return (PersistentKey)getId();
	}

	
	protected Node getXMLNode(Document document) {
		Element node = document.createElement("object");
		node.setAttribute("id", getKey().getKeyId());
		for (Iterator it = this.getChildren().iterator(); it.hasNext(); ) {
			Field field = (Field)it.next();
			Node child = field.getXMLNode(document);
			node.appendChild(child);
		}
		return node;
	}
	
	protected boolean isValidChild(TreeNode child) {
		return child instanceof Field;
	}

	public PersistentObject getRealObject() {
		return realObject;
	}

	public void setRealObject(PersistentObject realObject) {
		this.realObject = realObject;
	}
	
	/**
	 * Returns null when no field has that name, so chained getId calls need the field to exist.
	 */
	public Value getFieldValue(String fieldName) {
		Field field = (Field)getChild(fieldName);
		if (field != null)
			return field.getValue();
		return null;
	}
	
	/**
	 * Fields with a null value are left out, and each value is stored as its id string.
	 */
	public Map getSimpleValueMap() {
		Map map = new HashMap();
		List children = this.getChildren();
		String f = null; 
		String v = null;
		for (int i = 0; i < children.size(); i++) {
			f = null;
			v = null;
			Field field = (Field)children.get(i);
			if (field != null) {
				f = field.getId().toString();
				Object value = field.getValue();
				if (value != null)
					v = ((Value)value).getId().toString(); 
			}
			if (f != null && v != null)
				map.put(f, v);
		}
		return map;
	}
}
