/*
 * Declares a class-level Bean Validation constraint checked by OlapQueryValidator. Its string
 * constants are the message keys that the validator reports for each OLAP rule, in place of the
 * default template declared here.
 */
package com.brirenex.ji.adhoc_engine.execution.request.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { OlapQueryValidator.class })
public @interface CheckOlapQuery {
    // These keys are passed as templates to buildConstraintViolationWithTemplate, so renaming one
    // changes the key that is reported.
    String MISSING_SELECT_AGGREGATIONS = "mandatory.olap.parameter.select.aggregations.error";
    String MISSING_GROUP_BY_COLUMNS = "mandatory.olap.parameter.groupBy.columns.error";
    String MISSING_GROUP_BY_AGGREGATIONS = "mandatory.olap.parameter.groupBy.aggregations.error";
    String QUERY_LIMIT_NOT_SUPPORTED = "olap.query.limit.not.supported";

    String message() default "mandatory.parameter.error";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
