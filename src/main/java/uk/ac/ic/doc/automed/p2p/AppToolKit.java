package uk.ac.ic.doc.automed.p2p;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.util.XmlHandler;

/**
 * Reads the P2P configuration file (p2pcfg.xml unless set otherwise). The file
 * holds application-wide properties and, per network, the domains with the
 * address of their directory service peer:
 *
 * <pre>
 * &lt;p2pcfg&gt;
 *   &lt;property name="commProtocol" value="tcp"/&gt; ...
 *   &lt;network name="default.net"&gt;
 *     &lt;domain name="default.domain" server="127.0.0.1" port="8383" helloChannel="tcp"
 *             parentServer="..." parentPort="..."&gt;
 *       &lt;property name="keepAliveTime" value="30"/&gt; ...
 *     &lt;/domain&gt;
 *   &lt;/network&gt;
 * &lt;/p2pcfg&gt;
 * </pre>
 *
 * Each domain gives one {@link NodeConfig}, keyed by "network_domain". The file
 * is looked up as a path first, then on the class path.
 */
public class AppToolKit {

  public static final String FSEP = File.separator;

  /**
   * Directory of the user's data files; ends with a file separator.
   */
  public static final String AUTOMED_USER_DIR = System.getProperty("user.dir") + FSEP;

  /**
   * Directory for working files such as the DHT stores and indexes.
   */
  public static final String TMP_DIR = System.getProperty("java.io.tmpdir");

  public static final String DEFAULT_CONFIG_FILE = "p2pcfg.xml";

  private static String _configFile = DEFAULT_CONFIG_FILE;

  /** Application-wide properties of the file. */
  private static Properties _globals;

  /** The domain elements of the file by config key, in file order. */
  private static Map _domains;

  /** Loaded configurations by config key. */
  private static Map _configs = new HashMap();

  /** Config keys of the peers added through addPeerConfig. */
  private static Map _peerKeys = new HashMap();


  /**
   * Sets the configuration file; the next lookup reads it.
   */
  public static synchronized void setConfigFile(String file) {
    // _peerKeys is kept, so peers added through addPeerConfig still map to their old keys.
    _configFile = file;
    // A null _globals is what makes the next load() reread the file.
    _globals = null;
    _domains = null;
    // Cached NodeConfigs of the old file must not be returned for the new one.
    _configs.clear();
  }

  private static synchronized void load() throws ApplicationPropertyException {
    // _globals is set last, so a load that throws leaves it null and the next call tries again.
    if (_globals != null) return;
    Document doc;
    try {
      InputStream in;
      File f = new File(_configFile);
      // A file at the path wins over a class path resource of the same name.
      if (f.isFile()) {
        in = new FileInputStream(f);
      } else {
        in = AppToolKit.class.getClassLoader().getResourceAsStream(_configFile);
        if (in == null)
          throw new ApplicationPropertyException("Configuration file " + _configFile + " not found");
      }
      doc = XmlHandler.parseInputStream(in);
      in.close();
    } catch (IOException ioe) {
      throw new ApplicationPropertyException("Failed to read configuration file " + _configFile, ioe);
    }
    // A null document is reported as malformed XML.
    if (doc == null)
      throw new ApplicationPropertyException("Configuration file " + _configFile + " is not well-formed XML");
    Element root = doc.getDocumentElement();
    // Only direct property children of the root become application-wide properties; those inside
    // domains do not.
    Properties globals = readProperties(root);
    Map domains = new LinkedHashMap();
    // getElementsByTagName searches all descendants, not only direct children.
    NodeList networks = root.getElementsByTagName("network");
    for (int i = 0; i < networks.getLength(); i++) {
      Element net = (Element) networks.item(i);
      NodeList doms = net.getElementsByTagName("domain");
      for (int j = 0; j < doms.getLength(); j++) {
        Element dom = (Element) doms.item(j);
        // The key is network and domain name joined by "_", e.g. "default.net_default.domain". A
        // repeated key replaces the element but keeps its first position.
        domains.put(net.getAttribute("name") + "_" + dom.getAttribute("name"), dom);
      }
    }
    // _domains is set before _globals, so a non-null _globals always comes with _domains.
    _domains = domains;
    _globals = globals;
  }

