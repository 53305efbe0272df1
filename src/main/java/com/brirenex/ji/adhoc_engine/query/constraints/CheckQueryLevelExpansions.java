package com.brirenex.ji.adhoc_engine.query.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level constraint checked by CheckQueryLevelExpansionsValidator: every level expansion must refer to one level of the query.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { CheckQueryLevelExpansionsValidator.class })
public @interface CheckQueryLevelExpansions {
    String message() default "query.expansion.level.reference.not.valid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
