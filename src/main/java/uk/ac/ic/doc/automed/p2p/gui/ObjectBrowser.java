/*
 * Drives a two-part browser: a main HTMLObjectListViewer of primary objects sits on the left of a
 * horizontal split pane, and one auxiliary viewer per viewer ID is stacked on the right. An action
 * on a selected main object asks the SearchBrowserHandler for related objects, caches the answer
 * per object ID and rebuilds the auxiliary viewers from it. Choosing or dechoosing in an auxiliary
 * viewer records or drops a pairing with the current main object. After an action in either part,
 * if a main object was selected when it began, the event is passed to every listener added by
 * registerListener, and getUI() returns the split pane for the host to display.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class ObjectBrowser implements MouseListener, ActionListener {
    private HTMLObjectListViewer main;
    
    private Component aux; //auxiliary related object viewers
    private Component cmain; //central main viewer for primary (selectable) objects
    private SearchBrowserHandler shandler;
    private Component host;
    /**
     * Maps viewer ID to auxiliary viewer. Entries are added by createAuxViewer and removed by
     * clearAux.
     */
    private Map viewers;
    private List listeners;
    /**
     * True once the host has been widened to show the auxiliary viewers; showAux sets it on the
     * event thread and hideAux clears it.
     */
    private boolean show=false;
    /**
     * Maps main object ID to the related-object map returned by findRelated, so the handler is
     * asked once per object until clear() runs.
     */
    private Map objCache;
    /** records pairs of - 
     * left object ID (of the main viewer)
     * right object IDs (from other viewers) which are related to the left object
     */
    private Map objMap;
    private JSplitPane viewerPane; 
    private JSplitPane js;
    private SearchPopUp spu;
    private String label;
    
    public ObjectBrowser(Component host, SearchBrowserHandler shandler) {
	this.viewerPane=new JSplitPane();
	this.host=host;
	this.shandler=shandler;
	this.main=new HTMLObjectListViewer("main");
	this.viewers=new HashMap();
	this.main.registerListener(this);
	registerSearchPopUp(main);
	
	Dimension hd = host.getPreferredSize();
	double hw = hd.getWidth();
	double hh = hd.getHeight();
	// The main viewer gets the host's full preferred width and the auxiliary side none, so a
	// 400x300 host gives a 400x300 main viewer.
	double mw=1.0*hw;
	double aw=0.0*hw;

	cmain = this.main.getContentComponent(true /*should be scrollable*/); 
	Dimension dm = new Dimension((int)mw,(int)hh);
	Dimension dmmin=dm;
	Dimension da = new Dimension((int)aw,(int)hh);
	Dimension damin=new Dimension(0,0);
	cmain.setPreferredSize(dm);
	cmain.setMinimumSize(dmmin);
	// The right side starts empty; initAuxView later fills it with the stack of auxiliary viewers.
	js = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,cmain, null);
	js.setResizeWeight(0.1);
	js.setOneTouchExpandable(true);
	js.setContinuousLayout(true);
	js.setDividerLocation(-1);
	host.addComponentListener(new ComponentAdapter() {
		public void componentResized(ComponentEvent e) {
		  System.out.print("");
		}
	});
	
	this.listeners= new ArrayList();
	this.objMap = new HashMap();
	this.objCache = new HashMap();
	
}

public void registerListener(ActionListener listener) {
	this.listeners.add(listener);
}

protected void registerSearchPopUp(final HTMLObjectListViewer viewer) {
	// One SearchPopUp is shared by all viewers, and each registered viewer gets its own listener
	// that searches that viewer for the popup's text.
	if (this.spu == null) this.spu = new SearchPopUp(null);
	this.spu.addListener(viewer.getContentComponent(false), new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			String txt = spu.getText();
			viewer.search(txt);
		}
	});
}

public void addMain(Object viewerID, HTMLObjectListViewer.Descriptor recDescriptor, boolean selected) {
	this.main.add(recDescriptor, selected);
	Object currID = this.main.getID();
	// The main viewer takes the given ID, so that later lookups by key, as in getSelectedObject,
	// match it.
	if (!currID.equals(viewerID))
		this.main.setID(viewerID);
}

public void add(Object viewerID, HTMLObjectListViewer.Descriptor desc, boolean selected) {
	HTMLObjectListViewer viewer = (HTMLObjectListViewer) this.viewers.get(viewerID);
	// The first add for an unknown viewer ID creates and registers its viewer.
	if (viewer == null) viewer = createAuxViewer(viewerID);
	viewer.add(desc,selected);
}

