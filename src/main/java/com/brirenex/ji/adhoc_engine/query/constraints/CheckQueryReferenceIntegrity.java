/*
 * Bean Validation constraint for types only, retained at runtime, so validating an annotated query
 * object calls the listed validator with that whole object.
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
 * Class-level constraint checked by CheckQueryReferenceIntegrityValidator: every field reference of the query must resolve.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { CheckQueryReferenceIntegrityValidator.class })
public @interface CheckQueryReferenceIntegrity {
    // Key reported for the violation unless a use of the annotation sets its own message.
    String message() default "query.reference.not.valid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
