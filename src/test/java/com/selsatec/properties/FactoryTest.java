/*
 * Exercises values written as *Class(arguments), which are built into objects. The tests cover
 * constructor choice by argument types, placeholder expansion inside class names and arguments,
 * class loading through a "classloader" entry or the source's loader, and failures reported as
 * PropertiesException. Sample's overloads each leave distinct text, so the test can tell from
 * toString which constructor ran.
 */
package com.selsatec.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Building objects from factories.
 */
public class FactoryTest {
    /**
     * Has one constructor with a primitive and an object array, and narrowing overloads
     * declared on both sides of one that takes two longs.
     */
    public static class Sample {
        /**
         * Records which constructor ran and with what values; toString returns it unchanged.
         */
        private String text;

        public Sample(byte inByte, String inName) {
            text = "byte";
        }

        public Sample(long inFirst, long inSecond) {
            text = inFirst + "," + inSecond;
        }

        public Sample(short inShort, String inName) {
            text = "short";
        }

        public Sample(String inName, double inRate, long[] inNumbers, String[] inNames) {
            text = inName + inRate + Arrays.toString(inNumbers) + Arrays.toString(inNames);
        }

        public String toString() {
            return text;
        }
    }

    @Test
    public void buildsObjectsThroughMatchingConstructors() {
        // For "pair", 70000 is above the short maximum of 32767 and the second argument is not a
        // String, so only the (long, long) overload can match. For "built", 2 is widened to the
        // double 2.0, and 3000000000 exceeds int, so the list must become a long[].
        MapProperties properties = MapPropertiesTest.read("name = \"n\"\n"
                + "sample = \"com.selsatec.properties.FactoryTest$Sample\"\n"
                + "buffer = *java.lang.StringBuffer(\"x${name}\")\n"
                + "long = *java.lang.Long(7)\n"
                + "built = *${sample}(\"${name}\" 2 [ 1 3000000000 ] [ \"a\" \"${name}\" ])\n"
                + "fromList = *${sample}(\"l\" 1 *java.util.ArrayList([ 4 5 ]) [ ])\n"
                + "pair = *${sample}(70000 2)");
        assertEquals("xn", properties.get("buffer").toString());
        assertEquals(new Long(7), properties.get("long"));
        // The placeholders in both the class name and the string array are expanded before
        // construction, giving "n" twice.
        assertEquals("n2.0[1, 3000000000][a, n]", properties.get("built").toString());
        // The ArrayList built from [ 4 5 ] is accepted where long[] is declared, and the empty
        // list fills the String[] parameter.
        assertEquals("l1.0[4, 5][]", properties.get("fromList").toString());
        assertEquals("70000,2", properties.get("pair").toString());
    }

    @Test
    public void loadsClassesThroughTheClassloaderEntryOrTheSourceLoader() throws Exception {
        // names records each class requested through the loader. The anonymous loader then
        // delegates to the parent, so loading still succeeds.
        final List names = new ArrayList();
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            public Class loadClass(String inName) throws ClassNotFoundException {
                names.add(inName);
                return super.loadClass(inName);
            }
        };
        MapProperties properties = MapPropertiesTest.read("a = *java.lang.StringBuilder");
        // The loader entry is added after parsing but before the first get, so StringBuilder can
        // only be recorded if the class is loaded on get.
        properties.put("classloader", loader);
        properties.get("a");
        MapProperties fromSource = new MapProperties(
                new DataSource(loader, "classpath://com/selsatec/properties/included.eva"));
        // This Factory is added with no "classloader" entry, so the loader it uses can only be the
        // one given to the DataSource.
        fromSource.put("b", new Factory("java.lang.StringBuffer"));
        fromSource.get("b");
        // List equality requires exactly these two requests, in this order, and no other class
        // loaded through this loader.
        assertEquals(Arrays.asList(new String[] {"java.lang.StringBuilder", "java.lang.StringBuffer"}), names);
    }

    @Test
    public void failuresEndInPropertiesException() {
        // Each value is paired with a message fragment: a missing class, no constructor taking a
        // Boolean (the message names the wrapper type), and an exception thrown inside the
        // constructor, whose class name must appear in the message.
        String[][] cases = {
            {"*com.acme.Missing", "Class \"com.acme.Missing\" not found"},
            {"*java.lang.StringBuffer(true)",
                "No matching constructor found for \"java.lang.StringBuffer(java.lang.Boolean)\""},
            {"*java.lang.Integer(\"abc\")", "NumberFormatException"},
        };
        for (int i = 0; i < cases.length; i++) {
            try {
                MapPropertiesTest.read("x = " + cases[i][0]).get("x");
                fail(cases[i][0]);
            } catch (PropertiesException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(cases[i][1]));
            }
        }
    }
}
