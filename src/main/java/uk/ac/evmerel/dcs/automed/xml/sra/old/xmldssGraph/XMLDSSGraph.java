package uk.ac.evmerel.dcs.automed.xml.sra.old.xmldssGraph;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Graph built from a DOM document. Each DOM element becomes one node named by its AutoMedID
 * attribute, and each text or CDATA child becomes a text node.
 */
public class XMLDSSGraph{
    
        /** The entry point of the graph. */
    private XMLDSSGraphElement entryPoint;
    
        /** List containing all elements. */
    private LinkedList elements; 
    

        /** Constructor. Creates an XMLDSSGraph from the given DOM document. */		
    public XMLDSSGraph(Document domDoc) throws XMLDSSGraphException{
        this.elements = new LinkedList();
        XMLDSSGraphElement xge = new XMLDSSGraphElement(domDoc.getDocumentElement().getAttribute("AutoMedID"));
        // The root must be in the element list before setEntryPoint runs, because that method
        // rejects elements the list does not contain.
        this.addElement(xge,null);

            /* the document element is the entry point */
        this.setEntryPoint(xge);

	      	/* Deal with attributes */
        this.addAttributes(domDoc.getDocumentElement(),xge);
        
	       /* Now, deal with children */
        this.treatChildren(domDoc.getDocumentElement(),xge);
    }
    
    
        /** Called recursively.
	  @param n		at first: the document element
	  @param xge	at first: the XMLDSSGraphElement of n.
	  Difference: in later calls, the XMLDSSGraphElement of n's parent.
	  */
    private void treatChildren(Node n, XMLDSSGraphElement xge) throws XMLDSSGraphException{
	NodeList children = n.getChildNodes();
	// Children are visited in DOM order, so getNodeOrder later matches document order.
	for (int i=0; i<children.getLength(); i++){
	    Node child = children.item(i);
	    if (child.getNodeType() == Node.ELEMENT_NODE){
		this.treatElement(child,xge);
	    } else {
		// Only text and CDATA nodes are kept here; comments and processing instructions are
		// dropped by addText.
		this.addText(child,xge);
	    }
	}
    }
    
    
        /** 
	  @param n	The node to be integrated in the XMLDSSGraph.
	  @param parent	The XMLDSSGraphElement of n's parent.
	  */
    private void treatElement(Node n, XMLDSSGraphElement parent) throws XMLDSSGraphException{
        XMLDSSGraphElement xge = new XMLDSSGraphElement(((Element)n).getAttribute("AutoMedID"));
        this.addElement(xge,parent);
        
	      	/* Deal with attributes */
        this.addAttributes(n,xge);
        
	        /* Now, deal with children */
        this.treatChildren(n, xge); /* call recursively */
    }
    
    
    
        /** Adds a new element to the XMLDSSGraph.
        To be called only by Constructor or method "treatElement". 
        This Method sets the elements Ownergraph to this (the graph)
        @param xge		the new XMLDSSGraphElement.
        @param parent	the new element's parent. */
    
    public void addElement(XMLDSSGraphElement xge, XMLDSSGraphElement parent){

            /* register this graph as the element's owner */
        xge.setOwnerGraph(this);
    
            /* set parent-child relationships in both directions */
        xge.setParent(parent);
        // The root gets a null parent, and getElementDepth and findPath use that null to stop
        // climbing.
        if (parent!=null)
            parent.addChild(xge);
            
            /* add xge to the elements list */
        this.elements.add(xge);
    }
    
    
    
        /** Called from <code>Constructor()</code> and <code>treatElement()</code>.
	  @param n	the node from which the attributes are taken from
	  @param xge	the new XMLDSSGraphElement */
	 
    private void addAttributes(Node n, XMLDSSGraphElement xge){
            /* Deal with attributes */
        if (n.hasAttributes()){
            NamedNodeMap atts = n.getAttributes();
            for (int i=0; i<atts.getLength(); i++){
                Node att = atts.item(i);
                // Only attribute names are recorded, not values. AutoMedID itself is stored too,
                // which is why printGraphNodes filters it out.
                xge.addAttribute(att.getNodeName());
            }
        }
    }
            
    
        /** Called from <code>treatChildren()</code>.
          @param n	the Node from which the text is taken from
          @param xge  the parent XMLDSSGraphElement */
            
    private void addText(Node n, XMLDSSGraphElement xge){
        if (n.getNodeType() == Node.TEXT_NODE){
            // Each DOM text node becomes its own child, so adjacent text nodes give several text
            // children.
            xge.addChild(new XMLDSSGraphText(xge,XMLDSSGraphText.PCData));
        } else if (n.getNodeType() == Node.CDATA_SECTION_NODE){
            xge.addChild(new XMLDSSGraphText(xge,XMLDSSGraphText.CData));
        }
    }
              
    public LinkedList getElements() {
        return elements;
    }
    
        /** returns XMLDSSGraphElement with given NodeName from elements list */
    public XMLDSSGraphElement getElement(String name){
        // Linear scan that returns the first element with that name, or null if none matches.
        // Names are not checked for uniqueness.
        for (int i=0; i<elements.size(); i++){
            XMLDSSGraphElement xge = (XMLDSSGraphElement)elements.get(i);
            if (xge.getNodeName().equals(name))
                return xge;
        }
        return null;
    }
    
