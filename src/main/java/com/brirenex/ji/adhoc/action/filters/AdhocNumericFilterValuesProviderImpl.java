package com.brirenex.ji.adhoc.action.filters;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlOption;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.presenter.InteractiveDataLayoutEngine;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implementation of the {@link AdhocFilterValuesProvider}. This implementation retrieves the filter values and
 * filters them by the criteria.  The result of the filtering is a list of InputControlOption instances, each
 * built from a formatted key value pair.  The subset of the list is taken by offset and limit.
 */
public class AdhocNumericFilterValuesProviderImpl extends BaseAdhocManualFilterValuesProvider {

    private AdhocDataStrategy strategy;
    private AdhocState state;
    private AdhocEngineServiceImpl adhocEngineService;
    private TimeZone clientTimeZone;
    private InteractiveDataLayoutEngine engine;

    public AdhocNumericFilterValuesProviderImpl(AdhocState state, AdhocEngineServiceImpl adhocEngineService, TimeZone clientTimeZone,
            InteractiveDataLayoutEngine engine) {
        this.state = state;
        this.adhocEngineService = adhocEngineService;
        this.clientTimeZone = clientTimeZone;
        this.engine = engine;
    }

    /**
     * Get the data strategy from the service
     */
    protected AdhocDataStrategy getStrategy() throws Exception {
        if (strategy == null) {
            Map reportParameters = new HashMap(state.getReportParameterValues());
            strategy = adhocEngineService.getDataStrategy(state.getFieldManager(), state, reportParameters);
        }
        return strategy;
    }

    /**
     * Filter the values based on criteria
     */
    protected List<InputControlOption> filterListByCriteria(String filterColumn,
            List<? extends Object> fieldValueObjList, String criteria)
            throws Exception {
        if (fieldValueObjList == null || fieldValueObjList.size() == 0) {
            return Collections.emptyList();
        }

        List<InputControlOption> options = new ArrayList<InputControlOption>();

        // Case-insensitive comparison
        boolean hasCriteria = (criteria != null && !criteria.isEmpty());
        // Lower-cased once here so each label only needs lower-casing inside the loop.
        criteria = (hasCriteria ? criteria.toLowerCase() : criteria);

        for (Object obj : fieldValueObjList) {
            Map.Entry<String, String> formattedValue = AdhocFilterUtils.formatFieldValue(obj, engine, clientTimeZone);

            // null values should be displayed as [Null]
            String label = (formattedValue.getValue() != null)
                    ? formattedValue.getValue() : formattedValue.getKey();
                    // if criteria is not specified, we will return all values
                    if (hasCriteria && !label.toLowerCase().contains(criteria)) {
                        continue;
                    }
                    InputControlOption option = new InputControlOption(
                            formattedValue.getKey(), formattedValue.getValue(), false);
                    options.add(option);
        }

        return options;
    }

    /**
     * Not needed.  The values are filtered by criteria after they are fetched
     */
    protected Expression createFieldValuesExpression(String fieldName)
    		throws Exception {
        return null;
    }

    /**
     * Map the filter column to the field name
     */
    protected String mapFieldName(String fieldName) throws Exception {
        // May create the strategy on first use.
        return AdhocFilterUtils.mapFieldName(fieldName, getStrategy());
    }

}
