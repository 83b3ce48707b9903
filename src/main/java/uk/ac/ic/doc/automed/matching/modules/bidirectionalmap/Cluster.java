/*
 * A centroid kept as the mean of the element vectors added to it. It is a DoublePattern, so
 * distance code can treat it like any vector.
 */
package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

import java.util.ArrayList;
import java.util.Iterator;

import jsom.data.DoublePattern;

import uk.ac.ic.doc.automed.matching.modules.ElementVectorRepresentation;

public class Cluster extends DoublePattern {
    ArrayList elements = null;
    
    public Cluster () {
        // Starts with an empty pattern, so that the first addElement sets its length.
        super(new double[0]);
    }
    
    public void addElement (ElementVectorRepresentation element) {
        if (elements == null)
            elements = new ArrayList();
        elements.add(element);
        int numOfElements = elements.size();
        
        int length = element.getSize();
        // The centroid's length is taken from the first element added.
        if (pattern.length == 0) pattern = new double[length];
        
        // The mean is recomputed over every member on each call. For example, members [0,2] and
        // [2,4] give the centroid [1,3].
        for (int i = 0; i < length; i++) {
            double value = 0;
            for (Iterator it = elements.iterator(); it.hasNext();) {
                ElementVectorRepresentation elementInCluster = (ElementVectorRepresentation) it.next();
                value += elementInCluster.pattern[i];
            }
            pattern[i] = value / numOfElements;
        }
    }
    
    public ElementVectorRepresentation[] getElements () {
        // elements stays null until the first addElement call.
        return (ElementVectorRepresentation[]) elements.toArray(new ElementVectorRepresentation[0]);
    }
    
    public double[] getPattern () {
        // Returns a copy, so callers cannot change the centroid.
        return (double[]) pattern.clone();
    }
    
    public String toString () {
        String result = "";
        for (int i = 0; i < pattern.length; i++) {
            result +=  pattern[i] + " ";
        }
        return result;
    }
}
