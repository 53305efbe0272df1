package com.brirenex.ji.adhoc_engine.execution.request.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level constraint checked by QueryFieldsValidator: the fields of a query must come from one data island.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { QueryFieldsValidator.class })
public @interface CheckFields {
    String message() default "query.fields.from.multiple.dataislands";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
