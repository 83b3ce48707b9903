package uk.ac.ic.doc.automed.reps;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.editor.Positionable;

/**
 * A connected group of schema nodes with its own layout position, label, colours and listeners. A
 * static list holds every live network.
 */
public class Network implements Positionable
{
  private String name;
  private boolean directed;
  private boolean maximal;
  private boolean cyclic;
  private boolean tree;
  private boolean deleted = false;

  private int xpos=-1;
  private int ypos=-1;
  private int lblxpos = -1;
  private int lblypos = -1;

  public static final int DEFAULT_INDENT = 50;
  public static final String NONVIRTUAL_SCHEMA_SEPARATOR = "#";

  public String getName() { return name; }
  public boolean isDirected() { return directed; }
  public boolean isCyclic() { return cyclic; }
  public boolean isTree() { return tree; }
  public boolean areRelativesMaximal() { return maximal; }

  /**
   * Nodes are keyed by schema name, so the Schema and Node overloads match any node whose schema
   * has the same name.
   */
  public boolean contains(String name)
  {
    return nodes.containsKey(name);
  }

  public boolean contains(Schema schema)
  {
    return contains(schema.getName());
  }

  public boolean contains(Node node)
  {
    return contains(node.getSchema().getName());
  }

  public Node getNode(String name)
  {
    if (contains(name))
      return (Node) nodes.get(name);
    else
      return null;
  }

  public Node getNode(Schema schema)
  {
    return getNode(schema.getName());
  }

  public Node getNode(Node node)
  {
    return getNode(node.getSchema().getName());
  }

  /**
   * Order follows HashMap iteration, not insertion order, and may change as nodes are added.
   */
  public Node[] getAllNodes()
  {
    Node[] n = new Node[nodes.size()];
    int k = 0;
    for (Iterator i = nodes.values().iterator(); i.hasNext(); k++)
      n[k] = (Node)i.next();
    return n;
  }

  public Schema[] getSchemas()
  {
    Schema[] n = new Schema[nodes.size()];
    int k = 0;
    for (Iterator i = nodes.values().iterator(); i.hasNext(); k++)
      n[k] = ((Node)i.next()).getSchema();
    return n;
  }

  /**
   * An undirected network has no roots, so this returns an empty array rather than checking each
   * node.
   */
  public Node[] getRoots()
  {
    if (!directed)
      return new Node[0];
    List roots = new ArrayList();
    for (Iterator i = nodes.values().iterator(); i.hasNext(); )
    {
      Node n = (Node)i.next();
      if (n.isRoot())
        roots.add(n);
    }
    return (Node[])roots.toArray(new Node[0]);
  }

  /**
   * Same as getRoots: an undirected network always yields an empty array.
   */
  public Node[] getLeafs()
  {
    if (!directed)
      return new Node[0];
    List leafs = new ArrayList();
    for (Iterator i = nodes.values().iterator(); i.hasNext(); )
    {
      Node n = (Node)i.next();
      if (n.isLeaf())
        leafs.add(n);
    }
    return (Node[])leafs.toArray(new Node[0]);
  }


  /*
   * Constructor, with directed, non-maximal network, and no name.
   */
  public Network(Schema[][] paths, int indent) throws IntegrityException
  {
    this(null, paths, true, false, indent);
  }               

  /*
   * Constructor, with just network name.
   */
  public Network(String name, Schema[][] paths, int indent) throws IntegrityException
  {
    this(name, paths, true, false, indent);
  }               

  /*
   * Constructor, with name and flags supplied.
   */
  public Network(String name, Schema[][] paths, boolean directed, boolean maximal, int indent) throws IntegrityException
  {
    // A null name becomes the identity hash code as a decimal string, so every network gets some
    // name.
    if (name == null)
      this.name = Integer.toString(System.identityHashCode(this));
    else
      this.name = name;
    this.directed = directed;
    this.maximal = maximal;
    // Registers the network and fires NETWORK_ADDED before any nodes exist, so listeners see an
    // empty network.
    activateNetwork(indent);
    for (int i = 0; i < paths.length; i++)
    {
      for (int j = 0; j < paths[i].length; j++)
      {
        Node n, p;
        // Schemas shared by several paths map to a single node, which joins those paths into one
        // graph.
        if (contains(paths[i][j]))
          n = getNode(paths[i][j]);
        else
          nodes.put(paths[i][j].getName(), n = new Node(paths[i][j], this));
        // Only consecutive schemas in a path are linked. For path {A,B,C}, the edges are A-B and
        // B-C, never A-C.
        if (j > 0)
        {
          p = (Node) getNode(paths[i][j-1].getName());
          if (p == null)
            throw new IntegrityException ("Network doesn't contain previous node in path while constructing Node \"" +
                                          paths[i][j-1].getName() + "\"", Node.class.getName(), 0, -1);

          // Undirected non-maximal networks use plain adjacency. Otherwise the earlier schema
          // becomes the parent. Maximal undirected networks also add the reverse parent/child
          // link.
          if (!directed && !maximal)
          {
            p.addAdjacent(n);
            n.addAdjacent(p);
          }
          else
          {
            p.addChild(n);
            n.addParent(p);
            if (!directed) // maximal but undirected
            {
              n.addChild(p);
              p.addParent(n);
            }
          }
        }
      }
    }
  }

