package com.selsatec.properties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * This class is used while properties replacement on execution.
 * It is passed recursively, since in the main contens there
 * might be stored not only a properties instance but also a
 * parsable text or other defined {@link Replaceable} instances,
 * which might need the context too.<br>
 * <br>
 * The Context instance holds the loaded properties with context
 * chaining.<br>
 * <br>
 * If the <i>debug</i> stage holds when a key is looked up, recursive 
 * references are checked and handled here.
 */
class Context {
    /**
     * The parent context. If it is not given, it is created
     * from the parent of the properties on request.
     */
    private Context parent;
    
    /**
     * The currently held properties.
     */
    private Properties properties;
    
    /**
     * For debugging there will be a key collection for each
     * requested stage. Only if the key collection component
     * contains the same value twice in a stage an error
     * will be thrown.<br>
     * <br>
     * Since only the values of the requested key chain have
     * to be tested for contens it can be a simple list.
     */
    private List currentKeys;
    
    /**
     * Sets the attributes to the values of the given properties.
     * @param inProperties defines the currently used properties
     * object.
     * @exception NullPointerException if the given properties is
     * <code>null</code>.
     * @exception NullPointerException if the given context
     * is <code>null</code>.
     */
    Context(Context inParent, Properties inProperties) {
        // Only this constructor sets the parent eagerly; the other one leaves it to be derived
        // from the properties on first use.
        if (inParent == null) {
            throw new NullPointerException("Parent context is null.");
        }
        parent = inParent;
        setProperties(inProperties);
    }
    
    /**
     * @param inProperties defines the related properties.
     */
    Context(Properties inProperties) {
        setProperties(inProperties);
    }
    
    /**
     * Gives back the parent context.
     * @return the requested context.
     */
    Context getParent() {
        if (parent == null) {
            // A missing parent is not remembered, so the properties are asked again on every call.
            Properties newParent = properties.getParent();
            parent = newParent == null ? null : new Context(newParent);
        }
        return parent;
    }
    
    /**
     * Gives back, <code>true</code>, if debugging has been requested
     * for this context, which is if the log level is set to FINE or
     * lower or when debugging has been requested for the class 
     * {@link Properties}.<br>
     * The stage is requested dynamically when replaceing
     * properties.
     * @return <code>true</code>, if debugging has been requested.
     */
    boolean isDebug() {
        // Evaluated on every call, not stored.
        return Properties.DEBUG || Log.instance().isLoggable(Level.FINE);
    }
    
    /**
     * Loads a class from the global entry. If there is a property 
     * <i>classloader</i> defined in this or even a parent properties, 
     * this will be used.
     * @param inClassName is the class's qualified name.
     * @return the loaded class.
     * @exception PropertiesException is thrown if the class cannot be 
     * loaded.
     */
    Class loadClass(String inClassName) {
        // Both failures become PropertiesException, so this never returns null.
        try {
            return getClassLoader().loadClass(inClassName);
        } catch (SecurityException e) {
            throw new PropertiesException("Cannot load \"" 
                    + inClassName + "\": " + e.getMessage());
        } catch (ClassNotFoundException e) {
            throw new PropertiesException("Class \"" 
                    + inClassName + "\" not found .");
        }
    }
    
    /**
     * Gives back the current valid classloader. It is requested 
     * from the entry <i>classloader</i>. If there is no such entry,
     * the context classloader of the current thread is taken.
     * @return the classloader.
     */
    private ClassLoader getClassLoader() {
        // Looked up through the chain, so a "classloader" entry in any parent applies; without one
        // the thread context class loader is used.
        ClassLoader classloader = (ClassLoader)lookup("classloader");
        return classloader == null 
        ? Thread.currentThread().getContextClassLoader() 
                : classloader;
    }
    
