/*
 * Turns each sub-filter of an ad hoc query into input-control descriptions and a copy of the
 * filter whose literals are replaced by parameter variables. It then turns those into report
 * parameters and input controls. getMapper tries the mapper kinds in a fixed order and returns the
 * first one whose init accepts the filter; each init resolves the filter's operator and field,
 * then either declines or records InputControlInfo entries and the parameterized filter. A mapper
 * passed as cascadeFromMapper supplies its parameterized filter to narrow value queries, and its
 * control defaults become report parameters. createParametersWithControls walks the initialized
 * mappers of an AdhocDataStrategy and builds three maps: JR parameters, input controls, and the
 * parameter names for each mapper.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.DateLiteral;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.RelativeDateMatchOperator;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.ExpressionBuilder;
import com.brirenex.commons.semantic.rule.Comparison;
import com.brirenex.commons.semantic.rule.RuleType;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.rd.DateRangeFactory;
import com.brirenex.jasperserver.api.common.util.rd.DateRangeUtil;
import com.brirenex.jasperserver.api.metadata.common.domain.DataType;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.semantic.service.InputControlBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.types.date.DateRange;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * The mappers are non-static inner classes, so each one is created through a generator instance,
 * as getMapper does; the static methods only read mappers that were built that way.
 */
public class SubFilterInputControlGenerator
{

    private static Logger log = Logger.getLogger(SubFilterInputControlGenerator.class);

    /**
     * When true, every mapper adds an extra Boolean checkbox control and ORs that checkbox's
     * variable into its parameterized filter.
     */
    private static boolean createAnyControls = false;

    private List<Class<? extends SubFilterMapper>> mapperList = new ArrayList<Class<? extends SubFilterMapper>>();

    public SubFilterInputControlGenerator()
    {
        mapperList.add(RangeInputControlMapper.class);
        mapperList.add(SingleSelectControlMapper.class);
        mapperList.add(MultiSelectControlMapper.class);
        mapperList.add(SingleTextControlMapper.class);
    }

    /**
     * Base for all mapper kinds. It holds the resolved operator and field, the controls built so
     * far, the filter with parameters in place of literals, and an optional cascade filter.
     * Subclasses override init to decide whether they fit and to fill these in.
     */
    public abstract class SubFilterMapper
    {
        private SubFilter filter;
        private String fieldName;
        private String fieldType;
        private Operator operator;
        private boolean any;

        private List<InputControlInfo> inputControls;
        private Expression parameterizedFilter;
        private Expression cascadeFilter;

        /**
         * Shared start of every subclass init. It evaluates the filter to an Operator whose first
         * operand must be a Variable, then looks the field up by the variable's full name and,
         * failing that, by its plain name. An isAnyValue operator sets the any flag; subclasses
         * then build their defaults or operator themselves instead of reading a literal operand.
         * The cascade filter is copied from the upstream mapper, so that mapper must be
         * initialized first. Always returns true.
         */
        public boolean init(SubFilter filter, ExpressionEvaluator eval, CommonDomainDataStrategy strategy,
                            SubFilterMapper cascadeFromMapper) throws Exception
        {
            this.filter = filter;
            setOperator((Operator) filter.getExpression(eval));
            Variable lhs = (Variable) operator.getOperand(0);
            setAny(getOperator().getName().equals("isAnyValue"));

            Field field = strategy.getAdhocData().findField(lhs.getFullName());
            if(field == null)
                field = strategy.getAdhocData().findField(lhs.getName());
            this.setFieldName(field.getName());
            this.setFieldType(field.getType());

            if (cascadeFromMapper != null)
                this.setCascadeFilter(cascadeFromMapper.getParameterizedFilter());

            return true;

        }

        protected void setOperator(Operator operator)
        {
            this.operator = operator;
        }

        public Operator getOperator()
        {
            return operator;
        }

        protected SubFilter getFilter()
        {
            return filter;
        }

        public List<InputControlInfo> getInputControlInfoList()
        {
            return inputControls;
        }

        /**
         * The list is created lazily, so getInputControlInfoList returns null until the first
         * control is added.
         */
        protected void addInputControlInfo(InputControlInfo ic)
        {
            if (inputControls == null)
                inputControls = new ArrayList<InputControlInfo>();
            inputControls.add(ic);
        }

        public Expression getParameterizedFilter()
        {
            return parameterizedFilter;
        }

        public void setParameterizedFilter(Expression parameterizedFilter)
        {
            this.parameterizedFilter = parameterizedFilter;
        }

        public void setFieldName(String fieldName)
        {
            this.fieldName = fieldName;
        }

        public String getFieldName()
        {
            return fieldName;
        }

        public void setFieldType(String fieldType)
        {
            this.fieldType = fieldType;
        }

        public String getFieldType()
        {
            return fieldType;
        }

        /**
         * Builds the optional "any value" control: a Boolean parameter named after the field, with
         * a default of false.
         */
        public InputControlInfo getAnyValueCheckbox(CommonDomainDataStrategy strategy)
        {
            InputControlInfo any = new InputControlInfo();
            any.setParameterName(strategy.getNewParameterName(getFieldName()));
            any.setParameterType("java.lang.Boolean");
            any.setDefaultValue(false);
            any.setInputControlType("something");
            return any;
        }

