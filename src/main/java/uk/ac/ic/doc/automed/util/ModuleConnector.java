/*
 * Builds objects by reflection from a fully qualified class name, either through a declared
 * constructor or through a public static getInstance method. Both methods follow the same path.
 * They load the class, look up the member whose parameter types match exactly, then call it with
 * the given values. Any reflection failure they catch is logged through Logger.error and rethrown
 * as a CreateInstanceException, with the cause attached and its message appended.
 */
package uk.ac.ic.doc.automed.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Create class instance Objects.
 * Call getClass().getName() to get the full class name
 * e.g. java.util.HashSet
 * 
 *
 */
public class ModuleConnector {
    /**
     * Name of the factory method that createClassSingleInstance looks up and invokes.
     */
    public static final String SINGLETON_METHOD =   "getInstance";
    public ModuleConnector() { }
    
    
    /**
     * The parameter types must match the declared ones exactly. For example, HashSet with capacity
     * 16 needs new Class[]{int.class} and new Object[]{Integer.valueOf(16)}, because Integer.class
     * finds no constructor and ends in NoSuchMethodException. A non-public constructor is still
     * found, but newInstance may fail with IllegalAccessException because its accessibility is
     * never changed.
     */
    public static Object createClassInstance(String className, Class [] consArgClasses, Object [] consArgValues) throws CreateInstanceException
    {
        Class			cls				= null;
        Constructor		constructor		= null;
        Object			object			= null;
        
        try {
            cls				= Class.forName(className);
            constructor		= cls.getDeclaredConstructor(consArgClasses);
            // A constructor that throws arrives here wrapped as InvocationTargetException.
            object			= constructor.newInstance(consArgValues);
        }
        catch (ClassNotFoundException e) {
            Logger.error (e);
            throw new CreateInstanceException("Failed to create a new class instance due to " + e.getMessage(), e);
        } 
        catch (InstantiationException e) {
            Logger.error (e);
            throw new CreateInstanceException("Failed to create a new class instance due to " + e.getMessage(), e);
        } 
        catch (IllegalAccessException e) {
            Logger.error (e);
            throw new CreateInstanceException("Failed to create a new class instance due to " + e.getMessage(), e);
        } 
        catch (IllegalArgumentException e) {
            Logger.error (e);
            throw new CreateInstanceException("Failed to create a new class instance due to " + e.getMessage(), e);
        } 
        catch (InvocationTargetException e) {
            Logger.error (e);
            throw new CreateInstanceException("Failed to create a new class instance due to " + e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            Logger.error (e);
            throw new CreateInstanceException("Failed to create a new class instance due to " + e.getMessage(), e);
        }
        
        return object;
    }
    
    /**
     * Returns whatever getInstance returns. getMethod only sees public methods, including
     * inherited ones, and getInstance must be static because it is invoked with a null target.
     */
    public static Object createClassSingleInstance(String className, Class [] argClasses, Object [] argValues) throws CreateInstanceException
    {
        Class			cls				= null;
        Method			singleton		= null;
        Object			object			= null;
        
        try {
            cls				= Class.forName(className);
            singleton		= cls.getMethod(SINGLETON_METHOD, argClasses);
            // An exception thrown inside getInstance is caught below as InvocationTargetException.
            object			= singleton.invoke(null, argValues);
        } 
        catch (ClassNotFoundException e) {
            Logger.error (e);
            throw new CreateInstanceException("Failed to create a new class instance due to " + e.getMessage(), e);
        } 
        catch (IllegalAccessException e) {
            Logger.error (e);
            throw new CreateInstanceException("Failed to create a new class instance due to " + e.getMessage(), e);
        } 
        catch (IllegalArgumentException e) {
            Logger.error (e);
            throw new CreateInstanceException("Failed to create a new class instance due to " + e.getMessage(), e);
        } 
        catch (InvocationTargetException e) {
            Logger.error (e);
            throw new CreateInstanceException("Failed to create a new class instance due to " + e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            Logger.error (e);
            throw new CreateInstanceException("Failed to create a new class instance due to " + e.getMessage(), e);
        }
        
        return object;
    }
    
    
    public static void main(String[] args) {
        
    }
}
