/*
 * Holds one resource access grant: a filter expression string, two flags, and a cached parsed form
 * of that string. getParsedExpression parses lazily with an evaluator the caller supplies and
 * keeps the result until copyFrom or setParsedExpression(null) clears it, so the text and the
 * cache stay in step only through those paths.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.semantic.ResourceAccessGrant;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

public class ResourceAccessGrantImpl extends AccessGrantImpl implements ResourceAccessGrant {
    private String filterExpression;
    private boolean orMultipleExpressions = false;
    private boolean forceJoin = true;
    /**
     * Cache for getParsedExpression; setFilterExpression does not reset it, so after changing the
     * text call setParsedExpression(null) to force a new parse.
     */
    private Expression parsedExpression;

    @EasyXML.MapToElement
    public String getFilterExpression() {
        return filterExpression;
    }

    public void setFilterExpression(String filterExpression) {
        this.filterExpression = filterExpression;
    }

    @EasyXML.MapToAttribute
    public boolean isOrMultipleExpressions() {
        return orMultipleExpressions;
    }

    @EasyXML.MapToAttribute
    public boolean isForceJoin() {
        return forceJoin;
    }

    public void setForceJoin(boolean forceJoin) {
        this.forceJoin = forceJoin;
    }

    public void setOrMultipleExpressions(boolean orMultipleExpressions) {
        this.orMultipleExpressions = orMultipleExpressions;
    }

    public void copyFrom(SemanticObject obj) {
        super.copyFrom(obj);

        if (obj instanceof ResourceAccessGrant) {
            final ResourceAccessGrant grantObj = (ResourceAccessGrant) obj;
            setFilterExpression(grantObj.getFilterExpression());
            setForceJoin(grantObj.isForceJoin());
            setOrMultipleExpressions(grantObj.isOrMultipleExpressions());
            // invalidate this
            setParsedExpression(null);
        }
    }

    public Expression getParsedExpression(ExpressionEvaluator evaluator) {
        // Parses only when nothing is cached and the text is non-blank; for null or
        // whitespace-only text it returns whatever is cached, normally null, and never uses the
        // evaluator.
        if (parsedExpression == null &&
                getFilterExpression() != null && getFilterExpression().trim().length() > 0) {
            try {
                // A parse error, or a ClassCastException when the result is not an Operator, is
                // caught below and rethrown as IllegalArgumentException carrying the filter text.
                parsedExpression = evaluator.parseExpression(getFilterExpression());
                ((Operator) parsedExpression).setParen(true);
            } catch (Exception ex) {
                throw new IllegalArgumentException("exception parsing filter string '" + getFilterExpression() + "'", ex);
            }
        }
        return parsedExpression;
    }


    public void setParsedExpression(Expression parsed) {
        parsedExpression = parsed;
    }
}
