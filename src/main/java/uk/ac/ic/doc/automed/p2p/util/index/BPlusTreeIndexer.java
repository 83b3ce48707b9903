/*
 * Wraps the BplusJ disk-backed B+ trees in static helpers that create or reopen index files under
 * a temporary index directory, insert entries, look them up and scan ranges. Two kinds of tree are
 * used: a string tree mapping string keys to string values, and a long tree whose keys are decimal
 * strings of a long plus OFF_SET and whose values are longs. A long tree may be paired with an
 * auxiliary string tree under the same offset key strings. The pairing lives in the shared static
 * indexMap, so search, insert, rangeSearch and readAll only see auxiliary values for a tree
 * obtained from the name-based newIndex with the aux flag set. Each insert method commits after
 * writing.
 */
package uk.ac.ic.doc.automed.p2p.util.index;

import NET.sourceforge.BplusJ.BplusJ.BplusTree;
import NET.sourceforge.BplusJ.BplusJ.BplusTreeLong;
import NET.sourceforge.BplusJ.BplusJ.ITreeIndex;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.Util;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.wrappers.AutoMedQueryToken;
import uk.ac.ic.doc.automed.wrappers.SQLQuery;

/**
 * This class uses the BplusJ B+ tree APIs to store/retrieve values. The B+
 * tree implementation has a separate implementation for Long values
 * (BplusTreeLong). A long index may have an auxiliary string index associated
 * with it, so that this class maintains a mapping between a long value and a
 * string (Long->String).
 */
public class BPlusTreeIndexer 
{
	
	public static final int INDEX_LONG = 1;
	public static final int INDEX_STRING = 2;
	/**
	 * Separator from AppToolKit; the name-based methods also read the system file separator into a
	 * local of the same name, which shadows this one once the prefix has been built.
	 */
	private static final String fsep = AppToolKit.FSEP;
	private static final String TMPDIR = AppToolKit.TMP_DIR + fsep + "index";
	private static final String DEFAULT_INDEX_FILE = TMPDIR  + fsep + "bptTree.dat";
	private static final String DEFAULT_BLOCK_FILE = TMPDIR + fsep + "bptBlock.dat";
	private static final String DEFAULT_INDEX_FILE_LONG = TMPDIR  + fsep + "bptTreeL.dat";
	/**
	 * Key length limits in characters; the trees created here use keyLength, and
	 * insert(String,String) skips string keys longer than it.
	 */
	public static final int HUGE_KEY_LENGTH = 200;
	
	public static final int VERY_BIG_KEY_LENGTH = 150;
	
	public static final int BIG_KEY_LENGTH = 100;
	
	public static final int MEDIUM_KEY_LENGTH = 80;
	
	public static final int SMALL_KEY_LENGTH = 20;
	
	/**
	 * Key length handed to both BplusTree.Initialize and BplusTreeLong.InitializeInStream when a
	 * new tree is built.
	 */
	private static int keyLength = HUGE_KEY_LENGTH;
	
	/**
	 * Node size given to BplusTreeLong.InitializeInStream for new long trees.
	 */
	private static int nodeSize = 5;
	
	/**
	 * Maps each long tree to its auxiliary string tree; filled by the private newIndex and never
	 * cleared in this class, so a pairing lasts as long as the class is loaded.
	 */
	private static Map indexMap = new HashMap();
	
	/**
	 * Added to every long key before it is turned into a key string and subtracted when keys are
	 * reported back, so key 5 is stored as "15"; every long-key method must apply it the same way
	 * or lookups miss.
	 */
	private static int OFF_SET;
	
	static
	{
	    // Makes sure the index directory exists before any file under it is opened.
	    File dir = new File(TMPDIR);
	    if (!dir.exists())
	    	dir.mkdirs();
	    OFF_SET = 10;
	}
	
	/**
	 * Private constructor for preventing instantiation.
	 */
	private BPlusTreeIndexer(){}
	
