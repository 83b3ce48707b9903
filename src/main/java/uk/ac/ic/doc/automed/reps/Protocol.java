/*
 * Keeps a single Protocol object per name and PID. Lookups check the in-memory maps first and fall
 * back to the STR. The constructor registers each new object in both maps, so later lookups by
 * either key return the same object. Every static method synchronizes on the class, which guards
 * the shared maps.
 */
package uk.ac.ic.doc.automed.reps;

import java.util.HashMap;
import java.util.Map;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.STR;

/**
 * A protocol by which an access method reaches its source ("jdbc", "sax", "xmlschema", ...),
 * stored in the STR and cached by name and by PID.
 */
public class Protocol {
    private static final Map byName = new HashMap();
    private static final Map byPID = new HashMap();

    private final int pid;
    private final String name;

    private Protocol(int pid, String name) {
        this.pid = pid;
        this.name = name;
        // Registering here is what lets either getProtocol find this object again without asking
        // the STR.
        byName.put(name, this);
        byPID.put(new Integer(pid), this);
    }

    /** The protocol of that name, created in the STR when it does not exist yet. */
    public static synchronized Protocol assertProtocol(String name) {
        try {
            return getProtocol(name);
        } catch (NotFoundException e) {
            try {
                return new Protocol(STR.createProtocol(name), name);
            } catch (Exception e2) {
                throw new InconsistentException("Unable to create protocol " + name, e2);
            }
        }
    }

    public static synchronized Protocol getProtocol(String name) throws NotFoundException {
        Protocol p = (Protocol) byName.get(name);
        if (p != null)
            return p;
        int pid;
        try {
            pid = STR.getProtocolPID(name);
        } catch (Exception e) {
            throw new NotFoundException("Unable to read protocol " + name, e);
        }
        // A PID of 0 means the STR has no such name.
        if (pid == 0)
            throw new NotFoundException("No protocol " + name + " in the STR");
        return new Protocol(pid, name);
    }

    public static synchronized Protocol getProtocol(int pid) throws NotFoundException {
        Protocol p = (Protocol) byPID.get(new Integer(pid));
        if (p != null)
            return p;
        try {
            // Any STR failure while reading the name is reported as not found.
            return new Protocol(pid, STR.getProtocolName(pid));
        } catch (Exception e) {
            throw new NotFoundException("No protocol with pid " + pid + " in the STR", e);
        }
    }

    public int getPID() {
        return pid;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
