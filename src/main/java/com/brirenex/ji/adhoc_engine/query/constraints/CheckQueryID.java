package com.brirenex.ji.adhoc_engine.query.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level constraint checked by CheckQueryIDValidator: the ids of the query fields must be set and unique.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { CheckQueryIDValidator.class })
public @interface CheckQueryID {
    String message() default "query.id.not.valid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
