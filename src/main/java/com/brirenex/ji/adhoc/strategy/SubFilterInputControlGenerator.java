/*
 * Turns the editable filters of an ad hoc report into parameterized filters plus the report
 * parameters and input controls that feed them. getMapper tries the nested SubFilterMapper
 * subclasses in a fixed order, and the first whose init accepts a subfilter records
 * InputControlInfo entries and replaces the filter's literal operands with parameter variables.
 * createParametersWithControls gets its mappers from SubFilterMapperInitializer and counts how
 * often each field is used. It then builds a JR parameter and an input control for every
 * InputControlInfo, and returns them with a mapper-to-parameter-names map.
 * resolveAdhocFilterICLabels repeats the same naming and labelling sequence but only returns the
 * labels, so the two must be kept in step.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.ExpressionBuilder;
import com.brirenex.commons.semantic.rule.Comparison;
import com.brirenex.commons.semantic.rule.RuleType;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.DataType;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.strategy.filterMappers.SubFilterMapper;
import com.brirenex.ji.semantic.service.InputControlBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Holds the mapper strategies as inner classes, so each mapper instance needs an enclosing
 * generator, while the parameter and control building entry points are static.
 */
public class SubFilterInputControlGenerator {

    private static Logger log = Logger.getLogger(SubFilterInputControlGenerator.class);

    /**
     * Switches on an extra "any value" checkbox control per filter; when true, each mapper ORs its
     * parameterized filter with that checkbox variable so ticking it lets every row through.
     */
    private static boolean createAnyControls = false;

    /**
     * Registers four mapper classes in mapperList in range, single-select, multi-select,
     * single-text order; getMapper below builds its own instances in its own fixed order.
     */
    public SubFilterInputControlGenerator (){
        mapperList.add(RangeInputControlMapper.class);
        mapperList.add(SingleSelectControlMapper.class);
        mapperList.add(MultiSelectControlMapper.class);
        mapperList.add(SingleTextControlMapper.class);
    }

    /**
     * Filled by the constructor with the mapper classes, one entry per add call.
     */
    private List<Class<? extends SubFilterMapper>> mapperList = new ArrayList<Class<? extends SubFilterMapper>>();

    /**
     * Plain holder that a mapper fills for each control it wants; createParametersWithControls
     * reads the name, default value, query text and language, and value list back to build the JR
     * parameter and the control.
     */
    public static class InputControlInfo {
        public String getParameterName() {
            return parameterName;
        }

        public void setParameterName(String parameterName) {
            this.parameterName = parameterName;
        }

        private String parameterName;

        public String getParameterType() {
            return parameterType;
        }

        public void setParameterType(String parameterType) {
            this.parameterType = parameterType;
        }

        private String parameterType;

        public String getQueryText() {
            return queryText;
        }

        public void setQueryText(String queryText) {
            this.queryText = queryText;
        }

        private String  queryText;

        public String getInputControlType() {
            return inputControlType;
        }

        public void setInputControlType(String inputControlType) {
            this.inputControlType = inputControlType;
        }

        private String  inputControlType;

        public void setDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        /**
         * A single value for single-value controls, but a List for multi-select and for boolean
         * "in" filters, where createParametersWithControls casts it back to a List.
         */
        private Object defaultValue;

        public void setQueryLanguage(String queryLanguage) {
            this.queryLanguage = queryLanguage;
        }

        public String getQueryLanguage() {
            return queryLanguage;
        }

        /**
         * Set together with queryText only when a value query was built; a null queryText is what
         * makes the multi-select branch fall back to a fixed valueList control.
         */
        private String queryLanguage;

        public List<?> getValueList() {
            return valueList;
        }

        public void setValueList(List<?> valueList) {
            this.valueList = valueList;
        }

        /**
         * Static values for a multi-select control, used only when the field has too many distinct
         * values to list through a query.
         */
        private List<?> valueList;

    }

    /**
     * Fallback mapper tried last by getMapper, for single-operand comparisons such as greater-than
     * on numbers or dates, and for the contains, startsWith and endsWith patterns on strings.
     */
    public class SingleTextControlMapper extends SubFilterMapper {

        /**
         * Accepts only a binary operator; for a String field, only the three pattern operators
         * pass, so "equals" on a string is left to the select mappers.
         */
        public boolean init(SubFilter filter, ExpressionEvaluator eval, AdhocFilterProcessor processor, SubFilterMapper cascadeFromMapper) throws Exception {
            super.init(filter, eval, processor, cascadeFromMapper);
            if (getOperator().getExpressionType().equals(Expression.ExpressionType.IN) || getOperator().getOperands().size() != 2) {
                // only handling x.. operator (one lhs, one rhs.)
                return false;
            }
            // string fields are only handled here for the pattern operators
            if (getFieldType().equals("java.lang.String") && !getOperator().getName().equals("contains")
                    && !getOperator().getName().equals("startsWith") && !getOperator().getName().equals("endsWith")) {
                return false;
            }

            // One control whose default is derived from the filter's current right-hand operand,
            // so the rendered report starts with the same filtering the user saw.
            InputControlInfo valueControl = new InputControlInfo();
            valueControl.setParameterName(processor.getNewParameterName(getFieldName(), eval));
            valueControl.setParameterType(getFieldType());

            Expression lit = getOperator().getOperand(1);
            valueControl.setDefaultValue(getDefaultValue(lit, getOperator().getName(), eval));

            valueControl.setInputControlType("something");
            addInputControlInfo(valueControl);

            InputControlInfo any = null;
            if (createAnyControls) {
                any = getAnyValueCheckbox(processor);
                addInputControlInfo(any);
            }

            // The new right-hand side names the generated parameter and keeps the original operand
            // with it; the left-hand field expression, operand 0, is reused unchanged.
            Variable newRHS = new Variable(valueControl.getParameterName(), lit);
            Operator newFilter = eval.getOperator(getOperator().getName(), new Expression[]{getOperator().getOperand(0), newRHS});

            // Copies the negation flag, because the rebuilt operator is a fresh object and would
            // otherwise lose a "not" on the original filter.
            newFilter.setNot(getOperator().isNot());

            if (createAnyControls) {
                Variable anyVar = new Variable(any.getParameterName());
                newFilter = eval.or(new Expression[]{newFilter, anyVar});
            }

            // The mapper now exposes this parameterized filter in place of the literal one; the
            // order matters because the any-value OR must wrap the finished operator.
            setParameterizedFilter(newFilter);

            return true;
        }
    }

