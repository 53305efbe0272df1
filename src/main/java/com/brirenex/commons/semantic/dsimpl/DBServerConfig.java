/*
 * Settings for one database product: the name matched against the JDBC product name, a SQL
 * generator prototype and string properties. A missing property falls back to the factory's
 * default config. The factory reference must be set, which DBServerConfigFactory.setServerTypes
 * does, before a lookup misses locally.
 */
package com.brirenex.commons.semantic.dsimpl;

import java.sql.SQLException;
import java.util.Map;

public class DBServerConfig {
    public static final String MAX_MAX_ROWS = "maxMaxRows";
    private String productName;
    private SQLGenerator sqlGenerator;
    private Map<String, String> properties;
    private DBServerConfigFactory factory;
    public DBServerConfigFactory getFactory() {
        return factory;
    }
    public void setFactory(DBServerConfigFactory factory) {
        this.factory = factory;
    }
    public String getProductName() {
        return productName;
    }
    public void setProductName(String vendorString) {
        this.productName = vendorString;
    }
    public SQLGenerator getSqlGenerator() {
        return sqlGenerator;
    }
    public void setSqlGenerator(SQLGenerator sqlGenerator) {
        this.sqlGenerator = sqlGenerator;
    }
    public Map<String,String> getProperties() {
        return properties;
    }
    public void setProperties(Map<String,String> properties) {
        this.properties = properties;
    }
    /**
     * A property absent here and in the default config gives 0; a non-numeric value throws
     * NumberFormatException.
     */
    public int getIntegerProperty(String name) {
        String value = getProperty(name);
        return value == null ? 0 : Integer.parseInt(value);
    }
    /**
     * Absent gives false; any value other than "true" in any letter case also gives false.
     */
    public boolean getBooleanProperty(String name) {
        boolean ret = false;
        if(getProperty(name) != null) {
            ret = Boolean.parseBoolean(getProperty(name));
        }
        return ret;
    }
    /**
     * Looks in this object's own map first, then asks the factory's default config. With no
     * factory set, a local miss throws NullPointerException. A SQLException from the factory is
     * rethrown unchecked.
     */
    public String getProperty(String name) {
    		String ret = properties == null ? null : properties.get(name);
    		try {
    			if(ret == null && getFactory().getDefaultConfig() != null) {
    				ret = getFactory().getDefaultConfig().getProperty(name);
    			}
    			return ret;
    		} catch (SQLException e) {
    			throw new RuntimeException("exception getting default config ", e);
    		}
    }
}
