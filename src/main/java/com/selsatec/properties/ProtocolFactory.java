package com.selsatec.properties;

import java.io.FileNotFoundException;

/**
 * Turns texts, which start with a known protocol, into the 
 * properties read from that source.
 */
class ProtocolFactory {
    /**
     * Should not be instanced.
     */
    private ProtocolFactory() {}
    
    /**
     * Gives back the properties of a <i>classpath://</i> or 
     * <i>file://</i> source, or else the text itself.
     * @param inContext defines the context, whose entry 
     * <i>classloader</i> is used to find the source.
     * @param inText is the replaced text.
     * @return the properties or the given text.
     * @exception PropertiesException if the source cannot be read.
     */
    static Object forString(Context inContext, String inText) 
    throws PropertiesException {
        // Only these two prefixes are read; every other text, other URLs included, is given back
        // unchanged.
        if (!inText.startsWith("classpath://") 
                && !inText.startsWith("file://")) {
            return inText;
        }
        try {
            // The classloader is looked up through the context, so an entry classloader wins over
            // the loader of the source. A value that is not a ClassLoader throws
            // ClassCastException.
            return new MapProperties(new DataSource(
                    (ClassLoader)inContext.lookup("classloader"), inText));
        } catch (FileNotFoundException e) {
            // Wrapped in the unchecked exception, so it passes the replacement steps.
            throw new PropertiesException(e.getMessage(), e);
        }
    }
}