public void setLabel(String label) {
	this.label=label;
	this.main.setLabel(label);
}

public HTMLObjectListViewer.Descriptor getSelectedObject(Object key) {
	if (this.main.getID().equals(key)) {
		return this.main.getSelectedObject();
	}
	// Any key other than the main viewer's ID must name a registered auxiliary viewer.
	HTMLObjectListViewer v = (HTMLObjectListViewer) this.viewers.get(key);
	return v.getSelectedObject();
}
public Object getViewID(Object viewerObj) {
  return ((HTMLObjectListViewer)viewerObj).getID();
}

public void clearAux() {
	this.viewerPane.removeAll();
	this.viewers.clear();
}

public void clear() {
	this.main.clear(false);
	this.clearAux();
	this.objCache.clear();
	this.objMap.clear();
}

/**
 * Chains the auxiliary viewers into nested vertical split panes: each viewer is the top of its own
 * split, and each later split becomes the bottom of the one before. With three viewers rzw is 1/3.
 * The first split replaces viewerPane.
 */
private void initAuxView() {
  this.viewerPane.removeAll();
  JSplitPane split = null;
  JSplitPane tmpSplit = null;
  float rzw = 1f/this.viewers.size();
  Iterator it = this.viewers.values().iterator();
  while(it.hasNext()) {
  	HTMLObjectListViewer srv = (HTMLObjectListViewer) it.next();
  	if (split == null) {
  		split =new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		split.setTopComponent(srv.getContentComponent(true));
		split.setResizeWeight(rzw);
		split.setOneTouchExpandable(true);
		split.setContinuousLayout(true);
		split.setDividerLocation(-1);
		this.viewerPane = split;
  	} else {
  		tmpSplit =new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		tmpSplit.setTopComponent(srv.getContentComponent(true));
		tmpSplit.setResizeWeight(rzw);
		tmpSplit.setOneTouchExpandable(true);
		tmpSplit.setContinuousLayout(true);
		tmpSplit.setDividerLocation(-1);
		
		split.setBottomComponent(tmpSplit);		
		split = tmpSplit;
  	}
  }

  // put the new viewerPane inside the js
  this.js.setRightComponent(this.viewerPane);
}
private void showAux() {
  if (!this.show) {
	SwingUtilities.invokeLater(
		new Runnable() {
		    public void run() {
				Dimension hd = host.getSize();
				// Doubles the host width, for example from 500 to 1000, on the event thread;
				// because of the show flag, later calls do nothing until hideAux runs.
				hd.setSize(new Dimension((int) (hd.getWidth()*2),(int) hd.getHeight()));
				host.setSize(hd);
			    show = true;
		    }
		}
	);
	
  }
}

public void hideAux() {
  if (this.show) {
	Dimension hd = this.host.getSize();
	// Shrinks the host back to the main viewer's current size and puts the divider back at its
	// preferred place.
	hd.setSize(this.cmain.getSize());
	this.host.setSize(hd);
	this.js.resetToPreferredSizes();
    this.show = false;
  }
}

public void mouseClicked(MouseEvent event) {
  System.out.println("mouse event");
  hideAux();
}
public void mousePressed(MouseEvent event) {
  System.out.println("mouse event");
}
public void mouseEntered(MouseEvent event) {
  System.out.println("mouse event");
}
public void mouseExited(MouseEvent event) {
  System.out.println("mouse event");
}
public void mouseReleased(MouseEvent event) {
  System.out.println("mouse event");
}

public ObjectList getUI(Object viewerID, boolean scrollable) {
	// A null ID selects the main viewer; an ID with no auxiliary viewer gives null.
	if (viewerID == null) return this.main;
	return (ObjectList) this.viewers.get(viewerID);
}

public Component getUI() {
	return js;
}

