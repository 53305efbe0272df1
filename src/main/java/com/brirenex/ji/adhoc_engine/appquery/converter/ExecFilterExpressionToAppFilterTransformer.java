/*
 * Walks an exec filter expression and rewrites it for the app side, building on
 * ExpressionTransformerImpl. A variable named by a used field's id is replaced by a variable for
 * that field's name. Each AppFilter operator gets its hint written into operand 1 as a string
 * before the default handling runs. The used fields are read from the query once, in the
 * constructor.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionTransformerImpl;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.model.Identifiable;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.AppFilter;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.filter.Hint;

import java.util.List;

public class ExecFilterExpressionToAppFilterTransformer extends ExpressionTransformerImpl {
    private AppQuery appQuery;
    private List<AppField> usedFields;

    private ExecFilterExpressionToAppFilterTransformer(ExpressionEvaluator evaluator) {
        super(evaluator);
    }


    /**
     * The public entry point; the private constructor only passes the evaluator to the superclass.
     */
    public ExecFilterExpressionToAppFilterTransformer(AppExpressionEvaluator evaluator, AppQuery appQuery) {
        this(evaluator);
        this.appQuery = appQuery;
        usedFields = appQuery.getUsedFields();
    }

    @Override
    protected Expression getVariable(Variable variable) {
        String name = variable.getName();
        // Linear search in which the first field whose id equals the variable name wins. Fields
        // with a null id are skipped, and a variable that matches no id passes through unchanged.
        // Each field must be Identifiable with a String id.
        for (AppField field : usedFields) {
            String id = (String) ((Identifiable) field).getId();
            if (id != null && id.equals(name)) {
                return super.getVariable(getExpressionEvaluator().getVariable(field.getName()));
            }
        }
        return super.getVariable(variable);
    }

    /**
     * Writes the filter hint as the second operand of an <code>AppFilter</code>.
     */
    @Override
    protected Expression get(Operator expr) {
        if (expr instanceof AppFilter) {
            AppFilter filter = (AppFilter) expr;
            // DYNAMIC covers every other hint, null included.
            String hint = "DYNAMIC";
            if (filter.getHint() == Hint.SHARED_EDITABLE) {
                hint = "DATA_CHOOSER_PROMPT";
            } else if (filter.getHint() == Hint.SHARED_LOCKED) {
                hint = "DATA_CHOOSER_NO_PROMPT";
            } else if (filter.getHint() == Hint.COMPLEX) {
                hint = "COMPLEX";
            }
            // Changes the filter in place before the superclass processes it.
            filter.setOperand(1,getExpressionEvaluator().getString(hint));
        }
        return super.get(expr);
    }
}
