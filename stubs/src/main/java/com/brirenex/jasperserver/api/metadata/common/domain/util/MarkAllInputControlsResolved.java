/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.util.MarkAllInputControlsResolved,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.util;

import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;

public class MarkAllInputControlsResolved implements NormalizationStrategy<InputControlsContainer> {

    public boolean normalizeReferences(InputControlsContainer container) {
        for (ReferenceDescriptor reference : RefSets.newSet(container.getInputControls())) {
            SrcSets.resolveAll(reference.getSources());
        }
        return true;
    }
}
