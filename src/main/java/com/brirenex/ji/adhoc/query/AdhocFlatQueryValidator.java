/*
 * Validates a flat ad hoc query. After the base validator's checks, each result field and then
 * each group field is checked on its own, and any problems are collected into the shared errors
 * set.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.common.domain.ValidationError;
import com.brirenex.ji.adhoc.AdhocGroup;

import java.util.List;
import java.util.Set;

public class AdhocFlatQueryValidator extends BaseAdhocQueryValidator<AdhocFlatQuery> {

    public String getQueryType() {
        return AdhocFlatQuery.class.getName();
    }

    protected void isValid(final AdhocFlatQuery query, final AdhocMetadata metadata, final Set<ValidationError> errors) {
        query.getFieldList(metadata);
        super.isValid(query, metadata, errors);
        validateResultFields(query, metadata, errors);
        validateGroups(query, metadata, errors);
    }

    private void validateGroups(final AdhocFlatQuery query, final AdhocMetadata metadata, final Set<ValidationError> errors) {
        log.debug("Validate Groups");
        // A null or empty group list adds no errors.
        List<AdhocGroup> groups = query.getGroups();
        if (groups != null && groups.size() > 0) {
            for (final AdhocGroup group : groups) {
                // Each group's field is checked the same way as a result field.
                AdhocField adhocField = group.getField();
                validateSingleBaseField(query,adhocField, metadata, errors);
            }
        }
    }

    private void validateResultFields(final AdhocFlatQuery query, final AdhocMetadata metadata, final Set<ValidationError> errors) {
        log.debug("Validate ResultFields");
        List<Field> resultFields = query.getResultFieldList();
        if (resultFields.size() > 0) {
            for (final Field field : resultFields) {
                // The cast holds because addResultField stores each entry as an
                // AggregatedAdhocQueryField, which is an AdhocField subtype.
                validateSingleBaseField(query, (AdhocField) field, metadata, errors);
            }
        }
    }
}
