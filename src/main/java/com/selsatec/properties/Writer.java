package com.selsatec.properties;

/**
 * Collects the eva text of values. Nested values are written
 * one indentation level deeper.
 */
public class Writer {
    /**
     * Defines the text of one indentation level.
     */
    private static final String INDENTATION = "    ";
    
    private StringBuffer buffer = new StringBuffer();
    private int indentation;
    
    /**
     * Appends a single character.
     * @param inChar is the character.
     */
    public void append(char inChar) {
        buffer.append(inChar);
    }
    
    /**
     * Appends a text as it is.
     * @param inText is the text.
     */
    public void append(String inText) {
        buffer.append(inText);
    }
    
    /**
     * Switches to the next deeper indentation level.
     */
    public void increaseIndentation() {
        indentation++;
    }
    
    /**
     * Switches back to the previous indentation level.
     */
    public void decreaseIndentation() {
        // Each call is paired with increaseIndentation, as in the write methods of lists and maps.
        indentation--;
    }
    
    /**
     * Appends the indentation of the current level.
     */
    public void appendIndentation() {
        for (int i = 0; i < indentation; i++) {
            buffer.append(INDENTATION);
        }
    }
    
    /**
     * Writes a value on its own line. At the start of a line
     * the indentation is written first. A {@link Writable} writes
     * itself, other values are followed by a line feed.
     * @param inValue is the value.
     */
    public void write(Object inValue) {
        // Indentation is written only at the start of a line, so a value after "key = " stays on
        // the key's line.
        if (buffer.length() == 0 
                || buffer.charAt(buffer.length() - 1) == '\n') {
            appendIndentation();
        }
        if (inValue instanceof Writable) {
            ((Writable)inValue).write(this);
            return;
        }
        if (inValue instanceof String) {
            String text = (String)inValue;
            buffer.append('"');
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // These escapes match the ones parseString reads, so a written string reads back
                // unchanged.
                if (c == '"' || c == '\\') {
                    buffer.append('\\').append(c);
                } else if (c == '\n') {
                    buffer.append("\\n");
                } else if (c == '\t') {
                    buffer.append("\\t");
                } else {
                    buffer.append(c);
                }
            }
            buffer.append('"');
        } else {
            // Numbers, booleans and null are written as toString, which the parser reads back:
            // 1.0E10 fits its decimal pattern, and null is read as null.
            buffer.append(inValue);
        }
        buffer.append('\n');
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return buffer.toString();
    }
}
