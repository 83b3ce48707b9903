/*
 * Extends a Chord-style routing algorithm with one extra finger table per higher domain level,
 * alongside the inherited finger table and successor list. join fills the successor list and
 * resumes background maintenance. joinDomain records domain-level neighbours and builds the
 * per-level tables through updateDomainHierarchy, which asks a proxy node for successors and fills
 * each table with remote find-successor requests. ReqFindSuccessorMessageHandler answers those
 * requests, either from a level's own finger table or by forwarding them along the successor list.
 * Stabilizer, DomainStabilizer and FingerTableFixer run either as daemon threads or as Timer tasks
 * that reschedule themselves, and they share fingerTableList, routingState and the inherited
 * routing tables.
 */
package uk.ac.ic.doc.automed.p2p.routing;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;

import ow.id.ID;
import ow.id.IDAddressPair;
import ow.messaging.Message;
import ow.messaging.MessageHandler;
import ow.messaging.MessagingAddress;
import ow.routing.RoutingAlgorithmConfiguration;
import ow.routing.RoutingHop;
import ow.routing.RoutingResult;
import ow.routing.RoutingService;
import ow.routing.chord.AbstractChord;
import ow.routing.chord.FingerTable;
import ow.routing.linearwalker.LinearWalker;
import ow.util.ClockJumpAwareSystem;
import ow.util.HTMLUtil;
import ow.util.Timer;

import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.DomainNameException;
import uk.ac.ic.doc.automed.p2p.naming.DomainName;
import uk.ac.ic.doc.automed.p2p.son.dht.messaging.Tag;
import uk.ac.ic.doc.automed.p2p.state.DHTRoutingState;
import uk.ac.ic.doc.automed.p2p.state.StateChangedException;

/**
 * Multiple level finger tables and a single set of successor list (= leaf set in
 * Pastry's term).
 *
 */
public class Cresendo extends AbstractChord {

	/**
	 * Holds the constructor argument cast to CresendoConfiguration, so every setting read below
	 * comes from that subtype.
	 */
	private CresendoConfiguration config;
	private DHTRoutingState routingState;
	/**
	 * Per-level finger tables, appended in the order updateDomainHierarchy receives successors;
	 * getFingerTable reads level n at index n-1.
	 */
	private List fingerTableList;
	private IDAddressPair initialContact;
	/**
	 * Count of domain levels above this node's own domain; the find-successor handler expands "*"
	 * into the levels 1 through this count.
	 */
	private int numberOfHigherDomainLevels;
	/**
	 * Set by joinDomain and read by DomainStabilizer; it stays null until joinDomain is called,
	 * and DomainStabilizer skips the domain update while it is null.
	 */
	private MessagingAddress[] domainLevelNeighbours;
	
	/**
	 * Non-null only while a fixer thread started in thread mode is running; stopFingerTableFixer
	 * clears it so a later resume can start a new thread.
	 */
	private Thread fingerTableFixerThread;

	/**
	 * Fails with InvalidAlgorithmParameterException when the configuration is of another type,
	 * when the initial routing state cannot be set, or when the domain and network names from the
	 * global AppToolKit configuration cannot be parsed.
	 */
	protected Cresendo(RoutingAlgorithmConfiguration config, RoutingService routingSvc) 
    	throws InvalidAlgorithmParameterException {
		super(config, routingSvc);
		try {
			this.config = (CresendoConfiguration)config;
			this.routingState = new DHTRoutingState();
			this.routingState.changePeerState(0);
		
			String domainName = AppToolKit.getConfig().getDomain();
			String networkName = AppToolKit.getConfig().getNetworkName();
			DomainName domain = new DomainName(networkName, domainName);
			numberOfHigherDomainLevels = domain.getNumberOfHigherLevels();
			
			fingerTableList = new LinkedList();
		} catch (ClassCastException e) {
			throw new InvalidAlgorithmParameterException("The given config is not ChordConfiguration.");
		} catch (StateChangedException e) {
			throw new InvalidAlgorithmParameterException("Could not initialise the routing state");
        } catch (DomainNameException e) {
            throw new InvalidAlgorithmParameterException("Could not parse domain name ");
		}
	}

