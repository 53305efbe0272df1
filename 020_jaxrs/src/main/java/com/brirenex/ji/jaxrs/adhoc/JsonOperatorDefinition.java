package com.brirenex.ji.jaxrs.adhoc;

import com.brirenex.commons.dataset.expr.OperatorDefinition;

/**
 * Wraps an OperatorDefinition and exposes only its name; getName fails if opDef is null.
 */
public class JsonOperatorDefinition {
    private OperatorDefinition opDef;

    public String getName() {
        return opDef.getName();
    }


    public JsonOperatorDefinition(OperatorDefinition opDef) {
        this.opDef = opDef;
    }
}