    /**
     * Maps range-style filters to two controls, a start and an end, and rewrites the filter to
     * refer to both parameters.
     */
    public class RangeInputControlMapper extends SubFilterMapper {

        public boolean init(SubFilter filter, ExpressionEvaluator eval, AdhocFilterProcessor processor, SubFilterMapper cascadeFromMapper) throws Exception {
            super.init(filter, eval, processor, cascadeFromMapper);
            String opName = getOperator().getName();
            boolean fits = false;
            if (opName.equals("in") && getOperator().getOperand(1) instanceof Range) {
                // in rf..
                //   range (already created component...)
                fits = true;
            } else if (opName.equals("betweenDates") && getOperator().getOperands().size() == 3) {
                fits = true;
            } else if (isAny() && eval.getObjectType(getFieldType()).isValidInRange() && !ObjectType.NUMERIC.getIncludedTypes().contains(eval.getObjectType(getFieldType()))) {
                fits = true;
            }

            if (!fits) {
                return false;
            }

            Object startValue;
            Object endValue;
            // The start and end defaults come from one of three sources, matching the three ways
            // the filter qualified above.
            if (isAny()) {

                // Runs a Lowest/Highest summary over the field with the topic parameters, so the
                // data strategy must be set on the processor for any-value filters.
                List<Object> values = processor.getStrategy().getSummaries(getFieldName(),
                        processor.getTopicParameters(), new AggregateCreator.Function[]{AggregateCreator.Function.Lowest, AggregateCreator.Function.Highest});
                startValue = values.get(0);
                // The function array puts Lowest at 0 and Highest at 1, so index 1 is the highest
                // value. The start takes the lowest value, so an any-value range defaults to the
                // full span of the field.
                endValue = values.get(1);
            } else if (opName.equals("betweenDates")) {
                // For betweenDates, operands 1 and 2 are the bounds; the constructor check already
                // required exactly three operands, so both exist.
                startValue = getDefaultValue(getOperator().getOperand(1), opName, eval);
                endValue = getDefaultValue(getOperator().getOperand(2), opName, eval);
            } else {
                // For "in" the second operand was checked to be a Range, and its bounds are cast
                // to Literal, so a range whose bounds are not literals would throw here.
                Range range = (Range) getOperator().getOperand(1);
                startValue = getDefaultValue((Literal) range.getStart(), opName, eval);
                endValue = getDefaultValue((Literal) range.getEnd(), opName, eval);
            }

            // Each control asks the processor for a fresh parameter name from the same field name,
            // so start and end get distinct names.
            InputControlInfo start = new InputControlInfo();
            start.setParameterName(processor.getNewParameterName(getFieldName(), eval));
            start.setParameterType(getFieldType());
            start.setDefaultValue(startValue);
            start.setInputControlType("something");
            addInputControlInfo(start);

            InputControlInfo end = new InputControlInfo();
            end.setParameterName(processor.getNewParameterName(getFieldName(), eval));
            end.setParameterType(getFieldType());
            end.setDefaultValue(endValue);
            end.setInputControlType("something");
            addInputControlInfo(end);

            InputControlInfo any = null;
            if (createAnyControls) {
                any = getAnyValueCheckbox(processor);
                addInputControlInfo(any);
            }

            // Rebuilds the operator from the two new parameter names; for an "in" filter this is a
            // Range of variables rather than literals.
            Operator newFilter = getNewFilter(eval, opName, start, end);

            newFilter.setNot(getOperator().isNot());

            if (createAnyControls) {
                Variable anyVar = new Variable(any.getParameterName());
                newFilter = eval.or(new Expression[]{newFilter, anyVar});
            }

            setParameterizedFilter(newFilter);
            // Records the rebuilt operator's name, such as "in" or "betweenDates", which
            // createParametersWithControls later uses to choose the two-control label branch.
            setParameterizedOperatorName(newFilter.getName());

            // For any-value filters the right-hand side becomes the variable range or the start
            // variable; it is not an ExpressionList, so createParametersWithControls treats the
            // filter as a two-control range.
            if (isAny()) {
                setRHSOperand(newFilter.getOperand(1));
            }

            return true;
        }

        /**
         * Chooses between a betweenDates operator and an "in" with a variable Range. Example: an
         * "isAnyValue" filter on a java.sql.Timestamp field yields betweenDates(field, start,
         * end), while the same filter on a type that is not a date or timestamp yields in(field,
         * range(start, end)).
         */
        protected Operator getNewFilter(ExpressionEvaluator eval, String opName, InputControlInfo start, InputControlInfo end) {
            Operator newFilter;
            // Decides on the declared parameter type of the start control, which was set from the
            // field type.
            boolean checkDateType = TypeUtil.isDateType(start.getParameterType())||TypeUtil.isTimestampType(start.getParameterType());
            if (opName.equals("betweenDates") || (opName.equals("isAnyValue") && checkDateType)) {
                newFilter = eval.getOperator("betweenDates",
                        new Expression[]{getOperator().getOperand(0), new Variable(start.getParameterName()), new Variable(end.getParameterName())});
            } else {
                Range varRange = eval.getExpressionFactory().getRange();
                varRange.setStart(new Variable(start.getParameterName()));
                varRange.setEnd(new Variable(end.getParameterName()));
                newFilter = eval.getOperator("in", new Expression[]{getOperator().getOperand(0), varRange});
            }
            return newFilter;
        }
    }

    /**
     * Maps "equals" and "notEqual" on String fields to a single-value pick list whose choices come
     * from a value query.
     */
    public class SingleSelectControlMapper extends SubFilterMapper {

