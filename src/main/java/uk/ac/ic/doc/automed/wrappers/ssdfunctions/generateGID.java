package uk.ac.ic.doc.automed.wrappers.ssdfunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.functions.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;

/**
 * IQL function <code>generateGID schema node sid key</code>: the global identifier of the node
 * instance that the source schema knows by the source identifier sid and whose natural key is key
 * (a value or a tuple of values). Instances of the same node with the same natural key get the
 * same global identifier, whatever source they come from. The identifiers given are kept:
 * getnewId maps each global identifier to the node name and key values, getoldId maps each
 * (sid, schema, node) to its key values.
 */
public class generateGID extends BuiltInFunction {
	/**
	 * Static, so these maps are shared by every instance and query in the JVM, and entries are
	 * never removed.
	 */
	private static final HashMap newId = new HashMap();
	private static final HashMap oldId = new HashMap();
	/** Global identifiers by node name and key values. */
	private static final HashMap gids = new HashMap();

	public generateGID() throws ParseException {
		arity = 4;
		typeList.add(new ASG("String -> String -> a -> b -> Integer"));
		// All four arguments are evaluated before post_processing sees them.
		for (int i = 0; i < arity; i++)
			evaluationMeta.add(i, "evaluate");
	}

	public static HashMap getnewId() {
		return newId;
	}

	public static HashMap getoldId() {
		return oldId;
	}

	public Cell post_processing(Cell[] args) throws QProcException {
		String schema = args[0].toString(), node = args[1].toString();
		// A tuple key is split into its components; any other key is a single value.
		List keyCells = args[3].representsTuple() > 0 ? ASG.fromASGTuple(args[3]) : null;
		Vector values = new Vector();
		if (keyCells == null)
			values.add(args[3].toString());
		else
			for (int i = 0; i < keyCells.size(); i++)
				values.add(keyCells.get(i).toString());
		Vector sid = new Vector();
		sid.add(args[2].toString());
		sid.add(schema);
		sid.add(node);
		List key = new ArrayList(values);
		// The node name comes first, so ("Person","42") and ("Book","42") get different
		// identifiers.
		key.add(0, node);
		// One lock guards all three maps, so the lookup and insert are atomic and one key never
		// gets two identifiers.
		synchronized (newId) {
			Integer gid = (Integer) gids.get(key);
			if (gid == null) {
				// Identifiers run 1, 2, 3 in order of first sight. size()+1 stays unique because
				// entries are never removed.
				gid = new Integer(gids.size() + 1);
				gids.put(key, gid);
				newId.put(gid, new Vector(key));
			}
			// A later call with the same sid, schema and node replaces the stored key values.
			oldId.put(sid, values);
			return new Cell(Cell.INTEGER, gid.intValue());
		}
	}
}
