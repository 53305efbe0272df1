package com.brirenex.commons.dataset.expr;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Lists the field names an expression text refers to. Names are read with the given quoting
 * (brackets for OLAP member names) and returned unquoted; found names add up until reset.
 */
public class ExpressionVariableRefFinderImpl extends ExpressionEvaluator {
    private final Variable.QuoteType quoteType;
    private final Set<String> found = new LinkedHashSet<String>();

    public ExpressionVariableRefFinderImpl(Variable.QuoteType quoteType) {
        this.quoteType = quoteType;
    }

    public Variable.QuoteType getQuoteType() {
        return quoteType;
    }

    public Set<String> find(String text) throws DomELParsingException {
        return find(parseExpression(text));
    }

    public Set<String> find(Expression expression) {
        for (Variable v : getVariables(expression)) found.add(v.getFullName(Variable.QuoteType.NONE));
        return new LinkedHashSet<String>(found);
    }

    public void reset() {
        found.clear();
    }
}
