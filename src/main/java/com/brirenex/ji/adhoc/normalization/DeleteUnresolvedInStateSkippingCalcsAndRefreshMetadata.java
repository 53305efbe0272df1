package com.brirenex.ji.adhoc.normalization;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.metadata.AdhocAbstractMetadata;

import java.util.HashSet;
import java.util.Set;

public class DeleteUnresolvedInStateSkippingCalcsAndRefreshMetadata implements NormalizationStrategy<AdhocState> {

    /**
     * Never cleared, so calculated fields from earlier calls on the same instance are still kept
     * later.
     */
    private Set<Field> skipSources = new HashSet<Field>();

    public boolean normalizeReferences(AdhocState state) {
        Set<ReferenceDescriptor> references = state.getDependentReferences();
        Set<ReferenceDescriptor> unresolvedReferences = RefSets.filterUnresolved(references);

        Set<ReferenceDescriptor> unresolvedWithoutArtificial = Sets.filter(unresolvedReferences,
                new Predicate<ReferenceDescriptor>() {
                    @Override
                    public boolean apply(ReferenceDescriptor ref) {
                        // Measures is standard field name for measures level
                        // _artificial is standard field name for internal (empty\fake) level
                        return !"Measures".equals(ref.getName()) && !"_artificial".equals(ref.getName());
                    }
                });

        // Must run before the metadata refresh, since it fills skipSources, which that refresh
        // uses to keep calculated fields.
        deleteReferences(state, unresolvedWithoutArtificial);

        // delete missing sorts
        boolean isSortingResolved = state.normalizeReferences(new DeleteMissingSortsFromState());


        // refresh metadata
        boolean isMetadataResolved = false;
        AdhocMetadata metadata = state.getFieldManager();
        if (metadata != null) {
            isMetadataResolved = metadata.normalizeReferences(new DeleteUnresolvedIfNotExcludedAndRefreshMetadata(skipSources));
            state.setFieldManager(metadata);
        }

        // check metadata references and sorting errors
        return isMetadataResolved && isSortingResolved && !RefSets.hasUnresolved(state.getDependentReferences());
    }

    /**
     * Deletes the given references from the state, except those with a calculated source field;
     * such fields are remembered so the metadata refresh keeps them.
     *
     * @param state
     * @param refs
     */
    public void deleteReferences(AdhocState state, Set<ReferenceDescriptor> refs) {
        // The field manager, if present, must be an AdhocAbstractMetadata.
        AdhocAbstractMetadata manager = (AdhocAbstractMetadata) state.getFieldManager();

        for (ReferenceDescriptor ref: refs) {

            boolean skip = false;
            // A reference with any calculated source is kept whole. All its calculated sources are
            // recorded, not just the first.
            if (manager != null) {
                for (SourceDescriptor src: ref.getSources()) {
                    Field field = manager.findField(src.getId());
                    // Every source id must resolve to a field; a missing one throws here.
                    if (field.isCalculated()) {
                        skipSources.add(field);
                        skip = true;
                    }
                }
            }

            if (!skip) {
                state.deleteReference(ref);
            }
        }

        // Filters are reapplied once after all deletions.
        state.applyFilters();
    }


}
