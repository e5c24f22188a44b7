package com.selsatec.properties;

/**
 * Implemented by values, which write themselves as eva text.
 */
public interface Writable {
    /**
     * Writes this value, its final line feed included.
     * @param inoutWriter is fed with the text.
     */
    void write(Writer inoutWriter);
}
