/*
 * Rejects queries with no content and multi-axis queries that put the measures aggregation level
 * on an axis without selecting any aggregation. isValid first decides whether the select part and
 * the group-by part are empty. Only for multi-axis queries without aggregations does it then probe
 * the column and row axes with isAxisContainsAggregationLevel. build converts a recorded violation
 * into an ErrorDescriptor from its template and arguments.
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

public class CheckQueryStructureValidator implements ConstraintValidator<CheckQueryStructure, AppQuery>, ValidationErrorDescriptorBuilder {

    @Override
    public void initialize(CheckQueryStructure checkQueryStructure) {
    }

    @Override
    public boolean isValid(AppQuery query, ConstraintValidatorContext context) {
        // The select part counts as empty when it is absent or has neither fields nor
        // aggregations. The group-by part counts as empty when it is absent or has no group items.
        // A query fails this first test only when both parts are empty.
        boolean selectIsEmpty = query.getSelect() == null || ( !query.getSelect().hasFields() && !query.getSelect().hasAggregations() );
        boolean groupByIsEmpty = query.getGroupBy() == null || !query.getGroupBy().hasGroupItems();

        if(selectIsEmpty && groupByIsEmpty){
            new ConstraintValidatorContextDecorator(context);
            return false;
        }
        else if(query.getType() == AppQuery.QueryType.MULTI_AXIS_QUERY && (query.getSelect() == null || !query.getSelect().hasAggregations())){
            boolean isAggregationLevelPresented = isAxisContainsAggregationLevel(GroupAxisName.COLUMNS, (AppMultiAxisQuery) query)
                    || isAxisContainsAggregationLevel(GroupAxisName.ROWS, (AppMultiAxisQuery) query);

            if(isAggregationLevelPresented){
                // Disabling the default violation leaves the multi-axis error code as the only
                // reported message.
                context.disableDefaultConstraintViolation();
                new ConstraintValidatorContextDecorator(context)
                        .buildConstraintViolationWithTemplate(QueryExecutionsErrorCode.QUERY_MULTI_AXIS_AGGREGATION_IS_EMPTY.toString())
                        .addConstraintViolation();

                return false;
            }
        }

        return true;
    }

    /**
     * A new LevelAggregationsRef is compared through contains, so detection depends on that
     * class's equality rather than on object identity. An axis that does not exist counts as not
     * containing the level.
     */
    private boolean isAxisContainsAggregationLevel(GroupAxisName name, AppMultiAxisQuery query) {
        Axis axis = query.getGroupBy().getAxis(name);
        if(axis != null){
            return axis.getItems().contains(new QueryLevel.LevelAggregationsRef(DataSourceFields.dataSourceMeasureLevel()));
        }
        return false;
    }

    @Override
    public ErrorDescriptor build(ConstraintViolation violation) {
        return QueryExecutionsErrorCode.createDescriptorFrom(violation.getMessageTemplate(), ConstraintValidatorContextDecorator.getArgumentsArray(violation));
    }
}
