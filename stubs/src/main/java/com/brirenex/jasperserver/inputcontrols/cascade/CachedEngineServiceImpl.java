/*
 * Stand-in for the host server's cached engine service of the input control cascades (com.brirenex.jasperserver),
 * the bean the parts name cachedEngineService: the input controls of a container, their information from the engine,
 * and the rows of a control's query run on its data source through the report library.
 */
package com.brirenex.jasperserver.inputcontrols.cascade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService;
import com.brirenex.jasperserver.api.engine.jasperreports.util.JRQueryExecuterAdapter;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import org.apache.commons.collections.OrderedMap;

public class CachedEngineServiceImpl implements CachedEngineService {

    private EngineService engineService;
    private ReportLoadingService reportLoadingService;
    private CachedRepositoryService cachedRepositoryService;

    public void setEngineService(EngineService engineService) {
        this.engineService = engineService;
    }

    public void setReportLoadingService(ReportLoadingService reportLoadingService) {
        this.reportLoadingService = reportLoadingService;
    }

    public void setCachedRepositoryService(CachedRepositoryService cachedRepositoryService) {
        this.cachedRepositoryService = cachedRepositoryService;
    }

    public List<InputControl> getInputControls(InputControlsContainer container) throws CascadeResourceNotFoundException {
        return reportLoadingService.getInputControls(ExecutionContextImpl.getRuntimeExecutionContext(), container);
    }

    public ReportInputControlsInformation getReportInputControlsInformation(InputControlsContainer container,
            Map<String, Object> initialParameters) throws CascadeResourceNotFoundException {
        return engineService.getReportInputControlsInformation(ExecutionContextImpl.getRuntimeExecutionContext(), container,
                initialParameters);
    }

    /**
     * The query runs on its own data source, else on the given one; the data source's service adds its connection to
     * a copy of the parameter values.
     */
    public OrderedMap executeQuery(ResourceReference queryReference, String keyColumn, String[] resultColumns,
            ResourceReference defaultDataSource, Map<String, Object> parameterValues) throws CascadeResourceNotFoundException {
        Query query = cachedRepositoryService.getResource(Query.class, queryReference);
        ResourceReference dataSourceReference = query.getDataSource() != null ? query.getDataSource() : defaultDataSource;
        ReportDataSource dataSource = cachedRepositoryService.getResource(ReportDataSource.class, dataSourceReference);
        ReportDataSourceService dataSourceService = engineService.createDataSourceService(dataSource);
        try {
            Map parameters = parameterValues == null ? new HashMap() : new HashMap(parameterValues);
            dataSourceService.setReportParameterValues(parameters);
            return JRQueryExecuterAdapter.executeQuery(query, keyColumn, resultColumns, parameters);
        } finally {
            dataSourceService.closeConnection();
        }
    }
}
