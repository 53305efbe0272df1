/*
 * Validates a sort-by-header order. The order passes when its axis name is set and its level's
 * name matches a level on the columns or the rows axis of the owning multi-axis query. On failure,
 * the default violation is replaced by one that carries a template key and the order's position in
 * the query's order list. build later turns that violation back into an error descriptor from the
 * same key and argument.
 */
package com.brirenex.ji.adhoc_engine.query.group.constraints;

import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.query.sorting.SortAxisByHeaderOrder;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

/**
 * Check if OrderBy for rows or columns is valid
 */
public class CheckMultiAxesOrderByValidator implements ConstraintValidator<CheckMultiAxesOrderBy, SortAxisByHeaderOrder>, ValidationErrorDescriptorBuilder {
    @Override
    public void initialize(CheckMultiAxesOrderBy constraintAnnotation) {

    }

    @Override
    public boolean isValid(SortAxisByHeaderOrder value, ConstraintValidatorContext context) {
        // The order, its query and its level are all dereferenced, so each must be non-null when
        // validation runs.
        if (!isValid(value)) {
            createConstraintViolation(value, context);
            return false;
        }
        return true;
    }

    private boolean isValid(SortAxisByHeaderOrder value) {
        // Only the presence of the axis name is checked. The level is looked up on both axes
        // whatever axis is named.
        if (value.getAxisName() == null) {
            return false;
        }

        // the referenced level must exist on the columns or the rows axis
        if (isOrderByReferencedFieldExist(GroupAxisName.COLUMNS, value)) {
            return true;
        }
        return isOrderByReferencedFieldExist(GroupAxisName.ROWS, value);
    }

    private boolean isOrderByReferencedFieldExist(GroupAxisName axisName, SortAxisByHeaderOrder value) {
        AppMultiAxisQuery query = value.getQuery();
        String fieldReference = value.getLevel().getName();
        // Matching is by level name, and the first equal name on this axis ends the search.
        for (QueryLevel queryLevel : query.getGroupBy().getAxis(axisName).getItems()) {
            if (queryLevel.getName().equals(fieldReference)) {
                return true;
            }
        }
        return false;
    }

    private void createConstraintViolation(SortAxisByHeaderOrder value, ConstraintValidatorContext context) {
        ConstraintValidatorContextDecorator contextDecorator = new ConstraintValidatorContextDecorator(context);
        // Disabling the default violation leaves only the custom message built below.
        contextDecorator.disableDefaultConstraintViolation();
        contextDecorator
                .setArguments(new Object[]{generatePath(value)})
                .buildConstraintViolationWithTemplate("query.orderBy.level.reference.not.valid")
                .addConstraintViolation();
    }

    private String generatePath(SortAxisByHeaderOrder value) {
        // indexOf compares with equals. An order in the third position yields query.orderBy[2],
        // and one absent from the list yields query.orderBy[-1].
        return "query.orderBy[" + value.getQuery().getOrder().indexOf(value) + "]";
    }

    @Override
    public ErrorDescriptor build(ConstraintViolation violation) {
        return QueryExecutionsErrorCode.createDescriptorFrom(violation.getMessageTemplate(), ConstraintValidatorContextDecorator.getArgumentsArray(violation));
    }
}