        public boolean init(SubFilter filter, ExpressionEvaluator eval, AdhocFilterProcessor processor, SubFilterMapper cascadeFromMapper) throws Exception {
            super.init(filter, eval, processor, cascadeFromMapper);
            if (getFieldType().equals("java.lang.String")) {
                if (getOperator().getName().equals("equals") || getOperator().getName().equals("notEqual")) {
                    InputControlInfo valueControl = new InputControlInfo();
                    valueControl.setParameterName(processor.getNewParameterName(getFieldName(), eval));
                    valueControl.setParameterType(getFieldType());

                    // Casts the right-hand operand to Literal, so this mapper requires a plain
                    // literal on the right of the comparison.
                    Literal lit = (Literal) getOperator().getOperand(1);
                    valueControl.setDefaultValue(getDefaultValue(lit, getOperator().getName(), eval));

                    valueControl.setInputControlType("something");

                    // Without a data strategy the control gets no query text or language, and the
                    // control building code must cope with a null query.
                    if (processor.getStrategy() != null) {
                        AdhocDataStrategy strategy = processor.getStrategy();
                        // Requests all values (Integer.MAX_VALUE rows) and passes the cascade
                        // filter, so the choices can depend on another control.
                        Query valueQuery = strategy.getValueQuery(getFieldName(), Integer.MAX_VALUE, getCascadeFilter());
                        // When cascading, the parent mapper's control defaults are placed into the
                        // query parameters so the query text can be rendered now; this assumes
                        // cascadeFromMapper is non-null whenever a cascade filter is set.
                        if (getCascadeFilter() != null) {
                            for (InputControlInfo ici : cascadeFromMapper.getInputControlInfoList()) {
                                if (ici.getParameterName() != null) {
                                    valueQuery.getParameters().put(ici.getParameterName(), ici.getDefaultValue());
                                }
                            }
                        }
                        valueControl.setQueryText(strategy.getValueQueryText(valueQuery));
                        valueControl.setQueryLanguage(strategy.getQueryLanguage());
                    }

                    addInputControlInfo(valueControl);

                    InputControlInfo any = null;
                    if (createAnyControls) {
                        any = getAnyValueCheckbox(processor);
                        addInputControlInfo(any);
                    }

                    // The parameter is wrapped as a SubstitutionVariable carrying the original
                    // literal, unlike the plain Variable used by the other mappers.
                    SubstitutionVariable variable = new SubstitutionVariable(valueControl.getParameterName(), lit);
                    Operator newFilter = eval.getOperator(getOperator().getName(), new Expression[]{getOperator().getOperand(0), variable});

                    newFilter.setNot(getOperator().isNot());

                    if (createAnyControls) {
                        Variable anyVar = new Variable(any.getParameterName());
                        newFilter = eval.or(new Expression[]{newFilter, anyVar});
                    }

                    setParameterizedFilter(newFilter);

                    return true;
                }
            }
            // Non-string fields, and strings with other operators, are rejected here so later
            // mappers can try them.
            return false;
        }
    }

    /**
     * Maps "in" filters with a value list, and any-value filters on string or numeric fields, to
     * one multi-select control whose parameter holds a collection.
     */
    public class MultiSelectControlMapper extends SubFilterMapper {

        public boolean init(SubFilter filter, ExpressionEvaluator eval, AdhocFilterProcessor processor, SubFilterMapper cascadeFromMapper) throws Exception {
            super.init(filter, eval, processor, cascadeFromMapper);
            boolean fits = false;
            // The second operand must already be an ExpressionList; an "in" with a Range has been
            // taken earlier by RangeInputControlMapper.
            if (getOperator().getName().equals("in") && getOperator().getOperand(1) instanceof ExpressionList) {
                fits = true;
                // in (list...)
                //   list (already created component...)
            } else if (isAny() && (
                    eval.getObjectType((getFieldType())).equals(ObjectType.STRING) ||
                            (ObjectType.NUMERIC.getIncludedTypes().contains(eval.getObjectType(getFieldType()))))
                    ) {
                fits = true;
            }

            if (!fits) {
                return false;
            }

            InputControlInfo valueControl = new InputControlInfo();
            valueControl.setParameterName(processor.getNewParameterName(getFieldName(), eval));
            valueControl.setParameterType(getFieldType());

            // The default is always a List; it stays empty for any-value filters, so their control
            // starts with nothing selected.
            List<Object> defaultList = new ArrayList<Object>();
            if (!isAny()) {
                ExpressionList list = (ExpressionList) getOperator().getOperand(1);
                for (Expression e : list.getMembers()) {
                    defaultList.add(getDefaultValue(e, getOperator().getName(), eval));
                }
            }
            valueControl.setDefaultValue(defaultList);

            Map<String, String> resultMetadata = new HashMap<String, String>();
            // Counts distinct field values first to decide whether a query-backed list is
            // affordable.
            List<Object> values = processor.getStrategy().getSummaries(getFieldName(), processor.getTopicParameters(), new AggregateCreator.Function[]{AggregateCreator.Function.CountDistinct});
            int valueCount = ((Number) values.get(0)).intValue();
            ConfigurationObject slConfig = processor.getStrategy().getAdhocEngine().getSlConfig();
            // The limit is either the maximum available values or the maximum result-set rows,
            // depending on the semantic layer configuration flag.
            int maxValues = slConfig.isLimitMultiSelectWithMaxAvailableValues() ? slConfig.getMaxAvailableValues() : slConfig.getMaxResultSetRows();
            // Example: with a limit of 1000 and 1500 distinct values, no query is built and the
            // control gets a fixed value list; with 800 values a query-backed control is built
            // instead.
            if (valueCount <= maxValues) {
                AdhocDataStrategy strategy = processor.getStrategy();
                Query valueQuery = strategy.getValueQuery(getFieldName(), Integer.MAX_VALUE, getCascadeFilter());
                if (getCascadeFilter() != null) {
                    for (InputControlInfo ici : cascadeFromMapper.getInputControlInfoList()) {
                        if (ici.getParameterName() != null) {
                            valueQuery.getParameters().put(ici.getParameterName(), ici.getDefaultValue());
                        }
                    }
                }
                valueControl.setQueryText(strategy.getValueQueryText(valueQuery));
                valueControl.setQueryLanguage(strategy.getQueryLanguage());
            } else {
                // With too many values, a normal "in" filter offers only its current selections,
                // while an any-value filter offers the first maxValues field values.
                if (!isAny()) {
                    valueControl.setValueList(defaultList);
                } else {
                    valueControl.setValueList(processor.getStrategy().getFieldValues(getFieldName(), maxValues, null));
                }
            }

            addInputControlInfo(valueControl);

            InputControlInfo any = null;
            if (createAnyControls) {
                any = getAnyValueCheckbox(processor);
                addInputControlInfo(any);
            }

            // The whole list becomes one parameter, so the rebuilt operator is always "in",
            // whatever the original operator name was.
            Variable newRHS = new Variable(valueControl.getParameterName());
            Operator newFilter = eval.getOperator("in", new Expression[]{getOperator().getOperand(0), newRHS});

            newFilter.setNot(getOperator().isNot());

            if (createAnyControls) {
                Variable anyVar = new Variable(any.getParameterName());
                newFilter = eval.or(new Expression[]{newFilter, anyVar});
            }

            setParameterizedFilter(newFilter);

            // For any-value filters the right-hand side becomes a list of literals from
            // defaultList, which is empty here, and the operator name is forced to "in" so the
            // collection-control branch handles it.
            if (isAny()) {
                ExpressionList someList = eval.getExpressionFactory().getExpressionList();
                for (Object obj : defaultList) {
                    Literal lit = (Literal) eval.getLiteral(obj);
                    someList.addMember(lit);
                }
                setRHSOperand(someList);
                setParameterizedOperatorName("in");
            }

            return true;
        }
    }

