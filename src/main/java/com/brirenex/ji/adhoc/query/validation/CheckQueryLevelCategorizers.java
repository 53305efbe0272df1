/*
 * Bean Validation constraint annotation, kept at runtime so the validation framework can find it
 * on fields and getters.
 */
package com.brirenex.ji.adhoc.query.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Constraint checked by CheckQueryLevelCategorizersValidator: the categorizers of the axis levels must suit their fields.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { CheckQueryLevelCategorizersValidator.class })
public @interface CheckQueryLevelCategorizers {
    // Reported when the check fails; each use of the annotation may override it.
    String message() default "query.level.categorizer.not.valid";

    // Empty groups put the check in the Default validation group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
