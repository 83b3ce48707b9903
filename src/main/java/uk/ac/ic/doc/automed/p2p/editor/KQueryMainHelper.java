/*
 * Holds the keyword list shown by the K-Query tool and the helpers that fill it, draw it and
 * report errors through dialogs on the tool's main window. On construction it installs a custom
 * renderer on the tool's keyword JList, then starts a background thread that asks the peer network
 * for domain keywords and pushes them into that JList. The shared keywordList keeps domain
 * keywords first, at indices 0 to domainKeywordIndex, with any schema keywords after them, so the
 * loader, the renderer, the key search and clearResult all depend on that index. wrapSchema asks
 * the user to confirm, then wraps a remote schema through the local peer.
 */
package uk.ac.ic.doc.automed.p2p.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.Util;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;
import uk.ac.ic.doc.automed.p2p.qproc.model.ObjectMapping;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QueryPlannerResult;
import uk.ac.ic.doc.automed.p2p.util.RandomCharacter;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;
import uk.ac.ic.doc.automed.util.graph.impl.Graph;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

/** 
 * Operations for handling and updating the result set
 */

public class KQueryMainHelper {

	private KQueryMain qtool;
	/**
	 * Shared by the loader thread, the cell renderer and the key search: domain keywords first,
	 * then schema keywords, each schema group followed by LIST_SEPARATOR.
	 */
	private List keywordList;
	/**
	 * Index of the last domain keyword; it is 0 until the first load and -1 after a load that
	 * found no keywords, and every trimming loop keeps entries 0 to this index.
	 */
	private int domainKeywordIndex;
	private RandomCharacter rc;
    // Stores mappings provided by the user
    private Map userMappings;
  
    /**
     * The renderer matches this exact text to draw a row as a plain separator without selection
     * colours.
     */
    private static final String LIST_SEPARATOR = "--------------------------";
    
	/**
	 * The fields must be set before init, because init reads qtool and keywordList straight away.
	 */
	public KQueryMainHelper(KQueryMain qtool) {
		this.qtool = qtool;
		this.rc = new RandomCharacter();
		keywordList = new LinkedList();
		userMappings = new HashMap();
		init();
	}

	public List getKeywordList() {
		return keywordList;
	}
	
	/**
	 * The renderer is installed before the first load so the list data is drawn with domain
	 * colouring from the start.
	 */
	private void init() {
		initKeywordList();
		updateKeywordMap(true);
	}
	

	/** Wrap source schema - result of double click in resource browser */
	public Schema wrapSchema(String objectURL) {
		StringBuffer msg;
		int confirm = 0;
		Peer peer = (Peer) Peer.getAutoMedPeer();
		Schema wrapped = null;
		// For an objectURL such as "peerA_1:S", the text before ':' is "peerA_1", its part before
		// '_' gives the peer name "peerA", and the schema name is "S".
		String[] sourceItems = Util.split(objectURL, ":");
		String speerURL = sourceItems[0];
		String[] speerItems = Util.split(speerURL, "_");
		String sschema = sourceItems[1];
		try {
			if (Schema.exists(sschema)) {
				// The default button is "no", and closing the dialog returns a value other than 0,
				// so the schema is only wrapped when the user picks "yes".
				confirm = JOptionPane.showOptionDialog(qtool.getMainGUI(), "Schema with name "+sschema+" already exists, overwrite?", 
            			"Wrap schema", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
            			new Object[] {"yes", "no", "cancel"}, "no");
				if (confirm == 0) {
					// The existing schema is retracted before wrapping so the wrapped copy can
					// take its name.
					Schema.retract(sschema);
					wrapped = peer.getSICP().wrapSchema(sschema, new PeerDescription(speerItems[0], null));
				}
			} else {
				msg = new StringBuffer();
				msg.append("Wrap schema ");
				msg.append(sschema);
				msg.append(" from peer ");
				msg.append(speerItems[0]);
				msg.append("?");
				confirm = JOptionPane.showOptionDialog(qtool.getMainGUI(), msg.toString(), 
            			"Wrap schema", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
            			new Object[] {"yes", "no", "cancel"}, "no");
				if (confirm == 0) {
					wrapped = peer.getSICP().wrapSchema(sschema, new PeerDescription(speerItems[0], null));
				}
			}
		}
		catch (AutoMedException ex) {
			showError("Wrap schema", "Failed to wrap schemas: "+ex.getMessage());
		}
		// Returns null when the user declines or wrapping throws, and in that case an error dialog
		// has already been shown.
		return wrapped;
	}
	
