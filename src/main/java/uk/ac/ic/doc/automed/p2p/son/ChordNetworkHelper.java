package uk.ac.ic.doc.automed.p2p.son;

import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

public class ChordNetworkHelper  {
	
	/**
	 * Protected so that only subclasses can instantiate; everything else is static.
	 */
	protected ChordNetworkHelper(){}
	
	
	/**
	 * Host Instance starts a peer 
	 */
	public static SMRController startBootStrapHostInstance(String selfHost, int selfPort, Object pid, Properties nwkProps) throws SMRException{
		// No initial contact is set here, so nwkProps is passed through exactly as the caller gave
		// it.
		SMRController smr = SMRFactory.getSMRControllerInstance(
									SMRController.POL_BY_VALUE, 
									pid, 
									selfHost, 
									selfPort, 
									null, /* initialisers */ 
									nwkProps /* network properties */);
		return smr;		
	}
	

	/**
	 * Host Instance starts a peer 
	 */
	public static SMRController startHostInstance(String selfHost, int selfPort, Object pid, String initialContact, Properties nwkProps) throws SMRException{

		// Writes the contact into the caller's own Properties, so nwkProps must be non-null and
		// keeps that setting afterwards.
		if (initialContact != null){
			/* join the network through known peer. */
			nwkProps.setProperty("smr.initial.contact", initialContact);	
			
			SMRController smr = SMRFactory.getSMRControllerInstance(
										SMRController.POL_BY_VALUE,
										pid,  /* peer id */ 
										selfHost, /* local address */
										selfPort, 
										null, /* initialisers */ 
										nwkProps /* network properties */);
			
			return smr;
		}else{
			throw new SMRException("You must specify an initial contact for this host");
		}
		
	}
	

	/**
	 * Host Instance starts a peer 
	 */
	public static SMRController startQueryPeerInstance(String selfHost, int selfPort, Object pid, String initialContact, Properties nwkProps) throws SMRException{

		if (initialContact != null){
			/* join the network through known peer. */
			nwkProps.setProperty("smr.initial.contact", initialContact);	
			
			SMRController smr = SMRFactory.getSMRControllerInstance(
										SMRController.POL_BY_VALUE, 
										pid, 
										selfHost, 
										selfPort, 
										null, /* initialisers */ 
										nwkProps /* network properties */);			
			return smr;
		}else{
			throw new SMRException("You must specify an initial contact for this host");
		}
		
	}	

	/**
	 * Starts several nodes at the same local host
	 */
	public static void startVirtualPeers(String[] selfHosts, 
										int[] selfPorts, 
										Object[] pids, 
										String initialContact, 
										Properties nwkProps) throws SMRException{
		
		// Milliseconds to wait after each submission before starting the next peer.
		int threadDelay = 5000;
		
		// selfPorts, and pids when given, must be at least as long as selfHosts, because every
		// array is indexed by the same i.
		if (selfHosts != null && selfPorts != null){

			// Works on a copy so the caller's nwkProps is never modified.
			Properties props = new Properties();

			if (nwkProps != null){
				props.putAll(nwkProps);
			}

			if (initialContact != null){
				props.setProperty("smr.initial.contact", initialContact);			
			}

			// A single worker thread means peers are created one after another, never
			// concurrently.
			ExecutorService e = Executors.newSingleThreadExecutor();
			
			try {
				for (int i = 0; i < selfHosts.length; i++) {

					if (Debugger.atSectionDebugLevel(3, 5)){
						Logger.debug(ChordNetworkHelper.class.getSimpleName(), 
								"startVirtualPeers()", 
								"Starting Chord peer "+selfHosts[i]+":"+selfPorts[i]);
					}

					// From the second peer on, the first peer is the contact. For example, host
					// "h" with port 9000 gives "h:9000", and a non-positive port gives just "h".
					if ( i >= 1 && initialContact == null){
						/* if initial contact was not specified, use the first peer in the group */
						int port0 = -1;
						if (selfPorts.length > 0){
							port0 = (selfPorts[0]>0)? selfPorts[0]:-1;
						}
						props.setProperty("smr.initial.contact", 
										selfHosts[0]+ ((port0 > 0)?":"+port0:""));
					}

					// The loop variable is copied into a final local so the anonymous Callable can
					// capture it.
					final int j = i;
					/* start a new peer, in a new thread */
					e.submit(new Callable() {
							public Object call(){
								try {
									SMRController smr = new SMRControllerChord(
												(pids != null)?pids[j]:null, 
												selfHosts[j], 
												selfPorts[j], 
												null, 
												props);

									SMRFactory.displayStat(smr, System.out);
								} catch (SMRException ex) {
								
									// A failed peer is only printed, and the loop still starts the
									// rest.
									ex.printStackTrace();
								}
								return "";
							}
						});
				
					/* wait a bit before starting the next peer */
					Thread.sleep( threadDelay ) ;					
				
				}
			} catch (Exception ex) {
				
				ex.printStackTrace();				
			}

		}else {
			throw new SMRException("You must provide self hosts and ports");
		}
		
		
	}
	
	
}
