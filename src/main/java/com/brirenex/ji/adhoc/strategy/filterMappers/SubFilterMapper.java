/*
 * Builds the state that an ad hoc subfilter is mapped into. init() evaluates the subfilter to an
 * operator whose first operand is a variable, records whether it is negated or an isAnyValue test,
 * and resolves the field name and type through the processor. Subclasses extend this state through
 * the protected setters, supplying input controls, a right-hand operand and an operator name that
 * replace what the evaluated operator holds. When a cascade source mapper is given, its
 * parameterized filter becomes this mapper's cascade filter, so the source must set that filter
 * before this init() runs.
 */
package com.brirenex.ji.adhoc.strategy.filterMappers;

import com.brirenex.commons.dataset.expr.DateLiteral;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.RelativeDateMatchOperator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.common.util.rd.DateRangeFactory;
import com.brirenex.jasperserver.api.common.util.rd.DateRangeUtil;
import com.brirenex.ji.adhoc.strategy.AdhocFilterProcessor;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.adhoc.strategy.SubFilterInputControlGenerator.InputControlInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.jasperreports.types.date.DateRange;

public abstract class SubFilterMapper {
    private SubFilter filter;
    private String fieldName;
    private String fieldType;
    private Operator operator;
    private boolean any;
    private List<InputControlInfo> inputControls;
    /**
     * Set through setParameterizedFilter and read by a later mapper's init() as that mapper's
     * cascade filter.
     */
    private Operator parameterizedFilter;
    private Expression cascadeFilter;
    /**
     * Null until a subclass sets it; getRHSOperand then uses the operator's second operand.
     */
    private Expression rhsOperand;
    /**
     * Null until a subclass sets it; getParameterizedOperatorName then uses the evaluated
     * operator's own name.
     */
    private String operatorName;

    // true -> is NOT, false -> is just an operand
    private boolean isNot;


    /**
     * init() must be called before using this SubFilter
     */
    public boolean init(final SubFilter filter, final ExpressionEvaluator eval, final AdhocFilterProcessor processor, final SubFilterMapper cascadeFromMapper) throws Exception {
        this.filter = filter;
        // The evaluated expression must be an Operator and its operand 0 a Variable, or these
        // casts throw ClassCastException.
        setOperator((com.brirenex.commons.dataset.expr.Operator) filter.getExpression(eval));
        setNot(getOperator().isNot());
        final Variable lhs = (Variable) operator.getOperand(0);
        // The any-value test is an exact, case-sensitive match on the operator name.
        setAny(getOperator().getName().equals("isAnyValue"));

        // find field name and type from the field list by full name.  If not found, try the short name.
        Field field = processor.findField(lhs.getFullName());
        if (field == null) {
            field = processor.findField(lhs.getName());
        }
        // One of the two lookups above must return a field for these calls to succeed.
        setFieldName(field.getName());
        setFieldType(field.getType());

        // With no cascade source, the cascade filter keeps whatever value it already had.
        if (cascadeFromMapper != null) {
            setCascadeFilter(cascadeFromMapper.getParameterizedFilter());
        }

        return true;    // set true if successful, false if the mapper is not supported for the operation.
    }

    private void setOperator(final Operator operator) {
        this.operator = operator;
    }

    protected Operator getOperator() {
        return operator;
    }

    public SubFilter getFilter() {
        return filter;
    }

    public List<InputControlInfo> getInputControlInfoList() {
        return inputControls;
    }

    protected void addInputControlInfo(InputControlInfo ic) {
        // The list is created lazily, so getInputControlInfoList returns null until the first
        // control is added.
        if (inputControls == null) {
            inputControls = new ArrayList<InputControlInfo>();
        }
        inputControls.add(ic);
    }

    public Expression getParameterizedFilter() {
        return parameterizedFilter;
    }

    public void setParameterizedFilter(Operator parameterizedFilter) {
        this.parameterizedFilter = parameterizedFilter;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldType() {
        return fieldType;
    }

    /**
     * Builds a Boolean parameter defaulting to false, named by the processor from the field name,
     * so init() must have set the field name first.
     */
    public InputControlInfo getAnyValueCheckbox(AdhocFilterProcessor processor) {
        final InputControlInfo any = new InputControlInfo();
        any.setParameterName(processor.getNewParameterName(getFieldName()));
        any.setParameterType("java.lang.Boolean");
        any.setDefaultValue(false);
        any.setInputControlType("something");
        return any;
    }

    /**
     * Checks run in a fixed order: a null value gives null, then date literal, relative-date
     * operator name, plain literal and generic function. A DateLiteral returns its raw value even
     * under a relative-date operator, because it is tested first.
     */
    public Object getDefaultValue(Expression e, String operatorName, ExpressionEvaluator evaluator) {
        if (e.getValue() == null) {
            return null;
        }
        if (e instanceof DateLiteral) {
            return ((DateLiteral) e).getValue();
        } else if (RelativeDateMatchOperator.isValidOperatorName(operatorName)) {
            // A Date value is wrapped into a range directly, without the expression check the
            // string branch applies.
            if(e.getValue() instanceof Date){
                return DateRangeFactory.getInstance((Date)e.getValue());
            } else {
                // A non-Date value must be a String here; it is parsed into a range, and a range
                // that yields no expression is rejected.
                final DateRange dateRange = DateRangeFactory.getInstance((String) e.getValue());
                if (DateRangeUtil.getExpression(dateRange) == null) {
                    throw new IllegalArgumentException(String.format("Invalid relative date expression: %s", e.getValue()));
                }
                return dateRange;
            }
        } else if (e instanceof Literal) {
            return e.getValue();
        } else if (e instanceof GenericFunction) {
            // This branch is reached for any function when the operator name is not a
            // relative-date name, and it still produces a DateRange.
            final List<Expression> operands = ((GenericFunction) e).getOperands();
            if (!operands.isEmpty()) {
                // only the first operand is used, as the value for the date range
                final Object value = operands.get(0).getValue();
                return DateRangeFactory.getInstance(value.toString());
            }
            // A function with no operands is rejected instead of returning null.
            throw new IllegalArgumentException("getDefaultValue() called with unsupported function '" + e + "'");
        }
        // Expressions of any other kind, such as variables, end here with an exception.
        throw new IllegalArgumentException("getDefaultValue() called with unsupported literal '" + e + "'");
    }

    public void setCascadeFilter(Expression cascadeFilter) {
        this.cascadeFilter = cascadeFilter;
    }

    public Expression getCascadeFilter() {
        return cascadeFilter;
    }

    public void setAny(boolean any) {
        this.any = any;
    }

    public boolean isAny(){
        return any;
    }

    protected void setNot(boolean isNot) {
        this.isNot = isNot;
    }

    public boolean isNot() {
        return isNot;
    }

    protected void setRHSOperand(Expression operator) {
        rhsOperand = operator;
    }

    public Expression getRHSOperand() {
        // Uses a subclass replacement when one was set, so callers never need to know whether the
        // operand was rewritten.
        return rhsOperand == null ? getOperator().getOperands().get(1) : rhsOperand;
    }

    protected void setParameterizedOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getParameterizedOperatorName() {
        return operatorName == null ? getOperator().getName() : operatorName;
    }

    /**
     * True when the field is tested against a range of values, false for a list or a single value.
     */
    public boolean isInRange() {
        // Checks the resolved operand, so a replacement set by a subclass decides the result.
        return getRHSOperand() instanceof Range;
    }
}
