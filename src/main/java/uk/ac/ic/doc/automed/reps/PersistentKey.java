/*
 * Identifies a persistent object by an id string plus its exact class. Two keys are equal only
 * with the same id text and the same Class object.
 */
package uk.ac.ic.doc.automed.reps;

import java.io.Serializable;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Identity of a PersistentObject: its id, as a string, and its class.
 */
public class PersistentKey implements Serializable {
    private final String keyId;
    private final Class objectClass;

    public PersistentKey(int id, Class objectClass) {
        // The int is stored as decimal text, so keys (7, C) and ("7", C) are equal.
        this(String.valueOf(id), objectClass);
    }

    /**
     * objectClass is a Class, or an object whose class is meant.
     */
    public PersistentKey(String id, Object objectClass) {
        this.keyId = id;
        // An instance given in place of a Class stands for its runtime class, so passing a
        // DataSource means DataSource.class.
        this.objectClass = objectClass instanceof Class ? (Class) objectClass : objectClass.getClass();
    }

    public static PersistentKey createFromIdAndClass(String id, Class objectClass) throws AutoMedException {
        // Only this factory rejects null; the constructors do not check.
        if (id == null || objectClass == null)
            throw new AutoMedException("A persistent key needs an id and a class");
        return new PersistentKey(id, objectClass);
    }

    public String getKeyId() {
        return keyId;
    }

    public Class getObjectClass() {
        return objectClass;
    }

    public boolean equals(Object o) {
        // Classes are compared by identity, so a subclass key never equals a key of its superclass
        // with the same id.
        return o instanceof PersistentKey && ((PersistentKey) o).keyId.equals(keyId)
                && ((PersistentKey) o).objectClass == objectClass;
    }

    public int hashCode() {
        return keyId.hashCode() * 31 + objectClass.getName().hashCode();
    }

    public String toString() {
        return objectClass.getName() + ":" + keyId;
    }
}
