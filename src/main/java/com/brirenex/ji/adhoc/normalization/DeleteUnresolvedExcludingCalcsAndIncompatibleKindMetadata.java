/*
 * Collects every calculated AdhocField among the metadata's dependent references into an immutable
 * exclusion set. It then delegates to DeleteUnresolvedIfNotExcludedAndRefreshMetadata and returns
 * that result, so unresolved calculated fields are not deleted.
 */
package com.brirenex.ji.adhoc.normalization;

import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;

public class DeleteUnresolvedExcludingCalcsAndIncompatibleKindMetadata implements NormalizationStrategy<AdhocMetadata> {

    public boolean normalizeReferences(AdhocMetadata holder) {
        ImmutableSet.Builder<Field> excludes = ImmutableSet.builder();

        for (ReferenceDescriptor ref: holder.getDependentReferences()) {
            if (ref instanceof AdhocField && ((AdhocField) ref).isCalculated()) {
                // The cast assumes every calculated AdhocField reference is also a Field.
                excludes.add((Field) ref);
            }
        }

        return new DeleteUnresolvedIfNotExcludedAndRefreshMetadata(excludes.build())
                .normalizeReferences(holder);
    }
}