    public XMLDSSGraphElement getEntryPoint() {
        return entryPoint;
    }
    
        /** Sets the Entrypoint. Must be an Element that is
            contained in the XMLDSSGraph. */
    public void setEntryPoint(XMLDSSGraphElement entryPoint) throws XMLDSSGraphException{
        // contains compares by identity, because XMLDSSGraphElement does not override equals.
        if (this.elements.contains(entryPoint))
            this.entryPoint = entryPoint;
        else
            throw new XMLDSSGraphException("Cannot set entry point, since XMLDSSGraph does not contain XMLDSSGraphElement "+entryPoint.getNodeName());
    }
    
        /** returns true if the current graph is a tree */
    public boolean isTree(){
            /* Check for every Node in the XMLDSSGraph, that it does not appear again amongst its descendants */
        for (int i=0; i<elements.size(); i++){
                    /* Construct list of descendant XMLDSSGraphElements */
            LinkedList descendants = new LinkedList();
            // For each element, walk its descendants and return false if the element turns up
            // among them.
            XMLDSSGraphElement xge = (XMLDSSGraphElement) elements.get(i);
            descendants.addAll(xge.getChildren());
                    /* While list not empty, get successors */
            while (!descendants.isEmpty()){
                LinkedList newDescendants = new LinkedList(); 
                        /* Get every child of every current descendant (that is a XMLDSSGraphElement, not a XMLDSSGraphText) */
                if (descendants.getFirst().getClass() == XMLDSSGraphElement.class){
                      XMLDSSGraphElement current = (XMLDSSGraphElement) descendants.removeFirst();
                      if (current == xge)
                      	 return false;
                      newDescendants.addAll(current.getChildren());
                      // Grandchildren go to the end of the list, so the walk is breadth-first.
                      descendants.addAll(newDescendants);
                  }else{
                      descendants.removeFirst(); // remove text nodes
                  }					
            }	
        }
        return true;
    }
    
    public void printTree(PrintStream ps) throws XMLDSSGraphException{
        // Printing is refused on a non-tree, since the recursion in printTreeNode would not end on
        // a cycle.
        if (!isTree())
            throw new XMLDSSGraphException("Not a tree.");
        ps.println();
        System.out.println("jdoe: "+this.entryPoint);
        this.printTreeNode(this.entryPoint,0,ps);
        ps.println();
    }
    
    private void printTreeNode(Object o, int indent, PrintStream ps) throws XMLDSSGraphException{
        ps.println();
        // Four spaces per level, so a node at indent 2 is preceded by eight spaces.
        if (indent!=0){
            for (int i=0;i<indent;i++)
            ps.print("    ");    
            ps.print(" o");
            ps.print("\ufffd\ufffd\ufffd");
            ps.print(o);
        }else
        ps.print("o\ufffd\ufffd\ufffd"+o);
                                                                                                            
        // Only elements recurse. Text nodes print through their toString.
        if (o.getClass()==XMLDSSGraphElement.class){
            LinkedList children = ((XMLDSSGraphElement)o).getChildren();
            for (int i=0; i<children.size(); i++)
                this.printTreeNode(children.get(i),indent+1,ps);
        }
    }
    
    public void drawTree(){
        if (this.isTree()){
        }
    }
    
        /** prints information about every XMLDSSGraphElement to the given <code>PrintStream</code> */
    public void printGraphNodes(PrintStream ps) throws XMLDSSGraphException{
        for (int i=0; i<this.elements.size(); i++){
            XMLDSSGraphElement xge = (XMLDSSGraphElement) this.elements.get(i);
            ps.print("Graph item: "+xge.getNodeName());
            if (this.entryPoint==xge)
            ps.println(" (entrypoint)");
            else
            ps.println();
            HashSet atts = xge.getAttributes();
            Iterator it = atts.iterator();
            while (it.hasNext()){
                XMLDSSGraphAttribute xga = (XMLDSSGraphAttribute) it.next();
                // AutoMedID is skipped because it already appears as the node name.
                if (!xga.getName().equals("AutoMedID")){
                    ps.println("  - attribute: "+xga.getName());
                }
            }
            it = xge.getChildren().iterator();
            while (it.hasNext()){
                Object o = it.next();
                if (o.getClass()==XMLDSSGraphElement.class)
                    ps.println("  - element: "+((XMLDSSGraphElement) o).getNodeName());
                    else if (o.getClass()==XMLDSSGraphText.class)
                        ps.println("  - text: "+((XMLDSSGraphText) o).getType());
                    else
                        throw new XMLDSSGraphException("Unexpected class: "+o.getClass().getName());
            }
        }
    }
    
    
    
