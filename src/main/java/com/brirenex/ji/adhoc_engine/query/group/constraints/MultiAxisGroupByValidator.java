/*
 * Checks that the special aggregations level appears at most once across the columns and rows axes
 * of a group-by. It counts the items carrying that id on each axis and adds the two counts. When
 * the total exceeds one, the fixed error code is reported with no arguments.
 */
package com.brirenex.ji.adhoc_engine.query.group.constraints;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.group.MultiAxisGroupBy;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.query.group.axis.LevelAxis;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

/**
 * Validation for MultiAxisGroupBy constraint
 * Check whether Aggregations level occurs more than once on the columns and rows axes
 */
public class MultiAxisGroupByValidator implements ConstraintValidator<CheckMultiAxisGroupBy, MultiAxisGroupBy>, ValidationErrorDescriptorBuilder {

    @Override
    public void initialize(CheckMultiAxisGroupBy groupBy) {
    }

    @Override
    public boolean isValid(MultiAxisGroupBy groupBy, ConstraintValidatorContext context) {
        boolean valid = true;
        // A null group-by is accepted, and a missing axis contributes zero to the count.
        if (groupBy != null) {
            int aggregationsCount = getAggregations(groupBy.getAxis(GroupAxisName.COLUMNS)) + getAggregations(groupBy.getAxis(GroupAxisName.ROWS));
            // One aggregations level on columns plus one on rows gives 2, which fails. A single
            // one on either axis passes.
            if (aggregationsCount > 1) {
                valid = false;
            }
        }
        return (valid);
    }

    private int getAggregations(LevelAxis axis) {
        int counter = 0;
        if (axis != null) {
            for (QueryLevel level : axis.getItems()) {
                // Calling equals on the constant means a level with a null id is simply not
                // counted.
                if ("__levelAggregations__".equals(level.getId())) {
                    counter++;
                }
            }
        }
        return counter;
    }

    @Override
    public ErrorDescriptor build(ConstraintViolation violation) {
        return QueryExecutionsErrorCode.MULTIPLE_GROUP_BY_AGGREGATIONS.createDescriptor(new Object[0]);
    }
}
