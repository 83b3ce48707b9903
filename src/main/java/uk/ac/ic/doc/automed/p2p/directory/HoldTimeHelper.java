/*
 * Periodically moves peers that have stayed in the inactive status longer than holdTime into the
 * flush status. Each run first waits until the HelloTimeHelper that created it reports idle, then
 * updates the statuses. On its first success it creates the FlushTimeHelper and passes it this
 * helper, so that the flush run waits in turn. Each step waits before it starts: hold waits while
 * hello reports running, and flush waits while hold or hello reports running. The steps coordinate
 * by polling these flags.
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

public class HoldTimeHelper implements Threadable, JobHandler
{
	private Queue _msgQueue;
	private P2PDirectory _theDirectory;
	private FlushTimeHelper _flHelper;
	private HelloTimeHelper _heHelper;
	private TimedThread _process;
	private boolean _isRunning;
	
	public HoldTimeHelper(Queue msgQueue, P2PDirectory directoryObj, HelloTimeHelper heHelper) throws AutoMedException
	{
		_msgQueue = msgQueue;
		_theDirectory = directoryObj;
		_heHelper = heHelper;
		int threadInterval = _theDirectory.getConfig().getIntProperty("udpThreadInterval", null);
		_process = new TimedThread("Peer hold-time process", threadInterval, this, true);
		_isRunning = true;
	}
	
	/**
	 * Combines both flags, so the flush helper, which polls this method, also waits while the
	 * hello helper is busy.
	 */
	public boolean isRunning() { return _isRunning || _heHelper.isRunning(); }

	public boolean getReadyState() { return true; }
	
	public void runAction() throws AutoMedException
	{
		// before updating any peers, we check whether a inactive-timer thread is still running
		while(_heHelper.isRunning())
		{
			// Reported idle while waiting, but isRunning still checks the hello helper, so callers
			// see busy during this loop anyway.
			_isRunning = false;
			try
			{
				// Sleeps threadWaitTime milliseconds (default 50) per check, and an interrupt only
				// shortens one sleep.
				Thread.sleep(_theDirectory.getConfig().getIntProperty("threadWaitTime", "50"));
			} 
			catch(InterruptedException ite) {} 
		}
		
		_isRunning = true;
		
		String inActiveStatus = _theDirectory.getConfig().getProperty("psInactive", "null");
		String flushStatus = _theDirectory.getConfig().getProperty("psFlush", "null");
		// holdTime in seconds times 1000, as text: 60 gives "60000".
		String holdTime = 1000 * _theDirectory.getConfig().getIntProperty("holdTime", "null") + "";

		if (Debugger.atSectionDebugLevel(101, 8)) 
			Logger.debug("hold-timer", "runAction()",  "updating peer status aging more than " + holdTime + " millisecs");

		try
		{
			long timeNow = DateUtil.getDateAsMillisecs();
			// Passes the inactive status, the flush status, the current time and holdTime as
			// strings. The flush status is the one FlushTimeHelper later removes.
			_theDirectory.repository.updatePeersStatus(inActiveStatus, flushStatus, timeNow+"", holdTime);
			setFlushTimer();
		}		
		catch(SQLException sqle)
		{
			throw new AutoMedException("Failed to update inactive peers at hold-time ", sqle);
		}
		
		_isRunning = false;
	}
	
	public void reset()
	{
		if(_process != null) _process.restartThread();
	}


	private void setFlushTimer() throws AutoMedException
	{
		// Built only once, on the first successful run. It receives this helper so its wait loop
		// can poll isRunning.
		if(_flHelper == null) _flHelper = new FlushTimeHelper(_msgQueue, _theDirectory, this);
	}
	
	public void handleJob(Job job) throws AutoMedException 	{/* no job is received by this thread */}
	
	public void handleAction()
	{
		System.out.println("Error in running thread " + getClass());
		_isRunning = false;
	}
}
