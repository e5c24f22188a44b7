/*
 * Tests loggers built by EvaLog: the default logger's settings, a warning when a root log.eva
 * cannot be parsed, package loggers taken from a section of the root configuration, from a name
 * with a bundle, or from the defaults, and loggers built from MapProperties or a plain map.
 * initWithRootConfiguration loads EvaLog anew in its own class loader, so its static
 * initialization runs again against a temporary log.eva. Handlers that run adds to the default
 * logger are removed afterwards, so later tests see it unchanged.
 */
package com.selsatec.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.selsatec.properties.MapProperties;

/**
 * Loggers configured from eva text.
 */
public class EvaLogTest {
    /**
     * A filter, which lets no record pass.
     */
    public static class NoRecords implements Filter {
        /**
         * Blocks every record; loggersComeFromMaps creates it by its binary name and checks only
         * its type.
         */
        public boolean isLoggable(LogRecord inRecord) {
            return false;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Initializes EvaLog anew in a class loader, whose root holds the given log.eva.
     * Handlers, which this adds to the default logger, are removed again.
     */
    Class initWithRootConfiguration(String inText, Handler inCapture) throws Exception {
        File root = folder.newFolder();
        FileWriter writer = new FileWriter(new File(root, "log.eva"));
        writer.write(inText);
        writer.close();
        // The temporary root comes first in the loader, so its log.eva is found before any other.
        URL classes = EvaLog.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent is the system loader's parent, so EvaLog is defined anew by this loader and
        // not delegated to the loader that already holds it.
        ClassLoader loader = new URLClassLoader(new URL[] {root.toURI().toURL(), classes},
                ClassLoader.getSystemClassLoader().getParent());
        Logger logger = EvaLog.getDefault();
        // The handlers present now are kept, and only those added later are removed in the finally
        // block.
        List before = Arrays.asList(logger.getHandlers());
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        // Records logged while the fresh copy initializes, such as the warning about a broken
        // file, reach the capture handler attached here.
        logger.addHandler(inCapture);
        try {
            // Passing true runs the static initialization now, while the capture handler and the
            // context loader are in place.
            return Class.forName(EvaLog.class.getName(), true, loader);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
            Handler[] handlers = logger.getHandlers();
            for (int i = 0; i < handlers.length; i++) {
                if (!before.contains(handlers[i])) {
                    logger.removeHandler(handlers[i]);
                }
            }
        }
    }

    /**
     * Collects every published record in the given list; flush and close have nothing to do.
     */
    static Handler capture(final List inoutRecords) {
        return new Handler() {
            public void publish(LogRecord inRecord) {
                inoutRecords.add(inRecord);
            }
            public void flush() {}
            public void close() {}
        };
    }

    @Test
    public void defaultLoggerIsConfiguredFromEmbeddedDefaults() {
        Logger logger = EvaLog.getDefault();
        assertEquals("com.selsatec.log", logger.getName());
        assertEquals(Level.INFO, logger.getLevel());
        assertFalse(logger.getUseParentHandlers());
        assertEquals(1, logger.getHandlers().length);
        assertTrue(logger.getHandlers()[0] instanceof ConsoleHandler);
        assertEquals(Level.INFO, logger.getHandlers()[0].getLevel());
    }

    @Test
    public void brokenRootConfigurationWarnsAndUsesDefaults() throws Exception {
        List records = new ArrayList();
        initWithRootConfiguration("level = \"INFO\"\nhandlers [\n", capture(records));
        assertEquals(1, records.size());
        LogRecord record = (LogRecord)records.get(0);
        assertEquals(Level.WARNING, record.getLevel());
        assertEquals("Custom log properties cannot be read. Using defaults.", record.getMessage());
        assertTrue(record.getThrown().getMessage().contains("log.eva\", line 2"));
    }

    @Test
    public void packageLoggersComeFromSectionFileOrDefaults() throws Exception {
        // The section key is written test-section for the package test.section, since parser keys
        // allow '-' but not '.'.
        Class evaLog = initWithRootConfiguration("handlers = [] level = \"INFO\"\n"
                + "useParentHandlers = false\ntest-section = { level = \"FINE\" }\n",
                capture(new ArrayList()));
        // Reflection is needed because evaLog is a different Class from the EvaLog compiled into
        // this test.
        Logger section = (Logger)evaLog.getMethod("create", new Class[] {String.class})
            .invoke(null, new Object[] {"test.section"});
        assertEquals(Level.FINE, section.getLevel());
        assertFalse(section.getUseParentHandlers());

        Logger fromFile = EvaLog.create("test.pkg", "messages");
        assertEquals(Level.FINEST, fromFile.getLevel());
        // The bundle name is the package name, a dot and the given name.
        assertEquals("test.pkg.messages", fromFile.getResourceBundleName());
        assertEquals(1, fromFile.getHandlers().length);
        // Asking again for the same package gives back the same logger and adds no second handler.
        assertSame(fromFile, EvaLog.create("test.pkg"));
        assertEquals(1, fromFile.getHandlers().length);

        // Test lies in org.junit, which has no configuration, so the logger just hangs below the
        // default logger with no handlers of its own.
        Logger defaults = EvaLog.create(Test.class);
        assertEquals("org.junit", defaults.getName());
        assertSame(EvaLog.getDefault(), defaults.getParent());
        assertEquals(0, defaults.getHandlers().length);
    }

    @Test
    public void loggersComeFromMaps() throws Exception {
        MapProperties properties = new MapProperties(new ByteArrayInputStream((
                "package = \"test.renamed\" bundle = \"messages\" level = \"WARNING\"\n"
                + "handlers = [ *java.util.logging.ConsoleHandler ] encoding = \"UTF-16\"\n"
                + "formatter = *java.util.logging.XMLFormatter\n"
                + "filter = *com.selsatec.log.EvaLogTest$NoRecords").getBytes()));
        // The package entry renames the logger, so the name test.eva is not used.
        Logger logger = EvaLog.create("test.eva", properties);
        assertEquals("test.renamed", logger.getName());
        assertEquals("test.renamed.messages", logger.getResourceBundleName());
        assertEquals(Level.WARNING, logger.getLevel());
        assertTrue(logger.getFilter() instanceof NoRecords);
        assertFalse(logger.getUseParentHandlers());
        Handler handler = logger.getHandlers()[0];
        assertEquals("UTF-16", handler.getEncoding());
        // The handler takes the logger's level WARNING.
        assertEquals(Level.WARNING, handler.getLevel());
        assertTrue(handler.getFormatter() instanceof XMLFormatter);

        // A plain map can give an existing handler under the key handler and a level as text.
        Map map = new HashMap();
        Handler own = new ConsoleHandler();
        map.put("handler", own);
        map.put("level", "SEVERE");
        Logger plain = EvaLog.create(TemporaryFolder.class.getPackage(), map);
        assertEquals(Arrays.asList(new Handler[] {own}), Arrays.asList(plain.getHandlers()));
        assertEquals(Level.SEVERE, plain.getLevel());
    }
}
