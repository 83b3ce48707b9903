package uk.ac.ic.doc.automed.reps;

/**
 * One position of a construct's scheme: its kind (Construct.SCHEME_*), key flag, HDM type, the
 * number of values it takes (upper bound 0 or less: any number) and, for a reference, the
 * construct the values are objects of.
 */
public class ConstructScheme {
    /**
     * position counts from 1. Construct's add methods pass the same value as type and hdmType;
     * read() takes them separately.
     */
    private final int cid, position, type, hdmType, lowerBound, upperBound;
    private final boolean isKey;
    /**
     * The argument's CID as text, null without an argument. It and argConstruct are set
     * independently.
     */
    private String argCID;
    private Construct argConstruct;

    public ConstructScheme(int cid, int position, int type, String argCID, boolean isKey, int hdmType,
            int lowerBound, int upperBound) {
        this.cid = cid;
        this.position = position;
        this.type = type;
        this.argCID = argCID;
        this.isKey = isKey;
        this.hdmType = hdmType;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public int getCID() { return cid; }
    public int getPosition() { return position; }
    public int getType() { return type; }
    public boolean isKey() { return isKey; }
    public int getHDMType() { return hdmType; }
    public int getLowerBound() { return lowerBound; }
    public int getUpperBound() { return upperBound; }
    public String getArgCID() { return argCID; }
    public Construct getArgConstruct() { return argConstruct; }

    public void setArgCID(String argCID) {
        this.argCID = argCID;
    }

    public void setArgConstruct(Construct c) {
        this.argConstruct = c;
    }
}
