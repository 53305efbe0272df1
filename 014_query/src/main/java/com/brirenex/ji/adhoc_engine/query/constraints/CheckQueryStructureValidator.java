/*
 * Validates an AppQuery against two rules. An empty query is rejected. A multi-axis query is also
 * rejected when it has no select or no aggregations in its select, yet its columns or rows axis
 * still holds the measure-level aggregations reference. Only that second failure replaces the
 * default message, with the multi-axis aggregation error code. isValid probes each axis through
 * isAxisContainsAggregationLevel, and build later turns any violation's template and stored
 * arguments into an ErrorDescriptor.
 */
package com.brirenex.ji.adhoc_engine.query.constraints;

import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceFields;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.group.axis.Axis;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

/**
 * Query Structure Validator. Checks:
 * <ul>
 *     <li>Query is not empty</li>
 *     <li>If multi-axis query has no aggregations, its axes must not contain the aggregation level</li>
 * </ul>
 */
public class CheckQueryStructureValidator implements ConstraintValidator<CheckQueryStructure, AppQuery>,
        ValidationErrorDescriptorBuilder {
    @Override
    public void initialize(CheckQueryStructure constraintAnnotation) {
    }

    @Override
    public boolean isValid(AppQuery query, ConstraintValidatorContext context) {
        // An empty query fails with the annotation's default violation, because
        // disableDefaultConstraintViolation is not called on this branch.
        if (query.isEmpty()) {
            new ConstraintValidatorContextDecorator(context);
            return false;
        } else if (query.getType() == AppQuery.QueryType.MULTI_AXIS_QUERY && (query.getSelect() == null || !query.getSelect().hasAggregations())) {
            // The cast is safe only because the type check above matched MULTI_AXIS_QUERY. Rows
            // are probed only if columns lack the level: with the aggregations level on columns
            // and no rows axis, this is true without touching rows.
            boolean isAggregationLevelPresented = isAxisContainsAggregationLevel(GroupAxisName.COLUMNS, (AppMultiAxisQuery) query) || isAxisContainsAggregationLevel(GroupAxisName.ROWS, (AppMultiAxisQuery) query);
            if (isAggregationLevelPresented) {
                // The default message is suppressed so the caller sees only the specific
                // aggregation error code built below.
                context.disableDefaultConstraintViolation();
                ConstraintValidatorContextDecorator contextDecorator = new ConstraintValidatorContextDecorator(context);
                contextDecorator.buildConstraintViolationWithTemplate(QueryExecutionsErrorCode.QUERY_MULTI_AXIS_AGGREGATION_IS_EMPTY.toString())
                        .addConstraintViolation();
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false when the group-by has no axis of that name. Otherwise membership relies on
     * equals between the axis items and a fresh LevelAggregationsRef over the data source measure
     * level. query.getGroupBy() must be non-null here.
     */
    private boolean isAxisContainsAggregationLevel(GroupAxisName name, AppMultiAxisQuery query) {
        Axis axis = query.getGroupBy().getAxis(name);
        return axis != null
                ? axis.getItems().contains(new QueryLevel.LevelAggregationsRef(DataSourceFields.dataSourceMeasureLevel()))
                : false;
    }

    @Override
    public ErrorDescriptor build(ConstraintViolation cv) {
        // Maps the message template back to its error code and passes along whatever arguments the
        // decorator attached to the violation.
        return QueryExecutionsErrorCode.createDescriptorFrom(cv.getMessageTemplate(), ConstraintValidatorContextDecorator.getArgumentsArray(cv));
    }
}