  /*
   * Private constructor, doesn't add the edges, just creates the
   * bare network, i.e., no nodes.
   */
  private Network(String name, boolean directed, boolean maximal, int indent)
  {
    if (name == null)
      this.name = Integer.toString(System.identityHashCode(this));
    else
      this.name = name;
    this.directed = directed;
    this.maximal = maximal;
    activateNetwork(indent);
  }

  /**
   * The first network ever activated triggers discovery of all networks from the known schemas.
   * Later ones are appended to the existing list.
   */
  private void activateNetwork(int indent)
  {
    if (allNetworks == null)
      getAllNetworks(indent);
    else
      allNetworks.add(this);
    fireNetworksEvent(NetworkChangeEvent.NETWORK_ADDED, this);
  }

  /*
   * Returns a list of disconnected networks, determined by looking for
   * connected networks in the schemas created so far.
   */
  public static List getNetworks(int indent)
  {
    return getNetworks(false, indent);
  }

  /**
   * recompute is ignored; the list is built once and reused after that.
   */
  public static List getNetworks(boolean recompute, int indent)
  {
    if (allNetworks == null)
      getAllNetworks(indent);

    return allNetworks;
  }

  private void remove()
  {
    // The suffix keeps a removed network's name from matching any live network's name.
    name += "#deleted";
    deleted = true;
    allNetworks.remove(this);
    // Also reaches the static networks listeners, so views that list all networks drop it.
    fireNetworkChangeEvent(NetworkChangeEvent.NETWORK_REMOVED, this);
  }
  public boolean deleted() { return deleted; }

  /**
   * One listener per node's schema. It keeps the network's nodes and edges in step with
   * transformations being added or removed.
   */
  static class NetworkSchemaChangeListener implements SchemaChangeListener
  {
    Schema schema;
    Node node;
    Network network;

    NetworkSchemaChangeListener(Node node)
    {
      this.node = node;
      this.schema = node.getSchema();
      this.network = node.getNetwork();
    }

    public void objectAdded(SchemaChangeEvent sce) { }
    public void objectRemoved(SchemaChangeEvent sce) { }
    public void objectChanged(SchemaChangeEvent sce) { }
    public void schemaChanged(SchemaChangeEvent sce)
    {
      /* fire off network schema change event */
      network.fireNetworkChangeEvent(NetworkChangeEvent.SCHEMA_CHANGED,
                                     (Schema)sce.getDelta());
    }