    /**
     * Looks up an object value from the properties chain. If a key
     * with a period is given the recursion is switched to the 
     * parent properties.<br>
     * <br>
     * If debugging has been requested and the same key is traversed
     * twice a properties exception will be thrown.
     * @param inKey is the key value from the current caller 
     * properties object.
     * @return the requested value or <code>null</code>, if no value
     * is defined for the given context.
     * @exception PropertiesException is thrown on recursive 
     * references.
     */
    Object lookup(String inKey) throws PropertiesException {
        // Each leading period climbs one level: ".level" looks up "level" in the parent, "..level"
        // in the grandparent. Without a parent the result is null.
        if (inKey.startsWith(".")) {
            return getParent() == null ? null 
                    : parent.lookup(inKey.substring(1));
        }
        
        if (isDebug()) {
            // currentKeys holds the keys being resolved in this context right now; meeting one
            // again means a value refers back to itself, as in a > b > a.
            if (currentKeys.contains(inKey)) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Recursive references: ");
                writePathHelper(buffer);
                buffer.append(inKey);
                throw new PropertiesException(buffer.toString());
            }
            currentKeys.add(inKey);
            try {
                return lookupHelper(inKey);
            } finally {
                // Removing in finally keeps the list equal to the active chain even when
                // resolution throws.
                currentKeys.remove(currentKeys.size() - 1);
            }
        }
        
        return lookupHelper(inKey);
    }
    
    /**
     * Replaces the given value.
     * @param inValue is the value, which has to be replaced.
     * @return the replaced object.
     * @exception PropertiesException on erroneous script in
     * replaceable or parsable value.
     */
    Object replace(Object inValue) throws PropertiesException {
        // Replaceable is tested before String; all other values are returned unchanged.
        if (inValue instanceof Replaceable) {
            return replaceReplaceable((Replaceable)inValue);
        } else if (inValue instanceof String) {
            return replaceString((String)inValue);
        }
        return inValue;
    }
    
    /**
     * Handles the replacement of replaceable elements. 
     * @param inReplaceable defines a replaceable element.
     * @return the result of replacement.
     * @exception PropertiesException on any error.
     */
    Object replaceReplaceable(Replaceable inReplaceable) {
        try {
            return inReplaceable.replace(this);
        } catch (PropertiesException e) {
            throw new PropertiesException("Cannot replace " 
                    + inReplaceable.toString() + ", " 
                    + e.getMessage(), e);
        }
    }
    
    /**
     * Replaces a given parsable string.
     * @param inString is the string, which has to be replaced.
     * @return the replaced object.
     * @exception PropertiesException on replacement error.
     */
    Object replaceString(String inString) throws PropertiesException {
        String target = Replacer.replace(inString, this);
        if (target == null) {
            return null;
        }
        
        // The replaced text is handed to ProtocolFactory, so the result need not be a String.
        return ProtocolFactory.forString(this, target);
    }

    /**
     * Writes the current execution path to the buffer,
     * starting with the path of the parent contexts.
     * @param inoutBuffer is fed with the path string.
     */
    void writePath(StringBuffer inoutBuffer) {
        if (getParent() != null) {
            // The separator is added only if the parent wrote something, so the path never starts
            // with " > ".
            int length = inoutBuffer.length();
            parent.writePath(inoutBuffer);
            if (length < inoutBuffer.length()) {
                inoutBuffer.append(" > ");
            }
        }
        writePathHelper(inoutBuffer);
    }
    
    /************************ intern methods ********************/
    
    /**
     * Looks up an object value from the properties chain.
     * @param inKey is the key value from the current caller 
     * properties object.
     * @return the requested value or <code>null</code>, if no value
     * is defined for the given context.
     */
    private Object lookupHelper(String inKey) {
        Object result = properties.getProperty(this, inKey);
        if (result == null && getParent() != null) {
            // Parents are searched through lookupHelper, so keys resolved there are not tracked
            // for recursion.
            return parent.lookupHelper(inKey);
        }
        return result;
    }
    
    /**
     * Sets the attributes to the values of the given properties.
     * @param inProperties defines the currently used properties
     * object.
     * @exception NullPointerException if the given properties is
     * <code>null</code>.
     */
    private void setProperties(Properties inProperties) {
        if (inProperties == null) {
            throw new NullPointerException("Properties is null.");
        }
        properties = inProperties;
        // Allocated even without debugging, since isDebug is asked again on every lookup and
        // the level may be lowered after the context was created.
        currentKeys = new ArrayList();
    }
    
    /**
     * Writes the keys of the current chain to the given buffer.
     * @param inoutBuffer is the buffer, which has to be supplied.
     */
    private void writePathHelper(StringBuffer inoutBuffer) {
        // Every key is followed by " > ", so the message in lookup reads like "Recursive
        // references: a > b > a".
        for (Iterator i = currentKeys.iterator(); i.hasNext();) {
            String key = (String)i.next();
            inoutBuffer.append(key);
            inoutBuffer.append(" > ");
        }
    }
}
