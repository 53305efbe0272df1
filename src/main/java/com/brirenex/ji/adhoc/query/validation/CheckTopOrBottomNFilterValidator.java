/*
 * Rejects a rows axis that combines a top or bottom N transformation with a measure dimension;
 * every other axis, including any that is not an AdhocQueryAxis, passes. Rejection leaves the
 * annotation's default violation in place, and build maps any violation to one fixed error code.
 */
package com.brirenex.ji.adhoc.query.validation;

import com.brirenex.commons.dimengine.axistransform.TopOrBottomN;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.QueryAxis;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryDimension;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

public class CheckTopOrBottomNFilterValidator implements ConstraintValidator<CheckTopOrBottomNFilter, QueryAxis>,
		ValidationErrorDescriptorBuilder {

	@Override
	public void initialize(CheckTopOrBottomNFilter constraintAnnotation) {
	}

	@Override
	public boolean isValid(QueryAxis value, ConstraintValidatorContext context) {
		if (value.getAxisName() != AxisName.ROWS) {
			// Only TopN filters with aggregations on rows are disallowed.
			return true;
		}

		// For example, a rows AdhocQueryAxis with a TopOrBottomN transformation and dimensions
		// (region, measures) fails at the second dimension, while the same axis without the
		// measures dimension passes.
		if (value instanceof AdhocQueryAxis) {
			if (value.getTransformation() instanceof TopOrBottomN) {
				for(AdhocQueryDimension dim : ((AdhocQueryAxis)value).getDimensions()){
					if(dim.isMeasureDimension()) {
						return false;
					}
				}
			}
		}

		return true;
	}

	@Override
	public ErrorDescriptor build(ConstraintViolation violation) {
		return QueryExecutionsErrorCode.QUERY_TRANSFORMATION_TOPN_NOT_ALLOWED_AGGREGATIONS_IN_ROWS.createDescriptor();
	}
}
