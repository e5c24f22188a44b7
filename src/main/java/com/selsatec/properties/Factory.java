package com.selsatec.properties;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Defines a factory for an object of a given class. The matching
 * constructor is searched by the types of the replaced arguments.
 */
public class Factory implements Replaceable {
    private String className;
    private Object[] arguments;
    
    /**
     * Creates a factory without arguments.
     * @param inClassName is a qualified class name.
     */
    public Factory(String inClassName) {
        this(inClassName, null);
    }
    
    /**
     * @param inClassName is a qualified class name.
     * @param inArguments is the list of arguments for 
     * the constructor.
     */
    public Factory(String inClassName, Object[] inArguments) {
        if (inClassName == null) {
            throw new NullPointerException("Classname cannot be null.");
        }
        if ("".equals(inClassName)) {
            throw new IllegalArgumentException("Classname cannot be empty.");
        }
        className = inClassName;
        // The array is kept as given; replace works on a fresh array, so number conversions never
        // change it.
        arguments = inArguments;
    }
    
    /* (non-Javadoc)
     * @see com.selsatec.properties.Replaceable#copy(
     * com.selsatec.properties.Properties)
     */
    public Replaceable copy(Properties inParent) {
        if (arguments == null) {
            return new Factory(className);
        }
        
        Object[] newArguments = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            // Properties is tested before Replaceable, so nested properties get their own copy
            // under the new parent; all other arguments are shared by both factories.
            if (arguments[i] instanceof Properties) {
                newArguments[i] = ((Properties)arguments[i]).copy(inParent);
            } else if (arguments[i] instanceof Replaceable) {
                newArguments[i] = ((Replaceable)arguments[i]).copy(inParent);
            } else {
                newArguments[i] = arguments[i];
            }
        }
        