    /**
     * Handles boolean fields only; getMapper tries it first, so boolean filters never reach the
     * other mappers.
     */
    public class BooleanControlMapper extends SubFilterMapper {

        public boolean init(SubFilter filter, ExpressionEvaluator eval, AdhocFilterProcessor processor, SubFilterMapper cascadeFromMapper) throws Exception {
            super.init(filter, eval, processor, cascadeFromMapper);
            if (!eval.getObjectType(getFieldType()).equals(ObjectType.BOOLEAN)) {
                return false;
            }

            InputControlInfo valueControl = new InputControlInfo();
            valueControl.setParameterName(processor.getNewParameterName(getFieldName(), eval));
            valueControl.setParameterType(getFieldType());

            // An any-value boolean filter is turned into "in (true, false)", which selects both
            // values as the default.
            if (isAny()) {
                ExpressionList someList = eval.getExpressionFactory().getExpressionList();
                someList.addMember(eval.getLiteral(true));
                someList.addMember(eval.getLiteral(false));
                setRHSOperand(someList);
                setParameterizedOperatorName("in");
            }

            // Read after the any-value rewrite above, so an any-value filter always takes the "in"
            // branch.
            String operatorName = getParameterizedOperatorName();
            if (operatorName.equals("equals") || operatorName.equals("notEqual")) {
                Expression param = new Variable(valueControl.getParameterName());
                Operator newFilter = eval.getOperator(operatorName, new Expression[]{getOperator().getOperand(0), param});
                newFilter.setNot(getOperator().isNot());
                setParameterizedFilter(newFilter);
                // For equals and notEqual the right-hand side must be a Literal holding a Boolean;
                // any other value type stops mapping with an exception naming its class.
                Literal rhs = (Literal) getRHSOperand();
                if (rhs.getValue() instanceof Boolean) {
                    valueControl.setDefaultValue(rhs.getValue());
                } else {
                    throw new Exception("Expected value of type Boolean but was: " + rhs.getValue().getClass());
                }
            } else if (operatorName.equals("in")) {
                Expression param = new Variable(valueControl.getParameterName());
                Operator newFilter = eval.getOperator("in", new Expression[]{getOperator().getOperand(0), param});
                newFilter.setNot(getOperator().isNot());
                setParameterizedFilter(newFilter);
                // Each list member's value is cast to Boolean, so a non-boolean member throws a
                // ClassCastException here.
                ExpressionList rhs = (ExpressionList) getRHSOperand();
                List<Boolean> defaultList = new ArrayList<Boolean>();
                for (Expression member : rhs.getMembers()) {
                    defaultList.add((Boolean) member.getValue());
                }
                valueControl.setDefaultValue(defaultList);
            }
            // The control is added even when the operator was neither equals, notEqual nor "in";
            // in that case it has no default value.
            addInputControlInfo(valueControl);

            return true;
        }
    }

    public SubFilterMapper getMapper(SubFilter filter, ExpressionEvaluator eval, AdhocFilterProcessor processor, SubFilterMapper cascadeFromMapper) throws Exception {
        // Each mapper is tried in turn; the first one that accepts the subfilter is returned, or null if none does.

        try {
            // The order is significant because the first accepting mapper wins: a String
            // "contains" is rejected by the boolean, range and single-select mappers, and by the
            // multi-select mapper unless it is an any-value filter, so it reaches the text mapper.
            SubFilterMapper mapper = new BooleanControlMapper();
            if (mapper.init(filter, eval, processor, cascadeFromMapper)) {
                return mapper;
            }
            mapper = new RangeInputControlMapper();
            if (mapper.init(filter, eval, processor, cascadeFromMapper)) {
                return mapper;
            }
            mapper = new SingleSelectControlMapper();
            if (mapper.init(filter, eval, processor, cascadeFromMapper)) {
                return mapper;
            }
            mapper = new MultiSelectControlMapper();
            if (mapper.init(filter, eval, processor, cascadeFromMapper)) {
                return mapper;
            }
            mapper = new SingleTextControlMapper();
            if (mapper.init(filter, eval, processor, cascadeFromMapper)) {
                return mapper;
            }
        } catch (Exception e) {
            // Any failure in a mapper's init is rethrown with the subfilter's text, so the caller
            // sees which filter failed.
            throw new Exception("exception mapping subfilter: " + filter, e);
        }

        // A null result means no mapper accepted the subfilter.
        return null;
    }

