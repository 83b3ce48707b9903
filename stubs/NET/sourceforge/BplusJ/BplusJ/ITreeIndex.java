// Stand-in for the BplusJ index interface of this name, which no registry serves: only the members
// the p2p indexer calls. BplusTree and BplusTreeLong implement it as sorted maps kept in files.
package NET.sourceforge.BplusJ.BplusJ;

import java.io.IOException;

public interface ITreeIndex {
    /** The value stored for the key, or defaultValue when there is none. */
    Object Get(String key, Object defaultValue);

    boolean ContainsKey(String key);

    /** The smallest key, or null when the index is empty. */
    String FirstKey();

    /** The next key after the given one, or null after the last. */
    String NextKey(String afterThis);

    /** Writes the changes since the last commit to the index files. */
    void Commit() throws IOException;

    /** Closes the index files; changes not committed are lost. */
    void Shutdown() throws IOException;
}
