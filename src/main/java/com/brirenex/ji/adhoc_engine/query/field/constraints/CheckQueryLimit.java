package com.brirenex.ji.adhoc_engine.query.field.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Constraint checked by QueryLimitSizeValidator: the limit must lie between 0 and the configured maximum of result rows.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { QueryLimitSizeValidator.class })
public @interface CheckQueryLimit {
    String message() default "query.limit.out.of.range";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
