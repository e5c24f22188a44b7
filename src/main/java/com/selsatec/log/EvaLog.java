package com.selsatec.log;

import com.selsatec.properties.DataSource;
import com.selsatec.properties.MapProperties;
import com.selsatec.properties.PropertiesException;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class EvaLog holds the default logger for this package and can 
 * derive instances for other name spaces. Furthermore it uses
 * a customized properties format which can be used to configure loggers
 * with all handlers and formatters.<br>
 * <br>
 * The configuration file of this log utility is called "log.eva". 
 * The default configuration is read from the root of the classpath,
 * a package specific configuration is searched in the directory of
 * the package.<br>
 * <br>
 * The property "bundle" can be used to define a resource 
 * bundle, which is located in the same package as the "log.eva" file.
 */
public class EvaLog {
    /**
     * Defines the file name of the log configuration.
     */
    private static final String LOG_CONFIG_FILENAME = "log.eva";
    
    /**
     * The default logger for this package. It is the parent of
     * requested loggers for other name spaces.
     */
    private static final Logger DEFAULT_LOGGER;
    
    /**
     * It keeps the default properties, which may also contain 
     * configurations for packages.
     */
    private static final MapProperties DEFAULT_PROPERTIES;
    
    static {
        // Only a PropertiesException is kept in e, so a broken configuration is reported, while a
        // missing one falls back to the embedded defaults silently.
        MapProperties properties;
        Exception e = null;
        try {
            properties = new MapProperties(new DataSource(
                    "classpath://" + LOG_CONFIG_FILENAME));
        } catch (PropertiesException cause) {
            e = cause;
            properties = loadDefaults();
        } catch (FileNotFoundException cause) {
            properties = loadDefaults();
        }
        
        DEFAULT_PROPERTIES = properties;
        // The default logger is named after this class's package, "com.selsatec.log", and becomes the
        // parent of every logger handed out by create.
        DEFAULT_LOGGER = Logger.getLogger(EvaLog.class.getPackage().getName());
        configure(DEFAULT_LOGGER, DEFAULT_PROPERTIES);
        if (e != null) {
            // The warning is logged only after configure, so it already goes through the handlers
            // of the fallback configuration.
            DEFAULT_LOGGER.log(Level.WARNING, 
                    "Custom log properties cannot be read. Using defaults.", e);
        }
    }
    
    /** 
     * Should not be instanced from outside.
     */
    private EvaLog() {}
    
    /**
     * Creates a new logger for the package of the given class.
     * @param inClass defines the class for the logger creation.
     * @return the logger.
     * @see #create(Class, String)
     * @see #create(Package, Map)
     * @see #create(String, String)
     * @see #create(String, Map)
     * @see #create(String, String, Map)
     */
    public static Logger create(Class inClass) {
        return create(inClass, null);
    }
    
    /**
     * Creates a new logger with a given resource bundle for a given class.
     * The name space is taken from the given class.
     * @param inClass defines the class of the name space.
     * @param inBundle defines the resource bundle.
     * @return the logger.
     * @see #create(Class, String)
     * @see #create(Package, Map)
     * @see #create(String, String)
     * @see #create(String, Map)
     * @see #create(String, String, Map)
     */
    public static Logger create(Class inClass, String inBundle) {
        // The class's own loader is used, so a package configuration is searched where that class
        // was loaded from, not through the thread context loader.
        return create(inClass.getClassLoader(), 
                inClass.getPackage().getName(), inBundle);
    }
    
    /**
     * Creates a new logger for a given name space. The currently 
     * configured resource bundles for the name space are used.
     * @param inPackage is the name space for logging.
     * @return the logger.
     * @see #create(Class, String)
     * @see #create(Package, Map)
     * @see #create(String, String)
     * @see #create(String, Map)
     * @see #create(String, String, Map)
     */
    public static Logger create(String inPackage) {
        // A null class loader makes DataSource use the thread context class loader.
        return create((ClassLoader)null, inPackage, null);
    }
    
