/*
 * Type-level Bean Validation constraint. Validating an annotated object passes the whole object to
 * AggregateFunctionDefinitionValidator, and a failed check is reported with the message below.
 */
package com.brirenex.ji.adhoc_engine.query.field.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level constraint checked by AggregateFunctionDefinitionValidator: the aggregate function must be a known one.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { AggregateFunctionDefinitionValidator.class })
public @interface CheckAggregateFunctionDefined {
    // This is a message key rather than display text, and each use of the annotation may override
    // it.
    String message() default "query.aggregation.function.name.not.valid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
