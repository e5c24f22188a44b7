package com.selsatec.properties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * The classloader, which is send with the source defines
 * where a classpath relative source has to be searched.<br>
 * <br>
 * If no classloader is sent the current context classloader
 * will be taken for resource accessing.<br>
 */
public class DataSource {
    /**
     * Implemented for individual data sources.
     */
    private static interface Delegate {
        /**
         * Gives back an object reference, which might be
         * used for relative recursive properties handling.
         * @return an object, which identifies the base
         * of the delegate.
         */
        Object getBase();
        
        /**
         * Allows to open a reader instance from a base object.
         * @return a ready to use reader instance.
         * @exception PropertiesException on any error.
         */
        Reader getReader() throws PropertiesException;
    }

    /**
     * Implements the handling for File objects.
     */
    private static class FileDelegate implements Delegate {
        private File file;
        
        /**
         * Keeps the file for later retrieval.
         * @param inFile contains an existing file 
         * reference.
         */
        FileDelegate(File inFile) {
            file = inFile;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object inObject) {
           if (this == inObject) {
               return true;
           }
           if (inObject == null || getClass() != inObject.getClass()) {
               return false;
           }
           return file.equals(((FileDelegate)inObject).file);
        }

        /* (non-Javadoc)
         * @see com.selsatec.properties.DataSource.Delegate#getBase()
         */
        public Object getBase() {
            String parent = file.getAbsoluteFile().getParent();
            try {
                // The base is the parent directory, in canonical form where possible; if that
                // fails the plain parent path is used after a warning.
                return new File(parent).getCanonicalFile();
            } catch (IOException e) {
                Log.instance().warning("Cannot resolve canonical form of \""
                        + parent + "\": " + e.getMessage());
                return new File(parent);
            }
        }
        