  /**
   * Reads the property children of an element.
   */
  private static Properties readProperties(Element parent) {
    Properties props = new Properties();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && ((Element) n).getTagName().equals("property")) {
        Element p = (Element) n;
        // An absent value attribute gives the empty string; a repeated name keeps the last value.
        props.setProperty(p.getAttribute("name"), p.getAttribute("value"));
      }
    }
    return props;
  }

  /**
   * Returns an application-wide property, or def when the file does not set it.
   */
  public static String getProperty(String key, String def) throws AutoMedException {
    load();
    return _globals.getProperty(key, def);
  }

  private static String getRequired(String key) throws ApplicationPropertyException {
    load();
    String val = _globals.getProperty(key);
    if (val == null)
      throw new ApplicationPropertyException("Property " + key + " is not set in " + _configFile);
    return val;
  }

  private static int getRequiredInt(String key) throws ApplicationPropertyException {
    String val = getRequired(key);
    try {
      // Trimmed, so " 8383 " parses as 8383.
      return Integer.parseInt(val.trim());
    } catch (NumberFormatException nfe) {
      throw new ApplicationPropertyException("Property " + key + " is not a number: " + val);
    }
  }

  /**
   * Returns the socket properties buffer_size, num_workers and time_out (ms).
   */
  public static Properties getCommProperties() throws ApplicationPropertyException {
    // All three must be set; the first missing one throws.
    Properties props = new Properties();
    props.setProperty("buffer_size", getRequired("buffer_size"));
    props.setProperty("num_workers", getRequired("num_workers"));
    props.setProperty("time_out", getRequired("time_out"));
    return props;
  }

  /**
   * @return "tcp" or "udp"
   */
  public static String getCommProtocol() throws ApplicationPropertyException {
    return getRequired("commProtocol");
  }

  /**
   * The port of the registry of peer ports on each host.
   */
  public static int getRegistryPort() throws ApplicationPropertyException {
    return getRequiredInt("registryPort");
  }

  public static int getLogServerPort() throws ApplicationPropertyException {
    return getRequiredInt("logServerPort");
  }

  /**
   * @return the names of the domains of the file, or null when it cannot be read
   */
  public static List getDomainNames() {
    try {
      load();
    } catch (ApplicationPropertyException ape) {
      // Null, not an empty list, tells callers the file could not be read.
      return null;
    }
    List names = new ArrayList();
    // These are domain names, not keys: a domain name used in two networks appears twice.
    for (Iterator it = _domains.values().iterator(); it.hasNext();)
      names.add(((Element) it.next()).getAttribute("name"));
    return names;
  }

  /**
   * Returns the config key for a peer name or a key. A key of the file or a
   * domain name gives that domain's key; a peer added with addPeerConfig, or
   * named "domain_host", gives its domain's key; any other name gives the key
   * of the first domain of the file.
   */
  public static String getConfigKey(String peerOrKey) throws AutoMedException {
    load();
    // Order: exact key or domain name, then addPeerConfig peers, then "key_" or "domain_" prefix
    // in file order, then the first domain.
    String key = findKey(peerOrKey);
    if (key != null) return key;
    // Only reached for names that are neither a key nor a domain name.
    key = (String) _peerKeys.get(peerOrKey);
    if (key != null) return key;
    for (Iterator it = _domains.keySet().iterator(); it.hasNext();) {
      String k = (String) it.next();
      String dom = ((Element) _domains.get(k)).getAttribute("name");
      // E.g. "default.domain_host1" gives the key of domain "default.domain". A null name skips to
      // the first domain.
      if (peerOrKey != null && (peerOrKey.startsWith(k + "_") || peerOrKey.startsWith(dom + "_")))
        return k;
    }
    // Only throws when there is no domain to fall back to.
    if (_domains.isEmpty())
      throw new ApplicationPropertyException("No domain is configured in " + _configFile);
    return (String) _domains.keySet().iterator().next();
  }

  /**
   * A key of the file, or the key of the domain of that name; null otherwise.
   */
  private static String findKey(String keyOrDomain) {
    // An exact key is tried before domain names, so a key equal to another domain's name resolves
    // to itself.
    if (_domains.containsKey(keyOrDomain)) return keyOrDomain;
    for (Iterator it = _domains.keySet().iterator(); it.hasNext();) {
      String k = (String) it.next();
      // When several networks share a domain name, the first in file order wins.
      if (((Element) _domains.get(k)).getAttribute("name").equals(keyOrDomain)) return k;
    }
    return null;
  }

  /**
   * Returns the configuration of the first domain of the file, or null when the
   * file cannot be read.
   */
  public static NodeConfig getConfig() {
    try {
      // A null name resolves to the first domain of the file.
      return getConfig(getConfigKey(null));
    } catch (AutoMedException ame) {
      // Any failure, including a missing file, gives null.
      return null;
    }
  }

  /**
   * Returns the configuration for a config key or a domain name.
   */
  public static synchronized NodeConfig getConfig(String key) throws AutoMedException {
    load();
    String k = findKey(key);
    if (k == null)
      throw new ApplicationPropertyException("No domain " + key + " in " + _configFile);
    // One NodeConfig per key, the same instance on each call until setConfigFile.
    NodeConfig cfg = (NodeConfig) _configs.get(k);
    if (cfg == null) {
      Element dom = (Element) _domains.get(k);
      cfg = new NodeConfig(((Element) dom.getParentNode()).getAttribute("name"), dom, _globals);
      _configs.put(k, cfg);
    }
    return cfg;
  }

  /**
   * Whether the configuration for this key or domain has been loaded.
   */
  public static synchronized boolean hasConfig(String key) {
    // Does not load the file; false before the first load.
    if (_domains == null) return false;
    String k = findKey(key);
    return k != null && _configs.containsKey(k);
  }

  /**
   * Puts a peer in the domain of the given key, so getConfigKey(peerName)
   * returns it.
   */
  public static synchronized void addPeerConfig(String key, String peerName) throws AutoMedException {
    // Throws for an unknown key before the peer is mapped, so findKey below is not null.
    getConfig(key);
    // Stores the resolved key, so a domain name passed in is recorded as its key.
    _peerKeys.put(peerName, findKey(key));
  }


  /**
   * The configuration of a node in one domain. A property is looked up in the
   * domain first, then among the application-wide properties.
   */
  public static class NodeConfig {

    private String _network;
    private String _domain;
    private Properties _props;
    private String _serverAddress;
    private int _serverPort;
    private String _parentServer;
    private int _parentPort;
    private String _helloChannel;

    NodeConfig(String network, Element domain, Properties globals) throws ApplicationPropertyException {
      _network = network;
      _domain = domain.getAttribute("name");
      // Application-wide properties are the defaults; domain properties set next shadow them.
      _props = new Properties(globals);
      _props.putAll(readProperties(domain));
      _serverAddress = domain.getAttribute("server");
      // The port is required: an absent attribute gives "" and throws as not a number.
      _serverPort = toInt("port", domain.getAttribute("port"));
      _parentServer = domain.hasAttribute("parentServer") ? domain.getAttribute("parentServer") : null;
      // -1 when the domain has no parent port.
      _parentPort = domain.hasAttribute("parentPort") ? toInt("parentPort", domain.getAttribute("parentPort")) : -1;
      // TCP unless the domain names a hello channel.
      _helloChannel = domain.hasAttribute("helloChannel") ? domain.getAttribute("helloChannel") : Constants.PROT_TCP;
    }

    private int toInt(String name, String val) throws ApplicationPropertyException {
      try {
        return Integer.parseInt(val.trim());
      } catch (NumberFormatException nfe) {
        throw new ApplicationPropertyException("Setting " + name + " of domain " + _domain + " is not a number: " + val);
      }
    }

    public String getProperty(String key, String def) throws AutoMedException {
      return _props.getProperty(key, def);
    }

    /**
     * @param def the value used when the property is not set, as text
     * @throws ApplicationPropertyException when the value is not a number
     */
    public int getIntProperty(String key, String def) throws AutoMedException {
      // When the property is unset and def is null, the text "null" fails to parse, so this
      // throws.
      return toInt(key, String.valueOf(_props.getProperty(key, def)));
    }

    public String getCommProtocol() throws ApplicationPropertyException {
      // Looked up in the domain, then among the application-wide properties.
      String p = _props.getProperty("commProtocol");
      if (p == null)
        throw new ApplicationPropertyException("Property commProtocol is not set for domain " + _domain);
      return p;
    }

    /** The host of the directory service peer of this domain. */
    public String getServerAddress() { return _serverAddress; }

    /** The port of the directory service peer of this domain. */
    public int getServerPort() { return _serverPort; }

    public String getDomain() { return _domain; }

    public String getNetworkName() { return _network; }

    /** The domain name qualified by its network, e.g. "default.net.default.domain". */
    public String getFQDomain() { return _network + "." + _domain; }

    /** The directory service peer of the parent domain, or null at the root. */
    public String getParentDomainServer() { return _parentServer; }

    public int getParentDomainPort() { return _parentPort; }

    /** tcp, udp or udp_multicast. */
    public String getHelloProtocolChannel() { return _helloChannel; }
  }
}
