/*
 * Merges two properties-format bundles. Keys present in both keep the main bundle's values, keys
 * found only in the main bundle are dropped, and keys found only in the other bundle are appended.
 * The result is the stored main part followed by a separately stored block of the new entries.
 */
package com.brirenex.commons.semantic;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class BundleUtil {
    private static final String CHARSET ="UTF-8";

    public static String merge(String mainBundle, String fromBundle) throws Exception {
        Properties mainProperties = new SortedProperties();
        mainProperties.load(new StringReader(mainBundle));

        Properties fromProperties = new SortedProperties();
        fromProperties.load(new StringReader(fromBundle));

        // Keys are collected here and removed after the loop, so the main map is not changed while
        // its key enumeration is running.
        Set<String> removedKeys = new HashSet<String>();
        for (Enumeration mainKeys = mainProperties.propertyNames(); mainKeys.hasMoreElements(); ) {
            String key = (String) mainKeys.nextElement();
            if(!fromProperties.containsKey(key))
                removedKeys.add(key);
        }

        for (String key : removedKeys) {
            mainProperties.remove(key);
        }

        // After this loop only keys new to the main bundle remain in fromProperties; e.g. main
        // {a,b} and from {b,c} leave main {b} and from {c}.
        for (Object key : mainProperties.keySet()) {
            fromProperties.remove(key);
        }

        ByteArrayOutputStream mainPropertiesOutputStream = new ByteArrayOutputStream();
        ByteArrayOutputStream fromPropertiesOutputStream = new ByteArrayOutputStream();
        StringBuffer result = new StringBuffer();

        // Each part is stored on its own, and the two texts are concatenated with the main part
        // first.
        mainProperties.store(mainPropertiesOutputStream, null);
        fromProperties.store(fromPropertiesOutputStream, null);
        result.append(new String(mainPropertiesOutputStream.toByteArray(), CHARSET));
        result.append(new String(fromPropertiesOutputStream.toByteArray(), CHARSET));

        return result.toString();
    }

}
