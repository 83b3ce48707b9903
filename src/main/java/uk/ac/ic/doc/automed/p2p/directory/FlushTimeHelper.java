/*
 * Periodically deletes directory peers that hold the configured flush status and are older than
 * the configured flush time. Before each run it polls the HoldTimeHelper it was given and waits
 * until that helper reports idle, so it does not remove peers while their status is still being
 * changed. It is created by a HoldTimeHelper and hands itself to a TimedThread built from the
 * shared udpThreadInterval setting. Its _isRunning flag is the state it exposes to the other
 * helpers.
 */
package uk.ac.ic.doc.automed.p2p.directory;

import java.sql.SQLException;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.util.DateUtil;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.queue.Job;
import uk.ac.ic.doc.automed.util.queue.JobHandler;
import uk.ac.ic.doc.automed.util.queue.Queue;
import uk.ac.ic.doc.automed.util.thread.Threadable;
import uk.ac.ic.doc.automed.util.thread.TimedThread;

public class FlushTimeHelper implements Threadable, JobHandler
{
	private Queue _msgQueue;
	private P2PDirectory _theDirectory;
	private TimedThread _process;
	private HoldTimeHelper _hoHelper;
	private boolean _isRunning;

	
	public FlushTimeHelper(Queue msgQueue, P2PDirectory directoryObj, HoldTimeHelper hoHelper) throws AutoMedException
	{
		_msgQueue = msgQueue;
		_theDirectory = directoryObj;
		_hoHelper = hoHelper;
		// The interval between runs comes from udpThreadInterval, the same setting all three timer
		// helpers read.
		int threadInterval = _theDirectory.getConfig().getIntProperty("udpThreadInterval", null);
		_process = new TimedThread("Peer flush-time process", threadInterval, this, true);
		_isRunning = true;
	}
	
	public boolean isRunning() { return _isRunning; }

	public boolean getReadyState() { return true; }
	
	public void runAction() throws AutoMedException
	{
		// before removing any peers, we check whether a hold-timer thread is still running
		while(_hoHelper.isRunning())
		{
			// This helper is marked idle while it waits. HoldTimeHelper.isRunning also reports
			// busy while its hello helper runs, so this loop waits for both.
			_isRunning = false;
			try
			{
				// Sleeps threadWaitTime milliseconds (default 50) between checks. An interrupt
				// only ends the sleep early, and the condition is then tested again.
				Thread.sleep(_theDirectory.getConfig().getIntProperty("threadWaitTime", "50"));
			} 
			catch(InterruptedException ite) {} 
		}
		
		_isRunning = true;
		
		String flushStatus = _theDirectory.getConfig().getProperty("psFlush", "null");
		// The configured value is in seconds and is multiplied before the string concatenation, so
		// flushTime 30 becomes "30000" milliseconds.
		String flushTime = 1000 * _theDirectory.getConfig().getIntProperty("flushTime", "null") + "";
		
		if (Debugger.atSectionDebugLevel(101, 8)) 
			Logger.debug("flush-timer", "runAction()",  "removing peers aging more than " + flushTime + " millisecs");

		try
		{
			long timeNow = DateUtil.getDateAsMillisecs();
			// The flush status, the current time and the maximum age are all passed as strings. A
			// SQLException is rethrown as an AutoMedException.
			_theDirectory.repository.removePeers(flushStatus, timeNow+"", flushTime);
		}		
		catch(SQLException sqle)
		{
			throw new AutoMedException("Failed to remove peers at flush-time ", sqle);
		}
		
		// Reached only on success. If removePeers throws, the flag stays true unless handleAction
		// clears it.
		_isRunning = false;
	}
	
	public void reset()
	{
		if(_process != null) _process.restartThread();
	}
	
	public void handleJob(Job job) throws AutoMedException 	{/* no job is received by this thread */}
	
	public void handleAction()
	{
		// This is the error hook: it prints the class to standard output and marks the helper
		// idle.
		System.out.println("Error in running thread " + getClass());
		_isRunning = false;
	}
}