        /**
         * Converts a filter operand into a control default, with checks in this order. A null
         * value gives null. A DateLiteral gives its Date. Any operand under a relative-date
         * operator name becomes a DateRange. Other literals give their raw value. A function gives
         * a DateRange built from the text of its first operand. Anything else, or a function with
         * no operands, throws. Because the relative-date check comes before the Literal check, a
         * string literal under such an operator is parsed as a range rather than returned as text.
         */
        public Object getDefaultValue(Expression e, String operatorName, ExpressionEvaluator evaluator)
        {
            if (e.getValue() == null)
            {
                return null;
            }
            if (e instanceof DateLiteral)
            {
                return ((DateLiteral) e).toDate();
            }

            else if (RelativeDateMatchOperator.isValidOperatorName(operatorName))
            {
            	if (e.getValue() instanceof Date){
            		return DateRangeFactory.getInstance((Date)e.getValue());
            	} else {
	            	DateRange dateRange = DateRangeFactory.getInstance((String) e.getValue());
	                // A string from which DateRangeUtil can build no expression is rejected here
	                // instead of being returned as a range.
	                if (DateRangeUtil.getExpression(dateRange) == null)
	                {
	                    throw new IllegalArgumentException(String
	                            .format("Invalid relative date expression: %s", e.getValue()));
	                }
	                return dateRange;
            	}
            }

            else if (e instanceof Literal)
            {
                return e.getValue();
            }
            else if (e instanceof GenericFunction)
            {
                List<Expression> operands = ((GenericFunction) e).getOperands();
                if (!operands.isEmpty())
                {
                 	// Only the first operand is used, turned into text and parsed as a date range.
                 	Object value = operands.get(0).getValue();
                 	return DateRangeFactory.getInstance(value.toString());
                }
                throw new IllegalArgumentException("getDefaultValue() called with unsupported function '" + e + "'");
            }
            else
            {
                throw new IllegalArgumentException("getDefaultValue() called with unsupported literal '" + e + "'");
            }
        }

        public void setCascadeFilter(Expression cascadeFilter)
        {
            this.cascadeFilter = cascadeFilter;
        }

        public Expression getCascadeFilter()
        {
            return cascadeFilter;
        }

        public void setAny(boolean any)
        {
            this.any = any;
        }

        public boolean isAny()
        {
            return any;
        }
    }

    /**
     * Holds one generated control: the parameter name and Java type, an optional value query with
     * its language, the control type, and the default value. The default is a single value, or a
     * List for list-style controls.
     */
    public class InputControlInfo
    {
        private String parameterName;
        private String parameterType;
        private String queryText;
        private String queryLanguage;
        private String inputControlType;
        private Object defaultValue;

        public String getParameterName()
        {
            return parameterName;
        }

        public void setParameterName(String parameterName)
        {
            this.parameterName = parameterName;
        }

        public String getParameterType()
        {
            return parameterType;
        }

        public void setParameterType(String parameterType)
        {
            this.parameterType = parameterType;
        }

        public String getQueryText()
        {
            return queryText;
        }

        public void setQueryText(String queryText)
        {
            this.queryText = queryText;
        }

        public String getInputControlType()
        {
            return inputControlType;
        }

        public void setInputControlType(String inputControlType)
        {
            this.inputControlType = inputControlType;
        }

        public void setDefaultValue(Object defaultValue)
        {
            this.defaultValue = defaultValue;
        }

        public Object getDefaultValue()
        {
            return defaultValue;
        }

        public void setQueryLanguage(String queryLanguage)
        {
            this.queryLanguage = queryLanguage;
        }

        public String getQueryLanguage()
        {
            return queryLanguage;
        }
    }

    /**
     * Accepts two-operand comparisons that are not IN: any such comparison on a non-string field,
     * and contains, startsWith or endsWith on a string field. String equals and notEqual fail the
     * test below, and SingleSelectControlMapper, which getMapper tries earlier, takes those.
     */
    public class SingleTextControlMapper extends SubFilterMapper
    {

        public boolean init(SubFilter filter, ExpressionEvaluator eval, CommonDomainDataStrategy strategy,
                            SubFilterMapper cascadeFromMapper) throws Exception
        {

            super.init(filter, eval, strategy, cascadeFromMapper);
            // These checks come before any call to getNewParameterName, so a declined mapper
            // requests no parameter name.
            if (getOperator().getExpressionType().equals(Expression.ExpressionType.IN)
                    || getOperator().getOperands().size() != 2
                    )
            {
                return false;
            }

            if (!getFieldType().equals("java.lang.String")
                    || getOperator().getName().equals("contains")
                    || getOperator().getName().equals("startsWith")
                    || getOperator().getName().equals("endsWith")
                    )
            {

                InputControlInfo p1 = new InputControlInfo();
                p1.setParameterName(strategy.getNewParameterName(getFieldName()));
                p1.setParameterType(getFieldType());

                // The right-hand operand supplies both the control's default and the value handed
                // to the new Variable.
                Expression lit = getOperator().getOperand(1);

                p1.setDefaultValue(getDefaultValue(lit, getOperator().getName(), eval));

                p1.setInputControlType("something");
                addInputControlInfo(p1);

                InputControlInfo any = null;
                if (createAnyControls)
                {
                    any = getAnyValueCheckbox(strategy);
                    addInputControlInfo(any);
                }

                // Rebuilds the same operator with the literal replaced by a variable named after
                // p1, and keeps the negation flag. For example, a comparison of a number field
                // with 100 becomes that comparison against p1's variable, with 100 as p1's
                // default.
                Variable newRHS = new Variable(p1.getParameterName(), lit);
                Operator newFilter = eval.getOperator(getOperator().getName(), new Expression[]{getOperator()
                        .getOperand(0), newRHS});
                newFilter.setNot(getOperator().isNot());

                if (createAnyControls)
                {
                    Variable anyVar = new Variable(any.getParameterName());
                    newFilter = (Operator) eval.or(new Expression[]{newFilter, anyVar});
                }

                setParameterizedFilter(newFilter);
                return true;
            }

            return false;
        }
    }