    public void transformationAdded(SchemaChangeEvent sce)
    {
      /* get other schema from delta */
      Schema toSchema = (Schema)sce.getDelta();

      try
      {
        /* just confirming that a transformation was added... */
        Transformation.getTransformation(schema, toSchema);

        // turn off integrity checking while we find or create node
        Node.setIntegrityChecking(false);

        /* check we haven't just created a new node for schema */
        Node newNode = Node.getNode(toSchema.getName());
        if (newNode == null)
        {
          try   /* to create a new node */
          {
            newNode = new Node(toSchema, network);
          }
          catch (IntegrityException ie)
          {
            throw new InconsistentException ("while creating new node for schema " + toSchema.getName(), ie);
          }
          /* add new node to network nodes (the node listens to its schema) */
          network.nodes.put(toSchema.getName(), newNode);

          /* fire off add node event */
          network.fireNetworkChangeEvent(NetworkChangeEvent.NODE_ADDED, newNode);
        }        
        /* if network has changed then modify our network by adopting the
           nodes of other network... */
        else if (newNode.getNetwork() != network)
        {
          // Merge: every node of the other network moves here. The listeners on each node's schema
          // are repointed so later events fire on this network.
          Network otherNetwork = newNode.getNetwork();

          /* traverse other network nodes... */
          for (Iterator i = otherNetwork.nodes.entrySet().iterator();
               i.hasNext(); )
          {
            Map.Entry me = (Map.Entry) i.next();
            String name = (String)me.getKey();
            Node otherNode = (Node)me.getValue();
        
            /* add to our network nodes map and remove from other map...
               so removing won't produce network removed event */
            otherNode.network = network;
            for (Iterator j = otherNode.getSchema().schemaChangeListeners.iterator();
                 j.hasNext(); )
            {
              SchemaChangeListener scl = (SchemaChangeListener) j.next();
              if (scl instanceof NetworkSchemaChangeListener)
                ((NetworkSchemaChangeListener)scl).network = network;
            }
            // Removing through the iterator empties the other network's map as it goes, so the
            // size check below can confirm the move.
            i.remove();
            network.nodes.put(name, otherNode);
          }

          if (otherNetwork.nodes.size() != 0)
            throw new InconsistentException ("Network " + otherNetwork.getName() +
                                             " has been mergerd with newtwork " + network.getName() +
                                             " but network " + otherNetwork.getName() + " is not " +
                                             "empty");

          // The name is rebuilt because it is derived from the current node set.
          network.name = network.suggestName();  // now contains two (or more) nodes, so more name appropriate...
          /* fire off network merged event -- do this before removing other
             network */
          network.fireNetworkChangeEvent(NetworkChangeEvent.NETWORK_MERGED,
                                         otherNetwork);

          /* remove other network */
          otherNetwork.remove();

        }
        
        /* connect up new node with node for original schema of this
           schema change listener */
        try
        {
          // The edge is added from both ends because adjacency is kept separately on each node.
          newNode.addAdjacent(node);
          node.addAdjacent(newNode);
        }
        catch (IntegrityException ie)
        {
          throw new InconsistentException ("while adding edge between " +
                                           schema.getName() + " and " + toSchema.getName() +
                                           " in network " + network.getName(), ie);        
        }

        /* fire off new edge event */
        network.fireNetworkChangeEvent(NetworkChangeEvent.EDGE_ADDED,
                                       new Node[] {node, newNode});
      }
      catch (NotFoundException nfe)
      {
        throw new InconsistentException ("transformation added from " +
                                         schema.getName() + " to " + toSchema.getName() +
                                         " but not found", nfe); 
      }
      finally
      {
        // Restores true, not the value that was set before this call.
        Node.setIntegrityChecking(true);
      }
    }

    public void schemaRemoved(SchemaChangeEvent sce)
    {
      /* although this should also be handled by transformation
         removed, we trap it anyway... */
      Schema s = (Schema)sce.getDelta();
      node.remove();
      network.remove();
    }

