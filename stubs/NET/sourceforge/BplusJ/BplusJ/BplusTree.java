// Stand-in for the BplusJ string tree of this name, which no registry serves: only the members the
// p2p indexer calls. A sorted map from string keys to string values: the values are appended to the
// block file, and the tree file holds each key with the place of its value there.
package NET.sourceforge.BplusJ.BplusJ;

import java.io.IOException;
import java.io.RandomAccessFile;

public class BplusTree extends SortedIndex<Long> {
    private final RandomAccessFile tree;
    private final RandomAccessFile blocks;

    private BplusTree(RandomAccessFile tree, RandomAccessFile blocks, int keyLength) {
        super(keyLength);
        this.tree = tree;
        this.blocks = blocks;
    }

    /** A new empty tree in the two files (emptied first). */
    public static BplusTree Initialize(String treeFile, String blockFile, int keyLength) throws IOException {
        BplusTree t = new BplusTree(new RandomAccessFile(treeFile, "rw"), new RandomAccessFile(blockFile, "rw"), keyLength);
        t.blocks.setLength(0);
        t.Commit();
        return t;
    }

    /** The tree last committed to the two files. */
    public static BplusTree ReOpen(RandomAccessFile tree, RandomAccessFile blocks) throws IOException {
        tree.seek(0);
        BplusTree t = new BplusTree(tree, blocks, tree.readInt());
        for (int n = tree.readInt(); n > 0; n--) {
            String key = tree.readUTF();
            t.map.put(key, tree.readLong());
        }
        return t;
    }

    public void Set(String key, Object value) throws IOException {
        long at = blocks.length();
        blocks.seek(at);
        blocks.writeUTF(value.toString());
        put(key, at);
    }

    public void set(String key, String value) throws IOException {
        Set(key, value);
    }

    public String get(String key) throws IOException {
        blocks.seek(lookup(key));
        return blocks.readUTF();
    }

    public Object Get(String key, Object defaultValue) {
        try {
            return ContainsKey(key) ? get(key) : defaultValue;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the value of " + key, e);
        }
    }

    public void Commit() throws IOException {
        tree.seek(0);
        tree.writeInt(keyLength);
        tree.writeInt(map.size());
        for (java.util.Map.Entry<String, Long> e : map.entrySet()) {
            tree.writeUTF(e.getKey());
            tree.writeLong(e.getValue());
        }
        tree.setLength(tree.getFilePointer());
    }

    public void Shutdown() throws IOException {
        tree.close();
        blocks.close();
    }
}
