/*
 * Bean Validation constraint on a field or getter. MultiAxisGroupByValidator checks the annotated
 * value itself rather than the object holding it, and a failure reports the key below.
 */
package com.brirenex.ji.adhoc_engine.query.group.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Constraint checked by MultiAxisGroupByValidator: at most one aggregations level across the axes.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { MultiAxisGroupByValidator.class })
public @interface CheckMultiAxisGroupBy {
    // This is a message key, not display text, and a use may override it.
    String message() default "multiple.group.by.aggregations";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
