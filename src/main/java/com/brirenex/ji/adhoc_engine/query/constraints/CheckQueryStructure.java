/*
 * Marks a type for a runtime Bean Validation check, which the listed validator runs on the whole
 * annotated object.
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
 * Class-level constraint checked by CheckQueryStructureValidator: the parts of the query must fit together.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { CheckQueryStructureValidator.class })
public @interface CheckQueryStructure {
    // The default key names the empty multi-axis aggregation case, and any use of the annotation
    // may override it.
    String message() default "query.multi.axis.aggregation.is.empty";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
