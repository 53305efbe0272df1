/*
 * Validates that every field reference inside an AppQuery points to a kind of field that is
 * allowed for that reference's role. isValid walks query.getReferences() and sends each reference
 * to a check chosen by its runtime type: aggregated field, expansion, order or field variable. The
 * results are combined with a non-short-circuit AND, so every reference is checked and every
 * failure adds its own violation instead of stopping at the first one. Each failing check calls
 * setErrors, which replaces the default violation with an error code plus field and class names.
 * build later turns such a violation back into an ErrorDescriptor.
 */
package com.brirenex.ji.adhoc_engine.query.constraints;

import com.google.common.collect.Sets;
import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.el.AppQueryAwareFieldVariable;
import com.brirenex.ji.adhoc_engine.query.expansion.Expandable;
import com.brirenex.ji.adhoc_engine.query.expansion.LevelExpansion;
import com.brirenex.ji.adhoc_engine.query.expansion.MemberExpansion;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.field.SourceFieldRef;
import com.brirenex.ji.adhoc_engine.query.sorting.GenericOrder;
import com.brirenex.ji.adhoc_engine.query.sorting.Order;
import com.brirenex.ji.adhoc_engine.query.sorting.SortAxisByHeaderOrder;
import com.brirenex.ji.adhoc_engine.query.sorting.SortByMeasureOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

public class CheckQueryReferenceIntegrityValidator  implements ConstraintValidator<CheckQueryReferenceIntegrity, AppQuery>, ValidationErrorDescriptorBuilder {

    @Override
    public void initialize(CheckQueryReferenceIntegrity constraintAnnotation) { }

    @Override
    public boolean isValid(AppQuery query, ConstraintValidatorContext context) {
        boolean isValid = true;
        List<SourceFieldRef> allRefs = query.getReferences();

        for(SourceFieldRef ref : allRefs){
            // The instanceof tests run in a fixed order, so a reference matching more than one
            // type is checked only by the first matching branch. A reference matching none of them
            // passes silently. Using &= keeps the loop validating later references after an
            // earlier failure.
            if(ref instanceof QueryAggregatedField) isValid &= validateQueryAggregatedField((QueryAggregatedField)ref, query, context);
            else if(ref instanceof Expandable) isValid &= validateQueryExpansion((Expandable)ref, query, context);
            else if(ref instanceof Order) isValid &= validateQueryOrderReference((Order)ref, query, context);
            else if(ref instanceof AppQueryAwareFieldVariable) isValid &= validateFieldVariableReference((AppQueryAwareFieldVariable)ref, query, context);
        }

        return isValid;
    }

    /**
     * A variable that resolves to no field is accepted. Otherwise the field must be a QueryField,
     * QueryGroupField or DataSourceField, and a failure reports the field name and its class name.
     */
    private boolean validateFieldVariableReference(AppQueryAwareFieldVariable ref, AppQuery query, ConstraintValidatorContext context) {
        AppField field = ref.getField();
        if(field == null){
            return true;
        }
        if(!isQueryFieldGroupOrDatasourceField(field)){
            setErrors(context, "query.filter.reference.class.error", Sets.newHashSet(field.getName(), field.getClass().getCanonicalName()));
            return false;
        }

        return true;
    }

    /**
     * GenericOrder uses the same allowed field kinds as field variables, but a null field fails
     * here because instanceof is false for null. In that case the error is recorded without
     * arguments. SortAxisByHeaderOrder needs a non-null QueryLevel and has separate codes for a
     * null field and for a wrong class.
     */
    private boolean validateQueryOrderReference(Order ref, AppQuery query, ConstraintValidatorContext context) {
        AppField field = ref.getField();

        if(ref instanceof GenericOrder){
            if(!isQueryFieldGroupOrDatasourceField(field)){
                setErrors(context, "query.order.generic.reference.class.error", field == null ? null : Sets.newHashSet(field.getName(), field.getClass().getCanonicalName()));
                return false;
            }
        }
        else if(ref instanceof SortAxisByHeaderOrder){
            if(field == null){
                setErrors(context, "query.order.header.null.reference.error");
                return false;
            }
            if(! (field instanceof QueryLevel)){
                setErrors(context, "query.order.header.reference.class.error", Sets.newHashSet(field.getName(), field.getClass().getCanonicalName()));
                return false;
            }
        }
        else if(ref instanceof SortByMeasureOrder){
            if(field != null){
            }
        }
        return true;
    }

    /**
     * LevelExpansion must point to a non-null QueryLevel, with separate error codes for a missing
     * field and for a wrong class. Every other expansion kind returns true.
     */
    private boolean validateQueryExpansion(Expandable ref, AppQuery query, ConstraintValidatorContext context) {
        AppField field = ref.getField();

        if(ref instanceof LevelExpansion){
            if(field == null){
                setErrors(context, "query.expansion.header.null.reference.error");
                return false;
            }
            if(! (field instanceof QueryLevel)){
                setErrors(context, "query.expansion.level.reference.class.error", Sets.newHashSet(field.getName(), field.getClass().getCanonicalName()));
                return false;
            }
        }
        else if(ref instanceof MemberExpansion){
            if(field != null){
            }
        }
        return true;
    }

    /**
     * The target must be a QueryField or a DataSourceField but not another QueryAggregatedField,
     * so aggregations cannot nest. A null target fails, because every instanceof test is false for
     * null, and the error then carries only the aggregated field's own name.
     */
    private boolean validateQueryAggregatedField(QueryAggregatedField field, AppQuery query, ConstraintValidatorContext context) {
        AppField ref = field.getField();
        if(ref instanceof QueryAggregatedField || !(ref instanceof QueryField || ref instanceof DataSourceField)){
            setErrors(context, "query.aggregated.field.reference.class.error", ref == null ? Sets.newHashSet(field.getName()) : Sets.newHashSet(field.getName(), ref.getClass().getCanonicalName()));
            return false;
        }
        return true;
    }

    private void setErrors(ConstraintValidatorContext context, String errorCode){
        setErrors(context, errorCode, null);
    }

    /**
     * The arguments arrive as a HashSet, so their order in the list is not fixed and equal strings
     * collapse into one. For example, a field name equal to its class name yields a single
     * argument. Disabling the default violation leaves the error code as the only reported
     * message.
     */
    private void setErrors(ConstraintValidatorContext context, String errorCode, Set<String> classNames){
        ConstraintValidatorContextDecorator decorator = new ConstraintValidatorContextDecorator(context);
        decorator.disableDefaultConstraintViolation();
        if(classNames != null) decorator.setArguments(new ArrayList(classNames));
        decorator.buildConstraintViolationWithTemplate(errorCode).addConstraintViolation();
    }

    /**
     * Returns false for null, which is why callers that must reject a missing field need no
     * separate null check.
     */
    private boolean isQueryFieldGroupOrDatasourceField(AppField field){
        return (field instanceof QueryField || field instanceof QueryGroupField || field instanceof DataSourceField);
    }

    /**
     * Rebuilds the error from the violation's template, which holds the error code, and from the
     * arguments that the decorator attached in setErrors.
     */
    @Override
    public ErrorDescriptor build(ConstraintViolation violation) {
        return QueryExecutionsErrorCode.createDescriptorFrom(violation.getMessageTemplate(), ConstraintValidatorContextDecorator.getArgumentsArray(violation));
    }
}
