/*
 * Checks whether a requested Highcharts chart type change can be rendered for an ad hoc chart and
 * adds a localized message to the change's error list when it cannot. verify applies a chain of
 * filters in order: the chart carries the ad hoc setting, an ad hoc view can be found for the
 * report context, its state is a unified state in a chart mode, and the type string maps to a
 * known ad hoc chart type. At the first failed filter it returns silently, logging at debug level.
 * Only when every filter passes does it ask IntelligentChartUtils whether the type can render. The
 * repository and message source are injected through setters.
 */
package com.brirenex.ji.adhoc.jr;

import com.brirenex.jasperreports.highcharts.charts.ChartComponent;
import com.brirenex.jasperreports.highcharts.charts.actions.ChartTypeChange;
import com.brirenex.jasperreports.highcharts.charts.actions.ChartTypeValidator;
import com.brirenex.jasperreports.highcharts.charts.settings.ChartSetting;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;
import com.brirenex.ji.adhoc.util.AdhocChartTypeNotRenderableMessages;
import com.brirenex.ji.adhoc.util.IntelligentChartUtils;

import java.util.List;

import net.sf.jasperreports.engine.ReportContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdhocChartTypeValidator implements ChartTypeValidator {

    private static final Log log = LogFactory.getLog(AdhocChartTypeValidator.class);

    /**
     * Used only by getAdhocView, when the report unit's data source is a repository reference
     * rather than a local resource.
     */
    private RepositoryService repository;

    /**
     * Resolves the not-renderable message key into the text that is added to the change's errors.
     */
    private AdhocChartTypeNotRenderableMessages typeMessages;

    @Override
    public void verify(ChartTypeChange typeChange) {
        if (!isAdhocChart(typeChange.getChart())) {
            if (log.isDebugEnabled()) {
                log.debug("Chart " + typeChange.getChangeChartTypeData().getChartComponentUuid()
                        + " not an Adhoc chart");
            }
            return;
        }

        // A null view ends validation without error, so the type change proceeds unchecked.
        AdhocDataView adhocView = getAdhocView(typeChange.getReportContext());
        if (adhocView == null) {
            return;
        }

        if (!(adhocView.getAdhocState() instanceof AdhocUnifiedState)) {
            if (log.isDebugEnabled()) {
                log.debug("Adhoc state is not AdhocUnifiedState");
            }
            return;
        }
        AdhocUnifiedState state = (AdhocUnifiedState) adhocView.getAdhocState();
        
        // Only the regular and OLAP chart modes continue; any other unified-state mode is left
        // unvalidated.
        if (!state.forIChart() && !state.forOLAPIChart()) {
            if (log.isDebugEnabled()) {
                log.debug("Adhoc state " + state.getMode() + " is not a chart");
            }
            return;
        }
        
        String chartTypeString = typeChange.getChangeChartTypeData().getChartType();
        // A type string that AdhocHighchartsSettingService cannot map returns null, and the change
        // is then let through.
        IntelligentChartStateDelegate.ChartType adhocChartType = AdhocHighchartsSettingService.getAdhocChartType(chartTypeString);
        if (adhocChartType == null) {
            if (log.isDebugEnabled()) {
                log.debug("Unknown chart type " + chartTypeString);
            }
            return;
        }
        
        boolean canRender = IntelligentChartUtils.canRender(state, adhocChartType);
        if (!canRender) {
            // The message key depends on both the chart type and the state. If no message text is
            // found, nothing is added, so the change is not blocked even though canRender was
            // false.
            String message = typeMessages.getMessageForChartType(
                    IntelligentChartUtils.getNonRenderableMessageKey(adhocChartType, state));
            if (message == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Did not find message for chart type " + adhocChartType);
                }
                return;
            }
            // Errors are only collected on the change object here; this method does not reject the
            // change itself.
            typeChange.getErrors().add(message);
        }
    }

    /**
     * A chart counts as ad hoc when any of its settings is named "_jrs_adhoc". A null settings
     * list means it is not ad hoc.
     */
    protected boolean isAdhocChart(ChartComponent chart) {
        List<ChartSetting> settings = chart.getChartSettings();
        if (settings != null) {
            for (ChartSetting setting : settings) {
                // FIXME string constant
                if ("_jrs_adhoc".equals(setting.getName())) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    
    /**
     * Lookup order matters. A "_reportUnitDataSource" parameter, when present, is final: if it is
     * not an AdhocDataView, null is returned without consulting the report unit. Otherwise the
     * data source of the "_reportUnit" parameter is used, either as a local resource or as a
     * repository reference fetched by URI.
     */
    protected AdhocDataView getAdhocView(ReportContext reportContext) {
        Object dataSourceParam = reportContext.getParameterValue("_reportUnitDataSource");
        if (dataSourceParam != null) {
            if (dataSourceParam instanceof AdhocDataView) {
                return (AdhocDataView) dataSourceParam;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Report data source of type " + dataSourceParam.getClass().getName()
                            + ", expected Adhoc view for report context " + reportContext.getId());
                }
            }
            return null;
        }
        
        ReportUnit reportUnit = (ReportUnit) reportContext.getParameterValue("_reportUnit");
        if (reportUnit == null) {
            if (log.isDebugEnabled()) {
                log.debug("No report unit found on report context " + reportContext.getId());
            }
            return null;
        }
        
        ResourceReference dataSourceRef = reportUnit.getDataSource();
        if (dataSourceRef == null) {
            if (log.isDebugEnabled()) {
                log.debug("Report unit has no data source on report context " + reportContext.getId());
            }
            return null;
        }
        
        // A local data source is embedded in the report unit, so it is type-checked directly with
        // no repository call.
        if (dataSourceRef.isLocal()) {
            Resource dataSourceRes = dataSourceRef.getLocalResource();
            if (!(dataSourceRes instanceof AdhocDataView)) {
                if (log.isDebugEnabled()) {
                    log.debug("Report unit data source of type " + dataSourceRes.getClass().getName()
                            + ", expected Adhoc view for report context " + reportContext.getId());
                }
                return null;
            }
            return (AdhocDataView) dataSourceRes;
        }
        
        // The fetch passes a null execution context and AdhocDataView as the expected type. A null
        // result is treated the same as a non-ad-hoc source.
        AdhocDataView adhocView = (AdhocDataView) repository.getResource(null, 
                dataSourceRef.getReferenceURI(), AdhocDataView.class);
        if (adhocView == null) {
            if (log.isDebugEnabled()) {
                log.debug("Report unit data source " + dataSourceRef.getReferenceURI() 
                        + " is not an Adhoc view for report context " + reportContext.getId());
            }
            return null;
        }
        
        return adhocView;
    }

    /* getters/setters */
    
    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public AdhocChartTypeNotRenderableMessages getTypeMessages() {
        return typeMessages;
    }

    public void setTypeMessages(AdhocChartTypeNotRenderableMessages typeMessages) {
        this.typeMessages = typeMessages;
    }
}
