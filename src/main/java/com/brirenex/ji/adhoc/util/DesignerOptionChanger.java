/*
 * Reads and writes ad hoc designer options by their full "adhoc."-prefixed keys, routing each key
 * through a private enum to one of three collaborators: the semantic layer config, the data
 * strategy bean list, or the ad hoc configuration. setProperty parses the string value and applies
 * it, and getProperty reads the current value back as a string. getProperties runs every enum
 * constant through getProperty to build a snapshot. The collaborators are injected through
 * setters, so the one a branch uses must be set before that key is handled, and getProperties
 * needs all three.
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

public class DesignerOptionChanger extends PropertyChangerAdapter {

    public static final String DESIGNER_KEY = "adhoc.";
    protected static final Log log = LogFactory.getLog(DesignerOptionChanger.class);
    protected DataStrategyService dataStrategyService;
    protected SemanticLayerFactory semanticLayerFactory;
    protected AdhocConfiguration adhocConfiguration;

    public void setProperty(String key, String val) {
        // Asserts run only with -ea enabled; otherwise an unprefixed key still fails, because
        // fromString finds no exact match and the null check below throws.
        assert key.startsWith(DESIGNER_KEY);
        log.debug("setting adhoc property: " + key + " - " + val);
        AdhocProperty adhocProperty = AdhocProperty.fromString(key);
        if (adhocProperty == null) {
            throw new RuntimeException("Unknown adhoc config property: " + key);
        }

        // Boolean.parseBoolean yields true only for "true" in any case, so a mistyped flag
        // silently becomes false; Integer.parseInt throws NumberFormatException on non-numeric
        // input.
        if (adhocProperty.equals(AdhocProperty.CAN_VIEW_QUERY)) {
            semanticLayerFactory.getConfig().setCanViewQuery(Boolean.parseBoolean(val));
        } else if (adhocProperty.equals(AdhocProperty.MAX_AVAILABLE_VALUES)) {
            semanticLayerFactory.getConfig().setMaxAvailableValues(Integer.parseInt(val));
        } else if (adhocProperty.equals(AdhocProperty.MAX_RESULT_SET_ROWS)) {
            semanticLayerFactory.getConfig().setMaxResultSetRows(Integer.parseInt(val));
        } else if (adhocProperty.equals(AdhocProperty.MAX_EXECUTION_TIME_SEC)) {
            semanticLayerFactory.getConfig().setMaxExecutionTimeSec(Integer.parseInt(val));
        } else if (adhocProperty.equals(AdhocProperty.DOMAIN_DATA_STRATEGY) ||
                adhocProperty.equals(AdhocProperty.SQL_QUERY_DATA_STRATEGY)) {
            // Strips the prefix to get the bean name kept in the strategy list, e.g.
            // "adhoc.domainDataStrategy" becomes "domainDataStrategy".
            key = key.substring(DESIGNER_KEY.length());
            List<String> dsbList = dataStrategyService.getDataStrategyBeans();
            if (Boolean.parseBoolean(val)) {
                // Removing before inserting at index 0 moves an existing entry to the front
                // instead of adding a second one, e.g. [sqlQueryDataStrategy, domainDataStrategy]
                // becomes [domainDataStrategy, sqlQueryDataStrategy] when domainDataStrategy is
                // enabled.
                dsbList.remove(key);
                dsbList.add(0, key);
            } else {
                // Disabling removes the name, and does nothing if it is absent.
                dsbList.remove(key);
            }
            // Hands the reordered list back to the service so the new order takes effect.
            dataStrategyService.setDataStrategyBeans(dsbList);
        } else if (adhocProperty.equals(AdhocProperty.DISPLAY_NULL_AS_ZERO_FOR_AGGRAGATE_VALUES)) {
            adhocConfiguration.setDisplayNullAsZeroForAggregateValue(Boolean.parseBoolean(val));
        } else if (adhocProperty.equals(AdhocProperty.ADHOC_OLAP_MAX_FILTER_VALUES)) {
            adhocConfiguration.setAdhocOlapMaxFilters(Integer.parseInt(val));
        } else {
            // Reached only if a constant is added to the enum without a matching branch here.
            throw new RuntimeException("Unknown adhoc config property: " + key);
        }

    }

    public String getProperty(String key) {
        assert key.startsWith(DESIGNER_KEY);

        AdhocProperty adhocProperty = AdhocProperty.fromString(key);
        if (adhocProperty == null) {
            throw new RuntimeException("Unknown adhoc config property: " + key);
        }
        if (adhocProperty.equals(AdhocProperty.CAN_VIEW_QUERY)) {
            return Boolean.toString(semanticLayerFactory.getConfig().getCanViewQuery());
        } else if (adhocProperty.equals(AdhocProperty.MAX_AVAILABLE_VALUES)) {
            return Integer.toString(semanticLayerFactory.getConfig().getMaxAvailableValues());
        } else if (adhocProperty.equals(AdhocProperty.MAX_RESULT_SET_ROWS)) {
            return Integer.toString(semanticLayerFactory.getConfig().getMaxResultSetRows());
        } else if (adhocProperty.equals(AdhocProperty.MAX_EXECUTION_TIME_SEC)) {
            return Integer.toString(semanticLayerFactory.getConfig().getMaxExecutionTimeSec());
        } else if (adhocProperty.equals(AdhocProperty.DOMAIN_DATA_STRATEGY) ||
                adhocProperty.equals(AdhocProperty.SQL_QUERY_DATA_STRATEGY)) {
            key = key.substring(DESIGNER_KEY.length());
            List<String> dsbList = dataStrategyService.getDataStrategyBeans();
            // Reports true when the bean is anywhere in the list, so the front position set by
            // setProperty is not reflected in the result.
            return Boolean.toString(dsbList.contains(key));
        } else if (adhocProperty.equals(AdhocProperty.DISPLAY_NULL_AS_ZERO_FOR_AGGRAGATE_VALUES)) {
            return Boolean.toString(adhocConfiguration.isDisplayNullAsZeroForAggregateValue());
        } else if (adhocProperty.equals(AdhocProperty.ADHOC_OLAP_MAX_FILTER_VALUES)) {
            return Integer.toString(adhocConfiguration.getAdhocOlapMaxFilters());
        } else {
            throw new RuntimeException("Unknown adhoc config property: " + key);
        }

    }


    /**
     * @return a map of all available properties that this PropertyChanger can set / get
     * .
     */
    public Map<String, String> getProperties() {
        // LinkedHashMap keeps the enum declaration order, so callers see the properties in a
        // stable order.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        for (AdhocProperty key : AdhocProperty.values()) {
            // Each key goes back through getProperty, so one collaborator that was never set makes
            // the whole call fail.
            properties.put(key.toString(), getProperty(key.toString()));
        }

        return properties;
    }

    /**
     * Each constant's label is the full prefixed key, and toString returns that label, so the same
     * string serves for lookup and as the key in getProperties.
     */
    private enum AdhocProperty {
        CAN_VIEW_QUERY(DesignerOptionChanger.DESIGNER_KEY + "canViewQuery"),
        MAX_AVAILABLE_VALUES(DesignerOptionChanger.DESIGNER_KEY + "maxAvailableValues"),

        MAX_RESULT_SET_ROWS(DesignerOptionChanger.DESIGNER_KEY + "maxResultSetRows"),
        MAX_EXECUTION_TIME_SEC(DesignerOptionChanger.DESIGNER_KEY + "maxExecutionTimeSec"),

        DOMAIN_DATA_STRATEGY(DesignerOptionChanger.DESIGNER_KEY + "domainDataStrategy"),
        SQL_QUERY_DATA_STRATEGY(DesignerOptionChanger.DESIGNER_KEY + "sqlQueryDataStrategy"),

        DISPLAY_NULL_AS_ZERO_FOR_AGGRAGATE_VALUES(DesignerOptionChanger.DESIGNER_KEY + "displayNullAsZeroForAggregateValue"),
        /**
         * The label contains a dot, making the full key "adhoc.olap.maxFilterValues".
         */
        ADHOC_OLAP_MAX_FILTER_VALUES(DesignerOptionChanger.DESIGNER_KEY + "olap.maxFilterValues");

        private final String label;
        /**
         * Filled in the static block rather than the constructor, because an enum constructor
         * cannot reach static fields that are not yet initialized.
         */
        private static final Map<String, AdhocProperty> stringToEnum = new HashMap<String, AdhocProperty>();

        static {
            // Initialize map from property label to enum constant
            for (AdhocProperty adhocProperty : values())
                stringToEnum.put(adhocProperty.toString(), adhocProperty);
        }

        /**
         * Matches exactly and case-sensitively, returning null for any other string, including one
         * without the prefix.
         */
        public static AdhocProperty fromString(String symbol) {
            return stringToEnum.get(symbol);
        }

        AdhocProperty(String symbol) {
            this.label = symbol;
        }

        public String toString() {
            return label;
        }
    }

    // Spring Utils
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
