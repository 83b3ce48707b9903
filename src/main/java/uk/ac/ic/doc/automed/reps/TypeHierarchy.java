package uk.ac.ic.doc.automed.reps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.MDR;
import uk.ac.ic.doc.automed.NotFoundException;

/**
 * The data types of one model, kept in MDR: each type has an id, a name, a parent type (null for
 * the root) and the HDM type it maps to.
 */
public class TypeHierarchy {
    private final int mid;
    /** Type id to row (tid, name, parent, hdm type), in the order the types were added. */
    private final Map types = new HashMap();
    private final List order = new ArrayList();

    private TypeHierarchy(int mid) {
        this.mid = mid;
    }

    /** The hierarchy of a model stored in MDR; NotFoundException when MDR has no such model. */
    public static TypeHierarchy getTypeHierarchy(int mid) throws NotFoundException {
        TypeHierarchy th = new TypeHierarchy(mid);
        try {
            if (!MDR.modelExists(mid))
                throw new NotFoundException("No model with mid " + mid + " in the MDR");
            List rows = MDR.getTypes(mid);
            for (int i = 0; i < rows.size(); i++)
                th.put((Object[]) rows.get(i));
        } catch (NotFoundException e) {
            // Rethrown as is, so the catch below does not wrap it a second time.
            throw e;
        } catch (Exception e) {
            throw new NotFoundException("Unable to read the type hierarchy of model " + mid, e);
        }
        return th;
    }

    private void put(Object[] row) {
        // MDR may hand back the id as any Number. Stored as Integer so lookups by new Integer(tid)
        // match, since an Integer never equals a Long.
        Integer tid = new Integer(((Number) row[0]).intValue());
        row[0] = tid;
        // The same array goes into both the map and the list, so filling in row[3] later is seen
        // through both.
        types.put(tid, row);
        order.add(row);
    }

    public void addTypeToHierarchy(String name, String parent, String hdmType) {
        try {
            int tid = MDR.createType(mid, name, parent, hdmType);
            put(new Object[] {new Integer(tid), name, parent, hdmType});
        } catch (Exception e) {
            throw new InconsistentException("Unable to add type " + name + " to model " + mid, e);
        }
    }

    /** The type id of a type name, 0 when the model has no such type. */
    public int getTypeId(String name) {
        // Searches in the order added, so with duplicate names the first added wins.
        for (int i = 0; i < order.size(); i++)
            if (((Object[]) order.get(i))[1].equals(name))
                return ((Integer) ((Object[]) order.get(i))[0]).intValue();
        return 0;
    }

    /** The name of a type id, null when unknown. */
    public String getTypeName(int tid) {
        Object[] row = (Object[]) types.get(new Integer(tid));
        return row == null ? null : (String) row[1];
    }

    /** The HDM type of a type id; a type without one takes its nearest ancestor's. */
    public String highLevelToHDMTypeLookup(int tid) {
        Object[] row = (Object[]) types.get(new Integer(tid));
        while (row != null) {
            if (row[3] != null)
                return (String) row[3];
            // A type without a parent looks up id 0, which normally finds no row and ends the
            // walk. The parent chain must not loop, or this never ends.
            int parent = row[2] == null ? 0 : getTypeId((String) row[2]);
            row = (Object[]) types.get(new Integer(parent));
        }
        // Reached when the id is unknown or no type up the chain has an HDM type.
        return "anyHdmType";
    }

    /** One map per type (name, parent, hdmType), in the order they were added. */
    public List getTypeObjects() {
        // The "parent" and "hdmType" keys are left out when null, not mapped to null.
        List result = new ArrayList();
        for (int i = 0; i < order.size(); i++) {
            Object[] row = (Object[]) order.get(i);
            Map m = new HashMap();
            m.put("name", row[1]);
            if (row[2] != null)
                m.put("parent", row[2]);
            if (row[3] != null)
                m.put("hdmType", row[3]);
            result.add(m);
        }
        return result;
    }

    /** Gives every type without an HDM type the HDM type of its nearest ancestor that has one. */
    public void mergeTypeHierarchy() {
        mergeTypeHierarchy(null);
    }

    /** As mergeTypeHierarchy(), first taking in the types of other (may be null) this one lacks. */
    public void mergeTypeHierarchy(TypeHierarchy other) {
        if (other != null)
            for (int i = 0; i < other.order.size(); i++) {
                Object[] row = (Object[]) other.order.get(i);
                // Types are matched by name only. The row is copied so that filling in row[3]
                // below leaves other's row unchanged.
                if (getTypeId((String) row[1]) == 0)
                    put(new Object[] {row[0], row[1], row[2], row[3]});
            }
        for (int i = 0; i < order.size(); i++) {
            Object[] row = (Object[]) order.get(i);
            // A parent earlier in the order is already filled in, but the lookup climbs to the
            // nearest ancestor either way.
            if (row[3] == null)
                row[3] = highLevelToHDMTypeLookup(((Integer) row[0]).intValue());
        }
    }

    /** The first type (in the order added) that maps to the HDM type; null if none does. */
    public String hdmToHighLevelTypeLookup(String hdmType) {
        for (int i = 0; i < order.size(); i++) {
            Object[] row = (Object[]) order.get(i);
            // A null hdmType matches nothing, not even rows that lack an HDM type.
            if (hdmType != null && hdmType.equals(row[3]))
                return (String) row[1];
        }
        return null;
    }
}
