package com.selsatec.properties;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds properties by key in the order of their source. The values
 * given back by {@link #get(Object)} are replaced; keys, which are not
 * found, are looked up in the parent properties. The parent is set by 
 * the entry <i>super</i>.
 */
public class MapProperties extends AbstractMap implements Properties {
    /**
     * The key, which sets the parent properties.
     */
    private static final String SUPER = "super";
    
    /**
     * Keeps the order of the source, so write gives the entries back in that order, and a key read
     * twice keeps its first place.
     */
    private Map map = new LinkedHashMap();
    private Properties parent;
    
    /**
     * The classloader of the source, used where no entry
     * <i>classloader</i> is defined.
     */
    private ClassLoader classLoader;
    
    /**
     * Reads the properties from a data source.
     * @param inSource defines the source of the eva text.
     * @exception PropertiesException if the source cannot be read or
     * holds a syntax error.
     */
    public MapProperties(DataSource inSource) throws PropertiesException {
        // Kept before parsing as the fallback for the key classloader. The stream constructor sets
        // none, so there the key gives null unless an entry defines it.
        classLoader = inSource.getClassLoader();
        new Parser(inSource.getReader(), inSource.toString()).parse(this);
    }
    
    /**
     * Reads the properties from a stream, which is closed afterwards.
     * @param inStream delivers the eva text.
     * @exception PropertiesException if the stream cannot be read or
     * holds a syntax error.
     */
    public MapProperties(InputStream inStream) throws PropertiesException {
        new Parser(new InputStreamReader(inStream), "stream").parse(this);
    }
    
    /**
     * Creates empty properties.
     * @param inParent is the parent properties or <code>null</code>.
     */
    MapProperties(Properties inParent) {
        parent = inParent;
    }
    
    /**
     * Gives back the raw entries, without replacement and without
     * the parent.
     * @return the entries.
     */
    public Map getMap() {
        return map;
    }
    
    /**
     * Gives back the replaced value of a key, looked up in the parent
     * properties too.
     * @param inKey is the requested key.
     * @return the replaced value or <code>null</code>.
     * @exception PropertiesException on replacement error.
     */
    public Object get(Object inKey) {
        // Keys must be strings; any other key type throws ClassCastException.
        return new Context(this).lookup((String)inKey);
    }
    
    /**
     * Sets an entry. The key <i>super</i> with properties as value sets
     * the parent instead.
     * @param inKey is the key.
     * @param inValue is the value.
     * @return the previous value or parent.
     */
    public Object put(Object inKey, Object inValue) {
        // Only a properties value becomes the parent; any other value under super is kept as an
        // ordinary entry. Parser writes through getMap, so parsed entries never pass this method.
        if (SUPER.equals(inKey) && inValue instanceof Properties) {
            Object previous = parent;
            parent = (Properties)inValue;
            return previous;
        }
        return map.put(inKey, inValue);
    }
    
    /* (non-Javadoc)
     * @see java.util.AbstractMap#entrySet()
     */
    public Set entrySet() {
        return map.entrySet();
    }
    
    /* (non-Javadoc)
     * @see com.selsatec.properties.Properties#getParent()
     */
    public Properties getParent() {
        return parent;
    }
    
    /* (non-Javadoc)
     * @see com.selsatec.properties.Properties#getProperty(
     * com.selsatec.properties.Context, java.lang.String)
     */
    public Object getProperty(Context inContext, String inKey) {
        // A stored null counts as missing, so a key written as null here is looked up in the
        // parent.
        Object value = map.get(inKey);
        if (value == null) {
            // An entry named classloader always wins over the loader of the source.
            return "classloader".equals(inKey) ? classLoader : null;
        }
        return inContext.replace(value);
    }
    
    /* (non-Javadoc)
     * @see com.selsatec.properties.Properties#copy(
     * com.selsatec.properties.Properties)
     */
    public Properties copy(Properties inParent) {
        MapProperties newCopy = new MapProperties(inParent);
        // The loader is shared, not copied.
        newCopy.classLoader = classLoader;
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            // The copy is the parent of copied nested values, so their lookups reach the copy's
            // entries.
            newCopy.map.put(entry.getKey(), copy(entry.getValue(), newCopy));
        }
        return newCopy;
    }
    
    /* (non-Javadoc)
     * @see java.util.AbstractMap#toString()
     */
    public String toString() {
        Writer writer = new Writer();
        write(writer);
        return writer.toString();
    }
    
    /* (non-Javadoc)
     * @see com.selsatec.properties.Writable#write(com.selsatec.properties.Writer)
     */
    public void write(Writer inoutWriter) {
        inoutWriter.append("{\n");
        inoutWriter.increaseIndentation();
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            inoutWriter.appendIndentation();
            // Writer.write adds no indentation after this text, because the line does not end in a
            // line feed yet, so the value stays on the key's line.
            inoutWriter.append(entry.getKey() + " = ");
            inoutWriter.write(entry.getValue());
        }
        inoutWriter.decreaseIndentation();
        inoutWriter.appendIndentation();
        inoutWriter.append("}\n");
    }
    
    /**
     * Copies a value for other properties: nested properties and 
     * replaceable values are copied, other values are shared.
     * @param inValue is the value.
     * @param inParent is the properties, which holds the copy.
     * @return the copy.
     */
    static Object copy(Object inValue, Properties inParent) {
        // Properties are checked first, so a value implementing both interfaces is copied as
        // properties.
        if (inValue instanceof Properties) {
            return ((Properties)inValue).copy(inParent);
        } else if (inValue instanceof Replaceable) {
            return ((Replaceable)inValue).copy(inParent);
        }
        return inValue;
    }
}
