/*
 * Bean Validation check for CheckQueryID that rejects a query whose field ids repeat or coincide
 * with the names of its metadata fields. isValid runs the repeat check first and stops at the
 * first failure, so a query with both problems reports only the repeated ids. Each failure
 * replaces the default message with an error code plus the offending ids, which build later turns
 * into an ErrorDescriptor.
 */
package com.brirenex.ji.adhoc_engine.query.constraints;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.common.validations.ArrayUtils;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.AppQuery;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

public class CheckQueryIDValidator implements ConstraintValidator<CheckQueryID, AppQuery>, ValidationErrorDescriptorBuilder {

    @Override
    public void initialize(CheckQueryID constraintAnnotation) {

    }

    @Override
    public boolean isValid(AppQuery query, ConstraintValidatorContext context) {
        Set<String> duplicatedQueryFieldIds = AppQueryValidationHelper.getQueryDuplicatedIds(query);
        if(!duplicatedQueryFieldIds.isEmpty()){
            setErrors(context, "query.field.ids.collision", duplicatedQueryFieldIds);
            return false;
        }

        Set<String> mdConflictingIds = checkIfQueryHaveSameFieldNamesAndIds(query);
        if(!mdConflictingIds.isEmpty()){
            setErrors(context, "query.field.ids.metadata.field.collision", mdConflictingIds);
            return false;
        }

        return true;
    }

    private Set<String> checkIfQueryHaveSameFieldNamesAndIds(AppQuery query) {
        Set<String> duplicatedIds = new LinkedHashSet<>();
        // Ids go into a hash set for lookups; for example, ids {"total","region"} with metadata
        // names "region" and "amount" give {"region"}.
        Set<String> ids = Sets.newHashSet(query.getQueryFieldsIds());
        Set<DataSourceField> metadataFields = query.getUniqueMetadataFields();
        for(DataSourceField dsField: metadataFields){
            String fieldName = dsField.getName();
            // Blank metadata names are skipped, and the LinkedHashSet keeps metadata iteration
            // order without repeats.
            if(!Strings.isNullOrEmpty(fieldName) && ids.contains(fieldName)) {
                duplicatedIds.add(fieldName);
            }
        }
        return duplicatedIds;
    }

    private void setErrors(ConstraintValidatorContext context, String errorCode, Set<String> duplicatedQueryFieldIds) {
        ConstraintValidatorContextDecorator decorator = new ConstraintValidatorContextDecorator(context);
        // Disabling the default violation leaves only the coded violation built below in the
        // context.
        decorator.disableDefaultConstraintViolation();
        decorator.setArguments(new Object[]{ArrayUtils.objectToString(duplicatedQueryFieldIds)});
        decorator.buildConstraintViolationWithTemplate(errorCode).addConstraintViolation();
    }

    @Override
    public ErrorDescriptor build(ConstraintViolation violation) {
        // The message template holds the error code set in setErrors, and the stored arguments
        // carry the ids.
        return QueryExecutionsErrorCode.createDescriptorFrom(violation.getMessageTemplate(), ConstraintValidatorContextDecorator.getArgumentsArray(violation));
    }
}