	/**
	 * Returns a new index of the specified type: either a string index or a long index.
	 * If useIfExists is true and the index file exists, the existing index is loaded from file.
	 * Otherwise a new index is created and initialised (overwriting any
	 * existing file)
	 * A long index also has a string index (implemented by mapping long to string) associated with it
	 * if the auxIndex flag is true. This provides a 'normal index' function on top of the long index. 
	 *  
	 * @param type
	 * @param name
	 * @param auxIndex
	 * @param useIfExists
	 * @return the index
	 * @throws AutoMedException
	 */
    public static ITreeIndex newIndex(
    		int type, 
    		String name, 
    		boolean auxIndex, 
    		boolean useIfExists) 
    throws AutoMedException
    {
        // Built with the AppToolKit separator, since the local fsep below is not yet declared at
        // this point.
        String parentPrefix = TMPDIR + fsep;
        String fsep = System.getProperty("file.separator");
        // If the name has a directory part, e.g. "peers/p1" with a slash separator, the directory
        // TMPDIR/index/peers is created so the files can be opened.
        int li = name.lastIndexOf(fsep);
        if (li>-1)
        {
        	String dirstr = name.substring(0, li);
        	dirstr = parentPrefix + dirstr;
    	    File dir = new File(dirstr);
    	    if (!dir.exists())
    	    	dir.mkdirs();
        }
        // For "peers/p1" the files are p1.dat and p1Block.dat in that directory; a long tree only
        // opens the first, and the second serves as the base for the aux block file name.
        String indexFile = parentPrefix + name + ".dat";
        String indexBlockFile = parentPrefix + name + "Block.dat";
        return newIndex(type, indexFile, indexBlockFile, auxIndex, useIfExists);
    }
    
	/**
	 * Returns a new index of the specified type: either a string index or a long index.
	 * If useIfExists is true and the index file exists, the existing index is loaded from file.
	 * Otherwise a new index is created and initialised (overwriting any
	 * existing file)
	 * NB Long indexes created using this method will NOT have a string index associated with them.
	 * 
	 * @param type
	 * @param useIfExists
	 * @return the index
	 * @throws AutoMedException
	 */
    public static ITreeIndex newIndex(int type, boolean useIfExists) throws AutoMedException
	{
    	// Every call shares the same default files, so a call with useIfExists false wipes the
    	// previous default index.
    	return newIndex(
    			type, 
    			DEFAULT_INDEX_FILE, 
    			DEFAULT_BLOCK_FILE, 
    			false, 
    			useIfExists);
	}
	
    /**
     * Opens or creates the tree files; any type other than INDEX_STRING yields a long tree, and
     * failures of any kind surface as AutoMedException.
     */
    private static ITreeIndex newIndex(
    		int type, 
    		String indexFile, 
    		String indexBlockFile, 
    		boolean createAuxIndex, 
    		boolean useIfExists) 
    throws AutoMedException
    {
        ITreeIndex index = null;
        try
        {
            if (type==INDEX_STRING)
            {
                File f1 = new File(indexFile);
                File f2 = new File(indexBlockFile);
                // Reopening only checks that the tree file exists; the block file is opened in
                // "rw" mode, which creates it empty if it is missing.
                if (f1.exists() && useIfExists)
                {
	                RandomAccessFile rf1 = new RandomAccessFile(f1, "rw");
	                RandomAccessFile rf2 = new RandomAccessFile(f2, "rw");
	                index = BplusTree.ReOpen(rf1, rf2);
                }
                else
                {
                    f1.delete(); // delete previous indexes and create a new one                
                    f2.delete();
                    // creates a new Bplustree with a key length
                    index = BplusTree.Initialize(
                    		indexFile, // name of the indexing tree file                    			
                    		indexBlockFile, // name of the indexing file for blocks
                    		keyLength); // length of keys used to represent index keys in the tree                		
                }
            }
            else
            {
                File f1 = new File(indexFile);
                if (f1.exists() && useIfExists)
                {
                	// Reads an existing long tree starting at offset 0 of the file.
                	index = BplusTreeLong.
                		SetupFromExistingStream(
                				new RandomAccessFile(f1,"rw"),
                				0L);
                }
                else
                {
                	// The old file is removed and a fresh tree is written into it with keyLength
                	// and nodeSize.
                	f1.delete();
                	index = BplusTreeLong.
                		InitializeInStream(
                				new RandomAccessFile(f1, "rw"),
                                keyLength, nodeSize);                		
                }
                if (createAuxIndex)
                {
                    // The aux tree's files are the main names plus "Aux", e.g. p1.datAux and
                    // p1Block.datAux, and it is reopened or rebuilt under the same useIfExists
                    // rule as the main tree.
                    String auxFile = indexFile + "Aux";
                    String auxBlockFile = indexBlockFile + "Aux";
                    ITreeIndex auxIndex = newIndex(
                    		INDEX_STRING, 
                    		auxFile, 
                    		auxBlockFile, 
                    		false, 
                    		useIfExists);
                    // The pairing is keyed by the returned tree object, so later calls must pass
                    // that same object to reach the aux tree.
                    indexMap.put(index, auxIndex);
                }
            }
            return index;
        }
        catch (Exception iex)
        {
            throw new AutoMedException("Failed to initialise index", iex);
        }                
    }
    
