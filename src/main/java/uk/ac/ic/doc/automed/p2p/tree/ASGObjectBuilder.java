/*
 * Rebuilds a single ASG from the inherited object tree. The first object in the ASG collection
 * becomes the root cell, and its tag and data fields give that cell's values. createCell then
 * follows the left and right references recursively to build the children. The result is a
 * one-element list.
 */
package uk.ac.ic.doc.automed.p2p.tree;

import java.util.ArrayList;
import java.util.List;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

public class ASGObjectBuilder extends ObjectBuilder {


	public ASGObjectBuilder(Root root) {
		super(root);
	}


	public List createAutoMedObjectsFromTree() throws AutoMedTreeException {
	
		List objects = new ArrayList();
		AutoMedObject rootObj = null;
		
		Class mainClass = ASG.class;
		Class cellClass = Cell.class;
		
		// A missing collection throws, but an empty one fails at get(0) below with an
		// IndexOutOfBoundsException.
		ObjectCollection collection = tree.getCollectionForClass(mainClass);
		if (collection == null) 
			throw new AutoMedTreeException("Collection for both " + mainClass.getName() + " is empty");
		
		List mainObjs = collection.getChildren();
		rootObj = (AutoMedObject)mainObjs.get(0);
		
		//create the cells
		String tagStr = rootObj.getFieldValue("tag").getId().toString();
		// A tag that is not an integer throws NumberFormatException, which is not wrapped here.
		int tag = Integer.parseInt(tagStr);
		
		String data = rootObj.getFieldValue("data").getId().toString();;
		
		Cell left = createCell(rootObj, "left");
		Cell right = createCell(rootObj, "right");
		
		Cell rootCell = new Cell(tag, left, right, data);
		
		ASG asg = new ASG(rootCell);
		
		objects.add(asg);
		return objects;
	}
	
	/**
	 * Returns null when the field holds no entries or its first entry is null, and only that first
	 * entry is followed. Any failure, nested ones included, is logged and rethrown as
	 * AutoMedTreeException at each level.
	 */
	private Cell createCell(AutoMedObject cellObject, String leftOrRight) throws AutoMedTreeException {
		try {
			ValueList lrobjs = (ValueList)cellObject.getFieldValue(leftOrRight);
			
			if (lrobjs.getChildren().size()== 0) return null;
			
			Object ref = lrobjs.getChildren().get(0);
			Logger.debug("ASGObjectBuilder", "createCell()", "Creating " + leftOrRight.toUpperCase() + " cell for cell object " + ref, 20, 10);
			if (ref == null || ref.toString().equals("null"))
				return null;
			
			Reference reference = (Reference)ref;
					
			AutoMedObject refObject = tree.getAutoMedObject(reference);
			Object dataValue = refObject.getFieldValue("data");
			Object tagValue = refObject.getFieldValue("tag");
			
			String data = null;
			String tagStr = null;
			// Data may be absent here, but a missing tag fails when dereferenced and ends up
			// wrapped.
			if (dataValue != null) data = ((Value)dataValue).getId().toString();
			
			tagStr = ((Value)tagValue).getId().toString();
			int tag = Integer.parseInt(tagStr);
	
			Cell left = createCell(refObject, "left");
			Cell right = createCell(refObject, "right");
	
			Cell cell = new Cell(tag, left, right, data);
			
			if (Debugger.atSectionDebugLevel(20, 9)) {
				Logger.debug("ASGObjectBuilder", "createCell()","Cell structure:\n");
				new ASG(cell).explore();
			}
			return cell;
		} catch (Exception e) {
			Logger.error("Failed to create a new Cell due to " + e.getMessage(), e);
			throw new AutoMedTreeException(e);
		}
	}

}
