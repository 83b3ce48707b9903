package uk.ac.ic.doc.automed.p2p.son;

import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

public class PGridNetworkHelper  {
	
	protected PGridNetworkHelper(){}
	
	
	/**
	 * Never returns; the sleep loop keeps the peer alive.
	 */
	public static void startBootStrapHostInstance(int pid, int localPort){
		/* Start a Pgrid peer, as in Existent P-Grid */
		SMRControllerPGrid.getInstance(pid, localPort, null, null);
		while (true){
			try {
				Thread.sleep(1000000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Host Instance starts a peer 
	 */
	public static void startVirtualHost(int pid, int localPort){		
		/* Start a Pgrid peer, as in Existent P-Grid */
		SMRControllerPGrid.getInstance(pid, localPort, null, null);
		while (true){
			try {
					Thread.sleep(1000000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Host Instance starts a peer 
	 */
	public static SMRControllerPGrid startQueryPeerInstance(int pid, int localPort){		
		/* Start a Pgrid peer, as in Existent P-Grid */
		SMRControllerPGrid smr = SMRControllerPGrid.getInstance(pid, localPort, null, null);
		return smr;
	}


	/**
	 * Starts several nodes at the same local host
	 */
	public static void startVirtualPeers(int baseid, int peerNumbers, int basePort){		
		
		int threadDelay = 5000;
		
		for ( int i=0; i < peerNumbers; i++){
			// For example, baseid 10 and basePort 4000 give pid 12 and port 4002 for i = 2.
			final int pid = baseid+i;
			final int port = basePort+i;

			if (Debugger.atSectionDebugLevel(3, 5)){
				Logger.debug(PGridNetworkHelper.class.getSimpleName(), 
						"startVirtualPeers()", 
						"Starting PGrid peer "+pid);
			}

			/* start a virtual peer in a new thread */
			if ( i > 1){
				try {
					/* wait a bit before starting the next peer */
					Thread.sleep(threadDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Each peer gets its own thread because startVirtualHost never returns.
			Thread newThread = new Thread(){
				public void run(){
					startVirtualHost(pid, port);
				}
			}; newThread.start(); 
		}
		
	}
	
}