    ;

    /**
     * Accepts three shapes: "in" with a Range operand, betweenDates with three operands, or
     * isAnyValue on a field whose object type can form a range. It always adds the start control
     * and then the end control, which createParametersWithControls reads as list entries 0 and 1.
     */
    public class RangeInputControlMapper extends SubFilterMapper
    {

        public boolean init(SubFilter filter, ExpressionEvaluator eval, CommonDomainDataStrategy strategy,
                            SubFilterMapper cascadeFromMapper) throws Exception
        {

            super.init(filter, eval, strategy, cascadeFromMapper);

            boolean fits = false; // Does the operator fit a Range?

            String opName = getOperator().getName();
            if (opName.equals("in")
                    && getOperator().getOperand(1) instanceof Range)
            {
                fits = true;
            }
            else if (opName
                    .equals("betweenDates")
                    && getOperator().getOperands().size() == 3)
            {
                fits = true;
            }
            else if (isAny()
                    && eval.getObjectType(getFieldType()).isValidInRange())
            {
                fits = true;
            }

            if (!fits)
                return false;

            Object startValue;
            Object endValue;

            // For "any" there are no literal bounds, so the field's lowest and highest values come
            // from an unfiltered value query, in the order the two functions are requested.
            if (isAny()){
                AdhocDataStrategy valueQueryStrategy = SubFilterInputControlGenerator.getValueQueryStrategy(strategy, getFieldName(), null);
                List<Object> values = valueQueryStrategy.getSummaries(getFieldName(), AggregateCreator.Function.Lowest, AggregateCreator.Function.Highest);
                startValue = values.get(0);
                endValue = values.get(1);
            }
            else if (opName.equals("betweenDates"))
            {
                // betweenDates carries its start bound as operand 1 and its end bound as operand
                // 2.
                startValue = getDefaultValue(this.getOperator().getOperand(1), opName, eval);
                endValue = getDefaultValue(this.getOperator().getOperand(2), opName, eval);
            }
            else
            {
                // Range ends are cast to Literal, so any other kind of expression there makes init
                // throw. getMapper wraps that exception.
                Range range = (Range) getOperator().getOperand(1);
                startValue = getDefaultValue((Literal) range.getStart(), opName, eval);
                endValue = getDefaultValue((Literal) range.getEnd(), opName, eval);
            }

            InputControlInfo start = new InputControlInfo();
            start.setParameterName(strategy.getNewParameterName(getFieldName()));
            start.setParameterType(getFieldType());
            start.setDefaultValue(startValue);
            start.setInputControlType("something");
            addInputControlInfo(start);

            InputControlInfo end = new InputControlInfo();
            end.setParameterName(strategy.getNewParameterName(getFieldName()));
            end.setParameterType(getFieldType());
            end.setDefaultValue(endValue);
            end.setInputControlType("something");
            addInputControlInfo(end);

            InputControlInfo any = null;
            if (createAnyControls)
            {
                any = getAnyValueCheckbox(strategy);
                addInputControlInfo(any);
            }

            // The rebuilt filter keeps the original shape: betweenDates with two variables, or
            // otherwise "in" over a Range whose ends are the start and end variables.
            Operator newFilter;
            if (opName.equals("betweenDates"))
            {
                newFilter = eval.getOperator("betweenDates", new Expression[]{getOperator().getOperand(0),
                        new Variable(start.getParameterName()), new Variable(end.getParameterName())});
            }
            else
            {
                Range varRange = eval.getExpressionFactory().getRange();
                varRange.setStart(new Variable(start.getParameterName()));
                varRange.setEnd(new Variable(end.getParameterName()));
                newFilter = eval.getOperator("in", new Expression[]{getOperator().getOperand(0), varRange});
            }
            newFilter.setNot(getOperator().isNot());

            if (createAnyControls)
            {
                Variable anyVar = new Variable(any.getParameterName());
                newFilter = (Operator) eval.or(new Expression[]{newFilter, anyVar});
            }
            setParameterizedFilter(newFilter);

            // For "any", the operator is replaced by the parameterized one.
            // createParametersWithControls then sees "in" with a Range operand and takes its range
            // branch instead of handling an isAnyValue operator.
            if (isAny())
            {
                setOperator(newFilter);
            }

            return true;
        }
    }

    ;

    /**
     * Accepts equals and notEqual on string fields. It produces one control whose options come
     * from the field's value query, narrowed by the cascade filter when there is one.
     */
    public class SingleSelectControlMapper extends SubFilterMapper
    {

