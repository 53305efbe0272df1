/*
 * Rewrites filter expressions by overriding the variable hook of the library expression
 * transformer. Each variable is looked up by name among the used fields. Only data source field
 * references can redirect it, to the evaluator's variable for the referenced field name.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter.transformer;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionTransformerImpl;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.field.DataSourceFieldRef;

import java.util.List;

/**
 * Converts app filter expression to exec filter expression.
 * Variables referring to a used field's id are replaced by the data source field name.
 */

public class AppFilterToExecFilterExpressionTransformer extends ExpressionTransformerImpl {

    /**
     * Fields are searched in list order for every variable. The first data source reference whose
     * name matches wins, so later duplicates are ignored.
     */
    private List<AppField> usedFields;

    private AppFilterToExecFilterExpressionTransformer(ExpressionEvaluator evaluator) {
        super(evaluator);
    }

    public AppFilterToExecFilterExpressionTransformer(AppExpressionEvaluator evaluator,
                                                      List<AppField> usedFields) {
        this(evaluator);
        this.usedFields = usedFields;
    }

    @Override
    protected Expression getVariable(Variable var) {
        String name = var.getName();

        for (AppField field : usedFields) {
            if (field instanceof DataSourceFieldRef) {
                DataSourceFieldRef dsField = (DataSourceFieldRef) field;

                String id = field.getName();

                // A field with a null name never matches.
                if(id != null && id.equals(name)) {
                    // The replacement variable still goes through the base handling, so it is
                    // processed like any other variable.
                    Variable variable = getExpressionEvaluator().getVariable(dsField.getFieldName());
                    return super.getVariable(variable);
                }
            }
        }
        // Names with no matching data source field fall back to the base handling unchanged.
        return super.getVariable(var);
    }
}
