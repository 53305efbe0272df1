/*
 * Maps string keys prefixed "adhoc." onto ad hoc designer settings held in three collaborators:
 * the semantic layer factory's config, the data strategy service's ordered list of strategy bean
 * names, and the ad hoc configuration. setProperty parses the text value and writes it into the
 * matching holder, getProperty reads it back as text, and getProperties walks every known key to
 * build a snapshot. Keys are resolved through the nested enum, and a key not found there raises a
 * RuntimeException. All three collaborators are injected through setters and must be set before
 * any property call, since the branches dereference them directly.
 */
package com.brirenex.ji.adhoc.util;

import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.jasperserver.api.common.properties.PropertyChangerAdapter;
import com.brirenex.ji.adhoc.config.AdhocConfiguration;
import com.brirenex.ji.adhoc.strategy.DataStrategyService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class of properties for general adhoc settings
 *
 */
public class DesignerOptionChanger extends PropertyChangerAdapter {

    /**
     * Prefix that handled keys start with; it is also cut off the data strategy keys to get the
     * bean name kept in the strategy list.
     */
    public static final String DESIGNER_KEY = "adhoc.";
    protected static final Log log = LogFactory.getLog(DesignerOptionChanger.class);
	
    protected DataStrategyService dataStrategyService;	

    protected SemanticLayerFactory semanticLayerFactory;
    protected AdhocConfiguration adhocConfiguration;

    /**
     * Each constant holds its full external key, which toString returns and the static map is
     * filled from, so fromString matches only the exact, case-sensitive full key such as
     * "adhoc.maxResultSetRows".
     */
    private enum AdhocProperty {
        CAN_VIEW_QUERY("adhoc.canViewQuery"),
        MAX_AVAILABLE_VALUES("adhoc.maxAvailableValues"),
        MAX_RESULT_SET_ROWS("adhoc.maxResultSetRows"),
        MAX_EXECUTION_TIME_SEC("adhoc.maxExecutionTimeSec"),
        DOMAIN_DATA_STRATEGY("adhoc.domainDataStrategy"),
        SQL_QUERY_DATA_STRATEGY("adhoc.sqlQueryDataStrategy"),
        DISPLAY_NULL_AS_ZERO_FOR_AGGRAGATE_VALUES("adhoc.displayNullAsZeroForAggregateValue"),
        ADHOC_OLAP_MAX_FILTER_VALUES("adhoc.olap.maxFilterValues"),
        SHOW_DISTINCT_ROW_VALUES("adhoc.showDistinctRowValues");

        private final String label;
        private static final Map<String, AdhocProperty> stringToEnum = new HashMap<String, AdhocProperty>();
        static {
            for (AdhocProperty s : values()) {
                stringToEnum.put(s.toString(), s);
            }
        }

        public static AdhocProperty fromString(String symbol) {
            return stringToEnum.get(symbol);
        }

