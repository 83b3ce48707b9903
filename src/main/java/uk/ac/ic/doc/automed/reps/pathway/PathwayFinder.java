/*
 * Declares a pluggable search for routes between a source and a target schema, configured by a
 * settings object.
 */
package uk.ac.ic.doc.automed.reps.pathway;

import java.util.List;

import uk.ac.ic.doc.automed.reps.Schema;

public interface PathwayFinder{
    public void setConfiguration(PathwayFinderConfiguration pfc);
    public Schema[] findShortestPath(Schema source, Schema target);
    public List findAllPaths(Schema source, Schema target);
}
