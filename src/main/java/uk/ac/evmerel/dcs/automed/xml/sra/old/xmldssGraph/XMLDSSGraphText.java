package uk.ac.evmerel.dcs.automed.xml.sra.old.xmldssGraph;

/**
 * Text child of an element. The type is PCData (1) or CData (2), matching DOM text and CDATA
 * nodes.
 */
public class XMLDSSGraphText {
    
    public static final int PCData = 1;
    public static final int CData = 2;
    private XMLDSSGraphElement parent;
    private int type;
    
    XMLDSSGraphText(XMLDSSGraphElement parent, int type){
	this.parent = parent;
	this.type = type;
    }
    
    public int getType(){
	return this.type;
    }
    
    public XMLDSSGraphElement getParent(){
	return this.parent;
    }
    
    public void setParent(XMLDSSGraphElement parent){
	this.parent = parent;
    }
    
    /** Position of this text among all children of its parent.
	  The first child has order 1, the last child has order total number of children.*/
    public int getNodeOrder(){
	// Element and text siblings are counted alike. Example: children [element, text] give this
	// text order 2.
	return this.parent.getChildren().indexOf(this)+1;
    }
   
    public String toString(){
	if (this.type==PCData)
	    return "PCData";
	else if (this.type==CData)
	    return "CData";
	else
	    return "";
    }
}
