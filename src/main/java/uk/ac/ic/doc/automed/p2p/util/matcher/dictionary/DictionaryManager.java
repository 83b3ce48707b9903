package uk.ac.ic.doc.automed.p2p.util.matcher.dictionary;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Manages thesauruses, i.e. retrieves particular thesaurus based on a predefined list.
 */

public class DictionaryManager {
    /**
     * Key of publication thesaurus
     */
    public static final String DICT_PUBLICATION = "publications";

    /**
     * static list of thesauruses: both thesaurus names and sources are defined in this list.
     */
    private static final String[][] dicts = new String[][] {
        {DICT_PUBLICATION, "publications.dat"} // load publication thesaurus
    };

    /**
     * Loaded thesauruses keyed by name, so each source file is read only once after a successful
     * load.
     */
    private static Map dictionaries = new HashMap();

    /**
     * Retrieves a thesaurus according to its name
     * @param dictName Name (Key) of the thesaurus to retrieve
     * @return The loaded Thesaurus, if any; null otherwise.
     * @throws AutoMedException
     */
    public static Dictionary getDictionary(String dictName) throws AutoMedException {
        // Names not listed in dicts are rejected before the cache is consulted.
        String dsource = getDictSource(dictName);

        if (dsource == null)
            throw new AutoMedException("Could not find dictionary " + dictName);

        Dictionary d = (Dictionary) dictionaries.get(dictName);
        if (d == null) {
            // Only the publication name has a loader; any other listed name would return null and
            // stay uncached.
            if (dictName.equals(DICT_PUBLICATION)) {
                d = new PublicationThesaurus();
                // If load throws, nothing is cached and the next call retries the load.
                d.load(dsource); // load publication thesaurus
                dictionaries.put(dictName, d);
            }
        }
        return d;
    }

    /**
     * Wraps a term list as a dictionary whose iterator walks the list; it has no synonyms and load
     * does nothing. A null list gives null.
     */
    public static Dictionary getDictionary(final List terms) {
        Dictionary d = null;

        if (terms != null) {
            d = new Dictionary() {
                public Collection lookUpSynonyms(String kw) {
                    return null;
                }

                public void load(String filePath) throws AutoMedException {
                    // do nothing
                }

                public Iterator keyIterator() {
                    return terms.iterator();
                }
            };
        }

        return d;
    }

    /**
     * Returns the source of the first entry whose name matches; null when none matches, including
     * for a null name.
     */
    private static String getDictSource(String dictName) {
        String dsource = null;
        for (int i = 0; i < dicts.length; i++) {
            String dname = dicts[i][0];
            dsource = dicts[i][1];
            if (dname.equals(dictName)) {
                return dsource;
            }
        }
        return null;
    }

}
