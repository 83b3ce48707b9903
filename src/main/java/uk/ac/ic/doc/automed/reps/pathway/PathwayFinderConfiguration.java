package uk.ac.ic.doc.automed.reps.pathway;

/**
 * Simple class to hold parameters to be used in the pathway finding
 * algorithm
 */
public class PathwayFinderConfiguration{
    /**
     * Quality setting; stays 0 until setQuality is called.
     */
    private int _qlty;
    
    public void setQuality(int qlty){
        _qlty=qlty;
    }
    
    public int getQuality(){
        return _qlty;
    }
}
