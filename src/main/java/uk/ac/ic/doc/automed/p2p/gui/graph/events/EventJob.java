/*
 * Wraps a GEvent as a queue job's profile, so queue handlers can read its tag.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph.events;

import uk.ac.ic.doc.automed.util.queue.Job;

public class EventJob  extends Job {

  public EventJob(GEvent eObj) {
	  super(eObj, null, null);
  }
  
  public int getTag() {
	  GEvent eventObj = (GEvent)getProfile();
	  return eventObj.getTag();
  }
}
