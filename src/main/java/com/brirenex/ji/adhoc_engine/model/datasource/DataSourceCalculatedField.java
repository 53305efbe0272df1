/*
 * A data source field that also carries the expression computing its value for each row. Instances
 * come from the constructors or from the calcField factories, which take either a ready Expression
 * or an ExpressionLanguage that they build into one.
 */
package com.brirenex.ji.adhoc_engine.model.datasource;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.ji.adhoc_engine.CalculatedField;
import com.brirenex.ji.adhoc_engine.query.el.ExpressionLanguage;

public class DataSourceCalculatedField extends DataSourceField implements CalculatedField {

    private Expression expression;

    public DataSourceCalculatedField() {
    }

    public DataSourceCalculatedField(String name, String type, String format, Expression calcFieldExpression) {
        super(name, type, format);
        expression = calcFieldExpression;
    }

    /**
     * Copies name, type, format and expression from any calculated field;
     * ShallowDataSourceMetadata stores added fields this way.
     */
    public DataSourceCalculatedField(CalculatedField field) {
        this(field.getName(), field.getType(), field.getFormat(), field.getExpression());
    }

    @Override
    public Expression getExpression() {
        return expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public static DataSourceCalculatedField calcField(String name, Expression expression) {
        return new DataSourceCalculatedField(name, null, null, expression);
    }

    public static DataSourceCalculatedField calcField(String name, ExpressionLanguage expression) {
        return new DataSourceCalculatedField(name, null, null, expression.build());
    }

    /**
     * Unlike the two-argument ExpressionLanguage form, this one accepts a null expression and
     * leaves the field's expression null.
     */
    public static DataSourceCalculatedField calcField(String name, String type, ExpressionLanguage expression) {
        return new DataSourceCalculatedField(name, type, null, expression != null ? expression.build() : null);
    }
}
