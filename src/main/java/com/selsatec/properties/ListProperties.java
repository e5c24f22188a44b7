package com.selsatec.properties;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of properties. The elements given back by 
 * {@link #get(int)} are replaced.
 */
public class ListProperties extends AbstractList implements Properties {
    /**
     * Holds the raw elements; placeholders and factories stay as they are and are only replaced in
     * get.
     */
    private List list = new ArrayList();
    private Properties parent;
    
    /**
     * Creates an empty list.
     * @param inParent is the parent properties or <code>null</code>.
     */
    ListProperties(Properties inParent) {
        parent = inParent;
    }
    
    /**
     * Gives back the replaced element.
     * @param inIndex is the index of the element.
     * @return the replaced element.
     * @exception PropertiesException on replacement error.
     */
    public Object get(int inIndex) {
        // Nothing is kept: every call replaces the stored element anew, with a new context.
        return new Context(this).replace(list.get(inIndex));
    }
    
    /* (non-Javadoc)
     * @see java.util.AbstractList#add(int, java.lang.Object)
     */
    public void add(int inIndex, Object inElement) {
        // AbstractList turns add and addAll into this method, and Parser fills lists through
        // addAll, so without it they would throw UnsupportedOperationException.
        list.add(inIndex, inElement);
    }
    
    /* (non-Javadoc)
     * @see java.util.AbstractCollection#size()
     */
    public int size() {
        return list.size();
    }
    
    /**
     * Gives back the replaced elements as an array.
     * @param inType is the component type of the array, primitive
     * types included.
     * @return the array.
     * @exception IllegalArgumentException if an element does not fit
     * the component type.
     */
    public Object toArray(Class inType) {
        // Array.set unwraps values for primitive component types, so toArray(int.class) on the
        // elements 1 and 2 gives an int array of 1 and 2.
        Object result = Array.newInstance(inType, size());
        for (int i = 0; i < size(); i++) {
            Array.set(result, i, get(i));
        }
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.selsatec.properties.Properties#getParent()
     */
    public Properties getParent() {
        return parent;
    }
    
    /**
     * A list holds no keys, so lookups go on to the parent.
     * @return <code>null</code>.
     */
    public Object getProperty(Context inContext, String inKey) {
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.selsatec.properties.Properties#copy(
     * com.selsatec.properties.Properties)
     */
    public Properties copy(Properties inParent) {
        ListProperties newCopy = new ListProperties(inParent);
        for (int i = 0; i < list.size(); i++) {
            // The copy is the parent of the copied elements, so nested lookups reach the copy and
            // not the original.
            newCopy.list.add(MapProperties.copy(list.get(i), newCopy));
        }
        return newCopy;
    }
    
    /* (non-Javadoc)
     * @see java.util.AbstractCollection#toString()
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
        // No indentation before the bracket: the caller has already written it or the line
        // continues after "key = ".
        inoutWriter.append("[\n");
        inoutWriter.increaseIndentation();
        for (int i = 0; i < list.size(); i++) {
            inoutWriter.write(list.get(i));
        }
        // The closing bracket goes back to the level of the opening line.
        inoutWriter.decreaseIndentation();
        inoutWriter.appendIndentation();
        inoutWriter.append("]\n");
    }
}
