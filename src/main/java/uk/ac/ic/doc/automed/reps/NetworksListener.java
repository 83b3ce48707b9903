/*
 * Receives additions, removals and changes of networks across every Network.
 */
package uk.ac.ic.doc.automed.reps;

public interface NetworksListener
{
  public void networkChanged(NetworkChangeEvent event); 
  public void networkAdded(NetworkChangeEvent event);
  public void networkRemoved(NetworkChangeEvent event);
}
