package uk.ac.ic.doc.automed.p2p.util.topk;

/**
 * Base class for ranking functions.
 */
public abstract class FRank {
    protected double rank;

    /**
     * Performs heuristic computation
     * @param rs Record stream
     * @param varIndex Variable index
     */
    public abstract void perform(RecordStream rs, int varIndex);

    /**
     * Initialises heuristic computation
     *
     * @param rs Record stream
     * @param index Rank index
     */
    public abstract void performInit(RecordStream rs, int index);

    /**
     * JNode reads this after every performInit and perform call as the node's score.
     */
    public abstract double getRank();

    /**
     * Must return an independent instance; each forked JNode scores through its own copy.
     */
    public abstract FRank copy();
}