    /**
     * Creates a logger for a given package name with a given resource
     * bundle. The bundle should be located in the same package directory
     * like the <i>log.eva</i> configuration file.
     * @param inPackage is the logger's name space.
     * @param inBundle is the path of the resource bundle.
     * @return the created logger.
     */
    public static Logger create(String inPackage, String inBundle) {
        return create((ClassLoader)null, inPackage, inBundle);
    }
    
    /**
     * Should only be called by create-methods. Creates a logger
     * for a given name space.
     * @param inClassLoader defines the used classloader.
     * @param inPackage is the name space of the logger.
     * @param inBundle defines the resource bundle.
     */
    private static Logger create(ClassLoader inClassLoader, String inPackage, 
            String inBundle) {
        // A package section inside the default properties is preferred over a separate file. The
        // key replaces dots by hyphens: "com.acme.app" is looked up as "com-acme-app".
        MapProperties properties = 
            (MapProperties)DEFAULT_PROPERTIES.get(inPackage.replace('.', '-'));
        if (properties == null) {
            try {
                properties = new MapProperties(new DataSource(inClassLoader,
                        "classpath://" + inPackage.replace('.', '/') 
                        + '/' + LOG_CONFIG_FILENAME));
            } catch (FileNotFoundException e) {
                DEFAULT_LOGGER.log(Level.CONFIG, 
                        "No logger configuration found for package \"" 
                        + inPackage + "\". Using defaults.");
            }
        }
        return create(inPackage, inBundle, properties);
    }
    
    /**
     * Creates a logger from a given map. The contents of the map
     * has to be conform to the contents of the <i>log.eva</i>-file.
     * @param inPackage is the name of the logger's name space.
     * The overwritable entry "package" in the map can hold a
     * different logger name.
     * @param inProperties is the map with the properties for the
     * logger.
     * @return the configured logger.
     */
    public static Logger create(Package inPackage, Map inProperties) {
        return create(inPackage.getName(), null, inProperties);
    }
    
    /**
     * Creates a logger from a given map. The contents of the map
     * has to be conform to the contents of the <i>log.eva</i>-file.
     * @param inPackage is the name of the logger's name space.
     * The overwritable entry "package" in the map can hold a
     * different logger name.
     * @param inProperties is the map with the properties for the
     * logger.
     * @return the configured logger.
     */
    public static Logger create(String inPackage, Map inProperties) {
        return create(inPackage, null, inProperties);
    }
    
    /**
     * Creates a logger from a given map of properties and a given 
     * resource bundle.
     * @param inPackage is the standard package name for the logger.
     * It might be overwritten by the entry "package" of the properties.
     * @param inBundle is the resource bundle for this logger. 
     * @param inProperties contains the property entries for the 
     * logger.
     * @return the configured logger.
     */
    public static Logger create(String inPackage, String inBundle, 
            Map inProperties) {
        String packageName = inPackage;
        String bundleName = inBundle;
        if (inProperties != null) {
            // This writes into the caller's map and replaces any existing "super" entry, linking
            // it to the default properties before "package" and "bundle" are read.
            inProperties.put("super", DEFAULT_PROPERTIES);
            // An entry "package" renames the logger; an explicit bundle argument is preferred over
            // the entry "bundle".
            String newPackage = (String)inProperties.get("package");
            if (newPackage != null) {
                packageName = newPackage;
            }
            if (bundleName == null) {
                bundleName = (String)inProperties.get("bundle");
            }
        }
        
        Logger logger;
        if (bundleName == null) {
            logger = Logger.getLogger(packageName);
            if (DEFAULT_LOGGER.isLoggable(Level.FINE)) {
                DEFAULT_LOGGER.log(Level.FINE, "Logger for package \"" 
                        + inPackage + "\" created without resource bundle.");
            }
        } else {
            // The bundle name is relative to the logger's package: package "com.acme" with bundle
            // "messages" gives "com.acme.messages". Logger.getLogger throws
            // MissingResourceException if it cannot be found, and IllegalArgumentException if the
            // logger already has a different bundle.
            String resourceBundleName = packageName + '.' + bundleName;
            logger = Logger.getLogger(packageName, resourceBundleName);
            if (DEFAULT_LOGGER.isLoggable(Level.FINE)) {
                DEFAULT_LOGGER.log(Level.FINE, "Logger for package \"" 
                        + inPackage + "\" created with resource bundle \"" 
                        + bundleName + "\".");
            }
        }
        
        // Logger.getLogger returns the same instance for the same name, so a logger already
        // parented here was handled by an earlier call; returning early keeps its handlers from
        // being added twice.
        if (logger.getParent() == DEFAULT_LOGGER) {
            return logger;
        } else {
            // The parent is set before configure, so records still reach the default logger's
            // handlers unless useParentHandlers is false.
            logger.setParent(DEFAULT_LOGGER);
            if (inProperties != null) {
                configure(logger, inProperties);
            }
            
            return logger;
        }
    }

