/*
 * Fills a report's parameter map from an ad hoc view's state and sets up the data source the
 * report is filled from. The map is built in a fixed order: the data view's parameter defaults go
 * in first, then the semantic layer schema and factory, and then the state is updated from the
 * map. After that a query is compiled from the state and handed to the dataset generator. Chart
 * modes spread the generated values into parameters and pair them with a one-record empty source.
 * All other modes wrap a tabular DataSet as the report data source. Collaborators arrive through
 * setters and must all be set before the first call.
 */
package com.brirenex.ji.adhoc.datasource;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.jr.DataratorJRDataSource;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.query.QueryValidationException;
import com.brirenex.commons.util.QueryExecutionTimeoutException;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;
import com.brirenex.jasperserver.api.JSAwsDataSourceRecoveryException;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSMissingDataSourceFieldsException;
import com.brirenex.jasperserver.api.JSReportMissingDataSourceFieldsException;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.engine.jasperreports.service.InputControlsInfoExtractor;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceAcessDeniedException;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.AdhocUnifiedStateToQueryAdapter;
import com.brirenex.ji.adhoc.metadata.AdhocAbstractMetadata;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.report.ReportDataSetWrapper;
import com.brirenex.ji.adhoc.report.ReportDatasetGenerator;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.MDXDataStrategy;
import com.brirenex.ji.adhoc.util.AdhocChartTypeNotRenderable;
import com.brirenex.ji.adhoc.util.AdhocParamUtils;
import com.brirenex.ji.adhoc_engine.migration.converter.StateAdapterFactory;