    public void transformationRemoved (SchemaChangeEvent sce)
    {
      /* get other schema from delta */
      Schema toSchema = (Schema)sce.getDelta();

      /* get corresponding node */
      Node otherNode = Node.getNode(toSchema);

      /* check this transformation was part of the network - we might
         be the schema from which the transformation has been removed */
      if (!node.isAdjacent(otherNode))
        return;

      /* remove adjacencies between nodes */
      try
      {
        node.removeAdjacent(otherNode);
        otherNode.removeAdjacent(node);
      }
      catch (IntegrityException ie)
      {
        throw new InconsistentException ("while removing edge between schema " +
                                         schema.getName() + " and " + toSchema.getName() +
                                         " in network " + network.getName(), ie);        
      }

      /* fire off event */
      network.fireNetworkChangeEvent(NetworkChangeEvent.EDGE_REMOVED,
                                     new Node[] {node, otherNode});      

      /* check to see if we have disconnected the network... */


      try 
      {
        // A null shortest path means the removed edge was the only link between the two schemas.
        if (schema.findShortestPath(toSchema) == null)
        {
          /* get new network where the disconnection subnetworks will
             be placed... */
          Network newNetwork = new Network("", false, false, DEFAULT_INDENT);

          /* traverse network nodes and build up networkset... */

          for (Iterator i = network.nodes.entrySet().iterator();
               i.hasNext(); )
          {
            Map.Entry me = (Map.Entry) i.next();
            String name = (String)me.getKey();
            Node n = (Node)me.getValue();
            Schema s = n.getSchema();
                
            /* is it disconnected? */
            if (schema.findShortestPath(s) == null)
            {
              /* move this node... */

              /* add to new network nodes map and remove from our map...
                 so removing won't produce network removed event */
              n.network = newNetwork;
              for (Iterator j = s.schemaChangeListeners.iterator();
                   j.hasNext(); )
              {
                SchemaChangeListener scl = (SchemaChangeListener) j.next();
                if (scl instanceof NetworkSchemaChangeListener)
                  ((NetworkSchemaChangeListener)scl).network = newNetwork;
              }
              i.remove();
              newNetwork.nodes.put(name, n);
            }
          }

          network.name = network.suggestName();  // just in case properties changed...
          newNetwork.name = newNetwork.suggestName();
          if (!allNetworks.contains(newNetwork))
            allNetworks.add(newNetwork);
          network.fireNetworkChangeEvent(NetworkChangeEvent.NETWORK_SPLIT,
                                         newNetwork);
        }
      }
      catch (IntegrityException ie)
      {
        throw new InconsistentException ("while splitting network " + network.getName() +
                                         " at schema " + toSchema.getName(), ie);        
      }
    }     
  }

  
  /*
   * Private method that implements the procedure for building the
   * network list from the schema list.
   */
  private static List allNetworks = null;
  private static Network[] getAllNetworks(int indent)
  {

    // Each schema not yet visited seeds a new network numbered from 1. trawlNetwork marks
    // everything reachable, so each connected group is built once.
    String[] schemaName = Schema.getSchemaNames();

    Set visited = (new TreeSet());
    allNetworks = new LinkedList();
    int networkNumber = 0;
    int nextX = 0, nextY = 0;
    int size = 0;
    final int WIDTH = 150;
    // With the default indent of 50, rows are 75 apart and columns are 150 apart.
    final int HEIGHT = (int)(indent*1.5);

    try
    {
      for (int i=0; i < schemaName.length; i++)
      {
        if (!visited.contains(schemaName[i]))
        {
          Schema s = Schema.getKnownSchema(schemaName[i]);
          Network net = new Network(Integer.toString(++networkNumber), false, false, DEFAULT_INDENT);
          Node node = new Node(s, net);
          net.nodes.put(schemaName[i], node);
          visited.add(s.getName());
          net.trawlNetwork(node, visited);
          /* refresh name for (possibly) larger network--now have all edges */
          net.name = net.suggestName();

          // give network x/y positions if they are not already
          // defined, laying them out along diagonal rows
          if (net.xpos != -1 && net.ypos != -1)
            continue;
          // Networks are placed in growing squares. Round k fills row k from left to right up to
          // column k, then climbs column k back to row 0. With WIDTH 150 and HEIGHT 75, the first
          // five go to (0,0), (0,75), (150,75), (150,0), (0,150).
          if (nextX >= size)
            if (nextY >= 0)
              net.setPosition(nextX*WIDTH, HEIGHT*(nextY--));
            else
            {
              nextX = 0;
              nextY = ++size;
              net.setPosition(nextX++*WIDTH, HEIGHT*nextY);
            }
          else
            net.setPosition(nextX++*WIDTH, HEIGHT*nextY);
        }
      }    
    }
    catch (IntegrityException ie)
    {
      throw new InconsistentException ("Buggy network discovery code?", ie);
    }

    // The result lists the networks in the order they were discovered.
    return (Network[])allNetworks.toArray(new Network[networkNumber]);
  }

  /*
   * Automatically generates a name for the network. This will be the
   * names of all nodes with type that is not virtual, joined by
   * NONVIRTUAL_SCHEMA_SEPARATOR, or just the first node otherwise.
   */
  private String suggestName()
  {
    // Schemas whose type is not 0 are joined with "#", in HashMap order. For A (type 1), B (type
    // 0) and C (type 2), the name is "A#C" or "C#A". If no schema qualifies, the first node's name
    // is used. An empty network is named "<empty>".
    int minLen = 0;
    List candidates = new LinkedList();
    Node[] nodes = getAllNodes();

    if (nodes.length == 0)
      return "<empty>";

    for (int j = 0; j < nodes.length; j++)
    {
      /* find non-virtual schemas */
      if (nodes[j].getSchema().getType() != 0)
      {
        candidates.add(nodes[j]);
      }
    }

    /* if none of those are found, then pick up the first node anyway */
    if (candidates.size() == 0)
      candidates.add(nodes[0]);
    
    String newName = "";
    for (Iterator j = candidates.iterator(); j.hasNext(); )
    {
      newName += ((Node)j.next()).getSchema().getName();
      if (j.hasNext())
        newName += NONVIRTUAL_SCHEMA_SEPARATOR;
    }

    return newName;
  }

