package com.selsatec.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Data sources of every kind.
 */
public class DataSourceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The reader is closed in finally, so a failed read still releases the source; readLine
     * returns null for an empty source.
     */
    static String firstLine(DataSource inSource) throws Exception {
        BufferedReader reader = new BufferedReader(inSource.getReader());
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    @Test
    public void readsFilesUrlsAndResources() throws Exception {
        File file = MapPropertiesTest.write(folder.newFile("source.eva"), "origin = \"file\"\n");
        DataSource[] sources = {
            new DataSource("file://" + file.getAbsolutePath()),
            new DataSource(file.getAbsolutePath()),
            new DataSource(file),
        };
        for (int i = 0; i < sources.length; i++) {
            assertEquals("origin = \"file\"", firstLine(sources[i]));
        }
        // A plain path's base is expected to be its canonical parent folder. The relative
        // "pom.xml" resolves against the canonical working directory, and it only constructs if
        // that file exists there, since missing paths throw.
        assertEquals(folder.getRoot().getCanonicalFile(), sources[1].getDelegateBase());
        assertEquals(new File("").getCanonicalFile(), new DataSource("pom.xml").getDelegateBase());
        assertEquals(sources[0], sources[2]);
        assertEquals(sources[0].hashCode(), sources[2].hashCode());
        assertEquals("\"file://" + file.getAbsolutePath() + '"', sources[2].toString());

        DataSource resource = new DataSource("classpath://com/selsatec/properties/included.eva");
        assertEquals("origin = \"classpath\"", firstLine(resource));
        URL url = getClass().getResource("included.eva");
        // The classpath base has no trailing slash, so "/" is appended before comparing it with
        // the directory URL of included.eva.
        assertEquals(new URL(url, "."), new URL(resource.getDelegateBase() + "/"));
        assertEquals("http://localhost/conf",
                new DataSource("http://localhost/conf/a.eva").getDelegateBase().toString());
    }

    @Test
    public void missingSourcesAreNotFound() {
        // Covers the file URL, plain path and classpath forms plus an unknown "nosuch" scheme.
        // Each must throw from the constructor with the path in its message.
        String[] paths = {
            "file:///no/such/file.eva", "/no/such/file.eva", "classpath://no/such.eva", "nosuch://no/such.eva"
        };
        for (int i = 0; i < paths.length; i++) {
            try {
                new DataSource(paths[i]);
                fail(paths[i]);
            } catch (FileNotFoundException e) {
                assertTrue(e.getMessage().contains("no/such"));
            }
        }
    }
}