	/**
	 * The first neighbour becomes the initial contact, so an empty array throws
	 * ArrayIndexOutOfBoundsException before any joining happens.
	 */
	public void join(IDAddressPair[] neighbors) {
		initialContact = neighbors[0];

		// In aggressive mode the neighbours are tried in order and the loop stops at the first one
		// whose connection succeeds; if every one fails, the successor list gets nothing from this
		// step.
		if (config.getAggressiveJoiningMode()) {
			// aggressively set successors, using the first neighbour that can be reached
			boolean succeed = false;
			// A neighbour that throws IOException is passed over and the next one is tried.
			for (IDAddressPair succ : neighbors) {
				try {
					connectToSuccessorList(succ);
					succeed = true;
					break;
				} catch (IOException e) {
				}
			}
		} else {
			// passively set successors
			successorList.addAll(neighbors);
		}

		// A failure to advance the routing state is ignored, so resume and the maintenance tasks
		// start in any case.
		try {
			routingState.changePeerState(15);
		} catch (Exception e) {}
		resume();
    }

	/**
	 * The Cresendo's specific join method for domain levels.
	 * @param domainLevelNeighbours
	 */
	public void joinDomain(MessagingAddress[] domainLevelNeighbours) {
		// The array is kept even in passive mode so that DomainStabilizer can build the domain
		// tables later on its own schedule.
		this.domainLevelNeighbours = domainLevelNeighbours;
		if (config.getAggressiveJoiningMode()) {
			// aggressively update the hierarchy, using the first neighbour that can be reached
			boolean succeed = false;
			for (MessagingAddress succ : domainLevelNeighbours) {
				try {
					updateDomainHierarchy(succ);
					succeed = true;
					break;
				} catch (DomainUpdateException e) {
					logger.log(Level.WARNING, "updateDomainHierarchy() failed", e);
				}
			}
		}
		try {
			routingState.changePeerState(15);
		} catch (Exception e) {}
		// In aggressive mode startDomainStabilizer returns at once, so the one-off update
		// attempted above is the only domain update made.
		startDomainStabilizer();
    }

	/**
	 * Thread mode shares stabilizerThread with startStabilizer, so whichever of the two creates
	 * the thread first wins and later calls start nothing; in Timer mode each call schedules
	 * another task.
	 */
	protected synchronized void startDomainStabilizer() {
		
		if (config.getAggressiveJoiningMode()) {
			return;
		}

		Runnable r = new DomainStabilizer();
		suspended = false;
		if (config.getUseTimerInsteadOfThread()) {
			Timer.getSingletonTimer().schedule(r, System.currentTimeMillis(), true);
		} else {
			if (stabilizerThread == null) {
				stabilizerThread =  new Thread(r);
				stabilizerThread.setName("Stabilizer on " + selfIDAddress.getAddress());
				stabilizerThread.setDaemon(true);
				stabilizerThread.start();
			}
		}
	}
	
