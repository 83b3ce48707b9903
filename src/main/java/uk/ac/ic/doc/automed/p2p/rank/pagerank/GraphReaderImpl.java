/*
 * Loads all entries from the source index into parallel arrays when the object is built. Each
 * entry is a numeric ID mapped to a node and its degree, joined by a tilde. readNext then walks
 * those arrays in the order the map returns them. For each ID it looks up a tilde-joined
 * destination list in the destination index. The shared cursor moves forward only when that lookup
 * succeeds. If an index fails to open, the error is only printed.
 */
package uk.ac.ic.doc.automed.p2p.rank.pagerank;

import NET.sourceforge.BplusJ.BplusJ.ITreeIndex;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.p2p.util.index.BPlusTreeIndexer;

public class GraphReaderImpl implements GraphReader {
	
	public static final String TUPLE_SEPARATOR = "~";
	
	private static final int NUMBER_OF_BLOCKS = 1;

	/**
	 * Index of the next entry that readNext returns; hasNext is true while it is below n.
	 */
	private int currSource = 0;
	
	private String[] sources;
	
	private int[] ids;
	
	private int[] degrees;	
	
	private ITreeIndex indexDest;
	
	private ITreeIndex indexSource;

	private int n;
	
	@SuppressWarnings("unused")
	private String graphFile;
	
	public GraphReaderImpl(String sourceFileName, String destFileName, int numberOfNodes){
		try{
			
			indexDest = BPlusTreeIndexer.newIndex(NUMBER_OF_BLOCKS, destFileName, true, true);
			indexSource = BPlusTreeIndexer.newIndex(NUMBER_OF_BLOCKS, sourceFileName, true, true);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
		n = numberOfNodes;
		sources = new String[n];
		degrees = new int[n];
		ids = new int[n];
		currSource = 0;		
		
		init();
	}
	
	private void init(){
		Map	entries = BPlusTreeIndexer.readAll(indexSource);
		if(entries != null){
			int i = 0;
			// Requires exactly n source entries so that every array slot is filled; any other
			// count throws.
			if(entries.size() != n)
				throw new InconsistentException("Number of source entries in file: " + entries.size() + 
						" is greater than the given number of nodes: " + n);
			for(Iterator eit = entries.entrySet().iterator(); eit.hasNext(); ){
				Map.Entry e = (Map.Entry) eit.next(); //entry: ID -> node~degree
				String idstr = (String) e.getKey();
				String valstr = (String) e.getValue();
				
				ids[i] = Integer.parseInt(idstr);
				// A value such as a~3 splits into node a and degree 3.
				String[] valitems = valstr.split(GraphReaderImpl.TUPLE_SEPARATOR);
				degrees[i] = Integer.parseInt(valitems[1]);	
				sources[i] = valitems[0];
				i++;
			}
			
			
		}
	}

	public boolean hasNext() {
		if(currSource < n)
			return true;
		return false;
	}

	/**
	 * If the destination entry is missing, it prints the trace, returns null and leaves the cursor
	 * unchanged.
	 */
	public LinkTuple readNext() {
		String source = sources[currSource];
		int d = degrees[currSource];
		int id = ids[currSource];
		
		LinkTuple lt = null;
		
		try{
			String dest = (String) BPlusTreeIndexer.search(indexDest, id);
			if(dest == null)
				throw new InconsistentException("Could not read next tuple for id " + id);
			String[] items = dest.split("~");
			List dests = new LinkedList();
			Collections.addAll(dests, items);
			lt = new LinkTuple(source, d, dests);
			currSource++;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
		return lt;
	}

}
