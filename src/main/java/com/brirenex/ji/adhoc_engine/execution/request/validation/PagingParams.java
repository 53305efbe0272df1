package com.brirenex.ji.adhoc_engine.execution.request.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Constraint checked by PagingParamsValidator: offset and page size may list at most
 * maxAxisCount axes. 0 means no limit.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { PagingParamsValidator.class })
public @interface PagingParams {
    String message() default "paging.axis.count.out.of.range";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    int maxAxisCount() default 0;
}