	/**
	 * @param proxyNode
	 * @throws DomainUpdateException
	 */
	protected void updateDomainHierarchy(MessagingAddress proxyNode) throws DomainUpdateException {
		// Asks the proxy for this node's own ID with the level list "*", so the reply holds at
		// most one successor per higher domain level.
		ID myID = this.selfIDAddress.getID();
		IDAddressPair[] domSuccessors = null;
		try {
			System.out.println("Cresendo: find successor via proxy " + proxyNode);
			domSuccessors = findSuccessorByProxy(proxyNode, myID, new String[] {"*"});
			System.out.println("-> successors: " + domSuccessors);
			// A null result means the proxy address was null or the reply carried no contents.
			if (domSuccessors == null) {
				throw new DomainUpdateException("Could not find any successors for " + selfIDAddress + " via node " + proxyNode);
			}
			// Each returned successor gets a fresh finger table built by querying through that
			// successor, and is then contacted so that its predecessor can update this node's
			// predecessor and successor list.
			for (int i=0; i<domSuccessors.length; i++) {
				IDAddressPair succ = domSuccessors[i];
				FingerTable ft = new FingerTable(config.getIDSizeInByte(), this, selfIDAddress, config.getAggressiveJoiningMode());
				initDomainFingerTable(succ.getAddress(), ft);
				fingerTableList.add(ft);
				
				System.out.println("Initialised a new finger table: \n" + ft.toString());
				
				updatePredecessor(succ);			
			}
		} catch (FindSuccessorException e) {
			// Either failure aborts the remaining successors, but tables already appended to
			// fingerTableList stay there.
			throw new DomainUpdateException("Failed to find successors", e);
		} catch (IOException e) {
			throw new DomainUpdateException("Failed to update predecessors", e);
		}
	}
	
	private void initDomainFingerTable(MessagingAddress domainSuccessor, FingerTable ft) throws FindSuccessorException {
		ID myID = this.selfIDAddress.getID();
		// Requires a non-empty successor list, because entries are kept only when their ID is
		// below this node's first successor's ID.
		IDAddressPair mySuccessor = successorList.first();
		
		int idSizeInByte = config.getIDSizeInByte();
		// Finger 1 starts at myID + 1 (2^0). Finger i+1 starts at myID + 2^i, converted to an ID
		// of idSizeInByte bytes.
		BigInteger distance = BigInteger.ONE.shiftLeft(0);
        BigInteger finger1Start = myID.toBigInteger().add(distance);
        ID finger1Edge = ID.getID(finger1Start, idSizeInByte);
		IDAddressPair[] nodes = findSuccessorByProxy(domainSuccessor, finger1Edge, null);
		if (nodes != null && nodes.length > 0) {
			IDAddressPair finger1Node = nodes[0];
			// IDs are compared in plain order, not around the ring; a first finger at or past the
			// own successor is not stored, but it still seeds prevID below.
			if (finger1Node.getID().compareTo(mySuccessor.getID()) < 0) {
		        ft.put(finger1Node, 1);
			}
        
	        ID prevID = finger1Node.getID();
	        IDAddressPair prevNode = finger1Node;
	        
	        // start from i=1 as i=0 is actually the same as the successor.
	        for (int i = 1; i <= idSizeInBit - 1; i++) {
	            distance = BigInteger.ONE.shiftLeft(i);
	            BigInteger fingerStart = myID.toBigInteger().add(distance);
	            ID fingerEdge = ID.getID(fingerStart, idSizeInByte);
	            if (fingerEdge.compareTo(myID) >= 0 && fingerEdge.compareTo(prevID) < 0) {
	                // If the interval starting from finger edge and ending at myID includes one the fetched node, insert it.
	                ft.put(prevNode, i + 1);
	            }
	            else {
		    		// Only a node that is stored becomes the new prevID, so a rejected node does
		    		// not change the reuse interval for later edges.
		    		nodes = findSuccessorByProxy(domainSuccessor, fingerEdge, null);
		    		if (nodes != null && nodes.length > 0) {
			    		IDAddressPair fingerNode = nodes[0];
	                	// Only put entries that lie before my own successor.
	                	if (fingerNode.getID().compareTo(mySuccessor.getID()) < 0) {
	                		ft.put(fingerNode, i + 1);
	                		prevID = fingerNode.getID();
	                		prevNode = fingerNode;
	                	}
		    		}
	            }
	        }
		}
    }
	
