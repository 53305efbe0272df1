package com.brirenex.commons.dataset.expr;

/**
 * Base of the concrete operator kinds.
 */
public abstract class AbstractOperator extends Operator {
}
