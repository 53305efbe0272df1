/*
 * Declares a Bean Validation constraint that is kept at runtime and allowed only on types, so
 * validating an annotated query passes the whole object to the listed validator.
 */
package com.brirenex.ji.adhoc_engine.query.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level constraint checked by CheckQueryParametersValidator: query parameters must not collide with query field ids.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { CheckQueryParametersValidator.class })
public @interface CheckQueryParameters {
    String message() default "query.parameter.not.valid";

    // Empty by default, so the check runs in the Default validation group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
