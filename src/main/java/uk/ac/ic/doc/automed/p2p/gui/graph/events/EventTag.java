/*
 * Integer tags carried by GEvent. EventQueueManager uses them as map keys to choose which
 * listeners and receivers see an event.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph.events;

//
// Used for tagging events so that receivers know and can redirect to
// appropriate action
//
public class EventTag {

	/**
	 * Private constructor: the class only holds constants and cannot be instantiated from outside.
	 */
	private EventTag() { }
	
	
	public static final int LOOK_UP = 1;
	public static final int SEARCH_MAPPING = 2;
	public static final int EXECUTE_MAPPING = 3;
	public static final int EXECUTE_GRAPH = 4;
	
	public static final int EXECUTE_QUERY = 5;
	
	public static final int MOUSE_DRAGGED = 6;
	public static final int MODEL_LOADED = 7;
	public static final int EDGE_SELECTED = 8;
	public static final int PROBE_MAPPING = 9; 
	
	public static final int SCHEMA_WRAPPED = 10;
	
	public static final int OBJECT_LOOKUP = 11;
	public static final int OBJECT_DISPLAY = 12;
	
	public static final int KEYWORD_DRAGGED = 50;
	
	public static final int ITEM_CHANGED = 100;
	public static final int PROPERTY_CHANGED = 101;
	
	public static final int NEW_ITEM = 101;
	
	

}