        AdhocProperty(String symbol) {
            this.label = symbol;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Boolean.parseBoolean yields false for anything but a case-insensitive "true" and never
     * throws, while Integer.parseInt throws NumberFormatException on non-numeric or out-of-range
     * text before any setter runs.
     */
    @SuppressWarnings("unchecked")
	public void setProperty(String key, String val) {
        // The assert runs only when assertions are enabled; the null lookup below is what rejects
        // unknown keys in every case.
        assert key.startsWith(DESIGNER_KEY);
        log.debug("setting adhoc property: " + key + " - " + val);
        AdhocProperty adhocProperty = AdhocProperty.fromString(key);
        if (adhocProperty == null) {
            throw new RuntimeException("Unknown adhoc config property: " + key);
        }
        if (adhocProperty.equals(AdhocProperty.CAN_VIEW_QUERY)){
            semanticLayerFactory.getConfig().setCanViewQuery(Boolean.parseBoolean(val));
        } else if (adhocProperty.equals(AdhocProperty.MAX_AVAILABLE_VALUES)){
            semanticLayerFactory.getConfig().setMaxAvailableValues(Integer.parseInt(val));
        } else if (adhocProperty.equals(AdhocProperty.MAX_RESULT_SET_ROWS)){
            semanticLayerFactory.getConfig().setMaxResultSetRows(Integer.parseInt(val));
        } else if (adhocProperty.equals(AdhocProperty.MAX_EXECUTION_TIME_SEC)){
            semanticLayerFactory.getConfig().setMaxExecutionTimeSec(Integer.parseInt(val));
        } else if (adhocProperty.equals(AdhocProperty.SHOW_DISTINCT_ROW_VALUES)){
            semanticLayerFactory.getConfig().setShowDistinctRowValues(Boolean.parseBoolean(val));
        } else if (adhocProperty.equals(AdhocProperty.DOMAIN_DATA_STRATEGY)
            || adhocProperty.equals(AdhocProperty.SQL_QUERY_DATA_STRATEGY)){
            // For example "adhoc.sqlQueryDataStrategy" becomes "sqlQueryDataStrategy", the form
            // stored in the strategy bean list.
            key = key.substring(DESIGNER_KEY.length());
            List<String> dsbList = dataStrategyService.getDataStrategyBeans();

            // True moves the name to the front, and removing it first keeps it from appearing
            // twice: [a, sqlQueryDataStrategy] becomes [sqlQueryDataStrategy, a]. False removes
            // it, and removing an absent name leaves the list as it was.
            if(Boolean.parseBoolean(val)){
                dsbList.remove(key);
                dsbList.add(0, (String) key);
            } else {
                dsbList.remove(key);
            }
            // The edited list is handed back through the setter so the service receives the new
            // order.
            dataStrategyService.setDataStrategyBeans(dsbList);
        } else if (adhocProperty.equals(AdhocProperty.DISPLAY_NULL_AS_ZERO_FOR_AGGRAGATE_VALUES)) {
            adhocConfiguration.setDisplayNullAsZeroForAggregateValue(Boolean.parseBoolean(val));
        } else if (adhocProperty.equals(AdhocProperty.ADHOC_OLAP_MAX_FILTER_VALUES)) {
            adhocConfiguration.setAdhocOlapMaxFilters(Integer.parseInt(val));
        } else {
            throw new RuntimeException("Unknown adhoc config property: " + key);
        }
    }    
	
    /**
     * Mirrors setProperty branch by branch; strategy keys report "true" whenever the unprefixed
     * name is anywhere in the list, whatever its position.
     */
    public String getProperty(String key) {
        assert key.startsWith(DESIGNER_KEY);
        AdhocProperty adhocProperty = AdhocProperty.fromString(key);
        if (adhocProperty == null) {
            throw new RuntimeException("Unknown adhoc config property: " + key);
        }
        if (adhocProperty.equals(AdhocProperty.CAN_VIEW_QUERY)){
            return Boolean.toString(semanticLayerFactory.getConfig().getCanViewQuery());
        } else if (adhocProperty.equals(AdhocProperty.MAX_AVAILABLE_VALUES)){
            return Integer.toString(semanticLayerFactory.getConfig().getMaxAvailableValues());
        } else if (adhocProperty.equals(AdhocProperty.MAX_RESULT_SET_ROWS)){
            return Integer.toString(semanticLayerFactory.getConfig().getMaxResultSetRows());
        } else if (adhocProperty.equals(AdhocProperty.MAX_EXECUTION_TIME_SEC)){
            return Integer.toString(semanticLayerFactory.getConfig().getMaxExecutionTimeSec());
        } else if (adhocProperty.equals(AdhocProperty.SHOW_DISTINCT_ROW_VALUES)){
            return  Boolean.toString(semanticLayerFactory.getConfig().isShowDistinctRowValues());
        } else if (adhocProperty.equals(AdhocProperty.DOMAIN_DATA_STRATEGY)
            || adhocProperty.equals(AdhocProperty.SQL_QUERY_DATA_STRATEGY)){
            key = key.substring(DESIGNER_KEY.length());
            List<String> dsbList = dataStrategyService.getDataStrategyBeans();
            return Boolean.toString(dsbList.contains(key));
        } else if (adhocProperty.equals(AdhocProperty.DISPLAY_NULL_AS_ZERO_FOR_AGGRAGATE_VALUES)) {
            return Boolean.toString(adhocConfiguration.isDisplayNullAsZeroForAggregateValue());
        } else if (adhocProperty.equals(AdhocProperty.ADHOC_OLAP_MAX_FILTER_VALUES)) {
            return Integer.toString(adhocConfiguration.getAdhocOlapMaxFilters());
        }

        throw new RuntimeException("Unknown adhoc config property: " + key);
    }

    /**
     * Calls getProperty for each enum constant in declaration order, which the LinkedHashMap
     * keeps; an exception from any one getter aborts the whole snapshot.
     */
    public Map<String, String> getProperties() {
        Map<String, String> properties = new LinkedHashMap<String, String>();

        for (AdhocProperty key : AdhocProperty.values()) {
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

    public void setAdhocConfiguration(AdhocConfiguration adhocConfiguration) {
        this.adhocConfiguration = adhocConfiguration;
    }
}
