package uk.ac.ic.doc.automed.p2p.util.matcher.dictionary;

import java.util.Collection;
import java.util.Iterator;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Interface of all thesauruses
 */

public interface Dictionary {
    /**
     * Looks up synonyms of given term.
     * @param kw Given keyword (term).
     * @return A collection of synonyms of the given keyword.
     */
    public Collection lookUpSynonyms(String kw);

    /**
     * Loads the thesaurus into memory from a file (physical location).
     * @param filePath The URL of the file.
     * @throws AutoMedException
     */
    public void load(String filePath) throws AutoMedException;

    /**
     * Provides a thesaurus iterator
     * @return An iterator
     */
    public Iterator keyIterator();
}
