package uk.ac.ic.doc.automed.p2p;

import java.util.HashMap;
import java.util.Map;

/**
 * The context of the application running in this JVM: its peer and the
 * components registered by class, such as the indexer.
 */
public class AppContext {

  private static AppContext _instance;

  private Peer _peer;

  private Map _components = new HashMap();

  private AppContext() {
  }

  /**
   * Returns the context, created without a peer on first use.
   */
  public static synchronized AppContext getInstance() {
    if (_instance == null)
      _instance = new AppContext();
    return _instance;
  }

  /**
   * Returns the context, bound to the given peer.
   */
  public static synchronized AppContext getInstance(Peer peer) {
    // Rebinds the one shared context, so every holder of it sees the new peer; a later call with
    // another peer replaces it.
    getInstance()._peer = peer;
    return _instance;
  }

  public Peer getPeer() {
    return _peer;
  }

  /**
   * @return the component registered under this class, or null
   */
  public synchronized Object getComponent(Class c) {
    return _components.get(c);
  }

  /**
   * Registers a component under its own class, replacing any earlier one.
   */
  public synchronized void registerComponent(Object component) {
    // Keyed by the runtime class, so getComponent with a superclass or interface of the component
    // returns null.
    _components.put(component.getClass(), component);
  }
}
