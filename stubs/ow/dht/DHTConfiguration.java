// Stand-in for Overlay Weaver's ow.dht.DHTConfiguration, which no registry serves: the settings a
// DHT is made with. The directory type is recorded only: values are kept in memory.
package ow.dht;

import java.io.Serializable;

public class DHTConfiguration {
	public static final int DEFAULT_CONTACT_PORT = 3997;

	private String implementationName = "StandardDHT";
	private String routingStyle = "Iterative";
	private String routingAlgorithm = "Chord";
	private String messagingTransport = "UDP";
	private String workingDirectory = ".";
	private String directoryType = "VolatileMap";
	private Class valueClass = Serializable.class;
	private String selfAddress = null;
	private int selfPort = -1;
	private int selfPortRange = 100;
	private int contactPort = DEFAULT_CONTACT_PORT;
	private boolean doUPnPNATTraversal = false;
	private long defaultTTL = 3 * 60 * 60 * 1000L;
	private long maximumTTL = 7 * 24 * 60 * 60 * 1000L;
	private String valueEncoding = "UTF-8";
	private int numTimesGets = 1;
	private int numSpareRootCandidates = 0;

	public String getImplementationName() { return implementationName; }
	public void setImplementationName(String s) { implementationName = s; }
	public String getRoutingStyle() { return routingStyle; }
	public void setRoutingStyle(String s) { routingStyle = s; }
	public String getRoutingAlgorithm() { return routingAlgorithm; }
	public void setRoutingAlgorithm(String s) { routingAlgorithm = s; }
	public String getMessagingTransport() { return messagingTransport; }
	public void setMessagingTransport(String s) { messagingTransport = s; }
	public String getWorkingDirectory() { return workingDirectory; }
	public void setWorkingDirectory(String s) { workingDirectory = s; }
	public String getDirectoryType() { return directoryType; }
	public void setDirectoryType(String s) { directoryType = s; }
	public Class getValueClass() { return valueClass; }
	public void setValueClass(Class c) { valueClass = c; }
	public String getSelfAddress() { return selfAddress; }
	public void setSelfAddress(String s) { selfAddress = s; }
	public int getSelfPort() { return selfPort; }
	public void setSelfPort(int p) { selfPort = p; }
	public int getSelfPortRange() { return selfPortRange; }
	public void setSelfPortRange(int r) { selfPortRange = r; }
	public int getContactPort() { return contactPort; }
	public void setContactPort(int p) { contactPort = p; }
	public boolean getDoUPnPNATTraversal() { return doUPnPNATTraversal; }
	public void setDoUPnPNATTraversal(boolean b) { doUPnPNATTraversal = b; }
	public long getDefaultTTL() { return defaultTTL; }
	public void setDefaultTTL(long t) { defaultTTL = t; }
	public long getMaximumTTL() { return maximumTTL; }
	public void setMaximumTTL(long t) { maximumTTL = t; }
	public String getValueEncoding() { return valueEncoding; }
	public void setValueEncoding(String s) { valueEncoding = s; }
	public int getNumTimesGets() { return numTimesGets; }
	public void setNumTimesGets(int n) { numTimesGets = n; }
	public int getNumSpareRootCandidates() { return numSpareRootCandidates; }
	public void setNumSpareRootCandidates(int n) { numSpareRootCandidates = n; }
}