    /**
     * Reports whether the tree file for a name given to newIndex(type, name, ...) exists; it
     * creates the name's directory as a side effect and does not look at the block file.
     */
    public static boolean fileExists(String name) 
    {
        String parentPrefix = TMPDIR + fsep;
        String fsep = System.getProperty("file.separator");
        int li = name.lastIndexOf(fsep);
        if (li>-1)
        {
        	String dirstr = name.substring(0, li);
        	dirstr = parentPrefix + dirstr;
    	    File dir = new File(dirstr);
    	    if (!dir.exists())
    	    	dir.mkdirs();
        }
        String indexFile = parentPrefix + name + ".dat";
        File f = new File(indexFile);
        return f.exists();
    }
            
    public static Map rangeSearch(
    		ITreeIndex index, 
    		long lower, 
    		long upper)
    throws NotFoundException
    {
    	// Both bounds are inclusive.
    	return rangeSearch(index, SQLQuery.GREATERTHANEQUAL,
    			lower, SQLQuery.LESSTHANEQUAL, upper);
    }
    
    public static Map rangeSearch(
    		ITreeIndex index, 
    		AutoMedQueryToken lsign,
    		long lower, 
    		AutoMedQueryToken usign,
    		long upper)
    throws NotFoundException
    {
    	// A null index gives null rather than an empty map.
    	if (index==null)
    		return null;
    	// The offset is applied here and rangeSearchLong removes it again before comparing.
    	lower += OFF_SET;
    	upper += OFF_SET;
    	// The cast means the index must be a long tree.
    	return rangeSearchLong(
    			(BplusTreeLong) index, 
    			lsign, (lower+""),
    			usign, (upper+""));
    }

    public static Map rangeSearch(
    		ITreeIndex index, 
    		String lowerStr, 
    		String upperStr)
    throws NotFoundException
    {
    	return rangeSearch(index, SQLQuery.GREATERTHANEQUAL, 
    			lowerStr, SQLQuery.LESSTHANEQUAL, upperStr);
    }
    
    public static Map rangeSearch(
    		ITreeIndex index, 
    		AutoMedQueryToken lsign, 
    		String lowerStr, 
    		AutoMedQueryToken usign, 
    		String upperStr)
    throws NotFoundException
    {
    	// Matching is case-insensitive by default.
    	return rangeSearch(index, lsign, lowerStr, usign, upperStr, false);
    }
    
    public static Map rangeSearch(
    		ITreeIndex index, 
    		AutoMedQueryToken lsign, 
    		String lowerStr, 
    		AutoMedQueryToken usign, 
    		String upperStr,
    		boolean caseSensitive)
    throws NotFoundException
    {
    	if (index==null)
    		return null;
    	// Dispatches on the tree type; any other ITreeIndex yields null.
    	if (index instanceof BplusTree)
    	{
        	return rangeSearchString(
        			(BplusTree)index, 
        			lsign, lowerStr, 
        			usign, upperStr, caseSensitive);	    		
    	}
    	if (index instanceof BplusTreeLong)
    	{
        	// For long trees the bounds must be decimal numbers because Long.parseLong is applied,
        	// and each present one gets the offset so that rangeSearchLong can take it back off; a
        	// null bound leaves that side open.
        	if (lowerStr!=null)
        	{
        		long lower = Long.parseLong(lowerStr);
        		lower += OFF_SET;
        		lowerStr = lower + "";
        	}
        	if (upperStr!=null)
        	{
	    		long upper = Long.parseLong(upperStr);
	    		upper += OFF_SET;
	    		upperStr = upper + "";	    		
        	}
        	return rangeSearchLong(
        			(BplusTreeLong) index, 
        			lsign, lowerStr, 
        			usign, upperStr);	    		
    	}
    	return null;
    }
    
