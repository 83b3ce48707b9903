package uk.ac.ic.doc.automed.p2p;

import java.util.HashMap;
import java.util.Map;

import uk.ac.ic.doc.automed.reps.PersistentKey;
import uk.ac.ic.doc.automed.reps.PersistentObject;

/**
 * Describes, as kept in the pathway table of the directory, the pathway by which
 * a peer implements a public schema over one of its data sources: the
 * transformations in their abstract XML form and a quality.
 */
public class PathwayDescription implements PersistentObject {

  private String peerName;
  private String publicSchema;
  private String dataSource;
  private String abstraction;
  private String quality;

  public PathwayDescription(String peerName, String publicSchema, String dataSource,
        String abstraction, String quality) {
    this.peerName = peerName;
    this.publicSchema = publicSchema;
    this.dataSource = dataSource;
    this.abstraction = abstraction;
    this.quality = quality;
  }

  /**
   * The key joins peer, public schema and data source, which identify a pathway row.
   */
  public PersistentKey getKey() {
    // Two descriptions with the same peer, schema and data source share a key, whatever their
    // abstraction and quality. Example: peer "p1", schema "s" and source "ds" give "p1/s/ds".
    return new PersistentKey(peerName + "/" + publicSchema + "/" + dataSource, getClass());
  }

  /**
   * The attributes are named after the columns of the pathway table.
   */
  public Map getPersistentAttributes() {
    Map map = new HashMap();
    map.put("peer_name", peerName);
    map.put("public_schema", publicSchema);
    map.put("data_source", dataSource);
    map.put("abstraction", abstraction);
    map.put("quality", quality);
    return map;
  }

  /**
   * Builds a description from the attributes of getPersistentAttributes, or from
   * a pathway table row.
   *
   * @throws IllegalArgumentException if peer, schema or data source is missing
   */
  public static PathwayDescription deserialise(Map pa) throws IllegalArgumentException {
    String peer = (String) pa.get("peer_name");
    String schema = (String) pa.get("public_schema");
    String ds = (String) pa.get("data_source");
    // Only the three key parts are required. A missing abstraction or quality stays null.
    if (peer == null || schema == null || ds == null)
      throw new IllegalArgumentException("Failed to deserialise PathwayDescription because peer, schema or data source is missing");
    return new PathwayDescription(peer, schema, ds, (String) pa.get("abstraction"), (String) pa.get("quality"));
  }

  public String toString() {
    // Example: "p1:s<-ds (high)". A missing quality prints as "(null)".
    return peerName + ":" + publicSchema + "<-" + dataSource + " (" + quality + ")";
  }
}
