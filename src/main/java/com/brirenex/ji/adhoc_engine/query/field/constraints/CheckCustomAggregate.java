/*
 * Type-level Bean Validation constraint. The whole annotated object is handed to
 * QueryCustomAggregateValidator, and a failed check produces a violation carrying this
 * annotation's message.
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
 * Class-level constraint checked by QueryCustomAggregateValidator: the custom aggregate expression must be valid.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { QueryCustomAggregateValidator.class })
public @interface CheckCustomAggregate {
    String message() default "query.aggregate.expression.not.valid";

    // Left empty, the constraint belongs only to the Default validation group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