    public static Object search(ITreeIndex index, long key)
    throws NotFoundException
    {
    	if (index==null)
    		return null;
    	try
		{
    		// With an aux tree the result is the string stored there for the offset key, otherwise
    		// it is the long value from the tree itself.
    		ITreeIndex auxIndex = (ITreeIndex) indexMap.get(index);
    		key += OFF_SET;
    		if (auxIndex!=null)
    			return auxIndex.Get((key+""), null);
    		return index.Get((key+""), null);
		}
		catch (Exception ex)
		{
			// Any failure from the tree is wrapped, and the message shows the key with the offset
			// already added.
			throw new NotFoundException(
     			"Could not find value for the specified key: " 
             		+ key, ex);
		}    	
    }

    public static Object search(ITreeIndex index, String key)
    throws NotFoundException
    {
    	if (index==null)
    		return null;
    	try
		{
			// Returns whatever Get gives for the key, with null passed as its default argument.
			return index.Get((key), null);
		}
		catch (Exception ex)
		{
			throw new NotFoundException(
    			"Could not find value for the specified key: " 
            		+ key, ex);
		}    	
    }
    
    /**
     * 
     * @param key
     * @param value
     * @throws AutoMedException
     */
    public static void insert(
    		ITreeIndex index, 
    		String key, 
    		String value)
    throws AutoMedException
    {
    	if (index==null)
    		return;
        try
        {
            // Keys longer than keyLength are not stored, only reported on standard error; Commit
            // still runs and no exception is raised.
            if (key.length()<=keyLength)
                ((BplusTree) index).set(key, value);
            else
            {
            	System.err.println("key too long: " + key);
            }
            index.Commit();
        }
        catch (Exception e)
        {
            throw new AutoMedException("Failed to insert to index ", e);
        }        
    }
    
    /**
     * 
     * @param key
     * @param value
     * @throws AutoMedException
     */
    public static void insert(
    		ITreeIndex index, 
    		long key, 
    		long value)
    throws AutoMedException
    {
    	if (index==null)
    		return;
        try
        {
        	// The key is stored as the decimal string of key plus the offset, e.g. key 7 becomes
        	// "17".
        	key += OFF_SET;
        	String keyStr = key + "";
            ((BplusTreeLong) index).set(keyStr, value);
            index.Commit();
        }
        catch (Exception e)
        {
            throw new AutoMedException("Failed to insert to index ", e);
        }               
    }

    /**
     * Adds the value to the ASG list stored for the key in the auxiliary index.
     * 
     * @param key
     * @param value
     * @throws AutoMedException
     */
    public static void insert(
    		ITreeIndex index, 
    		long key, 
    		String value)
    throws AutoMedException
    {
    	if (index==null)
    		return;
        try
        {
            // The long tree maps the offset key string to the original key, so rangeSearchLong and
            // readAll, which read the stored long, get the caller's key back.
            long newkey = (key + OFF_SET);
        	String keyStr = newkey + "";
        	BplusTreeLong lindex = (BplusTreeLong) index;
        	long lval = key;
        	lindex.set(keyStr, lval);

        	// Relies on the aux tree registered by newIndex, which holds an ASG list text under
        	// the same key string.
        	BplusTree auxIndex = (BplusTree) indexMap.get(index);
        	String val = null;
        	ArrayList l = null;
        	ASG asg = null;
        	if (auxIndex.ContainsKey(keyStr))
        	{
        		val = (String) auxIndex.get(keyStr);
        	}
        	// An existing list is parsed, the value is quoted if needed, and a copy of the first
        	// entry's cell graph carrying the new value is appended, so earlier values are kept;
        	// e.g. inserting bart then lisa under key 3 leaves a two-entry list under "13".
        	if (val!=null)
        	{
        		asg = new ASG((String) val);
        		l = ASG.fromASGList(asg);
        		if (!value.startsWith("'"))
        			value = "'" + value;
        		if (!value.endsWith("'"))
        			value = value + "'";
        		Cell c = (Cell) l.get(0);
        		Cell newCell = c.copyOfGraph();
        		newCell.r().setData(value);
        		l.add(newCell);
        		asg = null;
        		asg = ASG.toASGList(l);
        		val = asg.toString();
        	}
        	else
        	{
        		// The first value for a key starts a one-entry list such as [{'bart'}].
        		val = "[{'" + value + "'}]";
        	}
        	// Both trees are committed after the aux write.
        	auxIndex.Set(keyStr, val);
        	auxIndex.Commit();
            index.Commit();
        }
        catch (Exception e)
        {
            throw new AutoMedException("Failed to insert to index ", e);
        }               
    }
    
