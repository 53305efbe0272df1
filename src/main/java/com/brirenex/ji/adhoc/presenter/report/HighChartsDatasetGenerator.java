/*
 * Builds the chart dataset for a report run. It applies any chart type passed in the parameters,
 * has an interactive engine build a view model from the query's data strategy, and serializes that
 * model's chart state and query data as JSON strings into a HighChartsDataSetWrapper. A chart type
 * that cannot render raises AdhocChartTypeNotRenderable, and a model with no data yields an empty
 * wrapper.
 */
package com.brirenex.ji.adhoc.presenter.report;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;
import com.brirenex.ji.adhoc.converter.AdhocQueryDataToJsonStreamingConverter;
import com.brirenex.ji.adhoc.converter.JsonConverterUtils;
import com.brirenex.ji.adhoc.presenter.InteractiveEngine;
import com.brirenex.ji.adhoc.presenter.InteractiveEngineFactory;
import com.brirenex.ji.adhoc.presenter.InteractiveIntelligentChartEngine;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.report.ReportDatasetGenerator;
import com.brirenex.ji.adhoc.util.AdhocChartTypeNotRenderable;
import com.brirenex.ji.adhoc.util.IntelligentChartUtils;
import com.brirenex.ji.adhoc.view.IntelligentChartViewModel;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Resource;

import net.sf.jasperreports.engine.JRParameter;

import org.springframework.stereotype.Component;

@Component
public class HighChartsDatasetGenerator implements ReportDatasetGenerator<HighChartsDataSetWrapper> {
    @Resource
    private InteractiveEngineFactory interactiveEngineFactory;
    /**
     * One converter per generator instance, used by every generate call on it.
     */
    private AdhocQueryDataToJsonStreamingConverter jsonStreamingConverter =
            new AdhocQueryDataToJsonStreamingConverter();
    /**
     * Shared by all instances; each call creates its own JsonGenerator from it.
     */
    private static JsonFactory jsonFactory = new JsonFactory();

    @Override
    public HighChartsDataSetWrapper generate(AdhocUnifiedState state, CompiledQuery compiledQuery, Map parameterValues) throws Exception {
        String chartTypeString = (String) parameterValues.get("_AdHocChartType");
        IntelligentChartStateDelegate chartViewState = state.getIntelligentChartState();
        // The type is checked and switched only when the parameter names a type different from the
        // state's current one, and switching changes the state object passed in.
        if (chartTypeString != null && !chartTypeString.equals(chartViewState.getTypeString())) {
            IntelligentChartStateDelegate.ChartType chartType = IntelligentChartStateDelegate.ChartType.fromString(chartTypeString);
            if(!IntelligentChartUtils.canRender(state, chartType)) {
                throw new AdhocChartTypeNotRenderable(state);
            }
            chartViewState.setType(chartType);
        }
        final Locale locale = (Locale) parameterValues.get(JRParameter.REPORT_LOCALE);
        final TimeZone timeZone = (TimeZone) parameterValues.get(JRParameter.REPORT_TIME_ZONE);

        final InteractiveEngine interactiveEngine = interactiveEngineFactory.createInteractiveEngine(state, locale, timeZone);

        // Only the intelligent chart engine gets the runtime flag; other engines are used as the
        // factory built them.
        if (interactiveEngine instanceof InteractiveIntelligentChartEngine) {
            ((InteractiveIntelligentChartEngine) interactiveEngine).setRuntime(true);
        }

        final IntelligentChartViewModel intelligentChartViewModel =
                (IntelligentChartViewModel) interactiveEngine.generateViewModel(compiledQuery.getDataStrategy(), parameterValues);

        IntelligentChartViewModel.ChartState chartState = intelligentChartViewModel.getChartState();
        IntelligentChartViewModel.QueryData queryData = intelligentChartViewModel.getQueryData();

        // This is checked even when there is no data, so an unrenderable result throws instead of
        // returning an empty wrapper.
        if(!queryData.getMetadata().canRender()) {
            throw new AdhocChartTypeNotRenderable(state);
        }

        HighChartsDataSetWrapper dataSet = new HighChartsDataSetWrapper();

        // Without data neither key is set, so hasData on the returned wrapper is false.
        boolean hasData = !intelligentChartViewModel.getHasNoData();
        if (hasData) {
            StringWriter chartStateWriter = new StringWriter();
            JsonConverterUtils.getMapper().writeValue(chartStateWriter, chartState);

            StringWriter queryDataWriter = new StringWriter();
            JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(queryDataWriter);
            // Query data goes through the streaming converter rather than the object mapper used
            // for the chart state.
            jsonStreamingConverter.write(jsonGenerator, queryData, "");
            // Closing flushes buffered output into the writer, so the toString call below sees all
            // of it.
            jsonGenerator.close();

            dataSet.setChartState(chartStateWriter.toString());
            dataSet.setQueryData(queryDataWriter.toString());
        }

        return dataSet;
    }
}
