package com.selsatec.properties;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads eva text, the counterpart of {@link Writer}.
 */
class Parser {
    /**
     * The whole source is held in memory; position is the index of the next unread character.
     */
    private String text;
    private String sourceName;
    private int position;
    
    /**
     * Reads the whole text of the given reader and closes it.
     * @param inReader delivers the eva text.
     * @param inSourceName names the source in error messages.
     * @exception PropertiesException if the text cannot be read.
     */
    Parser(Reader inReader, String inSourceName) throws PropertiesException {
        sourceName = inSourceName;
        StringBuffer buffer = new StringBuffer();
        char[] chars = new char[4096];
        try {
            try {
                // read gives back -1 at the end, which ends the loop.
                for (int n = inReader.read(chars); n >= 0; n = inReader.read(chars)) {
                    buffer.append(chars, 0, n);
                }
            } finally {
                // Closes the reader even when reading fails; a failing close is reported like a
                // failing read.
                inReader.close();
            }
        } catch (IOException e) {
            throw new PropertiesException("Cannot read " + sourceName 
                    + ": " + e.getMessage(), e);
        }
        text = buffer.toString();
    }
    
    /**
     * Reads all entries of the text into the given properties.
     * @param inoutProperties receives the entries.
     * @exception PropertiesException on a syntax error.
     */
    void parse(MapProperties inoutProperties) throws PropertiesException {
        // The end character 0 stands for the end of the text, which is what skipWhitespace gives
        // back there.
        parseEntries(inoutProperties, (char)0);
    }
    
    /************************ intern methods ********************/
    
    /**
     * Reads <i>key = value</i> entries up to the given end character.
     * @param inoutProperties receives the entries.
     * @param inEnd is the closing character, 0 for the end of the text.
     */
    private void parseEntries(MapProperties inoutProperties, char inEnd) {
        while (skipWhitespace() != inEnd) {
            // Inside braces the text ended before the closing brace.
            if (position == text.length()) {
                throw error("'" + inEnd + "' expected");
            }
            int start = position;
            // Keys are letters, digits, '_' and '-', so "test-section" is one key.
            while (position < text.length() 
                    && (Character.isLetterOrDigit(text.charAt(position)) 
                            || text.charAt(position) == '_' 
                            || text.charAt(position) == '-')) {
                position++;
            }
            if (start == position) {
                throw error("Key expected");
            }
            String key = text.substring(start, position);
            if (skipWhitespace() != '=') {
                throw error("'=' expected after \"" + key + '"');
            }
            position++;
            // Goes through getMap, so super stays an ordinary entry. A repeated key replaces the
            // value but keeps its first place.
            inoutProperties.getMap().put(key, parseValue(inoutProperties));
        }
        // Steps over the closing character.
        position++;
    }
    
    /**
     * Reads values up to the given end character.
     * @param inParent is the parent of nested properties.
     * @param inEnd is the closing character.
     * @return the values.
     */
    private List parseValues(Properties inParent, char inEnd) {
        List values = new ArrayList();
        while (skipWhitespace() != inEnd) {
            // Values need no separators; the loop only stops at the closing character.
            values.add(parseValue(inParent));
        }
        position++;
        return values;
    }
    
    /**
     * Reads one value.
     * @param inParent is the parent of nested properties.
     * @return the value.
     */
    private Object parseValue(Properties inParent) {
        char c = skipWhitespace();
        if (c == '"') {
            return parseString();
        } else if (c == '-' || Character.isDigit(c)) {
            return parseNumber();
        } else if (c == '*') {
            return parseFactory(inParent);
        } else if (c == '{') {
            position++;
            MapProperties map = new MapProperties(inParent);
            parseEntries(map, '}');
            return map;
        } else if (c == '[') {
            position++;
            ListProperties list = new ListProperties(inParent);
            // The list is created before its values are read, so nested values get it as their
            // parent.
            list.addAll(parseValues(list, ']'));
            return list;
        }
        
        // Bare words are letters only: true, false and null; null is stored as a null value.
        int start = position;
        while (position < text.length() 
                && Character.isLetter(text.charAt(position))) {
            position++;
        }
        String word = text.substring(start, position);
        if ("true".equals(word)) {
            return Boolean.TRUE;
        } else if ("false".equals(word)) {
            return Boolean.FALSE;
        } else if ("null".equals(word)) {
            return null;
        }
        // Moves back so the error names the line where the value starts.
        position = start;
        throw error(c == 0 ? "Value expected" : "Unexpected '" + c + "'");
    }
    