    /**
     * Like the ASG insert, but the aux tree receives the value verbatim, replacing any earlier
     * value stored for the key.
     */
    public static void insertPlain(
    		ITreeIndex index, 
    		long key, 
    		String value)
    throws AutoMedException
    {
    	if (index==null)
    		return;
        try
        {
            long newkey = (key + OFF_SET);
        	String keyStr = newkey + "";
        	BplusTreeLong lindex = (BplusTreeLong) index;
        	long lval = key;
        	lindex.set(keyStr, lval);

        	BplusTree auxIndex = (BplusTree) indexMap.get(index);
        	String val = value;
        	auxIndex.Set(keyStr, val);
        	auxIndex.Commit();
            index.Commit();
        }
        catch (Exception e)
        {
            throw new AutoMedException("Failed to insert to index ", e);
        }               
    }
    /**
     * This method assumes that the entries are ASG tuples
     * such as {[{'homer'},{'pheme'},{'pattie'},{'bart'}] . In these tuples, we are interested
     * in searching for the specified item.
     * @param itemEntries
     * @param item
     * @return true if one of the entries contains the item
     */
    public static boolean containsItem(Collection itemEntries, String item)
    {
    	if (itemEntries==null || item == null)
    		return false;
    	Iterator it = itemEntries.iterator();
    	while (it.hasNext())
    	{
    		// Each entry must be a String, and the exact-match test comes before any parsing.
    		String e = (String) it.next();
    		// an entry that is the item itself (e.g. a qualified scheme, which parses but is no list)
    		if (e.equals(item))
    			return true;
    		try
    		{
    			// Parses the entry as an ASG list and compares the first cell of each tuple,
    			// stripped of single quotes, with the item; e.g. item lisa matches the tuple
    			// {'lisa'}.
    			ASG asg = new ASG(e);
    			ArrayList entries = ASG.fromASGList(asg);
    			for (Iterator eit=entries.iterator(); eit.hasNext();)
    			{
    				Cell tc = (Cell) eit.next();
    		        Cell ec = (Cell) ASG.fromASGTuple(tc).get(0);
    		        String ecstr = (String) ec.data();
    		        ecstr = Util.replaceAll(ecstr, "'", "");
    		        if (ecstr.equals(item))
    		        	return true;
    			}
    		}
    		catch (Exception ex)
    		{
    			// An entry that fails to parse can only match by plain equality.
    			if (e.equals(item))
    				return true;
    		}
    	}
    	return false;
    }
    	
