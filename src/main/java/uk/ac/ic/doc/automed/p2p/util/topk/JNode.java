package uk.ac.ic.doc.automed.p2p.util.topk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JNode: join node used in the implementation of the JStar algorithm.
 */

public class JNode implements Comparable {
    /**
     * Streams being joined; a stream's position is its variable index in assigned and in the
     * ranking calls.
     */
    private List nodeVars;
    private boolean[] assigned;
    /**
     * Stream returned by the last getNextUnassigned call, null if none; valid() depends on it.
     */
    private RecordStream child;
    private TupleJValidator validator;
    private FRank rankf; // k dimension tuple ranking function

    // score: double because we need to use retrieved double score to sum up as well as calculating
    // the upper bound score
    private double stateScore; // state ranking score

    private boolean debug = false;

    private static final String line = "-----------------------------------------\n";

    public JNode(List nodeVars, TupleJValidator validator, FRank rankf) {
        this.nodeVars = nodeVars;
        assigned = new boolean[nodeVars.size()];
        // initialize array to false, i.e. not assigned
        Arrays.fill(assigned, false);
        this.validator = validator;
        this.rankf = rankf;

        if (debug)
            System.out.println(line + "created new node \n" + this);
    }

    /**
     * Feeds every stream with its position to the ranking function, then takes the resulting rank
     * as the starting upper-bound score.
     */
    protected void init() {
        int pos = 0;
        Iterator it = nodeVars.iterator();
        while (it.hasNext()) {
            RecordStream rs = (RecordStream) it.next();

            rankf.performInit(rs, pos);
            pos++;
        }

        stateScore = rankf.getRank();

        if (debug)
            System.out.println("Initial upper score: " + stateScore);
    }

    /**
     * Assigns a stream to this node, thereby updating the score and assignment status
     * of the node.
     * @param stream Record stream
     */

    public void assign(RecordStream stream) {
        // indexOf matches by stream ID; a stream that is not part of this node gives -1 and an
        // index exception.
        int varIndex = nodeVars.indexOf(stream);
        assigned[varIndex] = true;

        // set upper bound score for current record stream for calculating upper bound score of node
        Object score = stream.getCurrent().get(stream.getColumnName(RecordStream.COL_SCORE));
        // The upper bound is set from the current record before the ranking function reads the
        // stream, so the stream must have a current record.
        stream.setUpperBoundScore(score);

        rankf.perform(stream, varIndex);
        stateScore = rankf.getRank();
    }

    /**
     * Retrieves the next unassigned node
     *
     * @param updatePointer Whether to move pointer of current record stream to next record
     * @return Next record stream
     */
    public RecordStream getNextUnassigned(boolean updatePointer) {
        // Without updatePointer this yields the first unassigned stream, unmoved. With it, the
        // first unassigned stream that can advance; exhausted ones are reset on the way. Null when
        // no unassigned stream remains or all are exhausted.
        RecordStream rs = null;
        int varIndex = 0;
        Iterator it = nodeVars.iterator();
        while (it.hasNext()) {
            RecordStream crs = (RecordStream)it.next();
            // encounter a non-assigned node, return
            if (!assigned[varIndex]) {
                if (!updatePointer) {
                    rs = crs;
                    break;
                }

                // move pointer to next record in record stream
                // crs maybe empty, i.e. next may be null
                if (crs.next() != null) {
                    rs = crs;
                    break;
                } else {
                    // reset pointer to the first record in record stream
                    crs.reset();
                    // continue to find next unassigned node
                }
            }
            varIndex++;
        }

        // Stored even when null, which makes valid() return false.
        child = rs;
        return rs;
    }

    /**
     * Copies this node.
     * @return The copied node.
     */
    public JNode copy() {
        // deep clone all data members that are updated with assignment operation before
        // making a copy of the join node. So, the copy of the join node has its own data members, which are copies of those
        // of its parent join node
        boolean[] nassigned = new boolean[assigned.length];
        // Streams are copied too, so pointer moves in the copy leave this node untouched; the
        // validator is shared.
        System.arraycopy(assigned, 0, nassigned, 0, assigned.length);
        FRank nrankf = rankf.copy();
        List nnvars = new ArrayList();
        Iterator it = nodeVars.iterator();
        while(it.hasNext()) {
            RecordStream rs = (RecordStream)it.next();
            nnvars.add(rs.copy());
        }

        JNode jn = new JNode(nnvars, validator, nrankf);
        // The constructor's fresh all-false array is replaced by the parent's assignment state.
        jn.assigned = nassigned;
        jn.stateScore = stateScore;

        return jn;
    }

    /**
     * Orders join nodes by their score.
     */
    public int compareTo(Object other) {
        return Double.compare(stateScore, ((JNode) other).stateScore);
    }

    /**
     * Tells whether a join node is complete, i.e. all streams assigned
     * @return true if all streams are assigned, false otherwise
     */
    public boolean complete() {
        // A node with no streams counts as complete.
        for(int i = 0; i < assigned.length; i++)
            if (!assigned[i]) return false;

        return true;
    }

    /**
     * Tells whether the given join node is valid or not
     * @return Validation results
     */
    public boolean valid() {
        // if child is null, then no node has match, so current node is invalid
        if (child != null) {
            List jtuples = new ArrayList();
            // varIndex ends as the number of non-null records from streams other than child, minus
            // one. Example: three streams with records, one being child, give three tuples and
            // varIndex 1. If only child has a record it stays -1 and the node is invalid.
            int varIndex = -1;
            // join all tuples
            Iterator it = nodeVars.iterator();
            while(it.hasNext()) {
                RecordStream rs = (RecordStream)it.next();
                Object rec = rs.getCurrent();
                if (rec != null) {
                    jtuples.add(rec);
                    // compute index of next non null node
                    if (!rs.equals(child)) {
                        varIndex++;
                    }
                }
            }

            if (varIndex > -1) {
                return validator.validate(jtuples, varIndex);
            }
        }

        return false;
    }

    /**
     * Retrieves the current records (i.e. tuples) of current join node
     *
     * @return The list of tuples
     */
    public List getCurrentTuples() {
        // Streams without a current record are skipped; null when no stream has one.
        List tcol = new ArrayList();
        Iterator it = nodeVars.iterator();
        while(it.hasNext()) {
            RecordStream rs = (RecordStream)it.next();
            Map m = rs.getCurrent();
            if (m != null)
                tcol.add(m);
        }
        return !tcol.isEmpty() ? tcol : null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("score: ").append(stateScore).append("\ntuples: ");
        Iterator it = nodeVars.iterator();
        while(it.hasNext()) {
            RecordStream rs = (RecordStream)it.next();
            Map m = rs.getCurrent();
            sb.append("\n").append(rs.getID());
            if (m != null)
                sb.append(" -> ").append(m.toString());
        }
        return sb.toString();
    }

}
