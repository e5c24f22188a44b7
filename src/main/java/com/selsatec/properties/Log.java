package com.selsatec.properties;

import java.util.logging.Logger;

/**
 * Holds the logger of this package.
 */
class Log {
    /**
     * The logger is kept here, so a level set on it is not lost
     * when nothing else refers to it.
     */
    private static final Logger LOGGER = 
        Logger.getLogger("com.selsatec.properties");
    
    /**
     * Should not be instanced.
     */
    private Log() {}
    
    /**
     * Gives access to the logger of this package.
     * @return the logger.
     */
    static Logger instance() {
        // Every call gives back this same logger, so a level set through it applies to the whole
        // package.
        return LOGGER;
    }
}