    /**
     * @param index
     * @param lower
     * @param upper
     * @return Map from a key (String) to its value (String)
     * @throws NotFoundException
     */
    private static Map rangeSearchString(
    		BplusTree index, 
    		AutoMedQueryToken lsign, 
    		String lower, 
    		AutoMedQueryToken usign, 
    		String upper,
    		boolean caseSensitive)
    throws NotFoundException
    {
        // Unlike rangeSearchLong, this returns an empty map rather than null when nothing in range
        // matches.
        Map result = new HashMap();
        
        try
        {
            String key = null;
            String val = null;
            try
            {
                // The scan starts at lower itself only when matching is case-sensitive, lower is a
                // stored key and the lower sign is not < or <=; otherwise it starts at the first
                // key, and any error here leaves key null.
                String fkey = index.FirstKey();
                if (lower!=null)
                {
                	if (caseSensitive && index.ContainsKey(lower) 
    					&& !lsign.equals(SQLQuery.LESSTHAN)
    					&& !lsign.equals(SQLQuery.LESSTHANEQUAL))
                		key = lower;
                	else 
                		key = fkey;
                }
                else
                	key = fkey;
            }
            catch (Exception ex){}
            // An empty tree has no first key, so the range is reported as not found.
            if (key==null)
            	throw new NotFoundException(
            		"Could not find values in the specified range [" + lower + ", " + 
            		upper + "]");
            val = index.get(key);
            // Walks every key from the start through the last, since the loop never stops early,
            // keeping pairs that pass both sign tests; a null bound counts as passed.
            while (key!=null)
            {
                boolean oklower=false, okupper=false;
                if (lower!=null)
                {
                    oklower = eval(key, lsign, lower, index, caseSensitive);
                }
                else if (lower==null)
                {
                    oklower=true;
                }
                else
                    oklower = false;
                if (upper!=null)
                {
                    okupper = eval(key, usign, upper, index, caseSensitive);
                }
                else if (upper==null)
                    okupper = true;
                else
                    okupper = false;
                if (oklower && okupper)
                {
                    result.put(key, val);
                }
                key = index.NextKey(key);
                if (key!=null)
                	val = index.get(key);                
            }
            return result;
        }
        catch (Exception e)
        {
            throw new NotFoundException(
            		"Error while retrieving values from index: " + e.getMessage(), e);
        }
    }

    private static Map rangeSearchLong(
    		BplusTreeLong index, 
    		AutoMedQueryToken lsign, 
    		String lowerStr, 
    		AutoMedQueryToken usign, 
    		String upperStr)
    throws NotFoundException
    {
    	Map result = new HashMap();
    	// The aux tree supplies each returned value, while the filter reads the long stored in the
    	// main tree.
    	BplusTree auxIndex = (BplusTree) indexMap.get(index);
    	// Bounds arrive with the offset added; actualLower and actualUpper strip it so they
    	// compare with the stored long, which insert(long, String) sets to the caller's key.
    	long lower=-1,upper=-1,actualLower=-1,actualUpper=-1;
    	if (lowerStr!=null)
    	{
    		lower = Long.parseLong(lowerStr);
    		actualLower = lower - OFF_SET;
    	}
    	if (upperStr!=null)
    	{
    		upper = Long.parseLong(upperStr);
    		actualUpper = upper - OFF_SET;
    	}
        Long val = null; // read from the main index
        String key = null;
        try
        {
            String fkey = index.FirstKey();
            // Scanning always starts from the first key, because keys sort as strings rather than
            // as numbers. From there the scan
            // always runs to the last key, and eval filters each entry.
            if (lowerStr!=null)
            {
            	if (index.ContainsKey(lowerStr) 
					&& !lsign.equals(SQLQuery.LESSTHAN)
					&& !lsign.equals(SQLQuery.LESSTHANEQUAL))
            		key = fkey;
            	else 
            		key = fkey;
            }
            else
            	key = fkey;
        }
        catch (Exception ex)
        {
        }
        if (key != null)
        {
	        try
	        {
	            // Each step compares the stored long with the bounds; e.g. bounds 3 to 5 with >=
	            // and <= keep entries whose stored long is 3, 4 or 5, whatever order their key
	            // strings sort in.
	            val = new Long(index.get(key));
	            while (key!=null)
	            {            		
	                boolean okLower=false, okUpper = false;
                	long longVal = val.longValue();
	                if (lowerStr!=null)
	                	okLower = eval(longVal, lsign, actualLower);
	                else
	                	okLower = true;
	                if (upperStr!=null)
	                	okUpper = eval(longVal, usign, actualUpper);
	                else
	                	okUpper = true;
	                if (upperStr==null || okUpper)
	                {
	                    if (lowerStr==null || okLower)
	                    {  
 	                    	String value = (String) auxIndex.get(key);
	                    	// The key reported back has the offset removed, e.g. "13" becomes "3".
	                    	result.put(
	                    			(Long.parseLong(key)-OFF_SET)+"", 
	                    			value);
	                    }
	                }
	                key = index.NextKey(key);
	                if (key!=null)
	                	val = new Long(index.get(key));            		
	            }
	            // An empty result comes back as null, while a tree with no first key throws
	            // NotFoundException below.
	            return result.size()>0?result:null;
	        }
	        catch (Exception e)
	        {
	            throw new NotFoundException(
	            		"Error while retrieving values from index: \n" + e.getMessage(), e);
	        }        
        }
        throw new NotFoundException(
        		"Could not find values in the specified range [" 
        		+ lowerStr + ", " + upperStr + "]");
    }
    
