package com.brirenex.ji.adhoc.query.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Constraint checked by CheckTopOrBottomNFilterValidator: a top or bottom N transformation is not allowed with aggregations in rows.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { CheckTopOrBottomNFilterValidator.class })
public @interface CheckTopOrBottomNFilter {
    String message() default "query.transformation.topn.not.allowed.aggregations.in.rows";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