  /**
   * Builds and registers a fresh network from s, named "<schema name>_network", even if s already
   * belongs to another network.
   */
  public static Network getNetwork(Schema s)
  {
    Set visited = new TreeSet();
    String name = s.getName() + "_network";
    Network net = new Network(name, false, false, DEFAULT_INDENT);

    try
    {
      Node node = new Node(s, net);
      net.nodes.put(s.getName(), node);
      net.trawlNetwork(node, visited);
    }
    catch (IntegrityException ie)
    {
      throw new InconsistentException ("Can't create network for schema " +
                                       s.getName(), ie);
    }

    return net;
  }

  /* Checks for adjacent schemas of node <ns>, and for each of them
     that are not already in this network, adds that schema; then
     repeats recursively using this schema. */
  private void trawlNetwork(Node ns, Set visited) throws IntegrityException
  {
    // A depth-first walk over transformations. The visited set is shared with the caller, and
    // recursion goes as deep as the longest chain of unvisited schemas.
    Schema s = ns.getSchema();
    Transformation[] t = s.getTransformations();

    // for each adjacent schema
    for (int i=0; i < t.length; i++)
    {
      Schema o = t[i].getOtherSchema(s);
      Node no;

      // if we don't already have the schema in the network, add it...
      if (contains(o))
        no = getNode(o);
      else
      {
        no = new Node(o, this);
        nodes.put(o.getName(), no);
      }
      
      /* both nodes obtained, create link... */
      no.addAdjacent(ns);

      if (!visited.contains(o.getName()))
      {
        visited.add(o.getName());
        trawlNetwork(no, visited);
      }
    }
  }

  public String toString() 
  {
    String s = "";
    for (Iterator i = nodes.values().iterator();
         i.hasNext(); )
      s += i.next() + "\n";
    return s;
  }

  /**
   * Holds exactly one node per schema name. Merge, split and discovery all move nodes in and out
   * of this map directly.
   */
  Map nodes = new HashMap(); // maps each schema name to node

  public int getXPos() { return xpos; }
  public int getYPos() { return ypos; }
  public Point getPosition() { return new Point(xpos, ypos); }
  /**
   * A null reference means xpos and ypos are absolute coordinates.
   */
  public Positionable getPositionedRelativeTo() { return null; }
  public Point getAbsolutePosition() { return getPosition(); }
  public void setXPos(int x) { setPosition(x, ypos); }
  public void setYPos(int y) { setPosition(xpos, y); }
  public void setPosition(int x, int y) 
  {
    // -1 marks an unset position, so it is stored as 0. A network that has been positioned can
    // never read back as unset.
    if (x == -1) x = 0;
    if (y == -1) y = 0;    
    xpos  = x;
    ypos  = y;
    fireNetworkChangeEvent(NetworkChangeEvent.NETWORK_CHANGED, this);
  }
  public void setAbsolutePosition(int x, int y) { setPosition(x, y); }
  public int getLabelXPos() { return lblxpos; }
  public int getLabelYPos() { return lblypos; }
  public void setLabelXPos(int x) { setLabelPosition(x, lblypos); }
  public void setLabelYPos(int y) { setLabelPosition(lblxpos, y); }
  public Point getLabelPosition() { return new Point(lblxpos, lblypos); }
  public void setLabelPosition(int x, int y) 
  {
    try
    {
      if (x == -1) x = 0;
      if (y == -1) y = 0;
      lblxpos = x;
      lblypos = y;
    }
    catch (Exception e)
    {
      throw new InconsistentException ("Unable to update network:" + name + "'s label's position");
    }
    fireNetworkChangeEvent(NetworkChangeEvent.NETWORK_CHANGED, this);
  }
  /**
   * The label is always derived from the name, so setLabel below has no effect.
   */
  public String getLabel() { return Syntax.escapeString(getName()); }
  public void setLabel(String label) { }
  public Object getRepObject() { return this; }

