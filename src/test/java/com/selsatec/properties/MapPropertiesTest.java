/*
 * Covers the eva text format end to end: parsing every value type from a file or a stream, syntax
 * errors that name the source and line, and resolution of placeholders, parents and included
 * sources. It also covers recursion reports while FINE logging is on, and written text that parses
 * back to the same keys and values. read and write are shared helpers that the other tests in the
 * package also call.
 */
package com.selsatec.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading, resolving and writing eva text.
 */
public class MapPropertiesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Text is encoded with the platform default charset. Errors from this source are expected to
     * name it as "stream".
     */
    static MapProperties read(String inText) {
        return new MapProperties(new ByteArrayInputStream(inText.getBytes()));
    }

    /**
     * Returns the same file so that a call can be nested inside a constructor call; FileWriter
     * also uses the default charset.
     */
    static File write(File inoutFile, String inText) throws Exception {
        FileWriter writer = new FileWriter(inoutFile);
        writer.write(inText);
        writer.close();
        return inoutFile;
    }

    @Test
    public void readsEveryKindOfValueFromFileAndStream() throws Exception {
        // The Java literal yields the eva text "say \"hi\"", which must read back as say "hi". -42
        // fits an int, while 12345678901 exceeds int and must come back as a Long.
        String text = "text = \"say \\\"hi\\\"\"\nint = -42\nlong = 12345678901\n"
                + "double = 1.0E-4\nflag = true\nnothing = null\n"
                + "map = { key = \"value\" }\nlist = [ 1 \"two\" ]\n";
        MapProperties[] all = {
            new MapProperties(new DataSource(write(folder.newFile(), text))), read(text)
        };
        for (int i = 0; i < all.length; i++) {
            MapProperties properties = all[i];
            assertEquals("say \"hi\"", properties.get("text"));
            assertEquals(new Integer(-42), properties.get("int"));
            assertEquals(new Long(12345678901L), properties.get("long"));
            assertEquals(new Double(1.0E-4), properties.get("double"));
            assertEquals(Boolean.TRUE, properties.get("flag"));
            assertNull(properties.get("nothing"));
            assertEquals("value", ((MapProperties)properties.get("map")).get("key"));
            assertEquals("two", ((List)properties.get("list")).get(1));
            // The count of 8 includes the null entry, so a null value still occupies a key.
            assertEquals(8, properties.size());
        }
    }

    @Test
    public void syntaxErrorsNameSourceAndLine() throws Exception {
        File file = write(folder.newFile(), "a = 1\n\nb 2\n");
        String[][] cases = {
            {"a = 1\nb = \"open\n", "line 2"},
            {"a = {\n b = 1\n", "line 3"},
            {"a = 1.5.2", "line 1"},
        };
        for (int i = 0; i < cases.length; i++) {
            try {
                read(cases[i][0]);
                fail(cases[i][0]);
            } catch (PropertiesException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("stream, " + cases[i][1]));
            }
        }
        try {
            new MapProperties(new DataSource(file));
            fail();
        } catch (PropertiesException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(file.getName() + "\", line 3: '='"));
        }
    }

    @Test
    public void resolvesPlaceholdersParentsAndSources() throws Exception {
        File included = write(folder.newFile(), "origin = \"file\"");
        MapProperties properties = read("name = \"eva\" greeting = \"hi ${name}, ${name}\"\n"
                + "open = \"${name\" missing = \"${none}\" level = 1\n"
                + "inner = { level = 2 up = \"${.level}\" own = \"${level}\" inherited = \"${name}\" }\n"
                + "fromClasspath = \"classpath://com/selsatec/properties/included.eva\"\n"
                + "fromFile = \"file://" + included.getAbsolutePath() + "\"");
        assertEquals("hi eva, eva", properties.get("greeting"));
        assertEquals("${name", properties.get("open"));
        assertNull(properties.get("missing"));
        MapProperties inner = (MapProperties)properties.get("inner");
        // Values resolved from placeholders come back as strings, "1" rather than an Integer.
        assertEquals("1", inner.get("up"));
        assertEquals("2", inner.get("own"));
        assertEquals("eva", inner.get("inherited"));
        assertEquals("classpath", ((MapProperties)properties.get("fromClasspath")).get("origin"));
        assertEquals("file", ((MapProperties)properties.get("fromFile")).get("origin"));

        MapProperties child = read("own = 1");
        // A "super" entry acts as a parent for lookups. getMap still holding only "own" shows that
        // the entry is not stored as an ordinary key.
        child.put("super", properties);
        assertEquals("eva", child.get("name"));
        assertEquals(1, child.getMap().size());
        try {
            // A missing file URL fails on get with a PropertiesException rather than a
            // FileNotFoundException.
            read("x = \"file:///no/such/file.eva\"").get("x");
            fail();
        } catch (PropertiesException e) {
            assertTrue(e.getMessage().contains("not found"));
        }
    }

    @Test
    public void recursiveReferencesAreReportedWhenDebugging() {
        // The current level is saved and restored in finally, so raising it to FINE does not leak
        // into other tests.
        Logger logger = Logger.getLogger("com.selsatec.properties");
        Level level = logger.getLevel();
        // This Context is built before FINE is enabled yet must report the same chain, so the
        // logging level has to be checked when the lookup runs.
        Context before = new Context(read("a = \"${b}\" b = \"${a}\""));
        logger.setLevel(Level.FINE);
        try {
            read("a = \"${b}\" b = \"${a}\"").get("a");
            fail();
        } catch (PropertiesException e) {
            assertEquals("Recursive references: a > b > a", e.getMessage());
        }
        try {
            before.lookup("a");
            fail();
        } catch (PropertiesException e) {
            assertEquals("Recursive references: a > b > a", e.getMessage());
        } finally {
            logger.setLevel(level);
        }
    }

    @Test
    public void writesTextThatReadsBack() {
        // The Java literal gives an eva string with escaped quotes, a newline, a tab and a
        // backslash, plus a nested list holding null and a factory with array arguments.
        MapProperties properties = read("text = \"a \\\"b\\\"\\n\\tc\\\\\" number = 1.0E-4 "
                + "map = { flag = false } list = [ 1 [ null ] ] "
                + "sample = *com.selsatec.properties.FactoryTest$Sample(\"s\" 5 [ 1 2 ] [ \"b\" ])");
        String text = properties.toString();
        // Top-level entries are indented four spaces, and the special characters are escaped again
        // on output.
        assertTrue(text, text.contains("\n    text = \"a \\\"b\\\"\\n\\tc\\\\\"\n"));
        // getMap returns the unbuilt factory. It writes the class name, then each argument on its
        // own line, with nested array items indented one level further.
        assertEquals("*com.selsatec.properties.FactoryTest$Sample(\n    \"s\"\n    5\n    [\n        1\n"
                + "        2\n    ]\n    [\n        \"b\"\n    ]\n)\n", properties.getMap().get("sample").toString());
        assertTrue(text, text.contains("\n    map = {\n        flag = false\n    }\n"));
        // Prefixing "copy = " parses the written text as a map value. The keys, escapes, number
        // and rebuilt sample must then match, and writing the copy must give identical text.
        MapProperties again = (MapProperties)read("copy = " + text).get("copy");
        assertEquals(properties.getMap().keySet(), again.getMap().keySet());
        assertEquals("a \"b\"\n\tc\\", again.get("text"));
        assertEquals(properties.get("number"), again.get("number"));
        assertEquals("s5.0[1, 2][b]", again.get("sample").toString());
        assertEquals(again.toString(), text);
    }
}