        public boolean init(SubFilter filter, ExpressionEvaluator eval, CommonDomainDataStrategy strategy,
                            SubFilterMapper cascadeFromMapper) throws Exception
        {

            super.init(filter, eval, strategy, cascadeFromMapper);

            if (getFieldType().equals("java.lang.String")
                    && (getOperator().getName().equals("equals") || getOperator().getName().equals("notEqual"))
                    )
            {

                InputControlInfo p1 = new InputControlInfo();
                p1.setParameterName(strategy.getNewParameterName(getFieldName()));
                p1.setParameterType(getFieldType());

                Literal lit = (Literal) getOperator().getOperand(1);

                p1.setDefaultValue(getDefaultValue(lit, getOperator().getName(), eval));

                p1.setInputControlType("something");

                // Calls the strategy's value query directly rather than the static helper, so the
                // report parameters here are not replaced by the unwrapped copy that the helper
                // makes.
                AdhocDataStrategy valueQueryStrategy = strategy.getValueQueryStrategy(getFieldName(),
                        Integer.MAX_VALUE,
                        getCascadeFilter()
                );

                // A cascade filter is set only when init received a cascadeFromMapper, so that
                // mapper is non-null inside this block. Its controls' defaults are put in as
                // report parameters, keyed by parameter name, for the cascade query to use.
                if (getCascadeFilter() != null)
                {
                    for (InputControlInfo ici : cascadeFromMapper.getInputControlInfoList())
                    {
                        if (ici.getParameterName() != null)
                        {
                            valueQueryStrategy.getReportParameters().put(
                                    ici.getParameterName(), ici.getDefaultValue());
                        }
                    }
                }

                p1.setQueryText(valueQueryStrategy.getValueQueryText());
                p1.setQueryLanguage(valueQueryStrategy.getQueryLanguage());
                addInputControlInfo(p1);

                InputControlInfo any = null;
                if (createAnyControls)
                {
                    any = getAnyValueCheckbox(strategy);
                    addInputControlInfo(any);
                }

                // The parameter is bound through a SubstitutionVariable that also carries the
                // original literal, while the other mappers use a plain Variable.
                SubstitutionVariable variable = new SubstitutionVariable(p1.getParameterName(), lit);
                Operator newFilter = eval.getOperator(getOperator().getName(), new Expression[]{getOperator()
                        .getOperand(0), variable});
                newFilter.setNot(getOperator().isNot());


                if (createAnyControls)
                {
                    Variable anyVar = new Variable(any.getParameterName());
                    newFilter = (Operator) eval.or(new Expression[]{newFilter, anyVar});
                }


                setParameterizedFilter(newFilter);

                return true;
            }

            return false;
        }
    }

    ;

    /**
     * Accepts "in" with an explicit list of values, or isAnyValue on a string field. It produces
     * one control whose default is a List of the listed values; for example, in ('A', 'B') gives
     * the default [A, B].
     */
    public class MultiSelectControlMapper extends SubFilterMapper
    {

        public boolean init(SubFilter filter, ExpressionEvaluator eval, CommonDomainDataStrategy strategy,
                            SubFilterMapper cascadeFromMapper) throws Exception
        {

            super.init(filter, eval, strategy, cascadeFromMapper);

            boolean fits = false; // Does the operator fit a Multi-select?

            if (getOperator().getName().equals("in")
                    && getOperator().getOperand(1) instanceof ExpressionList)
            {
                fits = true;
            }
            else if (isAny()
                    && eval.getObjectType(getFieldType()).equals(ObjectType.STRING))
            {
                fits = true;
            }

            if (!fits)
                return false;


            InputControlInfo p1 = new InputControlInfo();
            p1.setParameterName(strategy.getNewParameterName(getFieldName()));
            p1.setParameterType(getFieldType());
            p1.setInputControlType("something");

            // Unlike the single-select mapper, this uses the helper, so report parameters are
            // copied and unwrapped before the cascade defaults are added to them.
            AdhocDataStrategy valueQueryStrategy =
            		SubFilterInputControlGenerator.getValueQueryStrategy(strategy, getFieldName(), getCascadeFilter());

            if (getCascadeFilter() != null)
            {
                for (InputControlInfo ici : cascadeFromMapper.getInputControlInfoList())
                {
                    if (ici.getParameterName() != null)
                    {
                        valueQueryStrategy.getReportParameters().put(
                                ici.getParameterName(), ici.getDefaultValue());
                    }
                }
            }

            // Default values
            List<Object> defaultList = new ArrayList<Object>();
            // Under "any" there is no literal list, so the default stays an empty list.
            if (!isAny())
            {
                ExpressionList list = (ExpressionList) getOperator().getOperand(1);
                for (Expression e : list.getMembers())
                {
                    defaultList.add(getDefaultValue(e, getOperator().getName(), eval));
                }
            }
            p1.setDefaultValue(defaultList);

            p1.setQueryText(valueQueryStrategy.getValueQueryText());
            p1.setQueryLanguage(valueQueryStrategy.getQueryLanguage());

            addInputControlInfo(p1);

            InputControlInfo any = null;
            if (createAnyControls)
            {
                any = getAnyValueCheckbox(strategy);
                addInputControlInfo(any);
            }

            // The new filter is always "in" over one parameter that holds the whole selected
            // collection, whatever the original operator was.
            Variable newRHS = new Variable(p1.getParameterName());
            Operator newFilter = eval.getOperator("in", new Expression[]{getOperator().getOperand(0), newRHS});
            newFilter.setNot(getOperator().isNot());

            if (createAnyControls)
            {
                Variable anyVar = new Variable(any.getParameterName());
                newFilter = (Operator) eval.or(new Expression[]{newFilter, anyVar});
            }


            setParameterizedFilter(newFilter);



            // For "any", the operator is replaced by an "in" over a list built from defaultList.
            // createParametersWithControls then takes its ExpressionList branch for this mapper.
            if (isAny())
            {
                ExpressionList someList = eval.getExpressionFactory().getExpressionList();
                for (Object obj : defaultList)
                {
                    Literal lit = (Literal) eval.getLiteral(obj);
                    someList.addMember(lit);
                }

                setOperator(eval.getOperator("in", new Expression[]{getOperator().getOperand(0), someList}));
            }


            return true;
        }
    }

