/*
 * Checks that the offset and page size in query params each list no more entries than the
 * annotation's axis count; a configured count of zero disables the bound. build maps any violation
 * to one fixed paging error code.
 */
package com.brirenex.ji.adhoc_engine.execution.request.validation;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc_engine.execution.request.QueryParams;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

public class PagingParamsValidator implements ConstraintValidator<PagingParams, QueryParams>, ValidationErrorDescriptorBuilder {

    private int maxAxesCount;

    @Override
    public void initialize(PagingParams constraintAnnotation) {
        maxAxesCount = constraintAnnotation.maxAxisCount();
    }

    @Override
    public boolean isValid(QueryParams params, ConstraintValidatorContext context) {
        boolean valid = true;

        if (params != null) {
            // Both flags start false, so non-null params that lack either offset or pageSize are
            // invalid; only null params pass unconditionally.
            boolean offsetAxesCountIsInbound = false;
            boolean pageSizeAxesCountIsInbound = false;

            if (params.getOffset() != null) {
                // Example: with maxAxesCount 2, an offset of length 3 fails; with maxAxesCount 0,
                // any length passes.
                offsetAxesCountIsInbound = params.getOffset().length <= maxAxesCount ||
                        maxAxesCount == 0;
            }

            if (params.getPageSize() != null) {
                pageSizeAxesCountIsInbound = params.getPageSize().length <= maxAxesCount ||
                        maxAxesCount == 0;
            }

            if (!offsetAxesCountIsInbound || !pageSizeAxesCountIsInbound) {
                valid = false;
            }
        }
        return valid;
    }

    public ErrorDescriptor build(ConstraintViolation violation) {
        return QueryExecutionsErrorCode.PAGING_AXIS_COUNT_OUT_OF_RANGE.createDescriptor();
    }
}
