/*
 * Extends the base engine service so that a report unit whose data source is itself an
 * input-controls container is resolved through that container. Input controls from the container
 * are merged with the report unit's own, and the report's entries are set last so they win on a
 * shared name. The main JasperReport and the query data source are also taken from the container.
 * Containers that are not report units go to inputControlsInfoExtractor, and every other case
 * falls back to the superclass.
 */
package com.brirenex.ji.engine;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportInputControlsInformationImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

import java.util.Map;

import net.sf.jasperreports.engine.JasperReport;

public class ProEngineServiceImpl extends EngineServiceImpl implements ProEngineService {

    @Override
    public ReportInputControlsInformation getReportInputControlsInformation(ExecutionContext context,
            InputControlsContainer icContainer, Map initialParameters) {
        // Paired with resetThreadRepositoryContext in the outer finally, which runs even when
        // class-loader setup or extraction throws.
        setThreadRepositoryContext(context, (ResourceContainer) icContainer, icContainer.getURIString());
        try {
            // The nested try makes revert run before the repository context is reset, so the two
            // steps are undone in reverse order of setup.
            OrigContextClassLoader origContext = setContextClassLoader(context, (ResourceContainer) icContainer, false);
            try {
                if (icContainer instanceof ReportUnit) {
                    Resource dataSource = getFinalResource(
                            ExecutionContextImpl.getRuntimeExecutionContext(context),
                            icContainer.getDataSource(), Resource.class);
                    // A data source that is itself a container is handled by recursion: if it is
                    // also a report unit this branch repeats on it, otherwise its controls come
                    // from inputControlsInfoExtractor.
                    if (dataSource != null && dataSource instanceof InputControlsContainer) {
                        // input controls of the parent data source
                        ReportInputControlsInformation dataSourceInfos =
                                getReportInputControlsInformation(context,
                                        (InputControlsContainer) dataSource, initialParameters);
                        // Receives the data source's control information before the merge, while
                        // it is still separate from the report's.
                        setSnapshotParameterValues(context, (ReportUnit) icContainer, dataSourceInfos);
                        // input controls of the report itself
                        ReportInputControlsInformation reportInfos = super.getReportInputControlsInformation(
                                context, icContainer, initialParameters);
                        // the report controls override the data source ones
                        return mergeInputControlsInfo(dataSourceInfos, reportInfos);
                    } else {
                        // no parent data source
                        return super.getReportInputControlsInformation(context, icContainer, initialParameters);
                    }                    
                } else {
                    // Containers that are not report units are passed straight to the extractor,
                    // and no data source is followed.
                    return inputControlsInfoExtractor
                            .extractInputControlsInfo(context, icContainer, initialParameters);
                }
            } finally {
                revert(origContext);
            }
        } finally {
            resetThreadRepositoryContext();
        }
    }

    @Override
    public JasperReport getMainJasperReport(ExecutionContext context, InputControlsContainer container) {
        if (container == null) {
            return null;
        } else if (container instanceof ReportUnit) {
            Resource dataSource = getFinalResource(
                    ExecutionContextImpl.getRuntimeExecutionContext(context),
                    container.getDataSource(), Resource.class);
            if (dataSource != null && dataSource instanceof InputControlsContainer) {
                // The main report comes from the container, not the report unit. For a report unit
                // whose data source is container A, and A is not a report unit, this returns
                // inputControlsInfoExtractor.getJasperReport for A.
                return getMainJasperReport(context, (InputControlsContainer) dataSource);
            } else {
                return super.getMainJasperReport(context, container);
            }
        } else {
            return inputControlsInfoExtractor.getJasperReport(context, container);
        }
    }

    public ReportInputControlsInformation getReportInputControlsInformation(ExecutionContext context, String reportURI, Map initialParameters) {
        InputControlsContainer reportUnit =
                (InputControlsContainer) getRepositoryResource(context, reportURI, InputControlsContainer.class);
        return getReportInputControlsInformation(context, reportUnit, initialParameters);
    }

    /**
     * If either argument is null, the other is returned as it is. Otherwise the first's controls
     * are set, then the second's, so for first {a, b} and second {b, c} the result holds a, c, and
     * b as set from the second.
     */
    private static ReportInputControlsInformation
            mergeInputControlsInfo(
                    ReportInputControlsInformation controlsFirst, ReportInputControlsInformation controlsSecond) {
        if (controlsFirst == null) {
            return controlsSecond;
        } else if (controlsSecond == null) {
            return controlsFirst;
        } else {
            ReportInputControlsInformationImpl res = new ReportInputControlsInformationImpl();
            for (String icName : controlsFirst.getControlNames()) {
                res.setInputControlInformation(icName, controlsFirst.getInputControlInformation(icName));
            }
            for (String icName : controlsSecond.getControlNames()) {
                res.setInputControlInformation(icName, controlsSecond.getInputControlInformation(icName));
            }

            return res;
        }
    }

    /**
     * Follows the reference until it reaches a resource that is not an input-controls container. A
     * null reference falls back to the default, which is passed down at every level, so a
     * container with no data source of its own also uses it.
     */
    protected ReportDataSource getQueryDataSource(ExecutionContext context, 
            ResourceReference dataSourceReference, ResourceReference defaultDataSourceReference) {
        if (dataSourceReference == null) {
            dataSourceReference = defaultDataSourceReference;
        }
        // Runs once for each hop, so each target URI along the chain is reported; when both
        // references are null it receives null.
        addReportUnitToAuditEvent(dataSourceReference != null ? dataSourceReference.getTargetURI() : null);
        Resource dataSource = getFinalResource(context, dataSourceReference, Resource.class);
        if (dataSource != null && dataSource instanceof InputControlsContainer) {
            return getQueryDataSource(context, 
                    ((InputControlsContainer)dataSource).getDataSource(), 
                    defaultDataSourceReference);
        } else {
            return (ReportDataSource) dataSource;
        }
    }
}
