/*
 * Receives changes to one Network; fireNetworkChangeEvent calls only the method matching the event
 * type, once for each registered listener.
 */
package uk.ac.ic.doc.automed.reps;

public interface NetworkChangeListener
{
  public void nodeAdded(NetworkChangeEvent event);
  public void nodeRemoved(NetworkChangeEvent event);
  public void edgeAdded(NetworkChangeEvent event);
  public void edgeRemoved(NetworkChangeEvent event);
  public void networkMerged(NetworkChangeEvent event);
  public void networkSplit(NetworkChangeEvent event);
  public void networkRemoved(NetworkChangeEvent event);
  public void schemaChanged(NetworkChangeEvent event);
  public void networkChanged(NetworkChangeEvent event);
}