    public void executeMapping(String sourceObj, String targetObj, String sourceURL, String targetURL) {
    }	
	
    public void addSelectedMapping(String sourceObj, String targetObj, String sourceURL, String targetURL) {
    }
    
	public void executeUserMappings(boolean wrapSchemas) {
	}

	/**
	 * Loads keywords on a background thread; a new thread is only made when none exists or the
	 * last one has finished, so calls made while a load is running are dropped.
	 */
	protected void updateKeywordMap(boolean refreshDomain) {
		if (getKeywordThread == null || getKeywordThread.getState() == Thread.State.TERMINATED) {
			Runnable getKeywordProc = new Runnable() {
			    public void run() {
                	try {
                		// With refreshDomain false the domain keywords already held are kept, and
                		// only the part after domainKeywordIndex is rebuilt.
                		if (refreshDomain || keywordList == null) {
                			keywordList.clear();
				            Peer p = qtool.getPeer();
				            if (p != null && p.isJoinedNetwork()) {
				            	// The result maps each schema name to a collection of keywords,
				            	// and nothing is loaded if the peer has not joined the network.
				            	Map domainMap = p.getSICP().askDomainKeywords(null);
				                if (domainMap != null) {
				                	// Add all keywords to list
				                	Iterator ks = domainMap.keySet().iterator();
				                	String schema;
				                	Collection kwds;
				                	Iterator it;
				                	Object obj;
				                	while (ks.hasNext()) {
				                		schema = (String) ks.next();
				                		kwds = (Collection) domainMap.get(schema);
				                		it = kwds.iterator();
				                		while (it.hasNext()) {
				                			obj = it.next();
				                			// A keyword listed under several schemas is stored
				                			// once, at its first position.
				                			if (!keywordList.contains(obj))
				                				keywordList.add(obj);
				                		}
				                	}
				                	// With three distinct domain keywords this is 2, so the trim
				                	// below keeps entries 0 to 2; an empty map gives -1 and the
				                	// trim empties the list.
				                	domainKeywordIndex = keywordList.size()-1;
				                }
				            } else {
				            	System.err.println("Failed to obtain domain keywords because peer is not logged in");
				            }
                		}
		                // Remove all keywords after the domain index
		                while (keywordList.size() > domainKeywordIndex+1)
		                	keywordList.remove(domainKeywordIndex+1);
		                // Update keyword map - domain keywords first
		                Map schemaKeywords = getSchemaKeywords();                
		                // getSchemaKeywords returns null for an empty map, and then only the
		                // domain keywords stay in the list.
		                if (schemaKeywords != null) {
		                	// Add all keywords to end of list
		                	Iterator ks = schemaKeywords.keySet().iterator();
		                	String schema;
		                	Collection kwds;
		                	Iterator it;
		                	Object obj;
		                	while (ks.hasNext()) {
		                		schema = (String) ks.next();
		                		kwds = (Collection) schemaKeywords.get(schema);
		                		it = kwds.iterator();
		                		while (it.hasNext()) {
		                			obj = it.next();
		                			if (!keywordList.contains(obj))
		                				keywordList.add(obj);
		                		}
		                		// A separator follows every schema group, even a group whose
		                		// keywords were all duplicates.
		                		keywordList.add(LIST_SEPARATOR);
		                	}
		                }
		                // Update list
		                if (keywordList.size() > 0) {
			                // When the list is empty the JList is not updated and keeps showing
			                // its earlier data.
			                String[] keywords = new String[keywordList.size()];
			                keywordList.toArray(keywords);
			                qtool.getComponentKeywordList().setListData(keywords);
		                }
	                } catch (AutoMedException ex) {
	                	showError("Get keyword map", "Failed to update domain keywords: "+ex.getMessage());
	                } 
			    }
			};
			getKeywordThread = new Thread(getKeywordProc);
		} 
		
		// A finished thread has been replaced above, so this starts only a freshly made thread.
		if (getKeywordThread.getState() == Thread.State.NEW)
			getKeywordThread.start();
		
	}
    /**
     * Kept between calls so updateKeywordMap can tell whether a load is still running.
     */
    private Thread getKeywordThread = null;

