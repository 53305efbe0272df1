/*
 * Turns an ad hoc view's saved state into the inputs a report fill needs, by filling the caller's
 * parameter map in place. setReportParameterValues first adds the data view's default parameter
 * values. It then asks for a data strategy chosen from the metadata, state and parameters, and
 * lets that strategy normalize the state. For the two chart modes it builds a chart view model and
 * stores its state and query data as JSON strings beside a one-row empty data source; for every
 * other mode it stores a data source over the strategy's runtime data set. The data view, metadata
 * and state must be set on the instance before that call.
 */
package com.brirenex.ji.adhoc.datasource;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.jr.DataratorJRDataSource;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;
import com.brirenex.jasperserver.api.JSAwsDataSourceRecoveryException;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.engine.jasperreports.service.InputControlsInfoExtractor;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceAcessDeniedException;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;
import com.brirenex.ji.adhoc.IntelligentChartViewModel;
import com.brirenex.ji.adhoc.InteractiveEngine;
import com.brirenex.ji.adhoc.InteractiveIntelligentChartEngine;
import com.brirenex.ji.adhoc.converter.AdhocIntelligentChartToJsonStreamingConverter;
import com.brirenex.ji.adhoc.converter.JsonConverterUtils;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.DataStrategyService;
import com.brirenex.ji.adhoc.util.AdhocChartTypeNotRenderable;
import com.brirenex.ji.adhoc.util.IntelligentChartUtils;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRParameterDefaultValuesEvaluator;

import org.apache.commons.lang.exception.ExceptionUtils;

public class AdhocDataSourceService implements ReportDataSourceService {
	/**
	 * Per-view inputs set through the setters; the factory in this package sets them for each data
	 * view. setReportParameterValues reads all three, so they must be set before it runs.
	 */
	private AdhocDataView dataView;
	private AdhocMetadata metadata;
	private AdhocUnifiedState state;
	/**
	 * Collaborators injected through the setters below; each is used only inside
	 * setReportParameterValues or addParametersFromDataView.
	 */
	private DataStrategyService dataStrategyService;
	private AdhocEngineServiceImpl adhocEngine;
	private AdhocIntelligentChartToJsonStreamingConverter intelligentChartJsonConverter;
	private InputControlsInfoExtractor inputControlsInfoExtractor;

	/**
	 * One factory is shared by every instance; each chart fill creates its own generator from it
	 * and closes it.
	 */
	private static JsonFactory jsonFactory = new JsonFactory();
	
	/**
	 * Fills parameterValues in place and reports every failure as an exception: access-denied,
	 * too-many-rows and not-renderable errors pass through unchanged, a data source recovery error
	 * is rethrown with only its message, and anything else is wrapped in a JSException. A chart
	 * view with no data gets the title and flags but no REPORT_DATA_SOURCE entry from this method.
	 */
	@Override
	public void setReportParameterValues(Map parameterValues) {
		try {
            // Runs before the strategy is chosen so the strategy sees the data view's defaults;
            // values the caller already supplied are never replaced.
            addParametersFromDataView(parameterValues);
			state.setFieldManager(metadata);
			
			AdhocDataStrategy dataStrategy = dataStrategyService.getDataStrategy(metadata, state, parameterValues);

            // Normalized before the title, mode and chart type are read from the state below.
            dataStrategy.normalizeState();
			
			// A missing title is stored as a null REPORT_TITLE rather than left absent, so any
			// REPORT_TITLE the caller put in the map is overwritten.
			String title = state.hasTitle() ? state.getTitle() : null;
			parameterValues.put("REPORT_TITLE", title);

			if ("ichart".equals(state.getMode()) || "olap_ichart".equals(state.getMode())) {
				// Chart reports never get a null or empty title: an empty title becomes a single
				// space, while a title such as "Sales" is kept as it is.
				title = (title == null || title.length() == 0) ? " " : title;
				parameterValues.put("REPORT_TITLE", title);
				
				boolean timeseriesEnabled = !"olap_ichart".equals(state.getMode());
				parameterValues.put("_AdHocChartTimeSeriesEnabled", timeseriesEnabled);
				
				// NB: Report jrxml takes the type of the chart from the view state.
				//   However, if someone changes the type in JV via save-as (chartType passed in request)
				//   need to reflect in the state.
				String chartTypeString = (String)parameterValues.get("_AdHocChartType");
				IntelligentChartStateDelegate chartViewState = (IntelligentChartStateDelegate) state.getIntelligentChartState();
				// The type in the map wins only when it differs from the state's type, and it is
				// checked for renderability first so the state is never set to a type it cannot
				// draw.
				if(chartTypeString != null && !chartTypeString.equals(chartViewState.getTypeString())) {
					IntelligentChartStateDelegate.ChartType chartType = IntelligentChartStateDelegate.ChartType.fromString(chartTypeString);
					if (!IntelligentChartUtils.canRender(state, chartType)) {
						throw new AdhocChartTypeNotRenderable(state);
					}
					chartViewState.setType(chartType);
				}
				
				Locale locale = (Locale) parameterValues.get("REPORT_LOCALE");
				TimeZone tz = (TimeZone) parameterValues.get("REPORT_TIME_ZONE");
				
	            InteractiveEngine interactiveEngine = adhocEngine.createInteractiveEngine(state, locale, tz);
	            if(interactiveEngine instanceof InteractiveIntelligentChartEngine) {
	            	// Make sure the engine knows we are rendering at runtime.
	            	((InteractiveIntelligentChartEngine)interactiveEngine).setRuntime(true);
	            }
				IntelligentChartViewModel intelligentChartViewModel = (IntelligentChartViewModel) interactiveEngine.generateViewModel(dataStrategy);
				
				IntelligentChartViewModel.ChartState chartState = intelligentChartViewModel.getChartState();
				IntelligentChartViewModel.QueryData queryData = intelligentChartViewModel.getQueryData();
				// A second renderability check, this time on the generated query metadata rather
				// than on the requested type.
				if(!queryData.getMetadata().canRender()) {
					throw new AdhocChartTypeNotRenderable(state);
				}

				boolean hasData = !intelligentChartViewModel.getHasNoData();
				
				if(hasData) {
					StringWriter chartStateWriter = new StringWriter();
					JsonConverterUtils.getMapper().writeValue(chartStateWriter, chartState);
					StringWriter queryDataWriter = new StringWriter();
					JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(queryDataWriter);
					intelligentChartJsonConverter.toQueryData(jsonGenerator, queryData);
					// Closing flushes the generator's buffered output into queryDataWriter;
					// reading the writer before this could give truncated JSON.
					jsonGenerator.close();

					parameterValues.put("_JRS_ADHOC_CHART_STATE", chartStateWriter.toString());
					parameterValues.put("_JRS_ADHOC_QUERY_DATA", queryDataWriter.toString());

					// single-row placeholder data source; the chart itself is built from the parameters above
					parameterValues.put("REPORT_DATA_SOURCE", new JREmptyDataSource(1));
				}
			} else {
	            DataSet ds = dataStrategy.getRuntimeDataSet();
	            // A truncated result is not passed on: hitting the strategy's row limit throws
	            // with that limit instead of filling the report with partial rows.
	            if(dataStrategy.hitMaxRows()) {
	            	// deliver server-side truncation feedback here.
					throw new QueryExecutionTooManyRowsException(dataStrategy.getMaxReturnedRows());
				}
	            JRDataSource jrds = new DataratorJRDataSource(ds);
	            parameterValues.put("REPORT_DATA_SOURCE", jrds);
	        }
        } catch (JSResourceAcessDeniedException adEx) {
            // These three types are rethrown as they are so the catch-all below does not wrap them
            // in a JSException.
            throw adEx;
        } catch (QueryExecutionTooManyRowsException qEx) {
        	throw qEx;
		} catch (AdhocChartTypeNotRenderable e) {
			throw e;
        }
        catch (Exception e) {
        	// The root cause is checked first, so a recovery error nested at any depth surfaces as
        	// a new recovery exception carrying only its message; getRootCause gives null when
        	// there is no cause, and null fails the instanceof test.
        	Throwable throwable = ExceptionUtils.getRootCause(e);
            if (throwable instanceof JSAwsDataSourceRecoveryException)
                throw new JSAwsDataSourceRecoveryException(throwable.getMessage());
            // Reached when e itself is the recovery error and no deeper cause is one; any other
            // exception is wrapped with e kept as the cause.
            if (e instanceof JSAwsDataSourceRecoveryException)
                throw new JSAwsDataSourceRecoveryException(e.getMessage());
            else
                throw new JSException("exception getting data strategy", e);
        }
	}

