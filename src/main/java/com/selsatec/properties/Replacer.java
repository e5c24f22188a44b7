package com.selsatec.properties;

/**
 * Replaces the placeholders <i>${key}</i> of a text by the values
 * of their keys.
 */
class Replacer {
    /**
     * Should not be instanced.
     */
    private Replacer() {}
    
    /**
     * Replaces each placeholder by the text of the value, which is
     * looked up for its key in the given context.
     * @param inText is the text with placeholders.
     * @param inContext defines the context of the lookup.
     * @return the replaced text, the given text itself if there is
     * no placeholder, or <code>null</code> if a key has no value.
     * @exception PropertiesException on recursive references.
     */
    static String replace(String inText, Context inContext) 
    throws PropertiesException {
        int start = inText.indexOf("${");
        if (start < 0) {
            return inText;
        }
        StringBuffer buffer = new StringBuffer();
        int end = -1;
        // An opening "${" without a closing brace is kept as text.
        while (start >= 0 && inText.indexOf('}', start) > 0) {
            // end starts at -1, so the first part is copied from index 0.
            buffer.append(inText.substring(end + 1, start));
            end = inText.indexOf('}', start);
            // For example, "The ${name}" with name "shop" gives "The shop".
            Object value = inContext.lookup(inText.substring(start + 2, end));
            if (value == null) {
                // One missing key makes the whole text null, not a partly replaced text.
                return null;
            }
            // Values that are not strings are appended as their toString; a port of 8080 gives
            // "8080".
            buffer.append(value);
            start = inText.indexOf("${", end + 1);
        }
        // Copies the text after the last placeholder, or a trailing "${" without a brace.
        buffer.append(inText.substring(end + 1));
        return buffer.toString();
    }
}