	/**
	 * Returns three maps in a fixed order: parameter name to JR parameter, parameter name to input
	 * control, and mapper to its parameter names (one name, or a start and end pair for ranges).
	 * Insertion order is kept for the first two because they are LinkedHashMaps.
	 */
	public static Map[] createParametersWithControls(ExecutionContext exContext, AdhocState state, AdhocDataStrategy dataStrategy, 
			InputControlBuilder icb, ExpressionEvaluator eval) throws Exception {
		// The mapper list comes from the initializer, which runs the mappers against the unified
		// state; the state must be an AdhocUnifiedState or the cast fails.
		AdhocFilterProcessor processor = new AdhocFilterProcessor(dataStrategy.getAdhocData(), dataStrategy, state);
		SubFilterMapperInitializer initter = new SubFilterMapperInitializer((AdhocUnifiedState) state, processor, eval);
		List<SubFilterMapper> sfMappers = initter.init();

		// Maps data class names to DataType objects; the lookup below uses the rewritten class
		// name, so date and timestamp fields must resolve under their range type names.
		Map icDataTypes = icb.createDataTypes();

		// Keyed by full field name, so if two mappers share a field, the last one's type is kept.
		Map fieldTypesMap = getFieldTypesMap(sfMappers);
		Map paramMap = new LinkedHashMap();
		Map<String, InputControl> inputControlsMap = new LinkedHashMap<String, InputControl>();
		Map rule2paramsMap = new HashMap();
		Map<String, Integer> usedFieldsMap = new HashMap<String, Integer>();
		/** This set is meant to store the fieldName that are ever being used once in SubFilters*/
		Set fieldsUsedOnce = new HashSet();
		/** This set is meant to store the fieldName that are ever being used many times in SubFilters*/
		Set fieldsUsedManyTimes = new HashSet();
		// Maps rule comparison names to label suffixes in the locale of the execution context; a
		// comparison missing from it is appended as the text "null".
		Map suffixMap = icb.createParamsLabelsSuffixMap(exContext);

		Map<String, AdhocField> fieldsMap = dataStrategy.getAdhocData().getFieldMap();
		String dataSourceUri = dataStrategy.getAdhocData().getDataSourceURI();
		
		// Flattens the report's own parameters to name and value, so the pick-list queries run
		// below can resolve them.
		Map reportParameters = new HashMap();
		for (Object entry : state.getReportParameters().entrySet()) {
			AdhocParameter param = (AdhocParameter)((Map.Entry)entry).getValue();
			reportParameters.put( param.getParameter().getName(), param.getValue() );
		}
		
	    // check if the field is ever being used more than once
    	for (SubFilterMapper sfMapper:sfMappers){
    		// Only the last dot-separated token of the field name is counted, so fields with equal
    		// trailing ids count as the same field.
    		String id = getIdFromFullId(sfMapper.getFieldName());
    		if (!sfMapper.getFilter().isEditable()) {
    			continue;
    		}
    		// Example for a field used three times: the first use adds it to fieldsUsedOnce, the
    		// second moves it to fieldsUsedManyTimes, and the third changes nothing, so it ends in
    		// fieldsUsedManyTimes.
    		if (!fieldsUsedOnce.contains(id)){
    			if (!fieldsUsedManyTimes.contains(id)){
            		// f1 - used once
    				fieldsUsedOnce.add(id);
    			}
    		}else{
    			// f1 - now used twice 
    			fieldsUsedOnce.remove(id);
        		// f1 - added to used more than once set
    			fieldsUsedManyTimes.add(id);
    		}
    	}
		
		log.debug("createParametersWithControls");
		
		// Non-editable filters get no parameters or controls and are left out of all three
		// returned maps.
		for (SubFilterMapper sfMapper : sfMappers) {
			if (!sfMapper.getFilter().isEditable()) {
				continue;
			}
			// Assumes every mapper's field exists in the data's field map; an absent field makes
			// aField null and fails on the next line.
			AdhocField aField = fieldsMap.get(sfMapper.getFieldName());
			String fieldName = getIdFromFullId(aField.getName());
			String fieldLabel = aField.getProperty("adhoc.display");
			String origClassName = (String)fieldTypesMap.get(aField.getName());
			String className = origClassName;
			// Date and timestamp fields get range class names, so their parameters and controls
			// use the date range types instead of plain dates.
			if (ArrayUtils.contains(new String[]{"java.util.Date", "java.sql.Date"}, className)) {
				className = "net.sf.jasperreports.types.date.DateRange";
			} else if ("java.sql.Timestamp".equals(className)) {
				className = "net.sf.jasperreports.types.date.TimestampRange";
			}
			log.debug("Field: " + fieldName + ", class: " + className);
			
			List<SubFilterInputControlGenerator.InputControlInfo> iciList = sfMapper.getInputControlInfoList();
						
			List defValues = new ArrayList();

			// Turns the field's object type into a rule type name, such as "string", "number",
			// "date", "time" or "boolean", which picks the branches below.
			String ruleType = RuleType.objectType2RuleType(icb.getObjectTypeMapper().getObjectType((sfMapper.getFieldType())));
						
			// get operation name, not        
			String opName = sfMapper.getParameterizedOperatorName();
			// The negation flag changes the comparison suffix of the label, except for notEqual,
			// which always asks for the negated form.
			boolean isNot = sfMapper.isNot();

			// Check if the field name is unique or not. If unique (singular or used more than once) then use field name 
			// else create a unique parameter name in case of duplication. ex: cityName, cityName_2
			String paramName = icb.getParameterName(fieldName, usedFieldsMap, fieldsMap.keySet(), eval.getExistingFieldVariableNames());
		
			// create label in format: field display + ' '	+ InputControlQual[ruleComparison]
				StringBuffer paramLabel = new StringBuffer();
				// Check if the field name is unique or not. If unique then use field display else create a unique label 
				// depending on the uniqueness; if even it is allowerd/not restricted to be used more than once by the user
				if(fieldsUsedOnce.contains(fieldName)){
					// it's unique 
					paramLabel.append(fieldLabel);
				}else{
					// it's not unique so generate a unique label by appending some index
					paramLabel.append(icb.getInputControlLabel(usedFieldsMap, fieldName, fieldLabel, "")); 
				}

				// An unsupported field class stops the whole build with an
				// IllegalArgumentException rather than skipping the filter.
				DataType dType = (DataType)icDataTypes.get(className);
				if (dType == null) {
					throw new IllegalArgumentException("Data type \"" + className + "\" not supported.");
				}
				// in is used only for "multiple picker" cases and betweenDates is used in case of 
				// date/time jiveui wild card and Across Now/dynamic list options. All others are for "single control" cases
				if (!opName.equals("in") && !opName.equals("betweenDates")) {
					// Every single-value case takes the first InputControlInfo's default; only the
					// label suffix differs between these branches, and equals on a boolean gets no
					// suffix.
					if (opName.equals("notEqual")) {
						// "notEqual" rule - no need to care about "not" state
						String ruleComparison = Comparison.getComparison(sfMapper.getParameterizedOperatorName(), ruleType, true);
						paramLabel.append(' ').append(suffixMap.get(ruleComparison));
						log.debug("LABEL 4 = [" + paramLabel.toString() + "]");                                                
					} else if (!opName.equals("equals")) {
						// rules except equals and notEqual
						String ruleComparison = Comparison.getComparison(sfMapper.getParameterizedOperatorName(), ruleType, isNot);
						paramLabel.append(' ').append(suffixMap.get(ruleComparison));
						log.debug("LABEL 5 = [" + paramLabel.toString() + "]");                                                
					} else if (opName.equals("equals") && 
							(ruleType.equals("date") || ruleType.equals("time") || 
									ruleType.equals("number") || ruleType.equals("string"))
							){
						// ruletype is one of date, time, number or a string
						String ruleComparison = Comparison.getComparison(sfMapper.getParameterizedOperatorName(), ruleType, isNot);
						paramLabel.append(' ').append(suffixMap.get(ruleComparison));
						log.debug("LABEL 6 = [" + paramLabel.toString() + "]");                                                
					}
					// endsWith, notContains, etc
					defValues.add(iciList.get(0).getDefaultValue());
					// The value text is the default rendered for the parameter's class, used below
					// as the JR parameter's default expression.
					StringBuffer valueText = new StringBuffer();
					if (ruleType.equals("number") && className.equals("java.lang.Integer")) {
						// if wildcard list integer values not in range of 10^9 the create big integer parameter
						Object value = defValues.get(0);
						// Example: an Integer default of 1234567890 has ten characters and
						// switches the parameter to java.math.BigInteger, while -12345678 has nine
						// and stays Integer.
						if (value != null && value.toString().length() > 9) {
							className = "java.math.BigInteger";
						}
					}
					valueText.append(icb.createValueText(exContext, className, defValues.get(0), false));
					paramMap.put(paramName, icb.createJRParameter(paramName, className, valueText.toString()));
					// String equals and notEqual get a pick list when it is possible; other
					// single-value rules get a plain control.
					if (ruleType.equals("string") && (opName.equals("equals") || opName.equals("notEqual"))) {
						InputControlInfo ici = iciList.get(0);
						// Without a data source URI no query can run, so the control is built with
						// no query.
						if (dataSourceUri == null) {
							inputControlsMap.put(paramName, icb.createInputControl(exContext, paramName, paramLabel.toString(), (byte) 2, dType, null, null, null));
						} else {
							OrderedMap map = null;
							// While cascading the map stays null, which always leads to the
							// query-backed control below.
							if (sfMapper.getCascadeFilter() == null) {
								// only run queries if we are not cascading
								map = icb.runQuery(exContext, aField.getName(), dataSourceUri, 
										ici.getQueryText(), ici.getQueryLanguage(), reportParameters);
							}
							// If the query returns more rows than the configured maximum, a plain
							// control is used instead of a list that is too long.
							if (map != null && map.size() > icb.getSlConfig().getMaxAvailableValues()) {
								inputControlsMap.put(paramName, icb.createInputControl(exContext, paramName, paramLabel.toString(), (byte) 2, dType, null, null, null));
							} else {
								log.debug("CREATE QUERY paramLabel = " + paramLabel.toString());
								ResourceReference query = icb.createQuery(paramName, paramLabel.toString(), dataSourceUri, 
										ici.getQueryText(), ici.getQueryLanguage());
								inputControlsMap.put(paramName, icb.createInputControl(exContext, paramName, paramLabel.toString(), (byte) 4, dType, null, query, aField.getName()));
							}
						}
					} else if (ruleType.equals("boolean")) {
						inputControlsMap.put(paramName, icb.createInputControl(exContext, paramName, paramLabel.toString(), (byte) 1, dType, null, null, null));
					} else {
						inputControlsMap.put(paramName, icb.createInputControl(exContext, paramName, paramLabel.toString(), (byte) 2, dType, null, null, null));
					}
					// One parameter name per single-value rule.
					rule2paramsMap.put(sfMapper, new String[]{paramName});
				} else {// opName in/betweenDates
					// Collection rules carry an ExpressionList; range rules carry a Range, a
					// Variable or another operand, and so take the two-control path.
					Expression operand = sfMapper.getRHSOperand();
					if (operand instanceof ExpressionList) {
						// The first control's default is a List here because the multi-select and
						// boolean mappers store a List for "in" filters.
						defValues = (List) iciList.get(0).getDefaultValue();
						ExpressionBuilder expressionBuilder = icb.getExpressionBuilderFactory().getCollectionExpressionBuilder();
						String valueText = expressionBuilder.getExpression(defValues);

						// The parameter is declared as a java.util.Collection of the field class,
						// so the element type is kept for the parameter.
						String nestedClassName = className;
						className = "java.util.Collection";
						paramMap.put(paramName, icb.createJRParameter(paramName, className, nestedClassName, valueText));

						String ruleComparison = Comparison.getComparison(sfMapper.getParameterizedOperatorName(), ruleType, isNot);
						String controlLabel = paramLabel.append(' ').append(suffixMap.get(ruleComparison)).toString();
						log.debug("LABEL 3 = [" + controlLabel + "]");
                                                
						InputControlInfo ici = iciList.get(0);
						// Boolean lists get a fixed true/false value list; otherwise a missing
						// query text means the mapper fell back to a static value list.
						if (ruleType.equals("boolean")) {
							List<Boolean> valueList = Arrays.asList(new Boolean[]{Boolean.TRUE, Boolean.FALSE});
							inputControlsMap.put(paramName, icb.createInputControl(exContext, paramName, controlLabel, (byte) 10, dType, valueList, null, null));
						}	else if (ici.getQueryText() == null) {
							// The "values limited" message is appended so the user sees that the
							// list holds only part of the values.
							controlLabel = controlLabel + " " + icb.getMessages().getMessage("ADH_281_VALUES_LIMITED", null, LocaleContextHolder.getLocale());
							inputControlsMap.put(paramName, icb.createInputControl(exContext, paramName, controlLabel, (byte) 6, dType, ici.getValueList(), null, null));
						} else {
							// Unlike controlLabel, paramLabel here holds the label without the
							// "values limited" text, since this branch never adds it.
							ResourceReference query = icb.createQuery(paramName, paramLabel.toString(),	dataSourceUri, ici.getQueryText(), ici.getQueryLanguage());
							inputControlsMap.put(paramName, icb.createInputControl(exContext, paramName, controlLabel, (byte) 7, dType, null, query, aField.getName()));
						}
						rule2paramsMap.put(sfMapper, new String[]{paramName});
					} else {
						// must be rule InRange, all rules which start with point- point-In, point-notIn, point- point-Between, point-notBetween
						String[] names = new String[2];
						// Range rules need exactly two InputControlInfo entries, start first, as
						// RangeInputControlMapper adds them.
						String[] labels = new String[2];
						String[] valueTexts = new String[2];
						names[0] = iciList.get(0).getParameterName();
						names[1] = iciList.get(1).getParameterName();
						defValues.add(iciList.get(0).getDefaultValue());
						defValues.add(iciList.get(1).getDefaultValue());

						// Rule types other than number, date and time leave both labels null.
						if (ruleType.equals("number")) {
							// ex: [Book Price] greater than[start] and less than[finish]
							// if isNot then [Book Price] not in-between[start] and [Book Price] not in-between[finish]
							labels[0] = new StringBuffer().append(paramLabel).append(' ').append(isNot ? suffixMap.get("isNotBetween") : suffixMap.get("isBetween")).toString();
							labels[1] = new StringBuffer().append(isNot ? suffixMap.get("isNotBetweenAnd") : suffixMap.get("isBetweenAnd")).toString();
							log.debug("NUM LABEL : [" + labels[0] + "], [" + labels[1] + "]");
						} else if (ruleType.equals("date") || ruleType.equals("time")) {
							// ex: [Book +Data+] starts+ between[start-value] and [finish-value]
							// if isNot then [Book +Data+] starts+ not-between[start-value] and [Book +Data+] starts+ not-between[finish-value]
							labels[0] = new StringBuffer().append(paramLabel).append(' ').append(isNot ? suffixMap.get("isNotBetween") : suffixMap.get("isBetween")).toString();
							// For dates the second label is the "ends" suffix alone, while numbers
							// use the between-and suffix that depends on the negation flag.
							labels[1] = new StringBuffer().append(suffixMap.get("ends")).toString();
							log.debug("DATE LABEL : [" + labels[0] + "], [" + labels[1] + "]");
						}
						// The start value text is built with the flag set to true and the end with
						// it set to false, so the two bounds are rendered differently.
						valueTexts[0] = icb.createValueText(exContext, className, defValues.get(0), true);
						valueTexts[1] = icb.createValueText(exContext, className, defValues.get(1), false);
						// Both bounds get the same class, data type and control code, each under
						// its own generated name.
						for (int i = 0; i < names.length; i++) {
							paramMap.put(names[i], icb.createJRParameter(names[i], className, valueTexts[i]));
							inputControlsMap.put(names[i], icb.createInputControl(exContext, names[i], labels[i], (byte) 2, dType, null, null, null));
						}
						// The pair of names is stored in start, end order so callers can match
						// them to the range bounds.
						rule2paramsMap.put(sfMapper, names);
						paramName = icb.getParameterName(fieldName, usedFieldsMap, fieldsMap.keySet(), eval.getExistingFieldVariableNames());
					}
				}
		}
		// Callers must read the array by position: index 0 holds parameters, 1 holds controls and
		// 2 holds the mapper-to-names map.
		return new Map[]{paramMap, inputControlsMap, rule2paramsMap};
	}
	
	
	/**
     * Generate input control labels
     */
    public static Map<String, String> resolveAdhocFilterICLabels(ExecutionContext exContext, AdhocState state, AdhocDataStrategy dataStrategy, InputControlBuilder icb, ExpressionEvaluator evaluator)
            throws Exception{
        /** This set is meant to store the fieldName that are ever being used once in SubFilters*/
        Set fieldsUsedOnce = new HashSet();
        /** This set is meant to store the fieldName that are ever being used many times in SubFilters*/
        Set fieldsUsedManyTimes = new HashSet();
        // Runs the mappers and fills both usage sets the same way createParametersWithControls
        // does inline, so label uniqueness agrees between the two methods.
        List<SubFilterMapper> sfMappers = initSubFilterMapper(state, dataStrategy, evaluator, fieldsUsedOnce, fieldsUsedManyTimes);

        // Keys are the same parameter names createParametersWithControls would produce, because
        // getParameterName is called in the same order against a fresh usedFieldsMap.
        Map<String, String> inputControlLabelMap = new LinkedHashMap<String, String>();
        Map<String, Integer> usedFieldsMap = new HashMap<String, Integer>();
        Map suffixMap = icb.createParamsLabelsSuffixMap(exContext);

        Map<String, AdhocField> fieldsMap = dataStrategy.getAdhocData().getFieldMap();

        log.debug("resolveIAdhocFilterICLabels");
        
        // Mirrors the loop of createParametersWithControls but only builds labels; any change to
        // labelling or naming in one method must be made in the other as well.
        for (SubFilterMapper sfMapper : sfMappers) {
            if (!sfMapper.getFilter().isEditable()) {
                continue;
            }
            
            AdhocField aField = fieldsMap.get(sfMapper.getFieldName());
            String fieldName = getIdFromFullId(aField.getName());
            String fieldLabel = aField.getProperty("adhoc.display");
            List<SubFilterInputControlGenerator.InputControlInfo> iciList = sfMapper.getInputControlInfoList();
            String ruleType = RuleType.objectType2RuleType(icb.getObjectTypeMapper().getObjectType((sfMapper.getFieldType())));
            String opName = sfMapper.getParameterizedOperatorName();
            boolean isNot = sfMapper.isNot();
            // Called once per editable mapper, as in createParametersWithControls, so generated
            // names such as a numbered second use line up between the two methods.
            String paramName = icb.getParameterName(fieldName, usedFieldsMap, fieldsMap.keySet(), evaluator.getExistingFieldVariableNames());

            // create label in format: field display + ' '	+ InputControlQual[ruleComparison]
            StringBuffer paramLabel = new StringBuffer();
            // Check if the field name is unique or not. If unique then use field display else create a unique label
            // depending on the uniqueness; if even it is allowerd/not restricted to be used more than once by the user
            if(fieldsUsedOnce.contains(fieldName)){
                // it's unique
                paramLabel.append(fieldLabel);
                log.debug("LABEL 1 = [" + paramLabel.toString() + "]");
            }else{
                // it's not unique so generate a unique label by appending some index
                paramLabel.append(icb.getInputControlLabel(usedFieldsMap, fieldName, fieldLabel, ""));
                log.debug("LABEL 2 = [" + paramLabel.toString() + "]");
            }

            // in is used only for "multiple picker" cases and betweenDates is used in case of
            // date/time jiveui wild card and Across Now/dynamic list options. All others are for "single control" cases
            if (!opName.equals("in") && !opName.equals("betweenDates")) {
                if (opName.equals("notEqual")) {
                    // "notEqual" rule - no need to care about "not" state
                    String ruleComparison = Comparison.getComparison(sfMapper.getParameterizedOperatorName(), ruleType, true);
                    paramLabel.append(' ').append(suffixMap.get(ruleComparison));
                    log.debug("LABEL 4 = [" + paramLabel.toString() + "]");
                } else if (!opName.equals("equals")) {
                    // rules except equals and notEqual
                    String ruleComparison = Comparison.getComparison(sfMapper.getParameterizedOperatorName(), ruleType, isNot);
                    paramLabel.append(' ').append(suffixMap.get(ruleComparison));
                    log.debug("LABEL 5 = [" + paramLabel.toString() + "]");
                } else if (opName.equals("equals") &&
                        (ruleType.equals("date") || ruleType.equals("time") ||
                                ruleType.equals("number") || ruleType.equals("string"))
                        ){
                    // ruletype is one of date, time, number or a string
                    String ruleComparison = Comparison.getComparison(sfMapper.getParameterizedOperatorName(), ruleType, isNot);
                    paramLabel.append(' ').append(suffixMap.get(ruleComparison));
                    log.debug("LABEL 6 = [" + paramLabel.toString() + "]");
                }
                // endsWith, notContains, etc
                inputControlLabelMap.put(paramName, paramLabel.toString());
            } else {// opName in/betweenDates
                Expression operand = sfMapper.getRHSOperand();
                if (operand instanceof ExpressionList) {
                    // Unlike createParametersWithControls, this passes the mapper's in-range flag
                    // to the comparison lookup, so collection labels can differ between the two
                    // methods.
                    String ruleComparison = Comparison.getComparison(sfMapper.getParameterizedOperatorName(), ruleType, isNot, sfMapper.isInRange());
                    String controlLabel = paramLabel.append(' ').append(suffixMap.get(ruleComparison)).toString();
                    log.debug("CONTROL LABEL 3 = [" + controlLabel.toString() + "]");

                    InputControlInfo ici = iciList.get(0);
                    if (ruleType.equals("boolean")) {
                        inputControlLabelMap.put(paramName, controlLabel);
                    }	else if (ici.getQueryText() == null) {
                        // Only the label changes in each branch, apart from this one, which
                        // appends the "values limited" message when no value query exists.
                        controlLabel = controlLabel + " " + icb.getMessages().getMessage("ADH_281_VALUES_LIMITED", null, LocaleContextHolder.getLocale());
                        inputControlLabelMap.put(paramName, controlLabel);
                    } else {
                        inputControlLabelMap.put(paramName, controlLabel);
                    }
                } else {
                    // must be rule InRange, all rules which start with point- point-In, point-notIn, point- point-Between, point-notBetween
                    String[] names = new String[2];
                    String[] labels = new String[2];

                    // Range rules map the start and end parameter names to the two labels, and
                    // these names come from the mapper, not from getParameterName.
                    names[0] = iciList.get(0).getParameterName();
                    names[1] = iciList.get(1).getParameterName();

                    if (ruleType.equals("number")) {
                        // ex: [Book Price] greater than[start] and less than[finish]
                        // if isNot then [Book Price] not in-between[start] and [Book Price] not in-between[finish]
                        labels[0] = new StringBuffer().append(paramLabel).append(' ').append(isNot ? suffixMap.get("isNotBetween") : suffixMap.get("isBetween")).toString();
                        labels[1] = new StringBuffer().append(isNot ? suffixMap.get("isNotBetweenAnd") : suffixMap.get("isBetweenAnd")).toString();
                        log.debug("NUM LABEL : [" + labels[0] + "], [" + labels[1] + "]");
                    } else if (ruleType.equals("date") || ruleType.equals("time")) {
                        // ex: [Book +Data+] starts+ between[start-value] and [finish-value]
                        // if isNot then [Book +Data+] starts+ not-between[start-value] and [Book +Data+] starts+ not-between[finish-value]
                        labels[0] = new StringBuffer().append(paramLabel).append(' ').append(isNot ? suffixMap.get("isNotBetween") : suffixMap.get("isBetween")).toString();
                        labels[1] = new StringBuffer().append(suffixMap.get("ends")).toString();
                        log.debug("DATE LABEL : [" + labels[0] + "], [" + labels[1] + "]");
                    }
                    // Both bound names are entered; a label stays null for rule types other than
                    // number, date and time.
                    for (int i = 0; i < names.length; i++) {
                        inputControlLabelMap.put(names[i], labels[i]);

                    }
                    paramName = icb.getParameterName(fieldName, usedFieldsMap, fieldsMap.keySet(), evaluator.getExistingFieldVariableNames());
                }
            }
        }
        // Returns the labels in the order the filters were processed.
        return inputControlLabelMap;
    }

