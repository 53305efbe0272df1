/*
 * Stand-in for com.brirenex.jasperserver.dto.domain.DomElContext,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a DomEL expression is checked against: the variables it may use (name and type), the names it must not
 * reference, whether it must be an aggregate and of which result type, and how strict the parsing is.
 */
public class DomElContext {
    private List<DomElVariable> variables;
    private List<String> forbiddenVariableNames;
    private Boolean aggregate;
    private String resultType;
    private Boolean nonStrictMode;
    private Boolean skipUndefinedVariablesCheck;

    /** A plain context holding the settings of the given expression context. */
    public static DomElContext valueOf(DomElContext source) {
        return new DomElContext().setVariables(source.getVariables())
                .setForbiddenVariableNames(source.getForbiddenVariableNames())
                .setAggregate(source.getAggregate())
                .setResultType(source.getResultType())
                .setNonStrictMode(source.getNonStrictMode())
                .setSkipUndefinedVariablesCheck(source.getSkipUndefinedVariablesCheck());
    }

    public List<DomElVariable> getVariables() {
        return variables;
    }

    public DomElContext setVariables(List<DomElVariable> variables) {
        this.variables = variables;
        return this;
    }

    public List<String> getForbiddenVariableNames() {
        return forbiddenVariableNames;
    }

    public DomElContext setForbiddenVariableNames(List<String> forbiddenVariableNames) {
        this.forbiddenVariableNames = forbiddenVariableNames;
        return this;
    }

    public DomElContext addForbiddenVariableNames(String... names) {
        if (forbiddenVariableNames == null) {
            forbiddenVariableNames = new ArrayList<String>();
        }
        forbiddenVariableNames.addAll(Arrays.asList(names));
        return this;
    }

    public Boolean getAggregate() {
        return aggregate;
    }

    public DomElContext setAggregate(Boolean aggregate) {
        this.aggregate = aggregate;
        return this;
    }

    public String getResultType() {
        return resultType;
    }

    public DomElContext setResultType(String resultType) {
        this.resultType = resultType;
        return this;
    }

    public Boolean getNonStrictMode() {
        return nonStrictMode;
    }

    public DomElContext setNonStrictMode(Boolean nonStrictMode) {
        this.nonStrictMode = nonStrictMode;
        return this;
    }

    public Boolean getSkipUndefinedVariablesCheck() {
        return skipUndefinedVariablesCheck;
    }

    public DomElContext setSkipUndefinedVariablesCheck(Boolean skipUndefinedVariablesCheck) {
        this.skipUndefinedVariablesCheck = skipUndefinedVariablesCheck;
        return this;
    }
}
