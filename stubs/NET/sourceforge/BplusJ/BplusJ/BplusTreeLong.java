// Stand-in for the BplusJ long tree of this name, which no registry serves: only the members the
// p2p indexer calls. A sorted map from string keys to long values, kept in one stream from a given
// offset.
package NET.sourceforge.BplusJ.BplusJ;

import java.io.IOException;
import java.io.RandomAccessFile;

public class BplusTreeLong extends SortedIndex<Long> {
    private final RandomAccessFile stream;
    private final long start;

    private BplusTreeLong(RandomAccessFile stream, long start, int keyLength) {
        super(keyLength);
        this.stream = stream;
        this.start = start;
    }

    /**
     * A new empty tree written to the stream at its start. The node size of a disk B+tree does not
     * apply to this sorted map.
     */
    public static BplusTreeLong InitializeInStream(RandomAccessFile stream, int keyLength, int nodeSize) throws IOException {
        BplusTreeLong t = new BplusTreeLong(stream, 0L, keyLength);
        t.Commit();
        return t;
    }

    /** The tree last committed to the stream at the given offset. */
    public static BplusTreeLong SetupFromExistingStream(RandomAccessFile stream, long start) throws IOException {
        stream.seek(start);
        BplusTreeLong t = new BplusTreeLong(stream, start, stream.readInt());
        for (int n = stream.readInt(); n > 0; n--) {
            String key = stream.readUTF();
            t.map.put(key, stream.readLong());
        }
        return t;
    }

    public void set(String key, long value) {
        put(key, value);
    }

    public long get(String key) {
        return lookup(key);
    }

    public Object Get(String key, Object defaultValue) {
        Long v = map.get(key);
        return v != null ? v : defaultValue;
    }

    public void Commit() throws IOException {
        stream.seek(start);
        stream.writeInt(keyLength);
        stream.writeInt(map.size());
        for (java.util.Map.Entry<String, Long> e : map.entrySet()) {
            stream.writeUTF(e.getKey());
            stream.writeLong(e.getValue());
        }
        stream.setLength(stream.getFilePointer());
    }

    public void Shutdown() throws IOException {
        stream.close();
    }
}
