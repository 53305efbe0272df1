/*
 * Removes each unresolved input control reference from the ad hoc data view by name. Then, only if
 * no control is left unresolved and the view has a state, it normalizes that state with a
 * DeleteUnresolvedInStateSkippingCalcsAndRefreshMetadata strategy. It returns whether everything
 * ended up resolved.
 */
package com.brirenex.ji.adhoc.normalization;

import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;
import com.brirenex.ji.adhoc.AdhocDataView;

import java.util.Set;

public class DeleteUnresolvedSkippingCalcsAndRefreshMetadata implements NormalizationStrategy<AdhocDataView> {


    @Override
    @SuppressWarnings("unchecked")
    public boolean normalizeReferences(AdhocDataView consumer) {

        // Normalize the inputControls set
        Set<ReferenceDescriptor> refs = RefSets.filterUnresolved(RefSets.newSet(consumer.getInputControls()));
        for (ReferenceDescriptor descriptor : refs) consumer.removeInputControlLocal(descriptor.getName());

        // Checks the controls again after removal. If any is still unresolved, the state is not
        // touched and false is returned.
        boolean isResolved = !RefSets.hasUnresolved(RefSets.newSet(consumer.getInputControls()));

        // the state is normalized only when the input controls are fully resolved
        if (isResolved && consumer.getAdhocState() != null) {
            // The state's result replaces the flag, so true means both the controls and the state
            // are resolved.
            isResolved = consumer.getAdhocState().normalizeReferences(new DeleteUnresolvedInStateSkippingCalcsAndRefreshMetadata());
        }

        return isResolved;
    }


}