    /**
     * Reads a quoted string with its escapes.
     * @return the string.
     */
    private String parseString() {
        StringBuffer buffer = new StringBuffer();
        int start = position;
        for (position++; position < text.length(); position++) {
            char c = text.charAt(position);
            if (c == '"') {
                position++;
                return buffer.toString();
            }
            // Only \n and \t change meaning; any other escaped character is taken as it is, so \"
            // gives a quote and \\ a backslash.
            if (c == '\\' && position + 1 < text.length()) {
                c = text.charAt(++position);
                if (c == 'n') {
                    c = '\n';
                } else if (c == 't') {
                    c = '\t';
                }
            }
            buffer.append(c);
        }
        // Moves back to the opening quote, so the error names the line where the string starts.
        position = start;
        throw error("Unterminated string");
    }
    
    /**
     * Reads an integer, which becomes an Integer or a Long, or a 
     * decimal number, which becomes a Double.
     * @return the number.
     */
    private Number parseNumber() {
        int start = position;
        // The first character is already known to be '-' or a digit. Letters, '.', '+' and '-' are
        // taken in too, so "12ab" is rejected whole instead of being split.
        position++;
        while (position < text.length() 
                && (Character.isLetterOrDigit(text.charAt(position))
                        || ".+-".indexOf(text.charAt(position)) >= 0)) {
            position++;
        }
        String number = text.substring(start, position);
        try {
            // For example, 8080 gives an Integer, 3000000000 a Long, 0.25 and 1.5e3 a Double.
            // "1.", ".5", "1e5" and a lone "-" match neither pattern, and integers beyond long
            // fail in parseLong; all are reported as invalid numbers.
            if (number.matches("-?\\d+")) {
                long value = Long.parseLong(number);
                return value == (int)value 
                        ? (Number)new Integer((int)value) : new Long(value);
            } else if (number.matches("-?\\d+\\.\\d+([eE][+-]?\\d+)?")) {
                return new Double(number);
            }
        } catch (NumberFormatException e) {
            // Reported below as a syntax error.
        }
        position = start;
        throw error("Invalid number \"" + number + '"');
    }
    
    /**
     * Reads a factory: '*', the class name, and the arguments in
     * parentheses, if there are any.
     * @param inParent is the parent of nested properties.
     * @return the factory.
     */
    private Factory parseFactory(Properties inParent) {
        int start = ++position;
        while (position < text.length()) {
            char c = text.charAt(position);
            // A placeholder inside the class name, such as "*${pkg}.Type", is kept whole as text,
            // whatever characters it holds.
            if (text.startsWith("${", position) 
                    && text.indexOf('}', position) > 0) {
                position = text.indexOf('}', position) + 1;
            } else if (Character.isJavaIdentifierPart(c) || c == '.') {
                position++;
            } else {
                break;
            }
        }
        String className = text.substring(start, position);
        if (className.length() == 0) {
            throw error("Class name expected");
        }
        // Whitespace may come before '('; without it the factory has no arguments.
        if (skipWhitespace() != '(') {
            return new Factory(className);
        }
        position++;
        return new Factory(className, parseValues(inParent, ')').toArray());
    }
    
    /**
     * Moves the position over whitespace.
     * @return the next character, 0 at the end of the text.
     */
    private char skipWhitespace() {
        while (position < text.length() 
                && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        return position < text.length() ? text.charAt(position) : 0;
    }
    
    /**
     * Creates the exception for a syntax error at the current position.
     * @param inMessage describes the error.
     * @return the exception, naming the source and the line.
     */
    private PropertiesException error(String inMessage) {
        // Lines count from 1, one more for each line feed before the current position.
        int line = 1;
        for (int i = 0; i < position; i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return new PropertiesException(sourceName + ", line " + line 
                + ": " + inMessage);
    }
}
