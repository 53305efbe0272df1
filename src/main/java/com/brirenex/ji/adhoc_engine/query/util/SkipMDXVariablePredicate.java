/*
 * Guava predicate that rejects only MDX variables of kind MEMBER; every other variable, including
 * any non-MDX one, passes.
 */
package com.brirenex.ji.adhoc_engine.query.util;

import com.google.common.base.Predicate;
import com.brirenex.commons.dataset.expr.MDXVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;

public class SkipMDXVariablePredicate implements Predicate<Variable> {
    @Override
    public boolean apply(Variable input) {
        return !(input instanceof MDXVariable) || !((MDXVariable)input).getKind().equals(Field.Kind.MEMBER);
    }
}
