package com.selsatec.properties;

/**
 * Is thrown on any error while reading or replacing properties.
 * It is unchecked, so it passes every replacement step.
 */
public class PropertiesException extends RuntimeException {
    /**
     * @param inMessage describes the error.
     */
    public PropertiesException(String inMessage) {
        super(inMessage);
    }
    
    /**
     * @param inCause is the error, which caused this one.
     */
    public PropertiesException(Throwable inCause) {
        // The message is taken from the cause.
        super(inCause);
    }
    
    /**
     * @param inMessage describes the error.
     * @param inCause is the error, which caused this one.
     */
    public PropertiesException(String inMessage, Throwable inCause) {
        super(inMessage, inCause);
    }
}