    ;

    /**
     * Accepts any filter on a boolean field, and getMapper tries it first, so no other mapper ever
     * sees a boolean field. The default is the operand's Boolean for equals and notEqual, or a
     * List of Booleans for "in".
     */
    public class BooleanControlMapper extends SubFilterMapper
    {

        public BooleanControlMapper()
        {
        }

        public boolean init(SubFilter filter, ExpressionEvaluator eval, CommonDomainDataStrategy strategy,
                            SubFilterMapper cascadeFromMapper) throws Exception
        {
            super.init(filter, eval, strategy, cascadeFromMapper);

            if (!eval.getObjectType(getFieldType()).equals(ObjectType.BOOLEAN))
                return false;

            InputControlInfo p1 = new InputControlInfo();
            p1.setParameterName(strategy.getNewParameterName(getFieldName()));
            p1.setParameterType(getFieldType());


            // isAnyValue is rewritten to in (true, false) before the operator check below, so it
            // takes the "in" branch with the default [true, false].
            if (isAny())
            {
                ExpressionList someList = eval.getExpressionFactory().getExpressionList();
                someList.addMember(eval.getLiteral(true));
                someList.addMember(eval.getLiteral(false));
                setOperator(eval.getOperator("in", new Expression[]{getOperator().getOperand(0), someList}));
            }

            if (getOperator().getName().equals("equals") ||
                    getOperator().getName().equals("notEqual"))
            {

                Expression param =
                        new Variable(p1.getParameterName());
                Operator newFilter = eval.getOperator(getOperator().getName(), new Expression[]{
                        getOperator().getOperand(0), param
                });
                newFilter.setNot(getOperator().isNot());
                setParameterizedFilter(newFilter);
                // Operand 1 must be a Literal that holds a Boolean, or the casts fail.
                Literal rhs = (Literal) getOperator().getOperand(1);
                p1.setDefaultValue(eval.getBoolean((Boolean) rhs.getValue()));
            }
            else if (getOperator().getName().equals("in"))
            {
                Expression param =
                        new Variable(p1.getParameterName());
                Operator newFilter = eval.getOperator("in", new Expression[]{getOperator().getOperand(0), param});
                newFilter.setNot(getOperator().isNot());
                setParameterizedFilter(newFilter);
                ExpressionList rhs = (ExpressionList) getOperator().getOperand(1);
                List<Boolean> defaultList = new ArrayList<Boolean>();
                for (Expression member : rhs.getMembers())
                    defaultList.add((Boolean) member.getValue());
                p1.setDefaultValue(defaultList);
            }

            // The control is added even when the operator is neither equals, notEqual nor in; it
            // then has no default and no parameterized filter.
            addInputControlInfo(p1);

            return true;
        }
    }

    ;

    /**
     * Tries each mapper kind on the same filter in priority order: boolean, range, single select,
     * multi-select, single text. It returns the first mapper whose init accepts the filter, or
     * null if none fits. Each attempt uses a new instance, so nothing from a declined attempt
     * carries over. Any exception, including a failed cast inside init, is rethrown wrapped with
     * the filter's text.
     */
    public SubFilterMapper getMapper(SubFilter filter, ExpressionEvaluator eval, CommonDomainDataStrategy strategy,
                                     SubFilterMapper cascadeFromMapper) throws Exception
    {
        try
        {
            SubFilterMapper mapper;

            mapper = new BooleanControlMapper();
            if (mapper.init(filter, eval, strategy, cascadeFromMapper))
                return mapper;

            mapper = new RangeInputControlMapper();
            if (mapper.init(filter, eval, strategy, cascadeFromMapper))
                return mapper;

            mapper = new SingleSelectControlMapper();
            if (mapper.init(filter, eval, strategy, cascadeFromMapper))
                return mapper;

            mapper = new MultiSelectControlMapper();
            if (mapper.init(filter, eval, strategy, cascadeFromMapper))
                return mapper;

            mapper = new SingleTextControlMapper();
            if (mapper.init(filter, eval, strategy, cascadeFromMapper))
                return mapper;

            return null;
        }
        catch (Exception ex)
        {
            throw new Exception("exception mapping subfilter: " + filter, ex);
        }
    }

    /**
     * Builds a value-query strategy for one field with no row limit (Integer.MAX_VALUE) and the
     * given filter. It then replaces that strategy's report parameters with a copy of the source
     * strategy's, unwrapping AdhocParameter entries to their values and copying other values as
     * they are.
     */
    private static AdhocDataStrategy getValueQueryStrategy(CommonDomainDataStrategy strategy,
                                                           String fieldName, Expression filter)
            throws Exception
    {
        AdhocDataStrategy valueQueryStrategy
                = strategy.getValueQueryStrategy(fieldName, Integer.MAX_VALUE, filter);


        Map newParams = new HashMap();
        for (Iterator paramIterator = strategy.getReportParameters().keySet().iterator(); paramIterator.hasNext(); )
        {
            Object paramKey = paramIterator.next();
            Object paramValue = strategy.getReportParameters().get(paramKey);
            if (paramValue instanceof AdhocParameter)
                paramValue = ((AdhocParameter) paramValue).getValue();
            newParams.put(paramKey, paramValue);
        }

        valueQueryStrategy.setReportParameters(newParams);


        return valueQueryStrategy;
    }