	private void updatePredecessor(IDAddressPair targetNode) throws IOException {
		// Now informs the domain successor and fetch its predecessor. 
		boolean forceSuccToSetPred = true;
		// Forces the target to adopt this node as its predecessor and returns the target's
		// previous predecessor, if any.
		IDAddressPair predOfSucc = connectToSuccessor(targetNode, forceSuccToSetPred);
		if (predOfSucc != null) {
			synchronized (this) {
				// The node returned by the target replaces the current predecessor only when
				// towardSelfComparator orders it before it; the lock keeps this compare-and-set
				// from interleaving with other synchronized updates.
				if (towardSelfComparator.compare(predOfSucc, this.predecessor) < 0 ) {
					this.predecessor = predOfSucc;
				}
			}
			// The returned node is also offered to the successor list whether or not it became the
			// predecessor.
			successorList.add(predOfSucc);
		}
	}
	
    private synchronized void startFingerTableFixer() {
         
        // Finger fixing is off entirely when the configuration disables it; in that case resume
        // starts only the stabilizers.
        if (!config.getDoFixFingers()) return;

        Runnable r = new FingerTableFixer();
        if (config.getUseTimerInsteadOfThread()) {
            Timer.getSingletonTimer().schedule(r, System.currentTimeMillis(), true);
        }
        else {
            if (fingerTableFixerThread == null) {
                fingerTableFixerThread =  new Thread(r);
                fingerTableFixerThread.setName("FingerTableFixer on " + selfIDAddress.getAddress());
                fingerTableFixerThread.setDaemon(true);
                fingerTableFixerThread.start();
            }
        }
    }

    /**
     * In Timer mode no thread is stored, so nothing is interrupted here; a scheduled fixer stops
     * on its next run when it sees the stopped or suspended flag.
     */
    private synchronized void stopFingerTableFixer() {
        if (fingerTableFixerThread != null) {
            fingerTableFixerThread.interrupt();
            fingerTableFixerThread = null;
        }
    }

    /**
     * Runs the inherited shutdown first and then interrupts the fixer thread.
     */
    public synchronized void stop() {
        logger.log(Level.INFO, "Chord#stop() called.");
        super.stop();
        stopFingerTableFixer();
    }

    public synchronized void suspend() {
        super.suspend();
        stopFingerTableFixer();
    }

    /**
     * Inherited resume runs first, then the domain stabilizer, then the finger fixer, each guarded
     * by its own mode checks.
     */
    public synchronized void resume() {
        super.resume();
        startDomainStabilizer();
        startFingerTableFixer();
    }
    
    protected synchronized void startStabilizer() {
        // In aggressive mode no periodic successor stabilization is started.
        if (config.getAggressiveJoiningMode()) return;

        Runnable r = new Stabilizer();
        if (config.getUseTimerInsteadOfThread()) {
            Timer.getSingletonTimer().schedule(r, System.currentTimeMillis(), true);
        }
        else {
            if (stabilizerThread == null) {
                stabilizerThread =  new Thread(r);
                stabilizerThread.setName("Stabilizer on " + selfIDAddress.getAddress());
                stabilizerThread.setDaemon(true);
                stabilizerThread.start();
            }
        }
    }

    public void prepareHandlers() {
		// Registers the inherited handlers first, then adds the connect handler and the
		// find-successor handler under their message tags.
		super.prepareHandlers(true);
		MessageHandler handler = new Cresendo.ReqConnectMessageHandler();
		runtime.addMessageHandler(Tag.REQ_CONNECT.getNumber(), handler);
		
		MessageHandler findSuccessorHandler = new ReqFindSuccessorMessageHandler();
		runtime.addMessageHandler(Tag.REQ_FIND_SUCCESSOR.getNumber(), findSuccessorHandler);
    }

    /**
     * Chord's ReqConnectMessageHandler needs to be reimplemented as inner class becasue
     * it is inner class of Chord.
     *
     */
	class ReqConnectMessageHandler extends AbstractChord.ReqConnectMessageHandler {
        ReqConnectMessageHandler() {
        	super();
        }
    }
	