        return new Factory(className, newArguments);
    }

    /* (non-Javadoc)
     * @see com.selsatec.properties.Replaceable#replace(
     *  com.selsatec.properties.Context)
     */
    public Object replace(Context inContext) throws PropertiesException {
        // Arguments are replaced first because the constructor is chosen by the runtime types of
        // the replaced values.
        Object[] args = replacedArguments(inContext);
        Constructor constructor = findConstructor(inContext, args);
        if (args != null) {
            // Runs after the choice, since matches accepts any value for an array parameter and
            // only now is the list turned into an array of the chosen component type.
            replaceListProperties(args, constructor);
        }
        try {
            // Without arguments args is null, which newInstance accepts for a constructor with no
            // parameters.
            return constructor.newInstance(args);
        } catch (IllegalArgumentException e) {
            throw new PropertiesException(e);
        } catch (InstantiationException e) {
            throw new PropertiesException(e);
        } catch (IllegalAccessException e) {
            throw new PropertiesException(e);
        } catch (InvocationTargetException e) {
            // The constructor's own exception is passed on instead of the reflection wrapper.
            throw new PropertiesException(e.getCause());
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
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
        // A factory is written as '*' plus the class name, followed by its arguments one
        // indentation level deeper inside parentheses.
        inoutWriter.append('*');
        inoutWriter.append(className);
        if (arguments == null) {
            inoutWriter.append('\n');
        } else {
            inoutWriter.append("(\n");
            for (int i = 0; i < arguments.length; i++) {
                inoutWriter.increaseIndentation();
                inoutWriter.write(arguments[i]);
                inoutWriter.decreaseIndentation();
            }
            inoutWriter.appendIndentation();
            inoutWriter.append(")\n");
        }
    }
    /***************************** intern methods ***************************/
    
    /**
     * Searches the public constructor for what the factory is built.
     * @param inContext defines the context of replacement.
     * @param inoutArguments defines the replaced arguments.
     * @return the constructor, which matches types.
     * @exception PropertiesException is thrown if no matching
     * constructor has been found.
     */
    private Constructor findConstructor(Context inContext, 
            Object[] inoutArguments) throws PropertiesException {
        // The class name may itself contain placeholders; if Replacer gives null, the literal name
        // is used.
        String targetName = Replacer.replace(className, inContext);
        if (targetName == null) {
            targetName = className;
        }
        Class targetClass = inContext.loadClass(targetName);
        if (targetClass == null) {
            throw new PropertiesException("Class not found: " + targetName);
        }
        Constructor[] constructors = targetClass.getConstructors();
        // The first matching constructor is used, and getConstructors returns them in no fixed
        // order, so which of several matching overloads is taken is not defined.
        for (int i = 0; i < constructors.length; i++) {
            Class[] parameterTypes = constructors[i].getParameterTypes();
            // Each constructor converts a copy, so a rejected one leaves the arguments unchanged.
            Object[] converted = inoutArguments == null ? null : inoutArguments.clone();
            if (matches(parameterTypes, converted)) {
                if (converted != null) {
                    System.arraycopy(converted, 0, inoutArguments, 0, converted.length);
                }
                return constructors[i];
            }
        }
        String message = getNotFoundMessage(targetName, inoutArguments);
        throw new PropertiesException(message);
    }
    
    /**
     * Gives back the message, if no constructor could be found.
     * @param inClassName defines the class.
     * @param inArguments defines the argument classes.
     * @return the message string.
     */
    private String getNotFoundMessage(String inClassName, Object[] inArguments) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("No matching constructor found for \"");
        buffer.append(inClassName);
        buffer.append('(');
        if (inArguments != null) {
            for (int i = 0; i < inArguments.length; i++) {
                if (i != 0) {
                    buffer.append(", ");
                }
                buffer.append(inArguments[i] == null 
                        ? "null" : inArguments[i].getClass().getName());
            }
        }
        buffer.append(")\"");
        return buffer.toString();
    }
    
    /**
     * Analyses if the given classes fit with the given objects.
     * Numbers given for primitive parameters are converted.
     * @param inClasses is the list of defined property classes.
     * @param inoutObjects is the list of objects, which were
     * set in the property.
     * @return <code>true</code>, when the classes match the
     * objects.
     */
    private boolean matches(Class[] inClasses, Object[] inoutObjects) {
        // A missing argument array matches only a constructor without parameters.
        if (inoutObjects == null) {
            return inClasses.length == 0;
        }
        
        if (inClasses.length != inoutObjects.length) {
            return false;
        }
        
        for (int i = 0; i < inClasses.length; i++) {
            // A null matches any parameter, including a primitive one, where newInstance then
            // throws and the error surfaces as PropertiesException.
            if (inoutObjects[i] == null || inClasses[i].isInstance(inoutObjects[i])
                    || inClasses[i].isArray()) {
                continue;
            }
            if (inClasses[i].isPrimitive()) {
                if (inClasses[i] == boolean.class && inoutObjects[i].getClass() == 
                    Boolean.class
                        || inClasses[i] == char.class && inoutObjects[i].getClass() == 
                            Character.class) {
                    continue;
                }
                
                // Numbers are converted in place: an Integer 3 for a double parameter becomes 3.0,
                // a Long 300 for a byte becomes 44. findConstructor keeps the converted values only
                // for the constructor that matches.
                if (inoutObjects[i] instanceof Number) {
                    Number number = (Number)inoutObjects[i];
                    if (inClasses[i] == int.class) {
                        inoutObjects[i] = new Integer(number.intValue());
                    } else if (inClasses[i] == long.class) {
                        inoutObjects[i] = new Long(number.longValue());
                    } else if (inClasses[i] == float.class) {
                        inoutObjects[i] = new Float(number.floatValue());
                    } else if (inClasses[i] == double.class) {
                        inoutObjects[i] = new Double(number.doubleValue());
                    } else if (inClasses[i] == byte.class) {
                        inoutObjects[i] = new Byte(number.byteValue());
                    } else if (inClasses[i] == short.class) {
                        inoutObjects[i] = new Short(number.shortValue());
                    } else {
                        // Reached only for char and boolean, which never accept a Number.
                        return false;
                    }
                    continue;
                }
            }
            return false;
        }
        
        return true;
    }

    /**
     * Replaces the values of all properties.
     * @param inContext defines the stage of replacement.
     * @return an array with all replaced properties,
     * will <code>null</code>, if there is no argument
     * list at all.
     * @exception PropertiesException if any property
     * list contains an erroneous script.
     */
    private Object[] replacedArguments(Context inContext) throws PropertiesException {
        if (arguments == null) {
            return null;
        }
        Object[] result = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            result[i] = inContext.replace(arguments[i]);
        }
        
        return result;
    }

    /**
     * Converts lists into arrays where the constructor
     * requires an array.
     * @param inoutArguments contains the arguments from the
     * execution.
     * @param inConstructor contains the used constructor.
     */
    private void replaceListProperties(Object[] inoutArguments, 
            Constructor inConstructor) {
        for (int i = 0; i < inoutArguments.length; i++) {
            // Uses the declared types of the chosen constructor; parameters matched as arrays
            // receive the list converted here.
            Class target = inConstructor.getParameterTypes()[i];
            if (inoutArguments[i] instanceof List && target.isArray()) {
                List list = (List)inoutArguments[i];
                Class type = target.getComponentType();
                if (list instanceof ListProperties) {
                    inoutArguments[i] = ((ListProperties)list).toArray(type);
                } else if (type.isPrimitive()) {
                    // A primitive array is no Object[], so its elements are unwrapped one by one.
                    Object array = Array.newInstance(type, list.size());
                    for (int j = 0; j < list.size(); j++) {
                        Array.set(array, j, list.get(j));
                    }
                    inoutArguments[i] = array;
                } else {
                    // Elements that do not fit the component type cause an ArrayStoreException.
                    inoutArguments[i] = list.toArray((Object[])Array.newInstance(type, list.size()));
                }
            }
        }
    }
}
