/*
 * Turns a Serializable object into bytes with standard Java serialization and reads such bytes
 * back into an object, all in memory. Failures become AutoMedException, and the underlying
 * exception is not attached.
 */
package uk.ac.ic.doc.automed.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import uk.ac.ic.doc.automed.AutoMedException;

public final class ObjectToolKit {
    
    private ObjectToolKit(){}
    
    public static byte[] getObjectSerialisation(Serializable obj) throws AutoMedException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        
        try {
            ObjectOutputStream oo = new ObjectOutputStream (bout);
            oo.writeObject(obj);

        } catch (IOException ex) {
            // The message uses the object's toString, but the IOException itself is dropped.
            throw new AutoMedException("Failed to serialise object: " + obj);
        }
        
        return bout.toByteArray();
    }
    
    public static Object getObjectFromSerialisation(byte[] serialisedObj) throws AutoMedException {
        ByteArrayInputStream bin = new ByteArrayInputStream (serialisedObj);
        Object obj = null;
        try {
            ObjectInputStream oi = new ObjectInputStream (bin);
            // Only the first object in the bytes is read, and the caller must cast it.
            obj = oi.readObject();
        } catch (IOException ex) {
            throw new AutoMedException("Failed to serialise object");
        }catch (ClassNotFoundException cnfe) {
        	// The class named in the stream could not be loaded in this JVM.
        	throw new AutoMedException ("Does not know about the class of the serialised object");
        }
        
        return obj;
    }
    
}
