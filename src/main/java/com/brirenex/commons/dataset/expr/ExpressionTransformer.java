package com.brirenex.commons.dataset.expr;

/**
 * Maps a tree to a new tree.
 */
public interface ExpressionTransformer {
    Expression get(Expression expression);
}
