/*
 * One node of the graph built from a DOM tree, with a name taken from the AutoMedID attribute, a
 * parent link, an ordered list of XMLDSSGraphElement and XMLDSSGraphText children, a set of
 * attribute objects and the owning XMLDSSGraph. XMLDSSGraph.addElement sets the owner and parent
 * and appends the node to its parent's children. The child filters and node order read that list.
 */
package uk.ac.evmerel.dcs.automed.xml.sra.old.xmldssGraph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class XMLDSSGraphElement{

    private String nodeName;
    private XMLDSSGraphElement parent;
    /**
     * Children in document order, stored as plain Objects, so readers must check each entry's
     * class.
     */
    private LinkedList children;
    private XMLDSSGraph xg;
    private HashSet attributes;
    
    private XMLDSSGraphElement(){
	this.children = new LinkedList();
	this.attributes = new HashSet();
    }
    
    XMLDSSGraphElement(String name) throws XMLDSSGraphException{
	this();
	this.setOwnerGraph(this.xg);
	this.setNodeName(name);
    }
    
	/** Constructor.
	  Only allowed within package: arbitrary creation of XMLDSSGraphElements is error-prone. */
    XMLDSSGraphElement(String name, XMLDSSGraphElement parent) throws XMLDSSGraphException{
	this();
	this.setOwnerGraph(this.xg);
	this.setNodeName(name);
	// Only the upward link is set here, and the parent's child list is not changed. addChild must
	// also be called before this element appears among its parent's children.
	this.setParent(parent);
    }
	    
    public XMLDSSGraph getOwnerGraph(){
	return this.xg;
    }	
    
    public void setOwnerGraph(XMLDSSGraph xg){
	this.xg = xg;
    }    
    
    public XMLDSSGraphElement getParent(){
	return this.parent;
    }
    
    public void setParent(XMLDSSGraphElement parent){
	this.parent = parent;
    }
    
    /**
     * Returns the live list, not a copy, so changes made by callers alter this element's children.
     */
    public LinkedList getChildren(){
	return this.children;
    }
    
    public void setChildren(LinkedList children){
	this.children = children;
    }
        
    public String getNodeName(){
	return this.nodeName;
    }
    
    public void setNodeName(String nodeName) throws XMLDSSGraphException{
	if (checkUID(nodeName)){
	    this.nodeName = nodeName;
	} else {
	    throw new XMLDSSGraphException("Not a valid unique ID: "+nodeName); 
	}
    }
    
    public HashSet getAttributes(){
	return this.attributes;
    }
    
    public void addAttribute(String attName){
	XMLDSSGraphAttribute xga = new XMLDSSGraphAttribute(attName,this);
	this.attributes.add(xga);
    }
    
    public XMLDSSGraphAttribute getAttribute(String name){
	Iterator it = this.attributes.iterator();
	while (it.hasNext()){
	    XMLDSSGraphAttribute xga = (XMLDSSGraphAttribute) it.next();
	    if (xga.getName().equals(name))
		return xga;
	}
	return null;
    }
    
    public void addChild(Object o){
	this.children.add(o);
    }
           
    /** Position of this element among all children of its parent.
      The first child has order 1, the last child has order total number of children.*/
    public int getNodeOrder(){
	// indexOf searches the parent's mixed child list. For example, an element that is the third
	// child gives 2+1 = 3. A root element has a null parent, so calling this on it throws a
	// NullPointerException.
	return this.parent.getChildren().indexOf(this)+1;
    }
    
    /** Every ID is accepted. */
    private boolean checkUID(String UID){
	return true;
    }
    
    public String toString(){
	return this.getNodeName();
    }
   
    
    /**
     * Matches the exact class, so subclasses would be left out. Builds a new list on each call and
     * keeps the child order.
     */
    public LinkedList getTextChildren(){
    	 LinkedList textChildren = new LinkedList();
         for (int i=0; i<this.children.size(); i++){
                 Object child = this.children.get(i);
                 if (child.getClass()==XMLDSSGraphText.class)
                		 textChildren.add(child);
               }
         return textChildren;
    }
    
    
    public LinkedList getElementChildren(){
	 	 LinkedList elementChildren = new LinkedList();
         for (int i=0; i<this.children.size(); i++){
                 Object child = this.children.get(i);
                 if (child.getClass()==XMLDSSGraphElement.class)
                		 elementChildren.add(child);
            }
       return elementChildren;
}
}