	/**
	 * Until the domain-level routing tables are built, periodically updates the
	 * domain hierarchy through the first domain-level neighbour.
	 */
	protected class DomainStabilizer extends Stabilizer {
		/**
		 * Domain updates are retried every 60 seconds.
		 */
		private long sleepPeriod = 60 * 1000;
		protected DomainStabilizer() {
			super();
		}
		
		public void run() {
			try {
				while (true) {
					if (stopped || suspended) {
						return;
					}

					try {
						// Runs only while the routing state is below 16; the first successful
						// update moves the state to 16, so later passes only sleep or reschedule.
						if (routingState.getPeerState() < 16)
						if (domainLevelNeighbours != null) {
							// Only the first domain-level neighbour is used; if it fails, the
							// state is not advanced and the same neighbour is tried again next
							// period.
							for (MessagingAddress succ : domainLevelNeighbours) {
								updateDomainHierarchy(succ);
								break;
							}
							routingState.changePeerState(16);
						}
					} catch (DomainUpdateException e) {
						logger.log(Level.WARNING, "updateDomainHierarchy() failed.", e);
						System.out.println("Cresendo: error updating domain hierarchy: ");
						e.printStackTrace();
					} catch (StateChangedException e) {}
					
					if (! config.getUseTimerInsteadOfThread()) {
						ClockJumpAwareSystem.sleep(sleepPeriod);
					} else {
						// In Timer mode each run does one pass and schedules the next run
						// sleepPeriod from now.
						Timer.getSingletonTimer().schedule(this, System.currentTimeMillis() + sleepPeriod, true);
						break;
					}
				}
			} catch (InterruptedException e) {
				logger.log(Level.WARNING, "Stabilizer interrupted and die.", e);
			}
		}
	};
		
	protected class Stabilizer extends LinearWalker.Stabilizer {
		protected Stabilizer() {
			(Cresendo.this).super();
		}
		
