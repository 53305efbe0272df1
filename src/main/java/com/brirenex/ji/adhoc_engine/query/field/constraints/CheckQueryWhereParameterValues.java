/*
 * Bean Validation constraint for a field or getter. Its value, not the enclosing object, is handed
 * to QueryWhereParameterValuesValidator, and a failure produces a violation with the key below.
 */
package com.brirenex.ji.adhoc_engine.query.field.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Constraint checked by QueryWhereParameterValuesValidator: the parameter values of the where clause must fit their expressions.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { QueryWhereParameterValuesValidator.class })
public @interface CheckQueryWhereParameterValues {
    String message() default "query.where.parameters.expression.not.valid";

    // Left empty, the check runs only in the Default validation group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
