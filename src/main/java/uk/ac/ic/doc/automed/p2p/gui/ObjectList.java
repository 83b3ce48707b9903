package uk.ac.ic.doc.automed.p2p.gui;

import java.util.Collection;

/**
 * Represents the interface which defines a list of objects. 
 * The list elements can be set, selected, searched and updated.
 *
 */
public interface ObjectList {
   /**
    * ObjectBrowser.getUI hands out both its main and auxiliary viewers through this type.
    */
   void setID(Object id);	  
   void setModel(Collection objects, Collection descriptors);
   void setSelectedObject(Object objectID);
   void setLabel(String label);
   
   Object[] getSelectedObjects();
   
   void clear();
   
   Object[] search(Object[] obj, boolean exact);
   void update(Object obj); 
}