        /** Finds the shortest path going up and down on the graph that leads between two XMLDSSGraphElements.
            The method manipulates the two given linked lists, so that they contain the path. The linked lists then
            first contain a XMLDSSGraphElement, and then all its ancestors in the graph in the correct order.
            @return	an integer value showing the position of the two elements in connection to each other:
            <ul>
            <li>1: both elements are in ancestor-descendant relationship, the first being descendant of the second.
            <li>2: both elements are in ancestor-descendant relationship, the first being ancestor of the second.
            <li>3: elements are in common-ancestor relationship, the first having more generations to the ancestor than the second. 
            <li>4: elements are in common-ancestor relationship, the second having more generations to the ancestor than the first. 
            <li>5: elements are in common-ancestor relationship, the both having the same number of generations to the ancestor. 
             */
    public int findPath(XMLDSSGraphElement supposedChild,
            XMLDSSGraphElement supposedParent, LinkedList goingUpPath,
            LinkedList goingDownPath){
        // Both elements must share one root. The two lists are only appended to, so callers should
        // pass empty lists.
        int supposedParentDepth = getElementDepth(supposedParent);
        int supposedChildDepth = getElementDepth(supposedChild);
        System.out.println("supposedParent: "+supposedParent+" "+supposedParentDepth);
        System.out.println("supposedChild: "+supposedChild+" "+supposedChildDepth);
        					/* This is to find out whether both are on the same level. */
        XMLDSSGraphElement helpParentNode = supposedParent;
        XMLDSSGraphElement helpChildNode = supposedChild;
        // Lift the deeper element until both are at the same depth. Example: child depth 3 and
        // parent depth 1 lift the child two levels.
        if (supposedParentDepth>=supposedChildDepth){
        	int helpDepth = supposedParentDepth - supposedChildDepth;
        	for (int i=0; i<helpDepth; i++)
        		helpParentNode = helpParentNode.getParent();
        }else{
        	int helpDepth = supposedChildDepth - supposedParentDepth;
        	for (int i=0; i<helpDepth; i++){
        		helpChildNode = helpChildNode.getParent();
        		System.out.println("got parent "+helpChildNode);
        	}
        }
        	
        // Equal nodes after lifting mean one element is an ancestor of the other, or both are the
        // same element.
        if (helpParentNode==helpChildNode){ 
        						/* then, they are in ancestor-descendant relationship */
        	if (supposedParentDepth<=supposedChildDepth){
        		/* both are in ancestor-descendant relationship and the
        		   first one is descendant of the second one. */
        		XMLDSSGraphElement currentNode = supposedChild;
        		// goingUpPath ends up ordered from supposedParent down to supposedChild, because
        		// addFirst reverses the climb.
        		while (currentNode!=supposedParent){
        			goingUpPath.addFirst(currentNode);
        			currentNode = currentNode.getParent();
        		}
        		goingUpPath.addFirst(currentNode);
        		return 1; /* i.e. there is no goingdown path. */
        	}else{
                /* both are in ancestor-descendant relationship and the
                   first one is ancestor of the second one. */
        		XMLDSSGraphElement currentNode = supposedParent;
        		// Here supposedChild is the ancestor. goingDownPath runs from supposedParent up to
        		// supposedChild.
        		while (currentNode!=supposedChild){
        			goingDownPath.addLast(currentNode);
        			currentNode = currentNode.getParent();
        		}
        		goingDownPath.addLast(currentNode);
        		return 2;/* i.e. there is no goingup path. */
        	}
        }else{
        						/* then, search the new common ancestor for 
        						   both elements. */
        	do{
        		// Both nodes are at equal depth, so stepping them together meets at the nearest
        		// common ancestor.
        		helpParentNode = helpParentNode.getParent();
        		helpChildNode = helpChildNode.getParent();
        	}while(helpParentNode!=helpChildNode);
    					/* now, we know both have a common ancestor, which is to
    					   be found at equivalent points in the children and parents path. */
        	XMLDSSGraphElement commonAncestor = helpParentNode;
        	XMLDSSGraphElement currentNode = supposedChild;
        	// goingUpPath runs from the common ancestor down to supposedChild.
        	while (currentNode!=commonAncestor){
        		goingUpPath.addFirst(currentNode);
        		currentNode = currentNode.getParent();
        	}
        	goingUpPath.addFirst(currentNode);
        	currentNode = supposedParent;
        	// goingDownPath runs from supposedParent upward and excludes the common ancestor.
        	while (currentNode!=commonAncestor){
        		goingDownPath.addLast(currentNode);
        		currentNode = currentNode.getParent();
        	}
        	// Example: child at depth 3 and parent at depth 2 under a common ancestor returns 3.
        	if (supposedParentDepth<supposedChildDepth)
        		return 3;/* child has more generations than parent. */
        	else if (supposedParentDepth>supposedChildDepth)
        		return 4;/* parent has more generations than child. */
        	else
        		return 5;/* child and parent have same generation. */
        }
    }
        
    
         /** returns the depth of the specified node. Depth is calculated recursively, depth (root) == 0*/
         
    private static int getElementDepth( XMLDSSGraphElement n){
        // Recursion depth equals the element's depth, and a cyclic parent chain would not
        // terminate.
        if (n.getParent()==null) return 0;
        else return getElementDepth(n.getParent())+1;
    }


}