        // 'while' loop replaced with 'if' in Timer
        public void run() {
            boolean successorChanged = false;
            try {
                while (true) {
                    if (stopped || suspended) {
                        return;
                    }

                    try {
                        // Passing null refreshes the existing successor list instead of connecting
                        // to a new node; the result sets the length of the next sleep.
                        successorChanged = connectToSuccessorList(null);
                    } catch (IOException e) {
                        logger.log(Level.WARNING, "connectToSuccessor() failed.", e);
                    }

                    // updatePredecessorFreq counts passes down, so the predecessor is refreshed
                    // once every configured number of passes.
                    if (--updatePredecessorFreq <= 0) {
                        updatePredecessorFreq = config.getUpdatePredecessorFreq();
                        updatePredecessor();
                    }            
                    sleep(successorChanged);
                    // In Timer mode only one pass is made per run.
                    if (! config.getUseTimerInsteadOfThread()) {
                        continue;
                    }
                    else {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                logger.log(Level.WARNING, "Stabilizer interrupted and die.", e);
            }
        }
    };

	private final class FingerTableFixer implements Runnable {
		public final static boolean OPTIMIZE = false;
		
		private Random rnd;
		
		public FingerTableFixer() {
			rnd = new Random();
		}
		
		public void run() {
			boolean updated = true;
			try {
				// In thread mode the first pass waits half the minimum interval.
				if (! config.getUseTimerInsteadOfThread()) {
					// sleep fixFingersMinInterval / 2
					ClockJumpAwareSystem.sleep((long)(config.getFixFingersMinInterval() * 0.5));
				}
				
				while (true) {
					if (stopped || suspended) {
						return;
					}
					
					// generate a finger edge distance: either a random number in the ID space
					// or a power of two with a randomly selected bit position.
					BigInteger fingerEdgeDistance;
					// With the configured probability the distance is uniform in [0, 2^m);
					// otherwise i is in [2, m], giving a power of two from 2 to 2^(m-1). With m =
					// 160, nextInt(159) + 2 yields 2 to 160, so distances run from 2^1 to 2^159.
					if (rnd.nextDouble() < config.getProbProportionalToIDSpace()) {
						fingerEdgeDistance = new BigInteger(idSizeInBit, rnd);
					}
					else {
						int i = rnd.nextInt(idSizeInBit - 1) + 2;
						fingerEdgeDistance = BigInteger.ONE.shiftLeft(i - 1);
					}
					
		            BigInteger fingerStartBigInteger = selfIDAddress.getID().toBigInteger().add(fingerEdgeDistance);
		            ID fingerEdge = ID.getID(fingerStartBigInteger, config.getIDSizeInByte());
					
					// Routes toward the edge ID, and the hops on the way become finger candidates.
					RoutingResult res = runtime.routeToRootNode(fingerEdge, 1);
					// RootNode is where the node with the finger edge as its ID should be located in the ID space. 
					RoutingHop[] route = res.getRoute();
                    IDAddressPair rootNode = route[route.length-1].getIDAddressPair();
					
                    // Every hop except index 0 and except this node itself is offered to both the
                    // finger table and the successor list.
                    for (int i=route.length-1; i>0; i--) {
                		IDAddressPair node = route[i].getIDAddressPair();
                		if (selfIDAddress.getID().equals(node.getID())) {
                			continue;
                		}
                		updated |= fingerTable.put(node);
                		successorList.add(node);
                	}
                    
                    if (updated) {
    		            logger.log(Level.INFO, "An entry incorporated to finger table: " + rootNode);
                    }
                    sleep();
					if (! config.getUseTimerInsteadOfThread()) {
						continue;
					}
					else {
						break;
					}
				}
			} catch (InterruptedException e) {
				logger.log(Level.WARNING, "FingerTableFixer interrupted and die.", e);
			}
		}
		
		private void sleep() throws InterruptedException {
			long interval = config.getFixFingersMinInterval();
			
			long minInterval = config.getFixFingersMinInterval();
			long maxInterval = config.getFixFingersMaxInterval();
			// The wait grows as the finger table fills: 0 distinct entries give the minimum
			// interval and m entries give the maximum. Example: m = 160 and 12 entries give log 13
			// / log 161, which is about 0.505, so the wait lies about halfway between the two.
			int numFingers = fingerTable.numOfDifferentEntries();
			
			// log(1 + numFingers)/log(1 + m) varies from 0 to 1.
			double ratio = Math.log(1 + numFingers) / Math.log(idSizeInBit + 1);
			
			interval = minInterval + (long)((maxInterval - minInterval) * ratio); 
			
			double playRatio = config.getFixFingersIntervalPlayRatio();
			// Scales the interval by a factor drawn uniformly from [1 - play, 1 + play); a play
			// ratio of 0.5 yields a factor between 0.5 and 1.5.
			double intervalRatio = (1 - playRatio) + (playRatio * 2.0 * rnd.nextDouble());
			long sleepPeriod = (long)(interval * intervalRatio);

            if (config.getUseTimerInsteadOfThread()) {
                Timer.getSingletonTimer().schedule(this, 
                		System.currentTimeMillis() + sleepPeriod, true);
            }
            else {
                ClockJumpAwareSystem.sleep(sleepPeriod);
            }
		}
	}
	
	/**
	 * Answers find-successor requests, optionally per domain level.
	 */
	public class ReqFindSuccessorMessageHandler implements MessageHandler {
		/**
		 * Reads the target ID from contents[0] and an optional level list from contents[1]; the
		 * levels are decimal strings, so a non-numeric one throws NumberFormatException, which
		 * this method does not catch.
		 */
		public Message process(Message msg) {
			Serializable[] contents = msg.getContents();
			ID targetID = (ID)contents[0];
			String[] domainLevelsFromCurrent = null;
			List successors = new LinkedList();
			if (contents.length > 1) {
				domainLevelsFromCurrent = (String[]) contents[1];
			}

			try {
				if (domainLevelsFromCurrent != null) {
					String[] levels = null;
					
					// Only the first element is checked for "*", which then replaces the whole
					// list with the levels 1 through numberOfHigherDomainLevels.
					if (domainLevelsFromCurrent[0].equals("*")) {
						// "*" represents all higher domain levels.
						levels = new String[numberOfHigherDomainLevels];
						for (int i=1; i<=numberOfHigherDomainLevels; i++) {
							levels[i-1] = i + "";
						}
					} else {
						levels = domainLevelsFromCurrent;
					}

					for (int i=0; i<levels.length; i++) {
						int level = Integer.parseInt(levels[i]);
						IDAddressPair succ = null;
						// With a usable table for the level, the query goes to that table's entry
						// 0 without levels; without one, the single-level request goes to this
						// node's first successor, so it travels along successors until some node
						// holds that table.
						FingerTable ft = getFingerTable(level);
						if (ft != null) {
							IDAddressPair levelSuccessor = ft.get(0);
							IDAddressPair[] resSuccessors = findSuccessorByProxy(levelSuccessor.getAddress(), targetID, null);
							if (resSuccessors != null && resSuccessors.length > 0) {
								succ = resSuccessors[0];
							}
						} else {
							IDAddressPair mySuccessor = successorList.first();
							IDAddressPair[] resSuccessorArray = findSuccessorByProxy(mySuccessor.getAddress(), targetID, new String[] {level+""});
							if (resSuccessorArray != null && resSuccessorArray.length > 0) {
								succ = resSuccessorArray[0];
							}
						}

						// Levels that produce no answer are left out, so the reply can be shorter
						// than the list of requested levels.
						if (succ != null) {
							successors.add(succ);
						}
					}
				} else {
					// Without a level list the target is resolved by ordinary routing in the
					// inherited tables.
					IDAddressPair succ = findSuccessor(targetID);
					if (succ != null) {
						successors.add(succ);
					}
				}
			} catch (FindSuccessorException e) {
				// A failure stops the remaining levels, but successors already gathered are still
				// returned.
				logger.log(Level.WARNING, "Failed to find successor for ID " + targetID, e);
			}
			
			if (successors.size() == 0) {
				logger.log(Level.WARNING, "Could not find any successors for ID " + targetID);
			}

			// A reply is always sent, even when it is empty.
			IDAddressPair[] successorArray = new IDAddressPair[successors.size()];
			successors.toArray(successorArray);
			Message repMsg = CresendoMessageFactory.getRepFindSuccessorMessage(selfIDAddress, successorArray);
			return repMsg;
		}
		
	};
	
	/**
	 * Levels are 1-based; it returns null for a level of zero or less, a level beyond the list, or
	 * a table with no distinct entries.
	 */
	private FingerTable getFingerTable(int level) {
		if (level > 0 && fingerTableList.size() >= level) {
			FingerTable ft = (FingerTable)fingerTableList.get(level - 1);
			if (ft != null && ft.numOfDifferentEntries() > 0) {
				return ft;
			}
		}
		return null;
	}
	
	private IDAddressPair[] findSuccessorByProxy(MessagingAddress proxyNode, ID targetID, String[] levels) throws FindSuccessorException{
		IDAddressPair[] successors = null;
				
		// A null proxy yields null without sending anything.
		if (proxyNode != null) {
			Message reqFindSuccMessage = CresendoMessageFactory.getReqFindSuccessorMessage(selfIDAddress, targetID, levels);
			Message reply;
			try {
				// Blocks until the proxy replies; a reply with another tag is turned into
				// FindSuccessorException, and a reply with no contents yields null.
				reply = runtime.getMessageSender().sendAndReceive(proxyNode, reqFindSuccMessage);
				int replyTag = reply.getTag();
				if (replyTag != Tag.REP_FIND_SUCCESSOR.getNumber()) {
					throw new FindSuccessorException("Reply to find success message has tag: " 
							+ Tag.getNameByNumber(replyTag) + ", expected: " + Tag.getNameByNumber(Tag.REP_FIND_SUCCESSOR.getNumber()));
				} else {
					Serializable[] contents = reply.getContents();
					if (contents.length > 0) {
						successors = (IDAddressPair[]) contents[0];
					}
				}
			} catch (IOException e) {
				throw new FindSuccessorException("Failed to find successory of ID " + targetID + " via proxy " + proxyNode);
			}
		}
		return successors;
	}
	
	private IDAddressPair findSuccessor(ID targetID) throws FindSuccessorException {
		// The root node for the target is the last hop of the route.
		RoutingResult res = runtime.routeToRootNode(targetID, 1);
		// RootNode is where the node with the target ID should be located in the ID space. 
		RoutingHop[] route = res.getRoute();
		RoutingHop rootNode = route[route.length-1];
		return rootNode.getIDAddressPair();
	}

	public String getRoutingTableString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.getRoutingTableString());
		sb.append("\n");
		
