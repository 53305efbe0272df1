/*
 * Wraps an arbitrary named function and its operands as an Operator node, printing as the name
 * followed directly by the operand list text.
 */
package com.brirenex.ji.adhoc_engine.query.el.operator;

import com.brirenex.ji.adhoc_engine.query.el.List;
import com.brirenex.ji.adhoc_engine.query.el.Operator;

import org.apache.commons.collections.CollectionUtils;

/**
 * This class defines a generic function operator expression for filter expressions.
 */
public class Function extends Operator {
    public Function(String name, List operands) {
        super(name,operands);
    }

    public String getArgs() {
		// Returns null for a null or empty operand list, otherwise the list's text.
		return CollectionUtils.isEmpty(getOperands()) ? null : getOperands().toString();
	}

	@Override
    public String toString() {
        return  getName() +  getOperands().toString();
    }

}
