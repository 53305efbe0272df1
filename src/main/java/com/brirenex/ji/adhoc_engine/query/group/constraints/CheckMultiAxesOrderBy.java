package com.brirenex.ji.adhoc_engine.query.group.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level constraint checked by CheckMultiAxesOrderByValidator: a header sort must refer to a level on one of the axes.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { CheckMultiAxesOrderByValidator.class })
public @interface CheckMultiAxesOrderBy {
    String message() default "query.orderBy.level.reference.not.valid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
