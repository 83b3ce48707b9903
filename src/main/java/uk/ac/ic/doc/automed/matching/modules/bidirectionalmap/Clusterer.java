/*
 * Base class for clustering. Callers add element vectors, a subclass's createClusters fills
 * clusters and patternSize, and the getters then expose them. getClusters returns null until
 * createClusters has run.
 */
package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

import java.util.ArrayList;

import uk.ac.ic.doc.automed.matching.modules.ElementVectorRepresentation;

public abstract class Clusterer {
    protected ArrayList patterns = null;
    
    protected Cluster[] clusters = null;
    
    /**
     * Stays at -1 until a subclass sets it.
     */
    protected int patternSize = -1;
    
    public void addElement (ElementVectorRepresentation dp) {
        if (patterns == null)
            patterns = new ArrayList();
        patterns.add(dp); 
    }
    
    public void addElements (ElementVectorRepresentation[] dps) {
        if (patterns == null)
            patterns = new ArrayList();
        for (int i = 0; i < dps.length; i++) {
            addElement(dps[i]);    
        }
    }
    
    public abstract void createClusters();
    
    public Cluster[] getClusters () {
        return clusters;
    }
    
    public int getPatternSize () {
        return patternSize;
    }
    
    /**
     * Returns the live list, not a copy, and null if nothing was added.
     */
    public ArrayList getElements() {
        return patterns;
    }

}