    /**
     * Evaluates the defaults of the parameters declared by the data view's report, using the
     * current map as input, and adds only the keys the map lacks. Example: with {A=5} passed in
     * and defaults {A=1, B=2}, the map ends as {A=5, B=2}.
     */
    private void addParametersFromDataView(Map<String, Object> reportParameters) throws JRException {
        JasperReport dataSourceReport = inputControlsInfoExtractor.getJasperReport(JasperServerUtil.getExecutionContext(), dataView);
        Map<String, Object> dataViewDefaultParameterValues = evaluateParameterDefaultValues(dataSourceReport, reportParameters);
        for (String key: dataViewDefaultParameterValues.keySet()) {
            if (!reportParameters.containsKey(key)) {
                reportParameters.put(key, dataViewDefaultParameterValues.get(key));
            }
        }
    }

    /**
     * Protected so a subclass can change how defaults are computed; the caller only reads the
     * returned map and does not keep it.
     */
    protected Map<String, Object> evaluateParameterDefaultValues(JasperReport report, Map<String, Object> initialParameters) throws JRException {
        return JRParameterDefaultValuesEvaluator.evaluateParameterDefaultValues(report, initialParameters);
    }

    @Override
	public void closeConnection() {
	}

	public void setDataView(AdhocDataView dataView) {
		this.dataView = dataView;
	}

	public void setMetadata(AdhocMetadata metadata) {
		this.metadata = metadata;
	}

	public void setState(AdhocUnifiedState adhocState) {
		this.state = adhocState;
	}

	public DataStrategyService getDataStrategyService() {
		return dataStrategyService;
	}

	public void setDataStrategyService(DataStrategyService dataStrategyService) {
		this.dataStrategyService = dataStrategyService;
	}

	public AdhocEngineServiceImpl getAdhocEngine() {
		return adhocEngine;
	}

	public void setAdhocEngine(AdhocEngineServiceImpl adhocEngine) {
		this.adhocEngine = adhocEngine;
	}

	public AdhocIntelligentChartToJsonStreamingConverter getIntelligentChartJsonConverter() {
		return intelligentChartJsonConverter;
	}

	public void setIntelligentChartJsonConverter(
			AdhocIntelligentChartToJsonStreamingConverter intelligentChartJsonConverter) {
		this.intelligentChartJsonConverter = intelligentChartJsonConverter;
	}

    public InputControlsInfoExtractor getInputControlsInfoExtractor() {
        return inputControlsInfoExtractor;
    }

    public void setInputControlsInfoExtractor(InputControlsInfoExtractor inputControlsInfoExtractor) {
        this.inputControlsInfoExtractor = inputControlsInfoExtractor;
    }
}