  private Color fgColor = Color.black;
  private Color bgColor = Color.LIGHT_GRAY;
  private Color textColor = Color.black;
  public Color getForegroundColor() { return fgColor; }
  public void setForegroundColor(Color c) { fgColor=c; fireNetworkChangeEvent(NetworkChangeEvent.NETWORK_CHANGED, this); }
  public Color getBackgroundColor() { return bgColor; }
  public void setBackgroundColor(Color c) { bgColor=c; fireNetworkChangeEvent(NetworkChangeEvent.NETWORK_CHANGED, this); }
  public Color getTextColor() { return textColor; }
  public void setTextColor(Color c) { textColor= c; fireNetworkChangeEvent(NetworkChangeEvent.NETWORK_CHANGED, this); }

  Set networkChangeListeners = (Set) new HashSet();
  public boolean addNetworkChangeListener (NetworkChangeListener scl)
  { return networkChangeListeners.add(scl); }
  public boolean removeNetworkChangeListener (NetworkChangeListener scl)
  { return networkChangeListeners.remove(scl); }
  void fireNetworkChangeEvent (int type, Object delta)
  {
    // The event constructor checks the delta type before any listener is called. A mismatched
    // delta throws even when no listeners are registered.
    NetworkChangeEvent nce = new NetworkChangeEvent (type, delta); 
    for (Iterator i = networkChangeListeners.iterator(); i.hasNext(); )
    {
      // NETWORK_ADDED is not handled here; it goes only through fireNetworksEvent.
      switch (type)
      {
        case NetworkChangeEvent.NODE_ADDED:
          ((NetworkChangeListener)i.next()).nodeAdded(nce);
          break;
        case NetworkChangeEvent.NODE_REMOVED:
          ((NetworkChangeListener)i.next()).nodeRemoved(nce);
          break;
        case NetworkChangeEvent.EDGE_ADDED:
          ((NetworkChangeListener)i.next()).edgeAdded(nce);
          break;
        case NetworkChangeEvent.EDGE_REMOVED:
          ((NetworkChangeListener)i.next()).edgeRemoved(nce);
          break;
        case NetworkChangeEvent.NETWORK_REMOVED:
          ((NetworkChangeListener)i.next()).networkRemoved(nce);
          fireNetworksEvent(type, delta);
          break;
        case NetworkChangeEvent.NETWORK_MERGED:
          ((NetworkChangeListener)i.next()).networkMerged(nce);
          break;
        case NetworkChangeEvent.NETWORK_SPLIT:
          ((NetworkChangeListener)i.next()).networkSplit(nce);
          break;
        case NetworkChangeEvent.SCHEMA_CHANGED:
          ((NetworkChangeListener)i.next()).schemaChanged(nce);
          break;
        case NetworkChangeEvent.NETWORK_CHANGED:
          ((NetworkChangeListener)i.next()).networkChanged(nce);
          break;
        default:
          throw new InconsistentException ("Can't fire NetworkChangeEvent type=" + type + " on object " + delta);
      }
    }

    if (type == NetworkChangeEvent.NETWORK_CHANGED ||
        type == NetworkChangeEvent.NETWORK_REMOVED)
      fireNetworksEvent(type, delta);
  }

  
  // networks listeners
  static Set networksListeners = (Set) new HashSet();
  public static boolean addNetworksListener (NetworksListener nl)
  { return networksListeners.add(nl); }
  public static boolean removeNetworksListener (NetworksListener nl)
  { return networksListeners.remove(nl); }
  /**
   * Only NETWORK_ADDED, NETWORK_REMOVED and NETWORK_CHANGED are delivered. Any other type throws
   * once at least one listener is registered.
   */
  static void fireNetworksEvent (int type, Object delta)
  {
    NetworkChangeEvent nce = new NetworkChangeEvent (type, delta); 
    for (Iterator i = networksListeners.iterator(); i.hasNext(); )
    {
      switch (type)
      {
        case NetworkChangeEvent.NETWORK_ADDED:
          ((NetworksListener)i.next()).networkAdded(nce);
          break;
        case NetworkChangeEvent.NETWORK_REMOVED:
          ((NetworksListener)i.next()).networkRemoved(nce);
          break;
        case NetworkChangeEvent.NETWORK_CHANGED:
          ((NetworksListener)i.next()).networkChanged(nce);
          break;
        default:
          throw new InconsistentException ("Can't fire NetworksEvent type=" + type + " on object " + delta);          
      }
    }
  }
}
