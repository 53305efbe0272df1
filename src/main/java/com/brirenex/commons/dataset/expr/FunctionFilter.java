package com.brirenex.commons.dataset.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the operator definitions shown to users: with a list of names, only those; otherwise
 * all but the excluded names.
 */
public class FunctionFilter {
    private List<String> includedNames;
    private List<String> excludedNames = new ArrayList<String>();

    public List<OperatorDefinition> filter(List<OperatorDefinition> definitions) {
        List<OperatorDefinition> result = new ArrayList<OperatorDefinition>();
        for (OperatorDefinition d : definitions) {
            if ((includedNames == null || includedNames.contains(d.getName())) && !excludedNames.contains(d.getName())) {
                result.add(d);
            }
        }
        return result;
    }

    public void setIncludedNames(List<String> includedNames) {
        this.includedNames = includedNames;
    }

    public void setExcludedNames(List<String> excludedNames) {
        this.excludedNames = excludedNames;
    }
}
