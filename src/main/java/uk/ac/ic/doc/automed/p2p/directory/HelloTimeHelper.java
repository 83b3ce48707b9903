/*
 * Periodically moves peers that have stayed in the active status longer than keepAliveTime into
 * the inactive status. The first successful run also creates the HoldTimeHelper and passes it this
 * helper, so that helper can poll this one's _isRunning flag before it demotes inactive peers
 * further. Runs are driven by a TimedThread built from the udpThreadInterval setting.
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

public class HelloTimeHelper implements Threadable, JobHandler
{
	private Queue _msgQueue;
	private P2PDirectory _theDirectory;
	/**
	 * Created lazily by setHoldTimer and then kept, so each hello helper builds at most one hold
	 * helper.
	 */
	private HoldTimeHelper _hotHelper;
	private TimedThread _process;
	private boolean _isRunning;
	
	public HelloTimeHelper(Queue msgQueue, P2PDirectory directoryObj) throws AutoMedException
	{
		_msgQueue = msgQueue;
		_theDirectory = directoryObj;
		int threadInterval = _theDirectory.getConfig().getIntProperty("udpThreadInterval", null);
		_process = new TimedThread("Peer inactive-time process", threadInterval, this, true);
		_isRunning = true;
	}
	
	public boolean isRunning() { return _isRunning; }

	public boolean getReadyState() { return true; }
	
	public void runAction() throws AutoMedException
	{
		String activeStatus = _theDirectory.getConfig().getProperty("psActive", "null");
		String inActiveStatus = _theDirectory.getConfig().getProperty("psInactive", "null");
		// keepAliveTime in seconds becomes a millisecond string: 5 gives "5000", and the default 0
		// gives "0".
		String helloTime = 1000 * _theDirectory.getConfig().getIntProperty("keepAliveTime", "0") + "";
		
		// Set busy before the update, so the hold helper, which polls this flag, waits instead of
		// running at the same time.
		_isRunning = true;
		
		if (Debugger.atSectionDebugLevel(101, 8)) 
			Logger.debug("hello-timer", "runAction()",  "updating peer status aging more than " + helloTime + " millisecs");

		try
		{
			long timeNow = DateUtil.getDateAsMillisecs();
			_theDirectory.repository.updatePeersStatus(activeStatus, inActiveStatus, timeNow+"", helloTime);
			// Called after every successful update, but it builds the hold helper only the first
			// time. A failed update skips this call.
			setHoldTimer();
		}		
		catch(SQLException sqle)
		{
			throw new AutoMedException("Failed to update inactive peers at hold-time ", sqle);
		}
		
		_isRunning = false;
	}

	private void setHoldTimer() throws AutoMedException 
	{
		// Passing this lets the hold helper wait on this helper's running state and report it as
		// well.
		if(_hotHelper == null) _hotHelper = new HoldTimeHelper(_msgQueue, _theDirectory, this);
	}
	
	public void reset()
	{
		if(_process != null) _process.restartThread();
	}
	
	public void handleJob(Job job) throws AutoMedException 	{/* no job is received by this thread */}
	
	public void handleAction()
	{
		System.out.println("Error in running thread " + getClass());
		_isRunning = false;
	}
}
