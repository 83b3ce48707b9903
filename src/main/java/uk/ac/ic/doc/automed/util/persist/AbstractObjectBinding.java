/*
 * A TupleBinding base whose subclasses convert objects to and from tuple entries and also derive a
 * PersistentKey from an object.
 */
package uk.ac.ic.doc.automed.util.persist;

import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

public abstract class AbstractObjectBinding extends TupleBinding {
	public abstract PersistentKey getKey(Object obj);
	public abstract Object entryToObject(TupleInput in);
	public abstract void objectToEntry(Object obj,TupleOutput out);
}
