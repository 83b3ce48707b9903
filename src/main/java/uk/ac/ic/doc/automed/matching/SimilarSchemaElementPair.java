/*
 * Attaches a bidirectional similarity degree to a pair of schema elements. Pairs can then be
 * ordered by degree, written one per line to a text file, and combined across similarity tables
 * keyed by pair.
 */
package uk.ac.ic.doc.automed.matching;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class SimilarSchemaElementPair extends SchemaElementPair implements Comparable{
    private BidirectionalDegree degree = null;

    public SimilarSchemaElementPair(SchemaElement first, SchemaElement second, BidirectionalDegree degree) {
        super(first, second);
        this.degree = degree;
    }

    public SimilarSchemaElementPair(SchemaElementPair pair, BidirectionalDegree degree) {
        this(pair.getFirstElement(), pair.getSecondElement(), degree);
    }

    public String toString() {
        return super.toString() + ": " + degree;
    }
    
    public BidirectionalDegree getDegree() {
        return degree;
    }

    public static void writeSimilarSchemaElementPairs(String fileprefix, SimilarSchemaElementPair[] pairs) throws
                                                                                                           IOException {
        // The argument is used as the full file name, and an existing file is overwritten. Each
        // line holds one pair's toString text, so a null entry writes "null".
        BufferedWriter wr = new BufferedWriter(new FileWriter(fileprefix));
        for (int i = 0; i < pairs.length; i++) {
            wr.write("" + pairs[i]);
            wr.newLine();
        }
        wr.flush();
        wr.close();
    }

    /**
     * Average duplicates
     */
    public static Hashtable merge(Hashtable table1, Hashtable table2) {
        // Neither input is changed, and a null table counts as empty. Values from table1 are
        // copied as they are, but values from table2 must be Double, and so must table1's values
        // for any key the two tables share; for example, 0.4 and 0.8 under one key merge to 0.6.
        Hashtable merged = new Hashtable();
        if (table1 != null) {
            Enumeration e = table1.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                merged.put(key, table1.get(key));
            }
        }
        if (table2 != null) {
            Enumeration e = table2.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                Double degree = (Double) table2.get(key);
                double value = degree.doubleValue();
                if (merged.containsKey(key)) {
                    double oldvalue = ( (Double) merged.remove(key)).doubleValue();
                    merged.put(key, new Double( (value + oldvalue) / 2.0));
                }
                else
                    merged.put(key, degree);
            }
        }
        return merged;
    }
    
    /**
     * Comparison based on the degree
     */
    public int compareTo(Object o) {
        // Throws ClassCastException if o is not a SimilarSchemaElementPair; the ordering is
        // whatever BidirectionalDegree.compareTo returns.
        return getDegree().compareTo( ( (SimilarSchemaElementPair)o).getDegree());
    }    
}