    /**
     * Builds the mappers for a state and fills the caller's two sets: ids used by exactly one
     * editable filter end in fieldsUsedOnce, and ids used by more than one end in
     * fieldsUsedManyTimes.
     */
    private static List<SubFilterMapper> initSubFilterMapper(AdhocState state, AdhocDataStrategy dataStrategy, ExpressionEvaluator evaluator, Set fieldsUsedOnce, Set fieldsUsedManyTimes) throws Exception {
        AdhocFilterProcessor processor = new AdhocFilterProcessor(dataStrategy.getAdhocData(), dataStrategy, state);
        SubFilterMapperInitializer initter = new SubFilterMapperInitializer((AdhocUnifiedState) state, processor, evaluator);
        List<SubFilterMapper> sfMappers = initter.init();

        // The sets are compared by the last token of the field name, the same id the label code
        // looks up.
        for (SubFilterMapper sfMapper:sfMappers){
            String id = getIdFromFullId(sfMapper.getFieldName());
            if (!sfMapper.getFilter().isEditable()) {
                continue;
            }
            if (!fieldsUsedOnce.contains(id)){
                if (!fieldsUsedManyTimes.contains(id)){
                    // f1 - used once
                    fieldsUsedOnce.add(id);
                }
            }else{
                // f1 - now used twice
                fieldsUsedOnce.remove(id);
                // f1 - added to used more than once set
                fieldsUsedManyTimes.add(id);
            }
        }
        return sfMappers;
    }

