package uk.ac.ic.doc.automed.p2p.util.matcher.dictionary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Implementation of publication thesaurus, loaded from a resource file.
 */

public class PublicationThesaurus
    implements Dictionary {
    /**
     * DEF_SEP splits a line into term and synonyms, TERM_SEP splits the synonyms:
     * "paper:article,report" maps "paper" to {"article", "report"}.
     */
    public static final String DEF_SEP = ":";
    public static final String TERM_SEP = ",";

    private Map _dictionary = new HashMap();

    /**
     * Provides a key iterator of thesaurus terms.
     * @return An iterator
     */
    public Iterator keyIterator() {
        // Key order follows the HashMap and is unspecified.
        return _dictionary.keySet().iterator();
    }

    /**
     * Looks up synonyms of given term kw.
     * @param kw Given keyword (term).
     * @return A list of synonyms of the given keyword, or null if there are none.
     */
    public Collection lookUpSynonyms(String kw) {
        List synsList = new LinkedList(); // synonym list to be returned
        // iterate through dictionary term map to find equivalent terms
        Iterator dicit = _dictionary.entrySet().iterator();
        // Keys are unique, so at most one entry matches and the scan stops there; the match is
        // exact and case-sensitive.
        while (dicit.hasNext()) {
            Map.Entry e = (Map.Entry) dicit.next(); // get dictionary record
            String term = (String) e.getKey(); // term name
            String[] syns = (String[]) (String[]) e.getValue(); // term synonyms

            if (term.equals(kw)) {
                for (int i = 0; i < syns.length; i++) {
                    // add the i-th synonym of the matched term into results
                    synsList.add(syns[i]);
                }
                break; // iterating through the dictionary map can now stop
            }
        }

        // return synonmy list only if there is data
        return (synsList.size() > 0 ? synsList : null);
    }

    /**
     * Loads the thesaurus into memory from a file (physical location).
     * Each line has the form term:synonym1,synonym2,...
     * @param filePath The URL of the file.
     * @throws AutoMedException
     */
    public void load(String filePath) throws AutoMedException {
        try {
            // obtain resource
            URL furl =  this.getClass().getResource(filePath);
            // The path is resolved relative to this class's package. A missing resource, or one
            // not backed by a plain file, fails here and is reported as AutoMedException.
            File f = new File(furl.toURI());
            if (!f.exists())
                throw new AutoMedException("File " + f + " does not exist");

            String line = null;
            BufferedReader br = new BufferedReader(new FileReader(f));
            while ((line = br.readLine()) != null) {
                line = line.trim();

                // Text after a second ":" is dropped. Lines with no synonyms, blank lines
                // included, are skipped. Inner spaces are kept: "a : b, c"
                // gives key "a " and synonyms "b", " c".
                String[] elements = line.split(DEF_SEP);
                if (elements.length < 2)
                    continue;
                String term = elements[0];

                String syns = elements[1];
                syns = syns.trim();
                String[] synElements = syns.split(PublicationThesaurus.TERM_SEP);

                // A term repeated on a later line replaces its earlier synonyms.
                _dictionary.put(term, synElements);
            }
        } catch (Exception ex) {
            throw new AutoMedException("Failed to load dictionary from source: " + filePath, ex);
        }
    }
}