        /* (non-Javadoc)
         * @see com.selsatec.properties.DataSource.Delegate#getReader()
         */
        public Reader getReader() throws PropertiesException {
            try {
                // FileReader decodes with the platform default charset.
                return new FileReader(file);
            } catch (FileNotFoundException e) {
                throw new PropertiesException(
                        "File not found: " + file.getAbsolutePath());
            }
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        public int hashCode() {
            // Derived from the file only, matching equals.
            return 17 + 5 * file.hashCode();
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        public String toString() {
            return "\"file://" + file.getAbsolutePath() + '"';
        }
    }
    
    /**
     * Implements the handling for URLs.
     */
    private static class URLDelegate implements Delegate {
        private URL url;
        
        /**
         * Keeps the URL for later retrieval.
         * @param inURL contains an existing URL
         * reference.
         */
        URLDelegate(URL inURL) {
            url = inURL;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object inObject) {
            if (this == inObject) {
                return true;
            }
            if (inObject == null || getClass() != inObject.getClass()) {
                return false;
            }
            return url.equals(((URLDelegate)inObject).url);
        }

        /* (non-Javadoc)
         * @see com.selsatec.properties.DataSource.Delegate#getBase()
         */
        public Object getBase() {
            /* the file name is removed from the path of the URL */
            String newPath = url.getFile();
            newPath = newPath.substring(0, newPath.lastIndexOf('/'));
            try {
                return new URL(url.getProtocol(), url.getHost(), url.getPort(), 
                        newPath);
            } catch (MalformedURLException e) {
                // Wrapped unchecked, since getBase declares no checked exception.
                throw new PropertiesException(e);
            }
        }

        /* (non-Javadoc)
         * @see com.selsatec.properties.DataSource.Delegate#getReader()
         */
        public Reader getReader() throws PropertiesException {
            try {
                // InputStreamReader without a charset decodes with the platform default.
                return new InputStreamReader(url.openStream());
            } catch (IOException e) {
                throw new PropertiesException(
                        "Cannot open stream from URL: " 
                        + url.toString());
            }
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        public int hashCode() {
            return 31 + url.hashCode();
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        public String toString() {
            return '"' + url.toString() + '"';
        }
    }

    /**
     * Defines the name for classpath access.
     */
    private static final String CLASSPATH = "classpath://";
    
    /**
     * Defines the URL pattern.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "^[a-z]{3,}\\:\\/\\/.*");
    
    private Delegate delegate;
    private ClassLoader classLoader;
    
    /**
     * Builds a new instance with the delegate object.
     * @param inPath defines the source of this data source.
     * @exception NullPointerException is thrown if the given
     * path is <code>null</code>.
     * @exception FileNotFoundException is thrown if a file
     * is not found.
     */
    public DataSource(String inPath) throws FileNotFoundException {
        this(null, inPath);
    }
    
    /**
     * Builds a new instance with the delegate object.
     * @param inPath defines the source of this data source.
     * @exception NullPointerException is thrown if the given
     * path is <code>null</code>.
     * @exception FileNotFoundException is thrown if a file
     * is not found.
     */
    public DataSource(ClassLoader inClassLoader, String inPath) 
    throws FileNotFoundException {
        if (inPath == null) {
            throw new NullPointerException("Path cannot be null.");
        }
        classLoader = inClassLoader;
        if (inPath.startsWith(CLASSPATH)) {
            initWithClassPath(inPath);
        } else if (inPath.startsWith("file://")) {
            File file = new File(inPath.substring(7)
                    .replace('/', File.separatorChar));
            // Existence is checked here, so a missing file fails at construction with
            // FileNotFoundException; read errors later surface as PropertiesException.
            if (!file.exists()) {
                throw new FileNotFoundException("File not found: " 
                        + file.getAbsolutePath());
            }
            delegate = new FileDelegate(file);
        } else if (URL_PATTERN.matcher(inPath).matches()) {
            try {
                delegate = new URLDelegate(new URL(inPath));
            } catch (MalformedURLException e) {
                // Converted so that callers handle only FileNotFoundException for an unusable
                // path.
                throw new FileNotFoundException("Malformed URL: " + inPath);
            }
        } else {
            File file = new File(inPath.replace('/', File.separatorChar));
            if (!file.exists()) {
                throw new FileNotFoundException("File not found: " 
                        + file.getAbsolutePath());
            }
            delegate = new FileDelegate(file);
        }
    }
    
    /**
     * @param inFile defines an existing file object 
     * reference.
     * @exception NullPointerException if the given file is
     * <code>null</code>.
     * @exception FileNotFoundException is thrown on non-existing
     * file.
     */
    public DataSource(File inFile) throws FileNotFoundException {
        // This constructor leaves the class loader null.
        if (inFile == null) {
            throw new NullPointerException();
        }
        if (!inFile.exists()) {
            throw new FileNotFoundException(inFile.getAbsolutePath());
        }
        delegate = new FileDelegate(inFile);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object inObject) {
        if (this == inObject) {
            return true;
        }
        if (inObject == null || getClass() != inObject.getClass()) {
            return false;
        }
        // Equality and hashCode depend on the delegate only; the class loader is ignored.
        return delegate.equals(((DataSource)inObject).delegate);
    }
    
    /**
     * Gives back the base of the delegate instance.
     * @return the base of the delegate.
     */
    public Object getDelegateBase() {
        return delegate.getBase();
    }
    
    /**
     * Allows access to a reader from the delegate.
     * @return a ready to use reader instance.
     * @exception PropertiesException on any error.
     */
    public Reader getReader() {
        return delegate.getReader();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return 31 + delegate.hashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return delegate.toString();
    }
    
    /**
     * @return the classLoader
     */
    ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * Builds an instance for a path located in the classpath.
     * @param inPath is the path identifier.
     * @exception FileNotFoundException is thrown if the resource
     * is not found.
     */
    private void initWithClassPath(String inPath) throws FileNotFoundException {
        String path = inPath.substring(CLASSPATH.length());
        URL url;
        // The resource is resolved to a URL now, so later reads no longer depend on the class
        // loader.
        if (classLoader == null) {
            url = Thread.currentThread().getContextClassLoader()
            .getResource(path);
        } else {
            url = classLoader.getResource(path);
        }
        if (url == null) {
            throw new FileNotFoundException("Resource not found in classpath: " 
                    + path);
        }
        delegate = new URLDelegate(url);
    }
}
