/*
 * Passes events between GUI code and application listeners through two queues. submitEvent records
 * the receiver under a tag and queues the event on guiQueue. The handler for that queue runs the
 * application listeners for the event's tag and stores their results in the job. When that result
 * is non-null, it passes the job on to appQueue, whose handler gives the event and result to every
 * receiver registered under that tag. submitEventAndWait skips both queues and runs the listeners
 * on the calling thread. Each listener map is guarded by synchronizing on the map itself.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph.events;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.util.queue.Job;
import uk.ac.ic.doc.automed.util.queue.JobHandler;
import uk.ac.ic.doc.automed.util.queue.Queue;
import uk.ac.ic.doc.automed.util.queue.QueueManager;

public class EventQueueManager {

	/**
	 * Passed to QueueManager.createQueue for each of the two queues.
	 */
	private static final int NUM_QUEUE_WORKERS = 2;
	
	private Queue guiQueue, appQueue;
	private JobHandler guiHandler, appHandler;
	
	private Map guiListeners, appListeners;
	
	public EventQueueManager() {
		guiListeners = new HashMap();
		appListeners = new HashMap();
		
		// The handler fed by guiQueue calls application listeners, and the one fed by appQueue
		// calls GUI receivers: each handler is named after its queue, not its target.
		guiHandler = new JobHandler() {
			public void handleJob(Job job) throws AutoMedException {
				notifyAppListeners((EventJob)job);
			}
		};
		appHandler = new JobHandler() {
			public void handleJob(Job job) throws AutoMedException {
				notifyGuiListeners((EventJob)job);
			}
		};
		
		guiQueue = QueueManager.createQueue(guiHandler, NUM_QUEUE_WORKERS);
		appQueue = QueueManager.createQueue(appHandler, NUM_QUEUE_WORKERS);
	}
	
	/**
	 * The receiver is stored under the tag argument, but delivery looks receivers up by the
	 * event's own tag, so it is reached only when the two are equal. Receivers stay registered
	 * until clear and also get the results of later events with that tag. A null receiver just
	 * queues the event.
	 */
	public void submitEvent(GEventReceiver receiver, int tag, GEvent eventObj) {
		Integer itag = new Integer(tag);
		synchronized(guiListeners) {
			List listeners = (List)guiListeners.get(itag);
			
			if(listeners == null) {
				listeners = new LinkedList();
				guiListeners.put(itag, listeners);
			}
			
			if(receiver != null && !listeners.contains(receiver))
				listeners.add(receiver);
		}
		
		guiQueue.addJob(new EventJob(eventObj));
	}
	
	/**
	 * The result is null with no listeners, the single result with one listener, and an Object[]
	 * in listener order with several.
	 */
	public Object submitEventAndWait(int tag, GEvent eventObj) {
		Object result = notifyAppListenersAndWait(new EventJob(eventObj));
		return result;
	}
	
	public void registerAppListener(int tag, GEventListener listener) {
		Integer itag = new Integer(tag);
		synchronized(appListeners) {
			List listeners = (List)appListeners.get(itag);
			
			if(listeners == null) {
				listeners = new LinkedList();
				appListeners.put(itag, listeners);
			}
			
			if(!listeners.contains(listener))
				listeners.add(listener);
		}
		
	}
	
	private void notifyAppListeners(EventJob job) {
		_notifyAppListeners(job);
		// A null result, from no listeners or from a single listener returning null, stops here
		// and no receiver is called.
		if(job.getDetails() != null)
			appQueue.addJob(job);
	}
	
	private Object notifyAppListenersAndWait(EventJob job) {
		_notifyAppListeners(job);
		return job.getDetails();
	}
	
	private void _notifyAppListeners(EventJob job) {
		int tag = job.getTag();
		GEvent event = (GEvent)job.getProfile();
		
		Integer itag = new Integer(tag);
		List listeners;
		synchronized(appListeners) {
			listeners = (List)appListeners.get(itag);
			// Listeners are copied under the lock and called outside it, so registrations made
			// during the callbacks do not change the list being looped over.
			if(listeners != null)
				listeners = new LinkedList(listeners);
		}
		List results = new LinkedList();
		
		if(listeners != null) {
			for(int i=0; i<listeners.size(); i++) {
				Object result = ((GEventListener)listeners.get(i)).handleEvent(event);
				results.add(result);
			}
		}
		// For example, two listeners returning "a" and null give Object[]{"a", null}, which is
		// non-null and is forwarded to receivers.
		if(results.size() > 0) {
			if(results.size() > 1)
				job.setDetails(results.toArray(new Object[results.size()]));
			else
				job.setDetails(results.get(0));
		}
	}
	
	private void notifyGuiListeners(EventJob job) {
		int tag = job.getTag();
		GEvent event = (GEvent)job.getProfile();
		Object result = job.getDetails();
		
		Integer itag = new Integer(tag);
		List listeners;
		synchronized(guiListeners) {
			listeners = (List)guiListeners.get(itag);
			if(listeners != null)
				listeners = new LinkedList(listeners);
		}
		
		if(listeners != null) {
			for(int i=0; i < listeners.size(); i++)
				((GEventReceiver)listeners.get(i)).processResult(event, result);
		}
	}
	
	/**
	 * Empties both listener maps, then both queues.
	 */
	protected void clear() {
		synchronized(appListeners) {
			appListeners.clear();
		}
		synchronized(guiListeners) {
			guiListeners.clear();
		}
		
		appQueue.clear();
		guiQueue.clear();
	}
	
}
