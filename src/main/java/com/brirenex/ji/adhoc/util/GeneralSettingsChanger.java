/*
 * Exposes general settings under keys prefixed "general." as string properties, at present a
 * single switch for allowing jar file uploads, stored in the semantic layer factory's config.
 * setProperty parses the value and writes it, getProperty reads it back as text, and getProperties
 * builds a key-to-value map over the enum constants. Unknown keys raise a RuntimeException. The
 * semantic layer factory must be injected before use; the data strategy service is held and
 * exposed but not read by the property methods.
 */
package com.brirenex.ji.adhoc.util;

import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.jasperserver.api.common.properties.PropertyChangerAdapter;
import com.brirenex.ji.adhoc.strategy.DataStrategyService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class of properties for general adhoc settings
 *
 */
public class GeneralSettingsChanger extends PropertyChangerAdapter {

    public static final String DESIGNER_KEY = "general.";
    protected static final Log log = LogFactory.getLog(GeneralSettingsChanger.class);
	
    protected DataStrategyService dataStrategyService;	
    protected SemanticLayerFactory semanticLayerFactory;

    /**
     * Each constant pairs its full key, returned by toString and used for lookup, with the
     * unprefixed name returned by getValue, e.g. "general.allowJarFileUpload" and
     * "allowJarFileUpload".
     */
    public enum GeneralSettingsProperty {
        ALLOW_JAR_FILE_UPLOAD("general.allowJarFileUpload", "allowJarFileUpload");


        private final String label;
        private final String value;
        private static final Map<String, GeneralSettingsProperty> stringToEnum = new HashMap<String, GeneralSettingsProperty>();
        static {
            for (GeneralSettingsProperty s : values()) {
                stringToEnum.put(s.toString(), s);

            }
        }

        public static GeneralSettingsProperty fromString(String symbol) {
            return stringToEnum.get(symbol);
        }

        public String getValue(){return this.value;}

        GeneralSettingsProperty(String symbol, String value) {
            this.label = symbol;
            this.value = value;
        }


        @Override
        public String toString() {
            return this.label;
        }
    }

    @SuppressWarnings("unchecked")
	public void setProperty(String key, String val) {
        assert key.startsWith(DESIGNER_KEY);
        log.debug("General setting property: " + key + " - " + val);
        GeneralSettingsProperty generalSettingsProperty = GeneralSettingsProperty.fromString(key);
        // Comparing from the constant side means an unknown key, for which fromString returns
        // null, yields false instead of a NullPointerException and falls through to the exception
        // below.
        if (GeneralSettingsProperty.ALLOW_JAR_FILE_UPLOAD.equals(generalSettingsProperty)){
            // Any value other than a case-insensitive "true", including null, is stored as false.
            semanticLayerFactory.getConfig().setAllowJarFileUpload(Boolean.parseBoolean(val));
            return;
        }

        throw new RuntimeException("Unknown general settings property: " + key);

    }    
	
    public String getProperty(String key) {
        assert key.startsWith(DESIGNER_KEY);
        GeneralSettingsProperty generalSettingsProperty = GeneralSettingsProperty.fromString(key);
        // Same null-tolerant comparison as in setProperty, so unknown keys reach the exception.
        if (GeneralSettingsProperty.ALLOW_JAR_FILE_UPLOAD.equals(generalSettingsProperty)){
            return Boolean.toString(semanticLayerFactory.getConfig().isAllowJarFileUpload());
        }
        throw new RuntimeException("Unknown general config property: " + key);
    }

    /**
     * Entries follow enum declaration order, so the map currently holds exactly one entry.
     */
    public Map<String, String> getProperties() {
        Map<String, String> properties = new LinkedHashMap<String, String>();

        for (GeneralSettingsProperty key : GeneralSettingsProperty.values()) {
            properties.put(key.toString(), getProperty(key.toString()));
        }

        return properties;
	}
	
	public DataStrategyService getDataStrategyService() {
		return dataStrategyService;
	}

	public void setDataStrategyService(DataStrategyService dataStrategyService) {
		this.dataStrategyService = dataStrategyService;
	}
	
	public SemanticLayerFactory getSemanticLayerFactory() {
		return semanticLayerFactory;
	}

	public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
		this.semanticLayerFactory = semanticLayerFactory;
	}

}
