/*
 * Validates multi-level ad hoc queries level by level after the base checks. All and groups levels
 * have their fields checked as measures, numbered in order. Groups levels also have each group-by
 * field checked as a base field. Any other level, such as a details level, has each field checked
 * as a base field. Fields that are not BaseField instances are reported with their class name.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.MultiLevelLevel;
import com.brirenex.jasperserver.api.common.domain.ValidationError;
import com.brirenex.ji.adhoc.AdhocGroup;

import java.util.List;
import java.util.Set;

public class AdhocMultiLevelQueryValidator extends BaseAdhocQueryValidator<AdhocMultiLevelQuery> {

    /**
     * Names the query class this validator serves, by its fully qualified name.
     */
    public String getQueryType() {
        return AdhocMultiLevelQuery.class.getName();
    }

    @Override
    protected void isValid(AdhocMultiLevelQuery query, AdhocMetadata metadata, Set<ValidationError> errors) {
        super.isValid(query, metadata, errors);
        for (MultiLevelLevel mll : query.getLevels()) {
            if (mll instanceof AllLevel) {
                validateLevelMeasures(query, mll, metadata, errors);
            } else if (mll instanceof GroupsLevel) {
                GroupsLevel groupsLevel = (GroupsLevel) mll;
                validateLevelMeasures(query, groupsLevel, metadata, errors);
                for (AdhocGroup groupBy : groupsLevel.getGroupByList()) {
                    Field groupByField = groupBy.getField();
                    // A group-by field that is not a BaseField is reported with its class name and
                    // not checked against the metadata.
                    if (groupByField instanceof BaseField) {
                        AdhocField groupByBaseField = (AdhocField) groupByField;
                        validateSingleBaseField(query, groupByBaseField, metadata, errors);
                    } else {
                        addQueryValidationException("flat.query.group.by.has.wrong.type", errors, groupByField.getClass().getName());
                    }
                }
            } else {
                List<Field> fieldList = mll.getFieldsOnLevel();
                // A null field list on these levels is allowed and checks nothing.
                if (fieldList != null) {
                    for (Field field : fieldList) {
                        if (!(field instanceof BaseField)) {
                            addQueryValidationException("flat.query.measure.has.wrong.type", errors, field.getClass().getName());
                        } else {
                            AdhocField baseField = (AdhocField) field;
                            validateSingleBaseField(query, baseField, metadata, errors);
                        }

                    }
                }
            }
        }
    }

    private void validateLevelMeasures(AdhocMultiLevelQuery query, MultiLevelLevel level, AdhocMetadata metadata, Set<ValidationError> errors) {
        log.debug("validateLevelMeasures");
        // A null level is ignored. A non-null level must return a non-null field list here,
        // because the size is read without a check.
        if (level == null) return;
        List<Field> fieldList = level.getFieldsOnLevel();
        int measureCount = fieldList.size();
        int measureNumber = 0;
        for (Field field : fieldList) {
            if (!(field instanceof BaseField)) {
                addQueryValidationException("multi.level.query.measure.has.wrong.type", errors, field.getClass().getName());
            } else {
                AdhocField adhocField = (AdhocField) field;
                // Only BaseField measures are numbered, while the total counts every field.
                // Example: with three fields where the second has the wrong type, the valid ones
                // are reported as 1 of 3 and 2 of 3.
                ++measureNumber;
                validateSingleMeasure(query, adhocField, measureNumber, measureCount, metadata, errors);
            }

        }
    }

}
