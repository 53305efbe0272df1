/*
 * Deletes every unresolved field from the ad hoc metadata, then refreshes the remaining fields,
 * passing along shared properties collected from the deleted fields. It records the current
 * data-source version as the base version. Success means that no unresolved references remain
 * afterward.
 */
package com.brirenex.ji.adhoc.normalization;

import com.google.common.collect.Maps;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;

import java.util.Map;
import java.util.Set;

public class DeleteAllUnresolvedAndRefreshMetadata extends RefreshAdhocMetadataFromDS {

    public boolean normalizeReferences(AdhocMetadata holder) {
        Map<String, String> carryOverProperties = Maps.newHashMap();

        deleteReferences(RefSets.filterUnresolved(holder.getDependentReferences()), holder, carryOverProperties);
        refreshReferences(holder, carryOverProperties);

        // The base version is recorded only after deletion and refresh have both run.
        holder.setBaseDataSourceVersion(holder.getDataSourceVersion());

        return !RefSets.hasUnresolved(holder.getDependentReferences());
    }


    private void deleteReferences(Set<ReferenceDescriptor> refs, AdhocMetadata fromMetadata, Map<String, String> carryOverProperties) {
        for (ReferenceDescriptor ref: refs) {
            // The cast assumes each unresolved reference is an AdhocField, and its properties are
            // captured before deleteField removes it.
            collectSharedProperties(carryOverProperties, (AdhocField)ref);
            fromMetadata.deleteField(ref.getName());
        }
    }


}