    /**
     * Returns, in this order, the JR parameters by name, the input controls by name, and the
     * parameter names per mapper. The two name-keyed maps are LinkedHashMaps, so they follow the
     * mapper order. Only editable sub-filters contribute. initSubFilterMappers must return
     * initialized mappers, because each one is read for its field, operator and InputControlInfo
     * list.
     */
    public static Map[] createParametersWithControls(ExecutionContext exContext,
                                                     AdhocDataStrategy dataStrategy, InputControlBuilder icb)
            throws Exception
    {
        List<SubFilterMapper> sfMappers = dataStrategy.initSubFilterMappers();
        Map icDataTypes = icb.createDataTypes();
        Map fieldTypesMap = getFieldTypesMap(sfMappers);
        Map paramMap = new LinkedHashMap();
        Map inputControlsMap = new LinkedHashMap();
        Map rule2paramsMap = new HashMap();
        Map usedFieldsMap = new HashMap();
        Set fieldsUsedOnce = new HashSet();
        Set fieldsUsedManyTimes = new HashSet();
        Map suffixMap = icb.createParamsLabelsSuffixMap(exContext);
        Map<String, AdhocField> fieldsMap = dataStrategy.getAdhocData().getFieldMap();
        String dataSourceUri = dataStrategy.getAdhocData().getDataSourceURI();

        Map reportParameters = new HashMap();
        // Flattens the state's report parameters into a map from parameter name to value; runQuery
        // uses this map below for string select controls.
        for (Iterator iterator = dataStrategy.getState().getReportParameters().entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iterator.next();

            AdhocParameter param = (AdhocParameter) entry.getValue();

            reportParameters.put(param.getParameter().getName(), param.getValue());
        }

        // Identify if some field was used in more than one editable subfilter
        // or that subfilter isn't editable.
        for (SubFilterMapper sfMapper : sfMappers)
        {
            // For example, editable filters on "Sales.region" twice and "Sales.year" once leave
            // region in fieldsUsedManyTimes and year in fieldsUsedOnce. A third region filter is
            // in neither set's add path and changes nothing. Ids are the last dotted segment, so
            // fields with the same name from different sets share an id.
            String id = getIdFromFullId(sfMapper.getFieldName());
            if (!sfMapper.getFilter().isEditable())
            {
                continue;
            }
            else if (!fieldsUsedOnce.contains(id))
            {
                if (!fieldsUsedManyTimes.contains(id))
                {
                    fieldsUsedOnce.add(id);
                }
                continue;
            }
            fieldsUsedOnce.remove(id);
            fieldsUsedManyTimes.add(id);
        }

        log.debug("createParametersWithControls");

        for (SubFilterMapper sfMapper : sfMappers)
        {
            if (!sfMapper.getFilter().isEditable())
            {
                continue;
            }

            AdhocField aField = fieldsMap.get(sfMapper.getFieldName());
            String fieldName = getIdFromFullId(aField.getName());
            // The label shown to users comes from the field's adhoc.display property, not from its
            // name.
            String fieldLabel = aField.getProperty("adhoc.display");
            String origClassName = (String) fieldTypesMap.get(aField.getName());
            String className = origClassName;
            // Date-like field types are mapped to the JasperReports range types, so both the data
            // type lookup and the parameter class use DateRange or TimestampRange instead of the
            // raw Java class.
            if (ArrayUtils.contains(new String[]
                    {
                            "java.util.Date", "java.sql.Date"
                    }, className))
            {
                className = "net.sf.jasperreports.types.date.DateRange";
            }
            else if ("java.sql.Timestamp".equals(className))
            {
                className = "net.sf.jasperreports.types.date.TimestampRange";
            }

            log.debug("Field: " + fieldName + ", class: " + className);

            List iciList = sfMapper.getInputControlInfoList();

            List defValues = new ArrayList();
            String ruleType = RuleType
                    .objectType2RuleType(icb.getObjectTypeMapper().getObjectType(sfMapper.getFieldType()));
            String opName = sfMapper.getOperator().getName();
            boolean isNot = sfMapper.getOperator().isNot();
            // One name per mapper is requested from the builder and tracked in usedFieldsMap.
            // Range filters register the names their mapper generated instead.
            String paramName = icb.getParameterName(fieldName, usedFieldsMap);

            StringBuffer paramLabel = new StringBuffer();
            // A field used by only one editable filter gets its plain label; otherwise the builder
            // derives a label using usedFieldsMap.
            if (fieldsUsedOnce.contains(fieldName))
            {
                paramLabel.append(fieldLabel);
            }
            else
            {
                paramLabel.append(icb.getInputControlLabel(usedFieldsMap, fieldName, fieldLabel, ""));
            }

            // The lookup uses the mapped class name, so an unsupported type makes the whole call
            // fail here.
            DataType dType = (DataType) icDataTypes.get(className);
            if (dType == null)
            {
                throw new IllegalArgumentException("Data type \"" + className + "\" not supported.");
            }
            // betweenDates never has a list operand, so it always reaches the range branch further
            // down.
            if (opName.equals("in") ||
                    opName.equals("betweenDates"))
            {
                Expression operand = (Expression) sfMapper.getOperator().getOperands().get(1);
                // operator "in" with a list of values
                if (operand instanceof ExpressionList)
                {
                    defValues = (List) ((InputControlInfo) iciList.get(0)).getDefaultValue();

                    // Appending the "not" suffix changes paramLabel itself, so the query created
                    // below also gets the suffixed label.
                    String controlLabel = isNot ? paramLabel.append(' ')
                            .append(suffixMap.get("not")).append(' ').toString() : paramLabel.toString();

                    ExpressionBuilder expressionBuilder = icb.getExpressionBuilderFactory()
                            .getCollectionExpressionBuilder();
                    // The defaults are rendered as one collection expression, and the parameter is
                    // declared as a Collection whose nested type is the field's mapped class.
                    String valueText = expressionBuilder.getExpression(defValues);
                    String nestedClassName = className;
                    className = "java.util.Collection";
                    paramMap.put(paramName, icb.createJRParameter(paramName, className, nestedClassName, valueText));
                    InputControlInfo ici = (InputControlInfo) iciList.get(0);
                    boolean isBoolean = ruleType.equals("boolean");
                    // Choice of control source. Booleans get a fixed list of true and false. With
                    // no data source URI and an underlying CommonDomainDataStrategy, the options
                    // are the column's unique values from a working data set. Otherwise the
                    // control is bound to a query built from the mapper's value query text.
                    if (isBoolean)
                    {
                        List valueList = Arrays.asList(new Boolean[]{true, false});
                        inputControlsMap.put(paramName, icb.createInputControl(exContext, paramName, controlLabel,
                                (byte) 10, dType, valueList, null, null));
                    }
                    else if (dataSourceUri == null && getCommonDomainDataStrategy(dataStrategy) != null){
                        // No filter is passed here, so the options listed are not narrowed by a
                        // cascade.
                        AdhocDataStrategy valueQueryStrategy = getValueQueryStrategy(
                        		getCommonDomainDataStrategy(dataStrategy), sfMapper.getFieldName(), null);

                        WorkingDataSet wds = valueQueryStrategy.getWorkingDataSet();
                        DataColumn col = wds.getColumn(sfMapper.getFieldName());

                        List values = new ArrayList();

                        values.addAll(col.unique());

                        inputControlsMap.put(paramName, icb.createInputControl(exContext, paramName, controlLabel,
                                (byte) 6,
                                dType, values, null,
                                null));
                    } else {
                        ResourceReference query = icb.createQuery(paramName, paramLabel.toString(), dataSourceUri, ici
                                .getQueryText(), ici.getQueryLanguage());

                        inputControlsMap.put(paramName, icb.createInputControl(exContext, paramName, controlLabel,
                                (byte) 7, dType, null, query, aField.getName()));
                    }

                    rule2paramsMap.put(sfMapper, new String[]
                    {paramName});

                    continue;
                }

                // "in" with a range group of values
                String[] names = new String[2];
                // Range filters register two parameters: the start and end names that the mapper
                // generated, taken from its entries 0 and 1.
                String[] labels = new String[2];
                String[] valueTexts = new String[2];
                names[0] = ((InputControlInfo) iciList.get(0)).getParameterName();
                names[1] = ((InputControlInfo) iciList.get(1)).getParameterName();
                defValues.add(((InputControlInfo) iciList.get(0)).getDefaultValue());
                defValues.add(((InputControlInfo) iciList.get(1)).getDefaultValue());

                // Numbers get the field label plus a "between" suffix on the start control and the
                // matching "and" suffix on the end control. Dates and times get "begins" and
                // "ends", with "not" added to the start label when negated. Other rule types leave
                // both labels null.
                if (ruleType.equals("number"))
                {
                    labels[0] = new StringBuffer()
                            .append(paramLabel)
                            .append(' ')
                            .append(
                                    isNot ? suffixMap.get("isNotBetween")
                                            : suffixMap.get("isBetween"))
                            .toString();
                    labels[1] = new StringBuffer()
                            .append(isNot ? suffixMap.get("isNotBetweenAnd") : suffixMap.get("isBetweenAnd"))
                            .toString();
                }
                else if (ruleType.equals("date") || ruleType.equals("time"))
                {
                    labels[0] = new StringBuffer()
                            .append(paramLabel)
                            .append(' ')
                            .append(isNot ? suffixMap.get("not") + " " : "").append(
                                    suffixMap.get("begins")).toString();
                    labels[1] = new StringBuffer().append(suffixMap.get("ends"))
                            .toString();
                }
                // The same default-to-text conversion is used for both bounds; only the last
                // argument differs, true for the start and false for the end.
                valueTexts[0] = icb.createValueText(exContext, className, defValues.get(0), true);
                valueTexts[1] = icb.createValueText(exContext, className, defValues.get(1), false);

                for (int i = 0; i < names.length; i++)
                {
                    paramMap.put(names[i], icb.createJRParameter(names[i], className, valueTexts[i]));
                    inputControlsMap.put(names[i], icb.createInputControl(exContext, names[i], labels[i], (byte) 2,
                            dType, null, null, null));
                }

                rule2paramsMap.put(sfMapper, names);

                // The returned name is discarded.
                icb.getParameterName(fieldName, usedFieldsMap);
            }
            else
            {
                // The label suffix depends on the operator: notEqual adds "not", equals adds
                // nothing, and any other operator looks up a comparison key from its name, the
                // rule type and the negation flag.
                if (opName.equals("notEqual"))
                {
                    paramLabel.append(' ').append(suffixMap.get("not"));
                }
                else if (opName.equals("equals"))
                {
                    // label has equal symbol instead of substantive.
                }
                else
                {
                    String ruleComparison = Comparison.getComparison(sfMapper.getOperator().getName(), ruleType, isNot);
                    paramLabel.append(' ').append(suffixMap.get(ruleComparison));
                }
                defValues.add(((InputControlInfo) iciList.get(0)).getDefaultValue());

                StringBuffer valueText = new StringBuffer();
                if (ruleType.equals("number"))
                {
                    // A default longer than nine characters switches the type to BigInteger. For
                    // example, 1234567890 (ten characters) switches, 123456789 does not, and
                    // -123456789 does, because the sign counts.
                    if (className.equals("java.lang.Integer"))
                    {
                        Object value = defValues.get(0);
                        if (value != null && value.toString().length() > 9)
                            className = "java.math.BigInteger";
                    }
                }

                valueText.append(icb.createValueText(exContext, className, defValues.get(0), false));
                paramMap.put(paramName, icb.createJRParameter(paramName, className, valueText.toString()));
                if (ruleType.equals("string")
                        && (opName.equals("equals") || opName.equals("notEqual")))
                {

                    InputControlInfo ici = (InputControlInfo) iciList.get(0);

                    // Without a data source URI there is no query to run, so string selects fall
                    // back to the same plain control used for other types.
                    if (dataSourceUri == null)
                    {
                        inputControlsMap.put(paramName, icb.createInputControl(exContext, paramName, paramLabel.toString(),
                                (byte) 2, dType, null, null, null));
                    }
                    else
                    {
                        // The full set of options is fetched only when there is no cascade filter;
                        // with one, map stays null and a query-backed control is always made.
                        OrderedMap map = null;
                        if (sfMapper.getCascadeFilter() == null)
                        {
                            map = icb
                                    .runQuery(exContext, aField.getName(), dataSourceUri, ici.getQueryText(), ici
                                            .getQueryLanguage(), reportParameters);
                        }
                        // If the query returns more options than the configured maximum, a plain
                        // control is used instead of a query-backed list.
                        if (map != null && map.size() > icb.getSlConfig().getMaxAvailableValues())
                        {
                            inputControlsMap.put(paramName, icb.createInputControl(exContext, paramName, paramLabel.toString(),
                                    (byte) 2, dType, null, null, null));
                        }
                        else
                        {
                            ResourceReference query = icb.createQuery(paramName, paramLabel.toString(), dataSourceUri, ici
                                    .getQueryText(), ici.getQueryLanguage());
                            inputControlsMap.put(paramName, icb.createInputControl(exContext, paramName, paramLabel.toString(),
                                    (byte) 4, dType, null, query, aField.getName()));
                        }

                    }

                }
                else if (ruleType.equals("boolean"))
                {
                    inputControlsMap.put(paramName, icb.createInputControl(exContext, paramName, paramLabel.toString(),
                            (byte) 1, dType, null, null, null));
                }
                else
                {
                    inputControlsMap.put(paramName, icb.createInputControl(exContext, paramName, paramLabel.toString(),
                            (byte) 2, dType, null, null, null));
                }

                // rule2paramsMap is keyed by the mapper object itself, so callers look up names
                // with the same mapper instances.
                rule2paramsMap.put(sfMapper, new String[]
                {paramName});
            }


        }
        // Callers rely on this fixed position of the three maps.
        return new Map[]
        {paramMap, inputControlsMap, rule2paramsMap};
    }