	/**
	 * Domain keywords stay and later entries and user mappings are dropped, but the JList is not
	 * refreshed here.
	 */
	protected void clearResult() {
		// Clear all retrieved keywords from array
        while (keywordList.size() > domainKeywordIndex+1)
        	keywordList.remove(domainKeywordIndex+1);
        userMappings.clear();
	}

	// TODO: Need to implement
	private Map getSchemaKeywords() {
		// Returns null rather than an empty map, which callers test for.
		Map schemaKMap = new HashMap();
        return schemaKMap.size() > 0 ? schemaKMap : null;
	}
	
	/**
	 * Each map value must be a Set of ObjectMapping; returns the first mapping whose source and
	 * target scheme definitions and prefixes all equal the four arguments, or null.
	 */
	private ObjectMapping lookUpMapping(Map map, String sourceObj, String targetObj, String sourceURL, String targetURL) {
        Iterator mit = map.entrySet().iterator();
        while (mit.hasNext()) {
        	Map.Entry entry = (Map.Entry) mit.next();
        	Set mappings = (Set) entry.getValue();
            Iterator mpit = mappings.iterator();
            while (mpit.hasNext()) {
            	ObjectMapping omap = (ObjectMapping) mpit.next();
            	if (omap.getSourceSchemeDef().equals(sourceObj) && omap.getTargetSchemeDef().equals(targetObj)) {
	            	if (omap.getSourcePrefix().equals(sourceURL) && omap.getTargetPrefix().equals(targetURL))
	            		return omap;
            	}
            }
        }
        return null;
	}
	
	
	/**
	 * Returns null when the planner gave no join map; otherwise each edge gets a heading with its
	 * source and target nodes in the query graph and one closing line per mapping in its match
	 * set.
	 */
	protected String getDebugJoinMap(QueryPlannerResult qpresult) {
		Graph sGraph = qpresult.getQueryGraph();
		Map jMap = qpresult.getJoinMap();
		if (jMap == null) {
			return null;
		} else {
	        StringBuffer sb = new StringBuffer();
	        Iterator entries = jMap.entrySet().iterator();
	        Edge e; Set matches; ObjectMapping jm; Iterator mit;
	        while (entries.hasNext()) {
				Map.Entry entry = (Map.Entry) entries.next();
				e = (Edge) entry.getKey();
				matches = (Set) entry.getValue();
	        	sb.append("Query scheme edge: ("+sGraph.source(e)+","+sGraph.target(e));
	        	sb.append(")\n matching schemes:\n");
	        	mit = matches.iterator();
	        	while (mit.hasNext()) {
	        		jm = (ObjectMapping) mit.next();
	        		if (jm.isTransitiveType()) {
	        			jm.toString();
	        		}
	        		sb.append(")\n");
	        	}
	        }
	        return sb.toString();
		}
	}
	