		// Labels start at 0, so label [k] is the table that getFingerTable returns for level k+1.
		int level = 0;
		for (Iterator ftit = fingerTableList.iterator(); ftit.hasNext(); ) { 
			FingerTable ft = (FingerTable) ftit.next();
			sb.append("finger table [" + level + "]:\n");
			if (ft != null) {
				sb.append(getRoutingTableString(ft));
			} else {
				sb.append("null");
			}
			sb.append("\n]");
			level ++;
		}
		return sb.toString();
	}

	/**
	 * Returns the distinct entries of the given finger table as text.
	 */
	public String getRoutingTableString(FingerTable ft) {
		StringBuffer sb = new StringBuffer();
		IDAddressPair lastEntry = null;
		// Walks finger entries 1 through m and prints an entry only when it differs from the one
		// before, so runs of identical fingers show once under their first index.
		for (int i=1; i<=idSizeInBit; i++) {
			IDAddressPair entry = ft.get(i);
			if (! entry.equals(lastEntry)) {
				sb.append("\n ").append(i).append(": ").append(entry);
				lastEntry = entry;
			}
		}
		return sb.toString();
	}
	
	public String getRoutingTableHTMLString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.getRoutingTableHTMLString());
		
		int level = 0;
		for (Iterator ftit = fingerTableList.iterator(); ftit.hasNext(); ) { 
			FingerTable ft = (FingerTable) ftit.next();
			sb.append("<h4>Finger Table [" + level + "]</h4>\n");
			if (ft != null) {
				sb.append(getRoutingTableHTMLString(ft));
			} else {
				sb.append("null");
			}
			sb.append("\n]");
			level ++;
		}
		return sb.toString();
	}
	
    /**
     * Returns the distinct entries of the given finger table as an HTML table.
     */
    public String getRoutingTableHTMLString(FingerTable ft) {
        StringBuffer sb = new StringBuffer();
        sb.append("<table>\n");

        IDAddressPair lastEntry = null;
        // Same walk as the text version; the index, the address turned into a URL and the ID are
        // escaped with HTMLUtil before they are put into the table row.
        for (int i=1; i<=idSizeInBit; i++) {
            IDAddressPair entry = ft.get(i);
            if (! entry.equals(lastEntry)) {
            	String url = HTMLUtil.convertMessagingAddressToURL(entry.getAddress());
                sb.append("<tr><td>").append(HTMLUtil.stringInHTML(Integer.toString(i))).append("</td>")
                	.append("<td><a href=\"").append(url).append("\">").append(HTMLUtil.stringInHTML(url)).append("</a></td>")
                    .append("<td>").append(HTMLUtil.stringInHTML(entry.getID().toString())).append("</td></tr>\n");
                lastEntry = entry;
            }
        }
        sb.append("</table>\n");
        return sb.toString();
    }

}
