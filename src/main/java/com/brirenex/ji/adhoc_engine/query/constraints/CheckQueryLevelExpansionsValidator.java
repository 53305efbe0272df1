/*
 * Bean Validation check for CheckQueryLevelExpansions that flags level expansions on a multi-axis
 * query that identify their level only by field name while several query fields share that name. A
 * visitor collects such names during query.accept, and isValid then reports them all in one
 * violation, with an error code and the names as its argument.
 */
package com.brirenex.ji.adhoc_engine.query.constraints;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.common.validations.ArrayUtils;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.query.ast.BaseQueryVisitor;
import com.brirenex.ji.adhoc_engine.query.expansion.Expandable;
import com.brirenex.ji.adhoc_engine.query.expansion.LevelExpansion;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

public class CheckQueryLevelExpansionsValidator implements ConstraintValidator<CheckQueryLevelExpansions, AppMultiAxisQuery>, ValidationErrorDescriptorBuilder {

    @Override
    public void initialize(CheckQueryLevelExpansions constraintAnnotation) {

    }

    @Override
    public boolean isValid(AppMultiAxisQuery query, final ConstraintValidatorContext context) {
        // These locals are final so the anonymous visitor can capture them; the LinkedHashSet
        // lists each ambiguous name once, in first-seen order.
        final Set<String> ambiguousRefs = new LinkedHashSet<>();
        final List<AppField> queryFields = query.getQueryFields();
        query.accept(new BaseQueryVisitor() {
            @Override
            public void visit(GroupAxisName axisName, Expandable e) {
                // Only this visit overload is overridden, and other kinds of expandable pass
                // through untouched.
                if (e instanceof LevelExpansion) {
                    QueryLevel level = ((LevelExpansion) e).getLevel();
                    String referenceId = e.getReferenceId();
                    // An expansion that has a reference id is never flagged, whatever the field
                    // names.
                    if (referenceId == null) {
                        final String dsFieldName = level.getFieldName();
                        // Counts query fields by name; for example, two fields named "country" and
                        // an expansion whose level field is "country" give 2, so "country" is
                        // added.
                        int fieldOccurrencesInQuery = FluentIterable.from(queryFields).filter(new Predicate<AppField>() {
                            @Override
                            public boolean apply(AppField field) {
                                return dsFieldName.equals(field.getName());
                            }
                        }).size();
                        // A single match, or no match, is accepted.
                        if (fieldOccurrencesInQuery > 1) {
                            ambiguousRefs.add(dsFieldName);
                        }
                    }
                }
            }
        });
        if (!ambiguousRefs.isEmpty()) {
            ConstraintValidatorContextDecorator decorator = new ConstraintValidatorContextDecorator(context);
            // Removes the default message so that only the coded violation with the names remains.
            decorator.disableDefaultConstraintViolation();
            decorator.setArguments(new Object[]{ArrayUtils.objectToString(ambiguousRefs)});

            decorator.buildConstraintViolationWithTemplate("query.expansion.level.ambiguous.reference.error")
                    .addConstraintViolation();
            return false;
        }

        return true;
    }

    @Override
    public ErrorDescriptor build(ConstraintViolation violation) {
        // Rebuilds the error from the template's code and the names stored as arguments.
        return QueryExecutionsErrorCode.createDescriptorFrom(violation.getMessageTemplate(), ConstraintValidatorContextDecorator.getArgumentsArray(violation));
    }
}
