/*
 * Records one join from a data set to another: the join type, target data set, alias, field and
 * table-alias details, and the join condition. The condition is kept either as a parsed Expression
 * or as raw text; the text accessor and toString prefer the parsed form whenever one is set.
 * Instances are plain mutable beans, and clone gives an independent bean for editing.
 */
package com.brirenex.commons.dataset.expr;

import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;

/**
 * How a data set joins another. Its text form (toString, read back by
 * ExpressionEvaluator.parseJoinString) is "joinType toDataSetId alias on expression", e.g.
 * "inner orders o on c.id == o.customer_id".
 */
public class JoinInfo implements Serializable, Cloneable {
    /**
     * Raw condition text, used only while joinExpression is null.
     */
    private String joinExpressionString;
    private Expression joinExpression;
    /**
     * Defaults to "inner"; toString also prints "inner" if this is later set to null.
     */
    private String joinType = "inner";
    private String alias;
    private String toDataSetId;
    private String referenceId;
    private String fromField;
    private String toField;
    private String leftTableAlias;
    private String rightTableAlias;
    private boolean isComplexJoin;

    public String getJoinExpressionString() {
        // Once an Expression is set, its printed form replaces any stored text, so the two never
        // disagree in output.
        return joinExpression != null ? joinExpression.toString() : joinExpressionString;
    }

    public void setJoinExpressionString(String joinExpressionString) {
        this.joinExpressionString = joinExpressionString;
    }

    public Expression getJoinExpression() {
        return joinExpression;
    }

    public void setJoinExpression(Expression joinExpression) {
        this.joinExpression = joinExpression;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    @EasyXML.MapToAttribute
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getToDataSetId() {
        return toDataSetId;
    }

    public void setToDataSetId(String toDataSetId) {
        this.toDataSetId = toDataSetId;
    }

    @EasyXML.MapToAttribute
    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getFromField() {
        return fromField;
    }

    public void setFromField(String fromField) {
        this.fromField = fromField;
    }

    public String getToField() {
        return toField;
    }

    public void setToField(String toField) {
        this.toField = toField;
    }

    public String getLeftTableAlias() {
        return leftTableAlias;
    }

    public void setLeftTableAlias(String leftTableAlias) {
        this.leftTableAlias = leftTableAlias;
    }

    public String getRightTableAlias() {
        return rightTableAlias;
    }

    public void setRightTableAlias(String rightTableAlias) {
        this.rightTableAlias = rightTableAlias;
    }

    public boolean getIsComplexJoin() {
        return isComplexJoin;
    }

    public void setIsComplexJoin(boolean isComplexJoin) {
        this.isComplexJoin = isComplexJoin;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies each field, so the clone holds the same Expression object as the
            // original; the String fields are immutable and safe to share.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot occur since the class implements Cloneable; it is wrapped so callers need no
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // A null alias falls back to the data set id, e.g. joinType null, toDataSetId "orders",
        // alias null gives "inner orders orders on ...". With neither an expression nor text set,
        // the condition prints as "null".
        return (joinType == null ? "inner" : joinType) + " " + toDataSetId + " " + (alias == null ? toDataSetId : alias)
                + " on " + getJoinExpressionString();
    }
}