    /**
     * Maps each mapper's full field name to its declared type name.
     */
    private static Map<String, String> getFieldTypesMap(List<SubFilterMapper> sfMappers) {
        Map<String, String> map = new HashMap<String, String>();
        for (SubFilterMapper sfMapper : sfMappers) {
            map.put(sfMapper.getFieldName(), sfMapper.getFieldType());
        }
        return map;
    }

    /**
     * <p>Get simple id from full one.</p>
     */
    private static String getIdFromFullId(String fullId){
        // Example: "orders.customer.city" gives "city", and a name with no dot comes back whole.
        String [] fullIdTokens = fullId.split("\\.");
        return fullIdTokens[fullIdTokens.length-1];
    }

    /**
     * Follows wrapping strategies through getWrappedStrategy until it finds a
     * CommonDomainDataStrategy, and returns null when the chain ends at any other strategy type.
     */
    private static CommonDomainDataStrategy getCommonDomainDataStrategy(AdhocDataStrategy dataStrategy){
        if(dataStrategy instanceof CommonDomainDataStrategy){
            return (CommonDomainDataStrategy)dataStrategy;
        }
        else if(dataStrategy instanceof BaseWrappingDataStrategy){
            return getCommonDomainDataStrategy(((BaseWrappingDataStrategy)dataStrategy).getWrappedStrategy());
        }
        else {
            return null;
        }
    }
}
