/*
 * Extends a field-resolving expression evaluator with a registry of AppField objects keyed by a
 * computed ID. Each registered field is also bound on the superclass as a FieldVariable, and
 * calculated fields carry their expression as the variable's value. Every operator it creates and
 * every expression it parses is passed through prepareExpression, so any AppGenericFunction (such
 * as AppFilter) gets a back reference to this evaluator before it is used. The evaluator is its
 * own field resolver: lookups try the superclass resolver first and then fall back to the
 * registry. Derived evaluators take this one as their base and fall back to it for variables they
 * do not define.
 */
package com.brirenex.ji.adhoc_engine.query;

import com.google.common.base.Strings;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldResolver;
import com.brirenex.commons.formula.FieldResolvingExpressionEvaluator;
import com.brirenex.commons.formula.FieldVariable;
import com.brirenex.commons.formula.GenericFieldResolver;
import com.brirenex.jasperserver.dto.adhoc.query.ClientField;
import com.brirenex.jasperserver.dto.adhoc.query.ClientIdentifiable;
import com.brirenex.jasperserver.dto.adhoc.query.ClientQuery;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.CalculatedField;
import com.brirenex.ji.adhoc_engine.model.Identifiable;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceLevel;
import com.brirenex.ji.adhoc_engine.query.filter.Hint;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppExpressionEvaluator extends FieldResolvingExpressionEvaluator implements FieldResolver {
    //functions
    public static final String FILTER = "filter";
    public static final String AGGREGATION_FUNCTION = "aggregationFunction";
    public static final String CALC_FIELD_EXPRESSION = "calc";


    /**
     * Registry used by findField as its fallback, keyed by the name getID computes; registering a
     * second field under the same key replaces the first while keeping its original insertion
     * position.
     */
    private Map<String, AppField> fields = new LinkedHashMap<String, AppField>();

    public AppExpressionEvaluator() {
    }

    public AppExpressionEvaluator(ExpressionEvaluator ee) {
        super(ee);
    }


    /**
     * Sets only operand 0 (the id); the hint and expression operands stay absent. The cast
     * requires the "filter" operator to produce an AppFilter. Because getOperator has already
     * attached this evaluator, setId builds the id literal through getString.
     */
    public AppFilter getFilter(String id) {
        AppFilter filterFunction = (AppFilter) getOperator(FILTER);
        filterFunction.setId(id);
        return filterFunction;
    }

    /**
     * The setters run in the order id, hint, expression because AppFilter appends an operand when
     * its slot does not exist yet. The hint must be non-null, since setHint calls hint.name().
     */
    public AppFilter getFilter(String id, Hint hint, Expression expression) {
        AppFilter filterFunction = (AppFilter) getOperator(FILTER);
        filterFunction.setId(id);
        filterFunction.setHint(hint);
        filterFunction.setExpression(expression);
        return filterFunction;
    }

    public AppFilter getDynamicFilter(String id, Expression expression) {
        AppFilter filterFunction = (AppFilter) getOperator(FILTER);
        filterFunction.setId(id);
        filterFunction.setHint(Hint.DYNAMIC);
        filterFunction.setExpression(expression);
        return filterFunction;
    }

    public AppFilter getComplexFilter(String id, Expression expression) {
        AppFilter filterFunction = (AppFilter) getOperator(FILTER);
        filterFunction.setId(id);
        filterFunction.setHint(Hint.COMPLEX);
        filterFunction.setExpression(expression);
        return filterFunction;
    }

    /**
     * Routing through prepareExpression attaches this evaluator to any AppGenericFunction that the
     * base class returns, which the AppFilter setters rely on to build their literals.
     */
    @Override
    public Operator getOperator(String op, Expression... operands) {
        Operator operator = super.getOperator(op, operands);
        return (Operator) prepareExpression(operator);
    }

    /**
     * Only the expression itself is checked; operands nested inside it are not visited, and
     * anything that is not an AppGenericFunction comes back unchanged.
     */
    private Expression prepareExpression(Expression expression) {
        if (expression instanceof AppGenericFunction) {
            ((AppGenericFunction) expression).setExpressionEvaluator(this);
        }
        
        return expression;
    }

    public Expression parseExpression(String string) throws DomELParsingException {

        Expression expression = super.parseExpression(string);
        return prepareExpression(expression);

    }

    /**
     * An ID is required: a null result from getID throws before anything is stored. Unlike the
     * CalculatedField overload, the variable gets no value expression.
     */
    public void setVariable(AppField field) {
        String varName = getID(field);
        if (varName == null) {
            throw new IllegalArgumentException("Can't define field without ID or name.");
        }

        fields.put(varName, field);

        FieldVariable fieldVar = new FieldVariable(this, varName);
        super.setVariable(fieldVar);
    }


    /**
     * Overloads are chosen at compile time, so without the runtime instanceof check every element
     * would go to the AppField overload, and a calculated field would lose its value expression.
     */
    public void setVariables(AppField... fields) {

        for (AppField f : fields) {
            if (f instanceof CalculatedField) {
                setVariable((CalculatedField) f);
            } else {
                setVariable(f);
            }
        }
    }

    /**
     * The variable takes the field's expression as its value, so it evaluates to the calculation
     * rather than to a plain column.
     */
    public void setVariable(CalculatedField calcField) {
        String varName = getID(calcField);
        if (varName == null) {
            throw new IllegalArgumentException("Can't define field without ID or name.");
        }

        FieldVariable fieldVar = new FieldVariable(this, varName);
        fieldVar.setValueExpression(calcField.getExpression());
        
        fields.put(varName, calcField);
        super.setVariable(fieldVar);
    }

    /**
     * Precedence: an Identifiable with a non-null id uses id.toString(); otherwise a
     * DataSourceLevel uses its unique name; otherwise the plain name is kept. An Identifiable
     * whose id is null therefore still falls through to the DataSourceLevel check.
     */
    private String getID(AppField field) {
        String varName = field.getName();

        if (field instanceof Identifiable && field.getId() != null) {
            varName = field.getId().toString();
        } else if (field instanceof DataSourceLevel) {
            varName = ((DataSourceLevel)field).getUniqueName();
        }
        return varName;
    }

    /**
     * When the local lookup returns null, the base is consulted only if it is itself a
     * FieldResolvingExpressionEvaluator; for any other base, null is returned.
     */
    @Override
    public Variable getVariable(String name) {
        Variable var = super.getVariable(name);
       
        if(var == null && getBase() instanceof FieldResolvingExpressionEvaluator) {
        	return getBase().getVariable(name);
        }
        return var;
    }

    /**
     * The new evaluator starts with an empty registry and has this evaluator as its base, so names
     * it does not define are resolved through getVariable's fallback to this one.
     */
    public AppExpressionEvaluator getDerivedEvaluator() {

        AppExpressionEvaluator expressionEvaluator = new AppExpressionEvaluator();
        expressionEvaluator.setBase(this);
        return expressionEvaluator;

    }
    /**
     * Only ClientIdentifiable fields with a non-empty id are bound to null on the derived
     * evaluator. The id cast requires getId() to return a String.
     */
    public AppExpressionEvaluator getDerivedEvaluator(ClientQuery query) {

        AppExpressionEvaluator expressionEvaluator = getDerivedEvaluator();
        // remove the aliases from the base evaluator
      	for(ClientField field: query.getSelectedFields()) {
      		if (field instanceof ClientIdentifiable) {
          		String id = (String) ((ClientIdentifiable)field).getId();
          		if(!Strings.isNullOrEmpty(id)) {
          			expressionEvaluator.setVariable(id, null);
          		}
          	}
      	}
        return expressionEvaluator;

    }

	/**
	 * Returning this makes the superclass resolve fields through the findField override below.
	 */
	@Override
	public GenericFieldResolver<Field> getFieldResolver() {
		return this;
	}
	
	/**
	 * The super call fetches the resolver configured on the superclass rather than this object,
	 * which avoids recursing into this method. A hit there wins over the local registry.
	 */
	@Override
	public Field findField(String name) {
		GenericFieldResolver<Field> fieldResolver = super.getFieldResolver();
		
		if (fieldResolver != null) {
			Field field = fieldResolver.findField(name);
			if (field != null) {
				return field;
			}
		}
		
		AppField appField = fields.get(name);
		
		if (appField == null) {
			return null;
		}
		
		// A fresh AdhocField is built on every call, using the field's own name rather than the
		// lookup key. For example, an Identifiable field registered under its id "42" comes back
		// carrying its name, not "42".
		return new AdhocField(appField.getName(), appField.getType());
	}
	
	public Field findField(String name, Field.Kind kind) {
		// Currently ignoring kind.
		return findField(name);
	}
	
	/**
	 * The registry map is copied so that registrations on the clone do not affect the original;
	 * the AppField entries themselves are shared.
	 */
	@Override
	public Object clone() {
		AppExpressionEvaluator ee = (AppExpressionEvaluator) super.clone();
		ee.fields = new LinkedHashMap<>(this.fields);
		return ee;
	}
}