import io.opentelemetry.extension.annotations.WithSpan;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.fill.JRParameterDefaultValuesEvaluator;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdhocDataSourceService implements ReportDataSourceService {

    private static final Log log = LogFactory.getLog(AdhocDataSourceService.class);

    /**
     * Parameter key set only in the tabular branch: true when the generated DataSet has no rows,
     * false otherwise.
     */
    public static final  String PARAMETER_REPORT_DATA_SOURCE_IS_EMPTY = "com.brirenex.jrs.report.data.source.is.empty";

    /**
     * Optional. When set, it replaces the state's field manager at the start of each parameter
     * fill.
     */
    private AdhocMetadata metadata;
    private AdhocDataView dataView;
    /**
     * Its field manager must be an AdhocAbstractMetadata, because addParametersFromDataSource
     * casts it to that type.
     */
    private AdhocUnifiedState state;
    private AdhocDataStrategy dataStrategy;
    private ReportDatasetGenerator datasetGenerator;
    private StateAdapterFactory stateAdapterFactory;
    private InputControlsInfoExtractor inputControlsInfoExtractor;
    private AdhocParamUtils adhocParamUtils;
    private JasperReportsContext jasperReportsContext;

    @Override
    @WithSpan
    @SuppressWarnings("unchecked")
    public void setReportParameterValues(Map parameterValues) {
        try {
            // Without metadata, the field manager already held by the state is used as is.
            if (metadata != null) {
                state.setFieldManager(metadata);
            }
            // Order matters: defaults are added without overriding caller values, then schema and
            // factory are set, and only then is the state refreshed from the completed map, so the
            // compiled query sees every value.
            addParametersFromDataView(parameterValues);
            addParametersFromDataSource(parameterValues);
            adhocParamUtils.updateReportParamsInState(dataView, state, parameterValues);

            CompiledQuery cq = createCompiledQuery(parameterValues);

            // REPORT_TITLE is null when the state has no title; the chart branch below may
            // overwrite it.
            String title = state.hasTitle() ? state.getTitle():null;
            parameterValues.put("REPORT_TITLE", title);
            parameterValues.put(JRParameter.REPORT_RESOURCE_BUNDLE, state.getFieldManager().getBundle());

            if("ichart".equals(state.getMode())||"olap_ichart".equals(state.getMode())){

                // charts get a single blank instead of a missing or empty title
                title = title==null||title.length()==0?" ":title;
                parameterValues.put("REPORT_TITLE", title);

                // The time series, treemap and gauge flags share one rule: true for "ichart",
                // false for "olap_ichart".
                boolean timeseriesEnabled = !"olap_ichart".equals(state.getMode());
                parameterValues.put("_AdHocChartTimeSeriesEnabled", timeseriesEnabled);

                boolean treemapEnabled = !"olap_ichart".equals(state.getMode());
                parameterValues.put("_AdHocChartTreemapEnabled", treemapEnabled);

                boolean gaugesEnabled = !"olap_ichart".equals(state.getMode());
                parameterValues.put("_AdHocChartGaugesEnabled", gaugesEnabled);

                ReportDataSetWrapper highChartsDataSet = datasetGenerator.generate(state, cq, parameterValues);
                Map<String,String> unwrappedDS = (Map<String, String>) highChartsDataSet.unwrap();

                // An empty chart map leaves REPORT_DATA_SOURCE as the caller had it; no source is
                // added here.
                if(!unwrappedDS.isEmpty()){
                    parameterValues.putAll(unwrappedDS);
                    // One empty record makes the report fill a single time, while the chart reads
                    // its data from the parameters merged above.
                    JREmptyDataSource  jrds = new JREmptyDataSource(1);
                    parameterValues.put(JRParameter.REPORT_DATA_SOURCE, jrds);
                }
            }else{
                ReportDataSetWrapper tabularDataSet = datasetGenerator.generate(state, cq, parameterValues);
                DataSet ds = (DataSet) tabularDataSet.unwrap();
                parameterValues.put(PARAMETER_REPORT_DATA_SOURCE_IS_EMPTY, !ds.hasRows());
                // The DataSet is wrapped so the JasperReports engine can iterate its rows as
                // report records.
                JRDataSource jrds = new DataratorJRDataSource(ds);
                parameterValues.put(JRParameter.REPORT_DATA_SOURCE, jrds);
            }

        } catch (JSResourceAcessDeniedException adEx) {
            // Access, row-limit, timeout, chart-type and validation failures propagate unchanged;
            // only missing-field errors are converted, into the report-level variant.
            throw adEx;
        } catch (QueryExecutionTooManyRowsException qEx) {
            throw qEx;
        } catch (QueryExecutionTimeoutException soe) {
            throw soe;
        } catch (AdhocChartTypeNotRenderable e) {
            throw e;
        } catch (JSMissingDataSourceFieldsException e) {
            throw new JSReportMissingDataSourceFieldsException(e);
        } catch (QueryValidationException e) {
            throw e;
        } catch (Exception e) {
            // Anything else is logged. The root cause is checked first, so an AWS recovery failure
            // nested inside another exception still surfaces as a
            // JSAwsDataSourceRecoveryException.
            log.error(e);
            Throwable throwable = ExceptionUtils.getRootCause(e);
            if (throwable instanceof JSAwsDataSourceRecoveryException) {
                throw new JSAwsDataSourceRecoveryException(throwable.getMessage());
            }
            if (e instanceof JSAwsDataSourceRecoveryException){
                throw new JSAwsDataSourceRecoveryException(e.getMessage());
            }
            throw new JSException("Exception getting data strategy" + e.getMessage(), e);
        }
    }

    /**
     * With cached data, only the resource bundle is supplied. Without cached data, a full fill
     * runs unless the state is empty, in which case the map is left untouched.
     */
    public void setReportParameterValues(Map parameterValues, boolean hasCachedData)
    {
        if (hasCachedData)
        {
            parameterValues.put(JRParameter.REPORT_RESOURCE_BUNDLE, state.getFieldManager().getBundle());
        }
        else if (!state.isEmpty())
        {
            setReportParameterValues(parameterValues);
        }
    }

    public CompiledQuery createCompiledQuery(Map parameterValues) throws Exception
    {
        // Locale and time zone are read as given and are null when the caller did not supply them.
        Locale locale = (java.util.Locale)parameterValues.get(net.sf.jasperreports.engine.JRParameter.REPORT_LOCALE);
        TimeZone timeZone = (TimeZone) parameterValues.get(net.sf.jasperreports.engine.JRParameter.REPORT_TIME_ZONE);
        AdhocUnifiedStateToQueryAdapter stateAdapter = stateAdapterFactory.getDisplayModeStateAdapter(state, dataStrategy, locale, timeZone);

        // Parameters must reach the adapter before compile, which also receives the same map.
        stateAdapter.setParameters(parameterValues);

        // conditions are populated for every strategy except MDX
        boolean populateConditions = !(dataStrategy instanceof MDXDataStrategy);

        return stateAdapter.compile(populateConditions, parameterValues);
    }

    private void addParametersFromDataView(Map<String, Object> reportParameters) throws JRException {
        // The data view's report is loaded with the thread's static execution context.
        JasperReport dataSourceReport = inputControlsInfoExtractor.getJasperReport(StaticExecutionContextProvider.getExecutionContext(), dataView);
        Map<String, Object> dataViewDefaultParameterValues = evaluateParameterDefaultValues(dataSourceReport, reportParameters);
        // Caller values win. For example, if the caller supplied key "X", the evaluated default
        // for "X" is discarded.
        for (String key : dataViewDefaultParameterValues.keySet()) {
            if (!reportParameters.containsKey(key)) {
                reportParameters.put(key, dataViewDefaultParameterValues.get(key));
            }
        }
    }

    private void addParametersFromDataSource(Map<String, Object> reportParameters) throws JRException {
        // If the field manager is not an AdhocAbstractMetadata, the ClassCastException lands in
        // the generic catch of setReportParameterValues and becomes a JSException.
        reportParameters.put("slSchema", ((AdhocAbstractMetadata) state.getFieldManager()).getSchema());
        reportParameters.put("slFactory", ((AdhocAbstractMetadata) state.getFieldManager()).getSemanticLayerFactory());
    }

    /**
     * Evaluates defaults against the parameters already present, so defaults that depend on other
     * parameters can use caller values. Subclasses may override it.
     */
    protected Map<String, Object> evaluateParameterDefaultValues(JasperReport report, Map<String, Object> initialParameters) throws JRException {
        return JRParameterDefaultValuesEvaluator.evaluateParameterDefaultValues(jasperReportsContext, report, initialParameters);
    }

    /**
     * The class holds no connection of its own, so there is nothing to release.
     */
    public void closeConnection() {
    }

    public void setMetadata(AdhocMetadata metadata) {
        this.metadata = metadata;
    }

    public void setDataView(AdhocDataView dataView) {
        this.dataView = dataView;
    }

    public void setState(AdhocUnifiedState adhocState) {
        this.state = adhocState;
    }

    public InputControlsInfoExtractor getInputControlsInfoExtractor() {
        return inputControlsInfoExtractor;
    }

    public void setInputControlsInfoExtractor(
            InputControlsInfoExtractor inputControlsInfoExtractor) {
        this.inputControlsInfoExtractor = inputControlsInfoExtractor;
    }

    public AdhocParamUtils getAdhocParamUtils() {
        return adhocParamUtils;
    }

    public void setAdhocParamUtils(AdhocParamUtils adhocParamUtils) {
        this.adhocParamUtils = adhocParamUtils;
    }

    public void setDataStrategy(AdhocDataStrategy dataStrategy) {
        this.dataStrategy = dataStrategy;
    }

    public void setDatasetGenerator(ReportDatasetGenerator datasetGenerator) {
        this.datasetGenerator = datasetGenerator;
    }

    public StateAdapterFactory getStateAdapterFactory() {
        return stateAdapterFactory;
    }

    public void setStateAdapterFactory(StateAdapterFactory stateAdapterFactory) {
        this.stateAdapterFactory = stateAdapterFactory;
    }


    /**
     * Required by evaluateParameterDefaultValues, which runs on every full parameter fill.
     */
    public void setJasperReportsContext(JasperReportsContext jasperReportsContext)
    {
        this.jasperReportsContext = jasperReportsContext;
    }


}
