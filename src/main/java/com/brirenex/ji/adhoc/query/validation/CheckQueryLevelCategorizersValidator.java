/*
 * Checks that each visible non-measure level of a query axis names a categorizer that the injected
 * factory resolves for that level's type. The first level that does not resolve ends validation
 * with one violation. That violation carries an error key and the categorizer name, which build
 * later turns into an ErrorDescriptor.
 */
package com.brirenex.ji.adhoc.query.validation;

import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.query.QueryAxis;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;

import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

/**
 * {@link ConstraintValidator} for {@link CheckQueryLevelCategorizers} annotation.
 *
 **/
public class CheckQueryLevelCategorizersValidator implements ConstraintValidator<CheckQueryLevelCategorizers, QueryAxis>, ValidationErrorDescriptorBuilder {

	/**
	 * Injected by bean name; isValid needs it set for any axis that has a non-measure level.
	 */
	@Resource(name="categorizerFactory")
	private CategorizerFactory categorizerFactory;


	@Override
	public void initialize(CheckQueryLevelCategorizers constraintAnnotation) {

	}

	@Override
	public boolean isValid(QueryAxis categorizerProvider, ConstraintValidatorContext context) {


		// A null axis or a null level list is treated as empty, so the axis passes.
		List<QueryLevel> visibleLevels = categorizerProvider != null && categorizerProvider.getVisibleLevels() != null ? categorizerProvider.getVisibleLevels() : Collections.<QueryLevel>emptyList();

		for (QueryLevel level : visibleLevels) {

			// Measure levels have no categorizer to look up.
			if (level.isMeasuresLevel()) {
				//skip measure levels
				continue;
			}

			String categorizerName = level.getCategorizerName();

			Categorizer categorizer = categorizerFactory.getCategorizer(level.getType(), categorizerName);

			// Returning at the first miss means an axis with several bad levels reports only one
			// of them.
			if (categorizer == null )  {
				addConstraintViolation(context, "query.groupBy.categorizer.not.valid", categorizerName);
				return false;
			}

		}

		return true;
	}


	/**
	 * Disables the default message so the only violation is the error key, with the arguments
	 * stored by the decorator for build to read back.
	 */
	private void addConstraintViolation(ConstraintValidatorContext context, String error, Object... arguments) {
		ConstraintValidatorContextDecorator contextDecorator = new ConstraintValidatorContextDecorator(context);
		contextDecorator.disableDefaultConstraintViolation();
		contextDecorator
				.setArguments(arguments)
				.buildConstraintViolationWithTemplate(error)
				.addConstraintViolation();
	}

	@Override
	public ErrorDescriptor build(ConstraintViolation v) {
		return QueryExecutionsErrorCode.createDescriptorFrom(v.getMessageTemplate(), ConstraintValidatorContextDecorator.getArgumentsArray(v));
	}
}
