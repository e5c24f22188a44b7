package com.selsatec.properties;

/**
 * Implemented by values, which are turned into other objects 
 * when they are requested from properties.
 */
public interface Replaceable extends Writable {
    /**
     * Gives back the object, which this value stands for.
     * @param inContext defines the context of replacement.
     * @return the replaced object.
     * @exception PropertiesException on any error.
     */
    Object replace(Context inContext) throws PropertiesException;
    
    /**
     * Creates a copy of this value for other properties.
     * @param inParent is the properties, which holds the copy.
     * @return the copy.
     */
    Replaceable copy(Properties inParent);
}