    /**
     * Also registers the keyword JList with the GraphViz view for mouse and mouse-motion events.
     */
    private void initKeywordList() {
    	final JList kwList = qtool.getComponentKeywordList();
    	final List selectedIndices = new LinkedList();
    	qtool.getGraphViz().registerMouseMotionListener(kwList);
    	qtool.getGraphViz().registerMouseListener(kwList);
        // RGB values go through HSB to build the light yellow used for selected rows and the light
        // grey used for domain rows.
        float[] hsb = Color.RGBtoHSB(255, 255, 220, null);
        float[] lghsb = Color.RGBtoHSB(240, 240, 240, null);
        final Color LIGHT_GRAY = Color.getHSBColor(lghsb[0], lghsb[1], lghsb[2]);
        final Color LIGHT_YELLOW = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
        // The renderer reuses these three labels for every cell instead of making one per row.
        final JLabel domainlbl = new JLabel();
        final JLabel locallbl = new JLabel();   
        final JLabel separatorlbl = new JLabel();
        domainlbl.setOpaque(true);
        domainlbl.setBackground(LIGHT_GRAY);
        locallbl.setOpaque(true);
        locallbl.setBackground(kwList.getBackground());
        separatorlbl.setOpaque(true);
        separatorlbl.setBackground(kwList.getBackground());
        separatorlbl.setForeground(kwList.getForeground());       
        kwList.setCellRenderer(new ListCellRenderer() {
        	public Component getListCellRendererComponent(JList list, 
        			  Object value, // value to display                 
        			  int index,    // cell index                                  
        			  boolean isSelected, // is the cell selected
        			  boolean cellHasFocus)       // the list and the cell have the focus 
        	{
        		String txt = (String)value;
        	    // Rows up to domainKeywordIndex are domain keywords and get the grey background
        	    // when not selected.
        	    boolean isDomain = index <= domainKeywordIndex;
        	    Integer ind = new Integer(index);
        	    JLabel lbl = null;
        	    if (!txt.equals(LIST_SEPARATOR)) {
	        	    if (isDomain) {
	        	    	lbl = domainlbl;
					} else {
        	    		lbl = locallbl;
					}
			        if (isSelected) {
			        	// When only one row is selected, the old tracked indices are cleared
			        	// before this row is added.
			        	if (list.getSelectedIndices().length == 1) {
							selectedIndices.clear();
						} 
			        	lbl.setBackground(LIGHT_YELLOW);
			            lbl.setForeground(Color.BLUE);
			            if (!selectedIndices.contains(ind)) {
			            	selectedIndices.add(ind);
			            }
			        }
			        else {
					    if (isDomain) 
					     	lbl.setBackground(LIGHT_GRAY);
			     	    else 
					       	lbl.setBackground(list.getBackground());
					     lbl.setForeground(list.getForeground());
					     // An index leaves the tracked set only when the list itself reports it
					     // unselected.
					     if (!list.isSelectedIndex(index)) {
					     	selectedIndices.remove(ind);
					     }
			        }
        	    } else {
        	    	// Separator rows show the separator text in the list's colours and never take
        	    	// selection colours.
        	    	lbl = separatorlbl;   
        	    }
		        lbl.setText(txt);      
        	    return lbl;
        	}
        });
    }
	
	protected void showError(String title, String msg) {
		JOptionPane.showMessageDialog(qtool.getMainGUI(), msg, title, JOptionPane.ERROR_MESSAGE);
	}

	protected void showInfo(String title, String msg) {
		JOptionPane.showMessageDialog(qtool.getMainGUI(), msg, title, JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Pressing a key selects and scrolls to the first keyword that begins with the typed
	 * character, keeping the list order, so domain keywords win.
	 */
	private KeyListener getKeyListener_KeywordList() {
		KeyListener kl = new KeyAdapter() {
	        public void keyPressed(KeyEvent ke) {
	           	search(ke.getKeyChar());	
	        }
	        private void search(char c) {
				JList kwList = qtool.getComponentKeywordList();
				if (keywordList != null) {
    				Iterator tit = keywordList.iterator();
	    			while (tit.hasNext()) {
	    				String k = (String) tit.next();
	    				// The match is case-sensitive, and keys with no matching keyword leave the
	    				// selection as it was.
	    				if (k.startsWith(c+"")) {
	    					kwList.setSelectedValue(k, true);
	    					break;
	    				}
	    			}
				}
	        }
	    };
	    return kl;
	}
	
    private void handleEvent(Component com, int event, Object data) {
    }
    
    private void updateTreeView() {
    }
    
    private void updateQTree(Node currentNode, DefaultMutableTreeNode treeParent, GTree tree) {
    }
    
    private void registerQTreeListener() {
    }
    
    // Return null because not used at the moment
    private ActionListener getActionListener_KeywordListInsert(final MenuPopUpHelper mp, final List selectedIndices) {
    	final JList kwList = qtool.getComponentKeywordList();
    	ActionListener al = null;
	    return al;
    }
    
    // Return null because not used at the moment
    private ActionListener getActionListener_KeywordListNewQuery(final MenuPopUpHelper mp, final List selectedIndices) {
    	ActionListener al = null;
    	return al;
    }

}