    /**
     * Compares with the tree's own Compare, after lowercasing both sides when not case-sensitive,
     * and the sign decides which results pass; a sign other than >=, =, >, <= or < never passes,
     * and an exception prints its trace and gives false.
     */
    private static boolean eval(
    		String s1, 
    		AutoMedQueryToken token, 
    		String s2,
    		BplusTree index,
    		boolean caseSensitive)
    {
        boolean ok = false;
	    try
	    {    		
	        if (!caseSensitive)
	        {
	        	s1 = s1.toLowerCase();
	        	s2 = s2.toLowerCase();
	        }	
	        int compare = index.Compare(s1, s2);
	        if ((token.equals(SQLQuery.GREATERTHANEQUAL) && compare>=0)
	        		|| (token.equals(SQLQuery.EQUAL) && compare==0))
	        {
	            ok = true;
	        }
	        else if (token.equals(SQLQuery.GREATERTHAN) && compare>0)
	        {
	            ok = true;            
	        }
	        else if (token.equals(SQLQuery.LESSTHANEQUAL)
	        		&& compare<=0)
	        {
	            ok = true;
	        }
	        else if (token.equals(SQLQuery.LESSTHAN) && compare<0)
	        {
	            ok = true;            
	        }
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	        ok = false;
	    }
	    return ok;
    }

    /**
     * Same sign rules as the string version, using plain long comparison; e.g. v 4, sign <, c 4
     * gives false.
     */
    private static boolean eval(long v, AutoMedQueryToken token, long c)
    {
        boolean ok = false;
        if ((token.equals(SQLQuery.GREATERTHANEQUAL) && v >= c)
        		|| (token.equals(SQLQuery.EQUAL) && v == c))
        {
            ok = true;
        }
        else if (token.equals(SQLQuery.GREATERTHAN) && v > c)
        {
            ok = true;            
        }
        else if (token.equals(SQLQuery.LESSTHANEQUAL)
        		&& v <= c)
        {
            ok = true;
        }
        else if (token.equals(SQLQuery.LESSTHAN) && v < c)
        {
            ok = true;            
        }
        return ok;
    }
    
    /**
     * Collects every entry of a tree into a map, returning null if it ends up empty.
     */
    public static Map readAll(
    		ITreeIndex index)
    {
    	Map entries = new HashMap();
    	ITreeIndex auxIndex = (ITreeIndex) indexMap.get(index);
    	try
        {
            if (index!=null)
            {
                String key = index.FirstKey();
                while (key!=null)
                {
                    Object val = index.Get(key, null);
                    if (val!=null)
                    {
                        // For a long tree the map key is the stored long as a string, not the key
                        // string; with an aux tree the value is the aux text and keys without one
                        // are left out, and without an aux tree the long maps to itself.
                        if (index instanceof BplusTreeLong)
                        {
                            Long valLong = (Long) val;
                            if (auxIndex!=null)
                            {
                            	String tuple = (String) auxIndex.Get(key, null);
                            	if (tuple!=null)
                            		entries.put(valLong + "", tuple);
                            }
                            else
                            	entries.put(valLong + "", valLong + "");
                        }
                        else
                        {
                            // String trees keep key and value exactly as stored.
                            entries.put(key, val);
                        }
                    }
                    key = index.NextKey(key);
                }
            }
        }
    	catch (Exception ex)
        {
            // A failure mid-scan prints the trace and returns what was collected so far, or null
            // if nothing was.
            ex.printStackTrace();
        }
        return entries.size()>0?entries:null;
    }
}
