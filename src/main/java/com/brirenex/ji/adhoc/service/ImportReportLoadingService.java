package com.brirenex.ji.adhoc.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;

import java.util.List;

public class ImportReportLoadingService extends AdHocViewReportLoadingService {

    /**
     * Retrieves the list of controls and their current states.
     *
     * @param context   the context of the calling service.
     * @param container the report unit in which the controls reside.
     * @return the list of controls and their current states.
     */
    @Override
    public List<InputControl> getInputControls(ExecutionContext context, InputControlsContainer container) {
        // Delegates to the three-argument overload, passing null as the last argument.
        return getInputControls(context, container, null);
    }
}
