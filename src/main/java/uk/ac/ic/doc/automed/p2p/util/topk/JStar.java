package uk.ac.ic.doc.automed.p2p.util.topk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import uk.ac.ic.doc.automed.InconsistentException;

/**
 * JStar: implementation of the JStar algorithm, which joins tuples from several record streams
 * and returns the top k joined results.
 */

public class JStar {
    private List inputStreams;
    /**
     * add appends; getNextMatch takes the node with the highest score, the oldest of equal ones.
     */
    private List queue;
    private TupleJValidator jvalid;
    private FRank rankf;
    private int k = 1;

    private boolean debug = false;

    private static final String line = "-----------------------------------------\n";

    /**
     * init runs here, so construction queries every stream and throws InconsistentException if one
     * is empty.
     */
    public JStar(List inputStreams, TupleJValidator validator, FRank rankf, int k) {
        this.jvalid = validator;
        this.rankf = rankf;
        this.inputStreams = inputStreams;
        this.k = k;
        queue = new Stack();

        init();
    }

    /**
     * Initiates the join computation.
     */
    private void init() {
        // get first element of each stream in order for all streams to become active
        if (debug)
            System.out.println("JStar.init(): ");

        Iterator it = inputStreams.iterator();
        while(it.hasNext()) {
            RecordStream rs = (RecordStream)it.next();

            // Positions each stream on a first record so the head node starts with a current
            // record for every stream.
            Object r = rs.first();
            if (r == null)
                throw new InconsistentException("Could not init top-k algorithm " +
                    "because  input stream is empty: " + rs.getID());

            if (debug)
                System.out.println("stream " + rs.getName() + ", first() = " + rs.getCurrent());
        }

        // Initialize node
        JNode head = new JNode(inputStreams, jvalid, rankf);
        // Must follow the loop, since init scores the streams' current records.
        head.init();
        if (debug)
            System.out.println("created head: " + head);
        // Push the virtual start node.
        queue.add(head);
    }

    /**
     * Starts the join over RecordStreams, which encapsulate query records returned from remote peers
     * for their respective queries.
     *
     * @return The collection of results that satisfy join criteria, at most k of them, or null if there are none
     */
    public Collection start() {
        // Makes up to k attempts; k of zero or less gives null. Each result's tuples are marked
        // processed so that reset() on those streams skips them.
        Collection topk = new ArrayList();
        for(int i = 0; i < k; i++) {
            JNode head = getNextMatch();
            if (head != null) {

                // set processed stamp on current tuples
                Iterator tit = head.getCurrentTuples().iterator();
                Iterator iit = inputStreams.iterator();
                while(iit.hasNext()) {
                    RecordStream rs = (RecordStream)iit.next();
                    // Pairs tuples and streams by position; this requires every stream to have a
                    // current record, otherwise tit runs out first.
                    Map t = (Map)tit.next();
                    rs.addProcessed(t);
                }
                topk.add(head);
            }
        }
        return !topk.isEmpty() ? topk : null;
    }

    /**
     * Retrieves nodes from queue until a valid, complete (i.e. successfully joined)
     * node is found. If not such node can be found through, return null.
     * @return The valid node, if any, null otherwise.
     */
    protected JNode getNextMatch() {
        // Each incomplete head forks into a copy with its next stream assigned, kept only if
        // valid, and the head itself with an unassigned stream advanced. Recursion ends when a
        // complete node is found or the queue empties.
        if (queue.isEmpty()) {
            return null;
        }

        // If a complete node is returned, get it. Else,
        // generate two fork nodes based on the head and push them on the queue.
        Collections.sort(queue, Collections.reverseOrder());
        JNode head = (JNode)queue.remove(0);
        // Apart from a head with no streams, complete nodes enter the queue only after passing
        // valid() in assignNextMatch.
        if (head.complete()) {
            return head;
        }

        // Copied before shiftNextMatch moves head's pointers, so the fork keeps the current
        // records.
        JNode head2 = head.copy();
        if(assignNextMatch(head2)){
            queue.add(head2);
        }

        if(shiftNextMatch(head)){
            queue.add(head);
        }

        return getNextMatch();
    }

    /**
     * Moves current record stream index forward to the next element.
     *
     * @param node current node (state) being computed.
     * @return true if an unassigned stream could be moved forward, false otherwise
     */
    protected boolean shiftNextMatch(JNode node) {
        RecordStream rs = node.getNextUnassigned(true);

        if (rs != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Assigns the next node in order to verify whether it can be joined with previous, underlying nodes.
     * @param node current node being computed
     * @return Validation result.
     */
    protected boolean assignNextMatch(JNode node) {
        // Assigns the first unassigned stream at its current record; false when none is left or
        // the join is invalid, so the fork is dropped.
        RecordStream rs = node.getNextUnassigned(false);

        if (rs != null) {
            node.assign(rs);
            if (node.valid()) {
                return true;
            }
        }

        return false;
    }

}