    /**
     * Gives access to the default logger of this package.
     * @return the default logger.
     */
    public static Logger getDefault() {
        return DEFAULT_LOGGER;
    }
    
    /**
     * Configures a logger in the manner of the given properties.
     * @param inoutLogger is the logger, which should be configured.
     * @param inProperties contains the properties.
     */
    private static void configure(Logger inoutLogger, Map inProperties) {
        // The configuration dump is built only when FINER is enabled; for MapProperties the map
        // from getMap is scanned.
        if (DEFAULT_LOGGER.isLoggable(Level.FINER)) {
            DEFAULT_LOGGER.finer("Configure logger \"" 
                    + inoutLogger.getName() + "\" with:");
            Map map;
            if (inProperties instanceof MapProperties) {
                map = ((MapProperties)inProperties).getMap();
            } else {
                map = inProperties;
            }
            String[] keys = new String[] {
                    "handler",
                    "handlers",
                    "encoding",
                    "level",
                    "formatter",
                    "filter",
                    "useParentHandlers"
            };
            boolean existing = false;
            for (int i = 0; i < keys.length; i++) {
                Object value = map.get(keys[i]);
                if (value != null) {
                    DEFAULT_LOGGER.finer("\t" 
                            + keys[i] + ": " + value);
                    existing = true;
                }
            }
            if (!existing) {
                DEFAULT_LOGGER.finer("\tNo properties found.");
            }
        }
        
        // A single "handler" entry takes precedence; "handlers" is read only when it is absent.
        Handler handler = (Handler)inProperties.get("handler");
        List handlers;
        if (handler == null) {
            handlers = (List)inProperties.get("handlers");
        } else {
            handlers = Collections.singletonList(handler);
        }
        String encodingName = (String)inProperties.get("encoding");
        String levelName = (String)inProperties.get("level");
        // Level.parse accepts names like "FINE" or numbers like "500" and throws
        // IllegalArgumentException for anything else.
        Level level = levelName == null ? null : Level.parse(levelName);
        Formatter formatter = (Formatter)inProperties.get("formatter");
        // Encoding, level and formatter are applied to every handler before it is attached, and
        // the same level is set on the logger as well.
        if (handlers != null) {
            for (Iterator i = handlers.iterator(); i.hasNext();) {
                handler = (Handler)i.next();
                if (encodingName != null) {
                    try {
                        handler.setEncoding(encodingName);
                    } catch (SecurityException e) {
                        // A failure here aborts the rest of the configuration; handlers attached
                        // in earlier iterations stay on the logger.
                        throw new RuntimeException(e);
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }
                if (level != null) {
                    handler.setLevel(level);
                }
                if (formatter != null) {
                    handler.setFormatter(formatter);
                }
                
                inoutLogger.addHandler(handler);
            }
        }
        if (level != null) {
            inoutLogger.setLevel(level);
        }
        Filter filter = (Filter)inProperties.get("filter");
        if (filter != null) {
            inoutLogger.setFilter(filter);
        }
        Boolean useParent = (Boolean)inProperties.get("useParentHandlers");
        if (useParent != null) {
            inoutLogger.setUseParentHandlers(useParent.booleanValue());
        }
    }

    /**
     * Loads the map with all log properties from the embedded 
     * resources.
     */
    private static MapProperties loadDefaults() {
        // The relative name resolves against this class's package, so this reads
        // com/selsatec/log/log.eva rather than the classpath root.
        return new MapProperties(EvaLog.class
                .getResourceAsStream(LOG_CONFIG_FILENAME));
    }
}