    /**
     * Maps each mapper's field name to its type. A later mapper on the same field overwrites the
     * earlier entry with the type of that same field.
     */
    private static Map<String, String> getFieldTypesMap(List<SubFilterMapper> sfMappers)
    {
        Map<String, String> map = new HashMap<String, String>();
        for (SubFilterMapper sfMapper : sfMappers)
            map.put(sfMapper.getFieldName(), sfMapper.getFieldType());
        return map;
    }

    /**
     * Returns the text after the last dot: "Sales.region" gives "region", and a name without dots
     * is returned whole.
     */
    private static String getIdFromFullId(String fullId)
    {
        String[] parts = fullId.split("\\.");
        return parts[parts.length - 1];
    }

    // Unwraps wrapping strategies until a CommonDomainDataStrategy is found.
    private static CommonDomainDataStrategy getCommonDomainDataStrategy(AdhocDataStrategy dataStrategy){
        // Each call unwraps one level through getWrappedStrategy. It returns null when the chain
        // reaches a strategy that is neither kind, and createParametersWithControls treats null as
        // "use a query-backed control".
        if (dataStrategy instanceof CommonDomainDataStrategy){
            return (CommonDomainDataStrategy)dataStrategy;
        } else if (dataStrategy instanceof BaseWrappingDataStrategy){
            return getCommonDomainDataStrategy(((BaseWrappingDataStrategy)dataStrategy).getWrappedStrategy());
        } else {
            return null;
        }
    }
}
