/*
 * Loads a properties resource from the classpath once, when the object is built, and answers every
 * later lookup from that in-memory copy. If the resource is missing, unreadable or empty, the
 * problem is only logged: the reader keeps whatever was loaded, which may be nothing, and lookups
 * then return null.
 */
package com.brirenex.ji.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * read a properties file for future use
 */
public class PropertiesFileReader {
    private static final Logger LOG = LoggerFactory
            .getLogger(PropertiesFileReader.class);

    private final String fileName;
    private final Properties properties;

    /**
     * constructor read the named properties file
     * 
     * @param fileName
     */
    public PropertiesFileReader(String fileName) {
        this.fileName = fileName;
        // readFile reads this.fileName, so fileName has to be assigned before this call.
        this.properties = readFile();
    }

    /**
     * read the property file
     */
    private Properties readFile() {
        Properties properties = new Properties();
        // getResourceAsStream returns null when no such resource exists; load(null) then throws
        // and ends up in the catch below, the same as a read failure.
        InputStream fileIn = getClass().getClassLoader().getResourceAsStream(
                this.fileName);

        try {
            properties.load(fileIn);
            // Assert.isTrue throws IllegalArgumentException when nothing was loaded, so an empty
            // file takes the same logged path as a missing one.
            Assert.isTrue(!properties.isEmpty());
        } catch (Exception e) {
            LOG.error(String.format("Property file not found or empty: %s",
                    this.fileName));
        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    LOG.warn(String.format("Could not close property file: %s",
                            this.fileName));
                }
            }
        }
        return properties;
    }

    /**
     * return a specific property
     * 
     * @param propertyName
     */
    public Object getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    /**
     * Unlike getProperty above, which returns any stored value, Properties.getProperty returns
     * null when the stored value is not a String.
     */
    public String getStringProperty(String propertyName) {
        return properties.getProperty(propertyName);
    }

    /**
     * return the properties collection
     */
    public Properties getProperties() {
        return properties;
    }

}
