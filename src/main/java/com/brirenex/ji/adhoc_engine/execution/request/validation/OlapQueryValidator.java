/*
 * Checks OLAP-specific rules on a linked query and reports each broken rule as a separate
 * violation. Only queries that have an app query and OLAP ad hoc metadata are examined; all others
 * pass. isValid wraps the context once, with an empty argument list and the default message
 * disabled. It then runs the group-by, select-aggregation and limit checks, joined with &=, so
 * every check runs and adds its violations even after an earlier one fails.
 */
package com.brirenex.ji.adhoc_engine.execution.request.validation;

import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.LinkedQuery;
import com.brirenex.ji.adhoc_engine.query.group.MultiAxisGroupBy;
import com.brirenex.ji.adhoc_engine.query.group.axis.Axis;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.query.select.FlatSelect;

import java.util.Collections;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class OlapQueryValidator implements ConstraintValidator<CheckOlapQuery, LinkedQuery> {

    @Override
    public void initialize(CheckOlapQuery constraintAnnotation) {

    }

    @Override
    public boolean isValid(LinkedQuery query, ConstraintValidatorContext context) {
        boolean valid = true;

        if (query != null && query.getAppQuery() != null && isOlap(query)) {
            AppQuery appQuery = query.getAppQuery();
            ConstraintValidatorContextDecorator decorator = configureContext(context);
            valid = validateGroupBy(appQuery, decorator);
            // &= always evaluates its right side, so this check still runs when validateGroupBy
            // has already failed.
            valid &= validateSelectAggregations(appQuery, decorator);
            valid &= validateLimit(appQuery, decorator);
        }

        return valid;
    }

    boolean validateGroupBy(AppQuery appQuery, ConstraintValidatorContext context) {
        boolean valid = true;
        // The cast through Object lets the declared group-by type be treated as MultiAxisGroupBy;
        // any other runtime type throws ClassCastException.
        MultiAxisGroupBy groupBy = (MultiAxisGroupBy) (Object) appQuery.getGroupBy();

        if (groupBy != null) {
            final Axis<?> columns = groupBy.getAxis(GroupAxisName.COLUMNS);
            final Axis<?> rows = groupBy.getAxis(GroupAxisName.ROWS);
            // Measures may sit on either axis, and a Measures entry on one axis is enough for the
            // aggregation rule.
            final AppField columnsAgg = columns != null ? columns.get("Measures") : null;
            final AppField rowsAgg = rows != null ? rows.get("Measures") : null;

            // The columns axis must exist and hold at least one item; the rows axis is optional.
            if (columns == null || columns.getItems() == null || columns.getItems().isEmpty()) {
                context.buildConstraintViolationWithTemplate(CheckOlapQuery.MISSING_GROUP_BY_COLUMNS).
                        addConstraintViolation();
                valid = false;
            }

            // This fires only when some axis exists. Example: a columns axis with items but no
            // Measures entry on either axis gives only the aggregations violation.
            if ((columns != null || rows != null) && columnsAgg == null && rowsAgg == null) {
                context.buildConstraintViolationWithTemplate(CheckOlapQuery.MISSING_GROUP_BY_AGGREGATIONS).
                        addConstraintViolation();
                valid = false;
            }
        }

        return valid;
    }

    boolean validateSelectAggregations(AppQuery appQuery, ConstraintValidatorContext context) {
        boolean valid = true;
        FlatSelect select = appQuery.getSelect();

        // A missing select is allowed; a select that is present needs at least one aggregation.
        if (select != null && (select.getAggregations() == null || select.getAggregations().isEmpty())) {
            context.buildConstraintViolationWithTemplate(CheckOlapQuery.MISSING_SELECT_AGGREGATIONS).
                    addConstraintViolation();
            valid = false;
        }

        return valid;
    }

    boolean validateLimit(AppQuery appQuery, ConstraintValidatorContext context) {
        boolean valid = true;
        Integer limit = appQuery.getLimit();

        // Integer.MAX_VALUE counts as no limit, so null and MAX_VALUE pass, while any other value,
        // such as 100, is rejected.
        if (limit != null && !limit.equals(Integer.MAX_VALUE)) {
            context.buildConstraintViolationWithTemplate(CheckOlapQuery.QUERY_LIMIT_NOT_SUPPORTED).
                    addConstraintViolation();
            valid = false;
        }

        return valid;
    }

    private boolean isOlap(LinkedQuery query) {
        return query.getDataSource() != null && query.getDataSource().getAdhocMetadata() != null &&
                query.getDataSource().getAdhocMetadata().isOLAP();
    }

    private ConstraintValidatorContextDecorator configureContext(
            ConstraintValidatorContext context) {

        // Empty arguments because none of the OLAP templates take parameters.
        ConstraintValidatorContextDecorator decorator = new ConstraintValidatorContextDecorator(context).
                    setArguments(Collections.<Object> emptyList());
        decorator.disableDefaultConstraintViolation();
        return decorator;
    }
}
