/*
 * Deletes unresolved fields from ad hoc metadata, sparing those that are in the supplied exclusion
 * set or are calculated. Only the deleted fields have their shared properties collected before the
 * refresh. The data-source version is then recorded as the base. Success means no unresolved
 * references remain afterward, so any spared unresolved field makes the result false.
 */
package com.brirenex.ji.adhoc.normalization;

import com.google.common.collect.Maps;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;

import java.util.Map;
import java.util.Set;

public class DeleteUnresolvedIfNotExcludedAndRefreshMetadata extends RefreshAdhocMetadataFromDS {

    /**
     * Matched with contains against reference descriptors, so equality between a field and a
     * reference decides whether a reference is spared.
     */
    private Set<Field> excludes;

    public DeleteUnresolvedIfNotExcludedAndRefreshMetadata(Set<Field> excludes) {
        this.excludes = excludes;
    }

    public boolean normalizeReferences(AdhocMetadata holder) {
        Set<ReferenceDescriptor> dependentReferences = holder.getDependentReferences();
        Map<String, String> carryOverProperties = Maps.newHashMap();

        // The unresolved set is taken from references read before any deletion.
        deleteReferences(RefSets.filterUnresolved(dependentReferences), holder, carryOverProperties);
        refreshReferences(holder, carryOverProperties);

        holder.setBaseDataSourceVersion(holder.getDataSourceVersion());

        // References are read again after deletion and refresh.
        return !RefSets.hasUnresolved(holder.getDependentReferences());
    }


    private void deleteReferences(Set<ReferenceDescriptor> refs, AdhocMetadata fromMetadata, Map<String, String> carryOverProperties) {
        for (ReferenceDescriptor ref: refs) {
            boolean isExcluded = excludes.contains(ref);
            boolean isCalc = (ref instanceof AdhocField && ((AdhocField) ref).isCalculated());
            // A calculated field is kept even when it is not in excludes.
            if (!isExcluded && !isCalc) {
                collectSharedProperties(carryOverProperties, (AdhocField)ref);
                fromMetadata.deleteField(ref.getName());
            }
        }
    }


}