public void actionPerformed(ActionEvent e) {
	HTMLObjectListViewer source = (HTMLObjectListViewer) e.getSource();
	HTMLObjectListViewer.Descriptor mselectedRec = this.main.getSelectedObject();
	if (source.equals(this.main)) { //the main viewer has been clicked
		String cmd = e.getActionCommand();
		if (mselectedRec != null) {
			Object id = mselectedRec.getID();
			// A "dechoose" clears the pairings stored for the selected object and redraws its
			// cached related objects with none marked; it does nothing when no related objects are
			// cached. Any other command uses the cache or the handler, and hides the auxiliary
			// side when nothing is found.
			if (cmd.equals("dechoose")) {
				Map related = (Map) this.objCache.get(id);
				if (related != null) {
					this.objMap.remove(id);
					showRelated(id, related);
				}
			} else {
				if (this.shandler != null) {
					Map related = (Map) this.objCache.get(id);
					if (related == null) {
						related = this.shandler.findRelated(this.main.getID(), mselectedRec);
						if (related != null) {
							this.objCache.put(id, related);
						}
					}
					if (related != null) showRelated(id, related);
					else hideAux();
				}
			}
		}
	} else { //one of the aux viewers has been clicked
		// Pairs are kept against the highlighted main object, or against the selected one when
		// none is highlighted; a choose also selects that main object.
		HTMLObjectListViewer.Descriptor mrec = this.main.getHighlightedObject();
		if (mrec == null) mrec = mselectedRec;
		if (mrec != null) {
			HTMLObjectListViewer.Descriptor arec = source.getSelectedObject();
			Object mid = mrec.getID();
			Object aid = arec.getID();
			Collection objPairs = (Collection)this.objMap.get(mid);
			if (e.getActionCommand().equals("choose")) { //the object has been selected
				if (objPairs == null) {
					objPairs = new ArrayList();
					this.objMap.put(mid,objPairs);
					objPairs.add(aid);
				} else {
					// Duplicates are skipped, so each auxiliary ID appears at most once per main
					// object.
					if (!objPairs.contains(aid))
						objPairs.add(aid);
				}
				if (!this.main.isSelected(mid)) this.main.setSelectedObject(mid);
			} else { //the object has been de-selected
				if (objPairs != null) {
					objPairs.remove(aid);
				}
			}			
		}
	}
	if (mselectedRec != null) {
		fireObjectSelectedEvent(e);
	}
}

/**
 * Rebuilds the auxiliary side from related, which maps viewer ID to a collection of Descriptor
 * objects. Each descriptor is marked selected when objMap pairs its ID with id, and each viewer's
 * text position is reset to 0.
 */
private void showRelated(Object id, Map related) {
	this.clearAux();
	Iterator it = related.keySet().iterator();
	while (it.hasNext()) {
		Object vid = it.next();
		Collection objCol = (Collection) related.get(vid);
		HTMLObjectListViewer v = this.createAuxViewer(vid);
		Iterator oit = objCol.iterator();
		while (oit.hasNext()) {
			HTMLObjectListViewer.Descriptor rec = (HTMLObjectListViewer.Descriptor) oit.next();
			Collection selected = (Collection) this.objMap.get(id);
			boolean s = selected != null && selected.contains(rec.getID());
			v.add(rec, s);
		}
		v.setTextPos(0);
	}
	this.initAuxView();
	this.showAux(); //adjusts the host size later on the event thread
}

private HTMLObjectListViewer createAuxViewer(Object viewerID) {
	HTMLObjectListViewer v = new HTMLObjectListViewer(viewerID);
	v.registerListener(this);
	this.viewers.put(viewerID, v);
	return v;
}

public Map getSelectedObjects() {
	Map selected = new HashMap();
	HTMLObjectListViewer.Descriptor rec1 = this.main.getSelectedObject();
	// The main viewer's entry is put even when its selection is null, while auxiliary viewers only
	// add a non-null selection.
	selected.put(this.main.getID(),rec1);
	
	Iterator it = this.viewers.values().iterator();
	while (it.hasNext()) {
		HTMLObjectListViewer v = (HTMLObjectListViewer) it.next();
		HTMLObjectListViewer.Descriptor rec2 = v.getSelectedObject();
		if (rec2 != null)
			selected.put(v.getID(),rec2);
	}
	return selected.size() > 0? selected : null;
}

public Object[] getSelectedObjects(Object viewerID) {
	if (viewerID.equals(this.main.getID())) {
		return this.main.getSelectedObjects();
	} else {
		HTMLObjectListViewer v = (HTMLObjectListViewer) this.viewers.get(viewerID);
		return v.getSelectedObjects();
	}
}

private void fireObjectSelectedEvent(ActionEvent e) {
	Iterator it = this.listeners.iterator();
	while (it.hasNext()) {
		ActionListener l = (ActionListener) it.next();
		l.actionPerformed(e);
	}
}

}
