/*
 * Removes unresolved references from an ad hoc state, except the fixed Measures and _artificial
 * levels, and then reapplies filters. If every reference then resolves and a field manager exists,
 * the field manager normalizes its own references. The result is true only when both steps
 * succeed.
 */
package com.brirenex.ji.adhoc.normalization;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;
import com.brirenex.ji.adhoc.AdhocState;

import java.util.Set;

public class DeleteAllUnresolvedState implements NormalizationStrategy<AdhocState> {

    public boolean normalizeReferences(AdhocState state) {
        Set<ReferenceDescriptor> references = state.getDependentReferences();
        Set<ReferenceDescriptor> unresolvedReferences = RefSets.filterUnresolved(references);
        // Guava's Sets.filter returns a view, so the predicate is evaluated while deleteReferences
        // iterates it.
        Set<ReferenceDescriptor> unresolvedWithoutArtificial = Sets.filter(unresolvedReferences,
            new Predicate<ReferenceDescriptor>() {
                @Override
                public boolean apply(ReferenceDescriptor ref) {
                    // Measures is standard field name for measures level
                    // _artificial is standard field name for internal (empty\fake) level
                    return !"Measures".equals(ref.getName()) && !"_artificial".equals(ref.getName());
                }
            });

        deleteReferences(state, unresolvedWithoutArtificial);
        // References are read again after deletion; a kept Measures or _artificial entry that is
        // still unresolved makes this false.
        boolean isAllReferencesResolved =  !RefSets.hasUnresolved(state.getDependentReferences());

        // remove any stale references
        if (isAllReferencesResolved && (state.getFieldManager() != null)) {
            // The field manager's result replaces the flag, so a failure there makes the whole
            // result false.
            isAllReferencesResolved = state.getFieldManager().normalizeReferences();
        }

        return isAllReferencesResolved;
    }

    /**
     * Deletes the given references from the state and reapplies its filters.
     *
     * @param state
     * @param refs
     */
    public void deleteReferences(AdhocState state, Set<ReferenceDescriptor> refs) {
        for (ReferenceDescriptor ref: refs) {
            state.deleteReference(ref);
        }
        // Filters are reapplied once, after all deletions, rather than once per reference.
        state.applyFilters();
    }
}
