/*
 * Input control logic for ad hoc data views that adds diagnostic parameters before handing off to
 * the generic cascade logic. The parameters are added when the view's state is in diagnostic mode
 * or when the snapshot service reports that data is being collected for the view's URI.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;
import com.brirenex.jasperserver.inputcontrols.cascade.CascadeResourceNotFoundException;
import com.brirenex.jasperserver.inputcontrols.cascade.GenericInputControlLogic;
import com.brirenex.ji.adhoc.AdhocDataViewImpl;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class AdhocInputControlsLogicService extends GenericInputControlLogic<AdhocDataViewImpl> {

    @Resource
    private AdhocDiagnosticSnapshotsService adhocDiagnosticSnapshotsService;

    @Override
    protected List<InputControlState> getValuesForInputControls(AdhocDataViewImpl container, List<InputControl> controls,
                                                                ResourceReference dataSource, Map<String, Object> executionParameters,
                                                                Map<String, Class<?>> parameterTypes,
                                                                final ReportInputControlsInformation infos) throws CascadeResourceNotFoundException {
        // A view without state counts as not diagnosed.
        boolean diagnosed = container.getAdhocState() != null && container.getAdhocState().isDiagnostic();
        boolean collected = adhocDiagnosticSnapshotsService.checkIfCollectingData(container.getURIString());

        // Nothing is added when the parameter map is null. diagnosticState carries the diagnosed
        // flag as "true" or "false", so it is "false" when only collection is active.
        if ((diagnosed || collected) && executionParameters != null) {
            if (collected) {
                executionParameters.put("com.brirenex.cascade.refreshIC", "true"); // refresh data while diagnostic data is being collected
            }
            executionParameters.put("diagnosticReportURI", checkUri(container.getURIString()));
            executionParameters.put("diagnosticState", Boolean.toString(diagnosed));
        }

        return super.getValuesForInputControls(container, controls, dataSource, executionParameters, parameterTypes, infos);
    }

    /**
     * Delegates to the snapshot service's checkURI for the URI passed as diagnosticReportURI.
     */
    private String checkUri(String uri) {
        return adhocDiagnosticSnapshotsService.checkURI(uri);
    }
}
