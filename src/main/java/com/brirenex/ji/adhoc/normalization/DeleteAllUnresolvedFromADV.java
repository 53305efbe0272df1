package com.brirenex.ji.adhoc.normalization;

import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;
import com.brirenex.ji.adhoc.AdhocDataView;

import java.util.Set;

/**
 * This normalization strategy removes all invalid references from the given AdhocDataView
 */
public class DeleteAllUnresolvedFromADV implements NormalizationStrategy<AdhocDataView> {


    /**
     * Returns true only when no unresolved input control remains and the adhoc state, if present,
     * also reports itself normalized.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean normalizeReferences(AdhocDataView consumer) {

        // Normalize the inputControls set
        Set<ReferenceDescriptor> refs = RefSets.filterUnresolved(RefSets.newSet(consumer.getInputControls()));
        for (ReferenceDescriptor descriptor : refs) consumer.removeInputControlLocal(descriptor.getName());

        // Checked again after the removals; a false result here skips normalizing the state
        // entirely.
        boolean isResolved = !RefSets.hasUnresolved(RefSets.newSet(consumer.getInputControls()));

        // the state is normalized only when the input controls are fully resolved
        if (isResolved && consumer.getAdhocState() != null) {
            // With a null state, the result rests on the input controls alone.
            isResolved = consumer.getAdhocState().normalizeReferences();
        }

        return isResolved;

    }
}
