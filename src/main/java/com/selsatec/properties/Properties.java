package com.selsatec.properties;

/**
 * Defines a container of values, which are replaced when they are
 * requested. Keys, which are not found, are looked up in the parent.
 */
public interface Properties extends Writable {
    /**
     * Is <code>true</code>, if the system property 
     * <i>com.selsatec.properties.debug</i> is <code>true</code>.
     * Then recursive references are checked.
     */
    boolean DEBUG = Boolean.getBoolean("com.selsatec.properties.debug");
    
    /**
     * Gives back the parent properties.
     * @return the parent or <code>null</code>.
     */
    Properties getParent();
    
    /**
     * Gives back the value of a key, replaced in the given context.
     * @param inContext defines the context of replacement.
     * @param inKey is the requested key.
     * @return the replaced value or <code>null</code>, if there is
     * no such value.
     * @exception PropertiesException on replacement error.
     */
    Object getProperty(Context inContext, String inKey);
    
    /**
     * Creates a copy of these properties. Nested properties and 
     * replaceable values are copied too, other values are shared.
     * @param inParent is the parent of the copy.
     * @return the copy.
     */
    Properties copy(Properties inParent);
}
