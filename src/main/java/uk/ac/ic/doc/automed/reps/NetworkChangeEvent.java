/*
 * Carries one network change notification: an integer type code plus a delta object whose class
 * must match that type. The constructor checks the pairing and throws InconsistentException for an
 * unknown code or a mismatched delta, so listeners can cast getDelta() from the type alone.
 * Network builds a fresh event for each dispatch.
 */
package uk.ac.ic.doc.automed.reps;

import uk.ac.ic.doc.automed.InconsistentException;

public class NetworkChangeEvent
{
  /**
   * Each code fixes the delta class the constructor accepts; for example, EDGE_ADDED needs a
   * Node[] such as {node, newNode}.
   */
  public static final int NODE_ADDED = 1;
  public static final int NODE_REMOVED = 2;
  public static final int EDGE_ADDED = 3;
  public static final int EDGE_REMOVED = 4;
  public static final int NETWORK_ADDED = 5;
  public static final int NETWORK_REMOVED = 6;
  public static final int NETWORK_MERGED = 7;
  public static final int NETWORK_SPLIT = 8;
  public static final int SCHEMA_CHANGED = 9;
  public static final int NETWORK_CHANGED = 10;

  private int type;
  private Object delta;

  public NetworkChangeEvent(int type, Object delta) throws InconsistentException
  {
    // The checks run before the fields are assigned, so an event is never created with a
    // mismatched delta.
    switch (type)
    {
      case NODE_ADDED:
      case NODE_REMOVED:
        if (!(delta instanceof Node))
          throw new InconsistentException ("Type of NetworkChangeEvent is add/remove Node but delta given in constructor is of class " + delta.getClass().getName() + ", should be " + Node.class.getName());
        break;
      // Only the array type is checked here, not how many nodes the array holds.
      case EDGE_ADDED:
      case EDGE_REMOVED:
        if (!(delta instanceof Node[]))
          throw new InconsistentException ("Type of NetworkChangeEvent is add/remove edge but delta given in constructor is of class " + delta.getClass().getName() + ", should be " + Node[].class.getName());
        break;
      case NETWORK_ADDED:
      case NETWORK_REMOVED:
      case NETWORK_MERGED:
      case NETWORK_SPLIT:
      // NETWORK_CHANGED also needs a Network delta, which is what setPosition and the colour
      // setters pass.
      case NETWORK_CHANGED:
        if (!(delta instanceof Network))
          throw new InconsistentException ("Type of NetworkChangeEvent is network added/removed/merged/split but delta given in constructor is of class " + delta.getClass().getName() + ", should be " + Network.class.getName());
        break;
      case SCHEMA_CHANGED:
        if (!(delta instanceof Schema))
          throw new InconsistentException ("Type of NetworkChangeEvent is schema changed but delta given in constructor is of class " + delta.getClass().getName() + ", should be " + Schema.class.getName());
        break;
      // Any code outside 1 to 10 is rejected.
      default:
        throw new InconsistentException ("Unrecognized NetworkChangeEvent type " + type);
    }

    this.type = type;
    this.delta = delta;
  }

  public int getType() { return type; }
  public Object getDelta() { return delta; }
}
