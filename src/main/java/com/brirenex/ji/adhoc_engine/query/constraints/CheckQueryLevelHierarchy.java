package com.brirenex.ji.adhoc_engine.query.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level constraint checked by QueryLevelHierarchyValidator: the levels of one dimension on an axis must come from one hierarchy.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = { QueryLevelHierarchyValidator.class })
public @interface CheckQueryLevelHierarchy {
    String message() default "query.level.hierarchy.not.valid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
