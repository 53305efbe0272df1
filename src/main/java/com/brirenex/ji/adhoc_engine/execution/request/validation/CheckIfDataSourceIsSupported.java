package com.brirenex.ji.adhoc_engine.execution.request.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Constraint checked by DataSourceTypeValidator: the referenced data source must be of a type the
 * execution supports. The first payload class picks the set of supported types.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { DataSourceTypeValidator.class })
public @interface CheckIfDataSourceIsSupported {
    String message() default "query.datasource.type.not.supported";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Selects the data source types supported by query executions.
     */
    interface QueryTypes extends Payload {
    }

    /**
     * Selects the data source types supported by provided query executions.
     */
    interface ProvidedQueryTypes extends Payload {
    }
}
