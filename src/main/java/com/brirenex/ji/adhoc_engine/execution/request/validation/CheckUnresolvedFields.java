package com.brirenex.ji.adhoc_engine.execution.request.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level constraint checked by QueryUnresolvedFieldsValidator: every field of the query must be found in the metadata.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { QueryUnresolvedFieldsValidator.class })
public @interface CheckUnresolvedFields {
    String message() default "query.metadata.fields.not.found";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
