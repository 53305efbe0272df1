/*
 * Validates an ad hoc query against its metadata and collects every problem found as an error code
 * with arguments, instead of stopping at the first one. validate calls isValid, which checks sort
 * fields, measures, groups and filters in that order, and then throws QueryValidationException if
 * any error was recorded. Field names resolve through the metadata field map first and then
 * through findField. The checks recurse from dimensions into levels, from calculated fields into
 * their parsed expressions, and from those expressions into every variable they reference.
 * Aggregate checks compare a field's aggregate function with the names the expression validator
 * allows for that field's expression.
 */
package com.brirenex.ji.adhoc.query;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionValidator;
import com.brirenex.commons.dataset.expr.FieldException;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.OperatorDefinition;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.QueryValidationException;
import com.brirenex.jasperserver.api.common.domain.ValidationError;
import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorImpl;
import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorsImpl;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.adapter.AggregatedAdhocQueryField;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;
import com.brirenex.ji.adhoc_engine.query.util.SkipMDXVariablePredicate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.MessageSource;

/**
 * Generic over the query type; subclasses can change the rules by overriding isValid or the
 * protected hooks, while one errors set is passed down through every check and collects all
 * results.
 */
public abstract class BaseAdhocQueryValidator<Q extends AbstractQuery> implements AdhocQueryValidator<Q> {

	// ------------------------------------------------------------------------
	// class storage
	// ------------------------------------------------------------------------
	
	/**
	 * Logger 
	 */
	protected static Logger log = LogManager.getLogger(AdhocQueryValidator.class);

	// ------------------------------------------------------------------------
	// instance storage
	// ------------------------------------------------------------------------
	
	private MessageSource messageSource;
	
	// ------------------------------------------------------------------------
	// setters/getters
	// ------------------------------------------------------------------------	
	
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	// ------------------------------------------------------------------------
	// methods
	// ------------------------------------------------------------------------	
	
	@Override
	public void validate(final Q lQuery, final AdhocMetadata metadata) {
		// LinkedHashSet keeps errors in the order the checks find them and drops any error equal,
		// by its own equals, to one already recorded.
		final Set<ValidationError> errors = new LinkedHashSet<ValidationError>();
		isValid(lQuery, metadata, errors);
		// An empty set means the query passed, and the method returns normally.
		if (!errors.isEmpty()) {
			// Copied into a list so the exception carries the errors in the order they were found.
			throw new QueryValidationException(new ValidationErrorsImpl(new ArrayList<ValidationError>(errors)));
		}
	}	
	
	/**
	 * None of the four checks stops the others, so one bad query can report errors from sorting,
	 * measures, groups and filters at the same time.
	 */
	protected void isValid(final Q lQuery, final AdhocMetadata metadata, Set<ValidationError> errors) {
		
		if (log.isDebugEnabled()) {
			log.debug("validate " + lQuery.getClass().getSimpleName());
		}
		
		validateSortFields(lQuery, metadata, errors);
		validateMeasures(lQuery, metadata, errors);
		validateGroups(lQuery, metadata, errors);
		validateFilters(lQuery, metadata, errors);
	}
	
	private void validateSortFields(final Q lQuery, final AdhocMetadata metadata, Set<ValidationError> errors) {
		
		if (log.isDebugEnabled()) {
			log.debug("validate sortFields");
		}
		
		List<AdhocTableSortField> sortFields = lQuery.getSortFields();
		
		// A null or empty sort list has nothing to check and adds no error.
		if (sortFields != null) {
			int sortFieldCount = sortFields.size();
			if (sortFieldCount > 0) {
				// Positions are 1-based for messages; for example, the second of three sort fields
				// is reported with 2 and 3.
				int sortFieldNumber = 0;
				for (AdhocTableSortField sortF : sortFields) {
					sortFieldNumber++;
					String fieldName = sortF.getFieldName();
					String measureName = sortF.getMeasure();
					// An entry with neither a field name nor a measure name gets only the position
					// error, and the other checks are skipped for it.
					if ((fieldName == null || fieldName.length() <= 0) 
							&& (measureName == null || measureName.length() <= 0)) {
						addQueryValidationException("sort.field.has.bad.field.or.measure.name", errors, sortFieldNumber, sortFieldCount);
					} else {
						// Only a negative index is rejected; a null index means none was given,
						// and 0 passes.
						if (sortF.getMeasureIndex() != null) {
							int measureIndex = sortF.getMeasureIndex();
							if (measureIndex < 0) { 
								addQueryValidationException("sort.field.has.bad.measure.index", errors, fieldName, measureIndex);
							}
						}
						// The field name, with its optional sort expression, is tried first; the
						// measure name is tried only if no field name was given or it did not
						// resolve. For example, an unknown field "x" with no measure gives both
						// field.is.not.found(x) and field.or.measure.is.not.found(x, null).
						boolean validBaseFieldName = false;
						if (fieldName != null && fieldName.length() > 0) {
							validBaseFieldName = validateSingleBaseFieldNameAndExpression(lQuery, fieldName, sortF.getExpression(), metadata, errors);
						}
						if (!validBaseFieldName 
								&& measureName != null) {
							validBaseFieldName = validateSingleBaseFieldName(measureName, metadata, errors);
						}
						if (!validBaseFieldName) {
							addQueryValidationException("field.or.measure.is.not.found", errors, fieldName, measureName);
						}
					}
				}
			}
		}
		
	}
	
	private void validateMeasures(final Q lQuery, final AdhocMetadata metadata, Set<ValidationError> errors) {

		if (log.isDebugEnabled()) {
			log.debug("validate measures");
		}

		List<AdhocField> measures = lQuery.getMeasures();
		// Computed once before the loop, and every measure's time balance check uses this count of
		// distinct date or timestamp field names.
		int dateTimeFieldCount = getCountDateTimeField(lQuery, metadata);
		
		if (measures != null) {
			int measuresCount = lQuery.getMeasures().size();
			if (measuresCount > 0) {
				int measureNumber = 0;
				metadata.getFieldExpressionEvaluator().getExpressionFactory();
				for (AdhocField measure : measures) {
					measureNumber++;
					// Each measure is checked in list order with its 1-based position and the
					// total count, for use in messages.
					this.validateSingleMeasure(lQuery, measure, measureNumber, measuresCount, metadata, errors);
				}
				
				// Time balance checks run after all measures have been validated
				for (AdhocField measure : measures) {
					// Each measure is compared against the same query-wide date field count
					// computed above.
					validateTimeBalanceSummary(measure, dateTimeFieldCount, errors);
				}
			}
		}
	}
	
	private void validateGroups(final Q lQuery, final AdhocMetadata metadata, Set<ValidationError> errors) {

		if (log.isDebugEnabled()) {
			log.debug("validate groups");
		}

		List<AdhocGroup> groups = lQuery.getGroups();
		
		// A null or empty group list adds no error.
		if (groups != null && !groups.isEmpty()) {
			for (AdhocGroup group : groups) {
				this.validateGroup(lQuery, group, metadata, errors);
			}
		}
	}	
	
	private void validateGroup(final Q lQuery, AdhocGroup group, final AdhocMetadata metadata, Set<ValidationError> errors) {

		if (log.isDebugEnabled()) {
			log.debug("validateSingleGroup");
		}
		
		// Group fields get the same structural checks as other fields before the group-specific
		// rule below.
		this.validateFiled(lQuery, group.getField(), metadata, errors);
		
		// A group field that has both an expression and the aggregate flag is rejected; the
		// message carries the field ID with the runtime prefix removed, plus the expression.
		if (group.getField().getExpression() != null && group.getField().isAggregate()) {
			this.addQueryValidationException("query.distinctfields.and.groupBy.not.allowed.for.calcfield.with.aggregate", errors, this.getAdhocFieldID(group.getField()), group.getField().getExpression());
		}
	}

	private void validateFiled(final Q lQuery, AdhocField field, final AdhocMetadata metadata, Set<ValidationError> errors) {

		if (log.isDebugEnabled()) {
			log.debug("validateSingleDimension");
		}
		// For OLAP metadata this returns before any dimension, level or base field check, so those
		// checks apply only to other metadata.
		if (metadata instanceof AdhocOLAPMetadata) return; //no more validation needed
		// A dimension recurses into each of its levels; a level resolves its own name in metadata
		// and recurses on the field found; any other field gets the base field checks.
		if (field instanceof AdhocDimension) {
			List<AdhocLevel> levels = ((AdhocDimension) field).getLevels();
			if (levels != null && !levels.isEmpty()) {
				for (AdhocLevel level : levels) {
					validateFiled(lQuery, level, metadata, errors);																
				}
			}
		} else if (field instanceof AdhocLevel) {
			// If the level name does not resolve to an AdhocField, this branch adds no error for
			// the level.
			Field metadataField = this.findSingleBaseFieldName(field.getName(), metadata);
			if (metadataField instanceof AdhocField) {
				validateFiled(lQuery, (AdhocField) metadataField, metadata, errors);
			}
		} else {
			this.validateSingleBaseField(lQuery, field, metadata, errors);
		}
	}
	
	/**
	 * Get the count of unique datefields in query
	 * 
	 * @param lQuery
	 * @param metadata
	 * @return
	 */
	private int getCountDateTimeField(final Q lQuery, final AdhocMetadata metadata) {
		Set<String> dateFields = new HashSet<String>();
		for (Field f : lQuery.getFieldList(metadata, false)) {
			// Aggregated query fields are left out of the count unless the query is multi-level or
			// flat; all other fields of date or timestamp type are counted.
			if (!(f instanceof AggregatedAdhocQueryField && !(lQuery instanceof AdhocMultiLevelQuery) && !(lQuery instanceof AdhocFlatQuery))) {
				if (TypeUtil.isDateType(f.getType()) || TypeUtil.isTimestampType(f.getType())) {
					// Names go into a set, so a date field that appears twice in the query counts
					// once.
					dateFields.add(f.getName());
				}
			}
		}
		return dateFields.size();
	}
	
	/**
	 * Validate specifically for Time Balance Summary
	 * 
	 * @param measure
	 * @param dateTimeCount <- count of unique datefields in query
	 */
	private void validateTimeBalanceSummary(final AdhocField measure, int dateTimeFieldCount, Set<ValidationError> errors) {		
		// The ID is computed once with the runtime prefix removed and reused in each error below.
		final String measureId = getAdhocFieldID(measure);		
		// Validate for not allowed aggregate functions
		if (measure.getAggregateFirstLevelFunction() != null && 
				!measure.getAggregateFirstLevelFunction().equals("TimeBalanceDefault") &&
				!measure.getAggregateFirstLevelFunction().equals("TimeBalanceFirst") && !measure.getAggregateFirstLevelFunction().equals("TimeBalanceLast")) {
			// Any non-null first-level function other than TimeBalanceDefault, TimeBalanceFirst or
			// TimeBalanceLast is reported.
			addQueryValidationException("query.timebalance.invalid.aggregate.function", errors, measureId);
		}
		
		// Every non-null function except TimeBalanceDefault needs exactly one distinct date field
		// in the query: a count of 0 gives no.datefield, 2 or more gives multiple.datefield, and 1
		// passes.
		if (measure.getAggregateFirstLevelFunction() != null && !measure.getAggregateFirstLevelFunction().equals("TimeBalanceDefault")) {
			// Validate for available field of type "date" in query
			if (dateTimeFieldCount == 0) {
				addQueryValidationException("query.timebalance.no.datefield", errors, measureId);
			} 			
			
			// Validate for > 1 timestamp/date fields in query
			else if (dateTimeFieldCount > 1) {
				addQueryValidationException("query.timebalance.multiple.datefield", errors, measureId);
			}
		}
		// Validate for type other than Number or not TimeBalanceDefault is applied
		try {
			// The measure type is loaded by class name and must be a Number subtype, such as
			// java.lang.Integer; any failure to load it goes to the catch below.
			if (!(Number.class.isAssignableFrom(Class.forName(measure.getType()))) &&
					measure.getAggregateFirstLevelFunction() != null && !measure.getAggregateFirstLevelFunction().equals("TimeBalanceDefault")) {
				addQueryValidationException("query.timebalance.cannot.be.applied", errors, measureId, measure.getType());
			}
		} catch (Exception e) {
			// Here the only argument is the exception message, not the measure ID.
			addQueryValidationException("query.timebalance.cannot.be.applied", errors, e.getMessage());
		}
	}			
	
	private void validateFilters(final Q lQuery, final AdhocMetadata metadata, Set<ValidationError> errors) {

		if (log.isDebugEnabled()) {
			log.debug("validateFilters");
		}

		// Filters are not checked for OLAP metadata.
		if (metadata.isOLAP()) {
			return;
		}

		try {
			// All filters are checked once as a single combined expression, with function argument
			// checks skipped.
			OptimizedQueryFilter opFilter = lQuery.getOptimizedFilter();
			if (opFilter != null && opFilter.getAllFiltersExpression() != null) {
				this.validateSingleParsedExpressionWithoutArgValidation(lQuery, opFilter.getAllFiltersExpression(), metadata, errors);
			}
			} catch (Exception e) {
				addQueryValidationException("filter.validation.error", errors, e.getMessage());
			}		
	}
	
	/**
	 * Checks that query's parameter names does not collide with any of the metadata field names
	 * 
	 * @param lQuery
	 * @param metadata
	 * @param errors
	 */
	private void validateParameters(final Q lQuery, final AdhocMetadata metadata, Set<ValidationError> errors) {
		Set<String> queryParams = new HashSet<String>();
		OptimizedQueryFilter opFilter = lQuery.getOptimizedFilter();
		if (opFilter != null && opFilter.getAllFiltersExpression() != null) {
			// These are the variables of the combined filter expression, minus those that
			// SkipMDXVariablePredicate rejects.
			Set<Variable> filterFieldVariables = ExpressionEvaluator.getVariables(opFilter.getAllFiltersExpression());
			filterFieldVariables = Sets.filter(filterFieldVariables,
					(Predicate<? super Variable>) new SkipMDXVariablePredicate());			
			for (Variable v : filterFieldVariables) {
				Map<String, Object> parameters = lQuery.getParameters();
				// A variable counts as a query parameter only if its full name is a key of the
				// query's parameter map.
				if (parameters != null && parameters.containsKey(v.getFullName())) {
					queryParams.add(v.getFullName());
				}
			}
		}

		// Guava's Sets.filter returns a live view, so the metadata lookup runs when isEmpty and
		// the list copy below iterate it.
		Set<String> metadataFieldNamesCollisionParams = Sets.filter(queryParams, new Predicate<String>() {
			@Override
			public boolean apply(String paramName) {
				return metadata.findField(paramName) != null;
			}
		});
		
		if (!metadataFieldNamesCollisionParams.isEmpty()) {
			// One error is recorded for all colliding names together, with the names passed as a
			// single list argument.
			this.addQueryValidationException(
					"query.parameter.name.metadata.field.collision", errors,
					new ArrayList<String>(metadataFieldNamesCollisionParams));
		}
	}

	protected boolean validateSingleBaseField(final Q lQuery, AdhocField field, final AdhocMetadata metadata, Set<ValidationError> errors) {

		if (log.isDebugEnabled()) {
			log.debug("validateSingleBaseField");
		}
		
		// The result is based on the size of the set, so a repeated error that the set drops
		// counts as no new error. For example, a size of 3 before and 3 after returns true.
		int initialCount = errors.size();
		this.validateSingleGenericBaseField(field, metadata, errors);
		this.validateSingleCalcBaseField(lQuery, field, metadata, errors);
		this.validateSingleBaseFieldWithAggregate(field, metadata, errors);
		// The filter parameters are checked again for each base field validated.
		this.validateParameters(lQuery, metadata, errors);		
		return (initialCount >= errors.size());		
	}


	protected void validateSingleMeasure(final Q lQuery, AdhocField measure, int measureNumber, int measuresCount, final AdhocMetadata metadata, Set<ValidationError> errors) {
		
		if (log.isDebugEnabled()) {
			log.debug("validateSingleMeasure");
		}

		// Each measure must be found by exact name first among the metadata measures and then,
		// failing that, among all metadata fields; only a measure that is found gets the base
		// field checks.
		String measureFieldName = measure.getName();
		if (measureFieldName == null || measureFieldName.length() <= 0) {
			// An empty or null name is reported with its position, such as 1 of 2, because there
			// is no name to show.
			this.addQueryValidationException("measure.has.bad.name", errors, measureNumber, measuresCount);
		} else {						
			boolean found = false;
			List<AdhocField> measures = metadata.getMeasures();
			for (AdhocField f : measures) {
				if (f.getName().equals(measureFieldName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				List<AdhocField> fields = metadata.getFieldList();
				for (AdhocField f : fields) {
					if (f.getName().equals(measureFieldName)) {
						found = true;
						break;
					}
				}
			}			
			if (!found) {
				this.addQueryValidationException("measure.is.not.found", errors, this.getAdhocFieldID(measure));
			} else {
				this.validateSingleBaseField(lQuery, measure, metadata, errors);
			}
		}
	}

	private boolean validateSingleGenericBaseField(AdhocField field, final AdhocMetadata metadata, Set<ValidationError> errors) {
		
		if (log.isDebugEnabled()) {
			log.debug("validateSingleGenericBaseField");
		}
		
		// A true result means only that a name was present; if the name did not resolve, the
		// lookup adds field.is.not.found but this still returns true.
		String fieldName = field.getName();
		if (fieldName != null && fieldName.length() > 0) {
			this.validateSingleBaseFieldName(fieldName, metadata, errors);
			return true;
		} else {
			this.addQueryValidationException("field.name.is.null", errors);
			return false;
		}				
	}
	
	protected boolean validateSingleBaseFieldName(String fieldName, final AdhocMetadata metadata, Set<ValidationError> errors) {
		
		if (log.isDebugEnabled()) {
			log.debug("validateSingleBaseFieldName");
		}
		
		Field lookup = this.findSingleBaseFieldName(fieldName, metadata);
		// The literal name "Measures" is accepted even when it has no metadata entry.
		if (lookup == null && !fieldName.equals("Measures")) {
			this.addQueryValidationException("field.is.not.found", errors, fieldName);
			return false;				
		}
		return true;
	}
	
	/**
	 * Resolves the name; when a sort expression is given and the name resolves to an AdhocField, a
	 * copy carrying that expression goes through the calculated field checks. Returns true once
	 * the name resolves, whatever those checks record.
	 */
	protected boolean validateSingleBaseFieldNameAndExpression(final Q lQuery, String fieldName, String expression, final AdhocMetadata metadata, Set<ValidationError> errors) {
		
		Field lookup = this.findSingleBaseFieldName(fieldName, metadata);
		if (lookup == null && !fieldName.equals("Measures")) {
			this.addQueryValidationException("field.is.not.found", errors, fieldName);
			return false;
		}
		
		if (expression != null && lookup instanceof AdhocField) {
			AdhocQueryField adhocQueryField = new AdhocQueryField((AdhocField)lookup);
			adhocQueryField.setExpression(expression);
			this.validateSingleCalcBaseField(lQuery, adhocQueryField, metadata, errors);
		}
		
		return true;
	}	
	
	private Field findSingleBaseFieldName(String fieldName, final AdhocMetadata metadata) {
		// An exact key in the field map wins; metadata.findField is the fallback.
		Field lookup = (Field) metadata.getFieldMap().get(fieldName);
		if (lookup == null) {
			lookup = metadata.findField(fieldName);				
		}
		return lookup;
	}
	
	private void validateSingleCalcBaseField(final Q lQuery, AdhocField field, final AdhocMetadata metadata, Set<ValidationError> errors) {
		
		if (log.isDebugEnabled()) {
			log.debug("validateSingleCalcBaseField");
		}
		
		// Only calculated fields are checked here, and only when they have a name.
		if (field.isCalculated()) {
			ExpressionEvaluator evaluator = metadata.getFieldExpressionEvaluator();
			metadata.getFieldExpressionEvaluator().getExpressionFactory();
			if (this.validateSingleGenericBaseField(field, metadata, errors)) {
				String calcFieldName = field.getName();					
				
				// The field map alone is used here, with no findField fallback, so a name that
				// only findField can resolve is reported as calc.field.is.not.found.
				AdhocField lookup = metadata.getFieldMap().get(calcFieldName);
				if (lookup == null) {
					this.addQueryValidationException("calc.field.is.not.found", errors, calcFieldName);
				}
				
				String expression = field.getExpression();
				Expression parsedExpression = null;
				
				if (expression != null && expression.length() > 0) {
					try {
						// A parse error or a null result is recorded, and parsedExpression stays
						// null, so the next call checks nothing for this field.
						parsedExpression = evaluator.parseExpression(expression);
						if (parsedExpression == null) {
							this.addQueryValidationException("calc.field.expression.is.null", errors, calcFieldName, expression);
						}
					} catch (DomELParsingException e) {
						this.addQueryValidationException("calc.field.expression.parse.error", errors, calcFieldName, expression, e.getMessage());
					}					
				}
				
				// Function argument checks are skipped when the query asks for that; references
				// are still checked.
				this.validateSingleParsedExpression(field, lQuery, parsedExpression, metadata, errors, lQuery.isSkipExpressionArgValidation());
			}
		}
	}

	private void validateSingleBaseFieldWithAggregate(AdhocField field, final AdhocMetadata metadata, Set<ValidationError> errors) {
		
		if (log.isDebugEnabled()) {
			log.debug("validateSingleBaseFieldWithAggregate");
		}
		
		// Only named aggregate fields are checked: the Custom function validates the field's own
		// aggregate expression, and any other function is matched against the allowed names.
		if (this.validateSingleGenericBaseField(field, metadata, errors)) {
			if (field.isAggregate()) {
				// the right way to get the presence of an aggregate on calc fields
				if (AggregateCreator.Function.Custom.name().equals(field.getAggregateFunction())) {
					checkExpression(field, metadata, errors);
				} else {
					this.checkAggregateFunction(field, metadata, errors);
				}
			}
		}
	}

	private void checkAggregateFunction(AdhocField adhocField, final AdhocMetadata metadata, Set<ValidationError> errors) {		
		ExpressionEvaluator evaluator = metadata.getFieldExpressionEvaluator();
		
		Expression fieldExpression = null;
		try {
			// If the field expression cannot be built, the error is recorded and fieldExpression
			// stays null, so every check below is skipped.
			fieldExpression = metadata.getFieldExpression(adhocField, true);
		} catch (Exception e) {
			this.addQueryValidationException("expression.is.invalid", errors, this.getAdhocFieldID(adhocField), adhocField.getExpression(), e.getMessage());
		}
		
		if (fieldExpression != null) {
			// AggregateFormula is allowed only on calculated fields.
			if (!adhocField.isCalculated() && AggregateCreator.Function.AggregateFormula.name().equals(adhocField.getAggregateFunction())) {
				this.addQueryValidationException("query.field.aggregate.function.aggregate.formula.is.not.applicable", errors, this.getAdhocFieldID(adhocField), adhocField.getAggregateFunction());
			}
			
			// if the field is built from another field named as it we search for the aggregate function to be aggregatable in field name or in field expression
			List<String> validFunctionNames = new ArrayList<String>();
			// The allowed names combine the plain and time aggregate functions the validator
			// accepts for this field's expression.
			validFunctionNames.addAll(evaluator.getExpressionValidator().getValidAggregateFunctions(fieldExpression));
			validFunctionNames.addAll(evaluator.getExpressionValidator().getValidTimeAggregateFunctions(fieldExpression));
			// The operator is resolved with no arguments only to get its canonical name. An
			// unknown function gives an operator with no definition, so a null name, which no valid name list contains.
			Operator operator = evaluator.getOperator(adhocField.getAggregateFunction(), new Expression[]{});
			String canonicalFunctionName = (operator != null && operator.getDefinition() != null) ? operator.getDefinition().getName() : null;
			// When the canonical name is not allowed, a field that uses no other fields gets an
			// unknown function error; otherwise no error is added for this field, and each used
			// field that resolves to an AdhocField has its own aggregate function checked
			// recursively.
			if (!validFunctionNames.contains(canonicalFunctionName)) {				
				if (adhocField.getFieldNamesUsed().size() == 0) {
					this.addQueryValidationException("query.field.aggregate.function.is.unknown", errors, this.getAdhocFieldID(adhocField), adhocField.getAggregateFunction());			
				} else {
					for (String name : adhocField.getFieldNamesUsed()) {
						Field field = metadata.findField(name);
						if (field instanceof AdhocField)
							checkAggregateFunction((AdhocField)field, metadata, errors);
					}
				}
			}

			// Only functions with more than one required argument get this deeper check of the
			// built aggregate expression with the field's aggregate argument.
			if (operator != null && 
					operator.getDefinition() != null && 
					this.getRequiredArgumentsCount(operator.getDefinition()) > 1) {
				ExpressionValidator validator = evaluator.getExpressionValidator();					
				Expression expr = metadata.getFieldExpression(adhocField, true);
				Expression aggExpr = validator.getAggregateExpression(evaluator,
						expr,
						adhocField.getAggregateFunction(),
						adhocField.getAggregateArg(), true);					
				// Only a GenericFunction with two or more operands is checked, after operands
				// whose toString throws have been dropped.
				if (aggExpr instanceof GenericFunction && ((GenericFunction) aggExpr).getOperandCount() > 1) {						
					((GenericFunction) aggExpr).setOperands(removeInvalidExpression((GenericFunction) aggExpr));
					try {
						evaluator.getExpressionValidator().checkFunctionsAndArguments(evaluator, aggExpr);
					} catch (FieldException e) {
						this.addQueryValidationException("query.field.aggregate.expression.parse.error", errors, this.getAdhocFieldID(adhocField), aggExpr, e.getMessage(this.messageSource));					
					}
				}
			}
		}
	}
	
	/**
	 * Returns required arguments of this function
	 * 
	 * @return
	 */
	private int getRequiredArgumentsCount(OperatorDefinition definition) {
		// Counts the argument types not marked optional; for example, required, required, optional
		// gives 2, and null argument types give 0.
		int count = 0;
		if (definition.getArgumentTypes() != null) {
			for (ObjectType objectType : definition.getArgumentTypes()) {
				if (!objectType.isOptional()) count++;
			}
		}
		return count;
	}	

	/**
	 * Returns a new list of the operands, in their original order, whose toString completes; any
	 * operand whose toString throws is left out, and the function itself is not changed.
	 */
	public static List<Expression> removeInvalidExpression(GenericFunction aggrExpr) {
		List<Expression> expressions = new ArrayList<Expression>();				
		for (int i = 0; i < aggrExpr.getOperandCount(); i++) {
			try {
				aggrExpr.getOperand(i).toString(); // checks naming ambiguity during evaluate					
				expressions.add(aggrExpr.getOperand(i));								
			}
			catch (Exception e) {
			}
		}			
		return expressions;
	}
	
	private void checkExpression(AdhocField adhocField, final AdhocMetadata metadata, Set<ValidationError> errors) {	
		String aggExpression = adhocField.getAggregateExpression();
		// Only a non-empty aggregate expression is checked.
		if (aggExpression != null && aggExpression.length() > 0) {
			ExpressionEvaluator evaluator = metadata.getFieldExpressionEvaluator();
			metadata.getFieldExpressionEvaluator().getExpressionFactory();

			String adhocFieldId = getAdhocFieldID(adhocField);
			
			Expression parsedAggregateExpression = null;
			try {
				parsedAggregateExpression = evaluator.parseExpression(aggExpression);
			} catch (DomELParsingException e) {
				this.addQueryValidationException("query.field.aggregate.expression.is.null", errors, adhocFieldId, aggExpression, e.getMessage());					
			}				
			
			boolean isValidAggregate = ExpressionEvaluator.isValidAggregate(parsedAggregateExpression);
			if (!isValidAggregate) {
				this.addQueryValidationException("calc.field.aggregate.expression.is.invalid", errors, adhocFieldId, aggExpression);
			}
			
			// A field without a kind gets its own error, apart from any expression errors.
			Field.Kind myKind = adhocField.getKind();
			if (myKind == null) {
				this.addQueryValidationException("calc.field.is.missing.kind.property", errors, adhocFieldId);
			}
			
			// Only the exact text "CountAll()" skips the argument check; for example, "CountAll(
			// )" with a space is still checked.
			if (!aggExpression.equals("CountAll()")) {
				try {
					evaluator.getExpressionValidator().checkFunctionsAndArguments(evaluator, parsedAggregateExpression);
				} catch (FieldException e) {
					this.addQueryValidationException("query.field.aggregate.expression.parse.error", errors, adhocFieldId, aggExpression, e.getMessage(this.messageSource));
				}
			}
		}
	}	
	
	private void validateSingleParsedExpressionWithoutArgValidation(final Q lQuery, Expression parsedExpression, final AdhocMetadata metadata, Set<ValidationError> errors) {			
		// The filter path passes no field and always skips argument checks, so only the references
		// in the expression are checked.
		this.validateSingleParsedExpression(null, lQuery, parsedExpression, metadata, errors, true);
	}
	
	private void validateSingleParsedExpression(AdhocField adhocField, final Q lQuery, Expression parsedExpression, final AdhocMetadata metadata, 
			Set<ValidationError> errors, boolean skipArgValidation) {
		
		if (log.isDebugEnabled()) {
			log.debug("validateSingleParsedExpression");
		}
		
		if (parsedExpression != null) {
			ExpressionEvaluator evaluator = metadata.getFieldExpressionEvaluator();

			// When argument checks run, a FieldException is recorded with the field ID and
			// localized message if a field is known, and with only the expression otherwise.
			if (!skipArgValidation) {
				try {
					evaluator.getExpressionValidator().checkFunctionsAndArguments(evaluator, parsedExpression);
				} catch (FieldException e) {
					if (adhocField == null) {
						this.addQueryValidationException("expression.is.invalid", errors, parsedExpression);
					} else {
						this.addQueryValidationException("query.field.expression.parse.error", errors, this.getAdhocFieldID(adhocField), parsedExpression, e.getMessage(this.messageSource));					
					}
				}
			}
			// Every referenced name is checked, whether or not the argument check above failed.
			Set<String> variableReferences = ExpressionEvaluator.getReferences(parsedExpression);
			
			for (String varName : variableReferences) {				
				Field field = this.findSingleBaseFieldName(varName, metadata);
				
				if (field == null) {
					
					Map<String, Object> parameters = lQuery.getParameters();
					// A name that does not resolve is allowed only if it is a key of the query's
					// parameter map.
					if (parameters != null && parameters.containsKey(varName)) {
						// this is expected case
						// adhoc reference parameters using map :<id> instead of $P{<id>}
					} else {
						this.addQueryValidationException("expression.has.undeclared.variable", errors, parsedExpression, varName);					
					}
					
				} else  if (field.isCalculated()) {
					// A referenced calculated field gets both the calculated field checks and the
					// aggregate checks, so errors in nested expressions are found through it.
					this.validateSingleCalcBaseField(lQuery, (AdhocField)field, metadata, errors);
					this.validateSingleBaseFieldWithAggregate((AdhocField)field, metadata, errors);
				} else {
					// A referenced plain field is looked up again by name, which adds
					// field.is.not.found if it is missing.
					this.validateSingleBaseFieldName(varName, metadata, errors);
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	// working methods
	// ------------------------------------------------------------------------		 
	
	void addQueryValidationException(String errorCode, Set<ValidationError> errors, Object... arguments) {
		// The error code and arguments are kept in the order given; an error equal to one already
		// in the set is not added again.
		ValidationError error = new ValidationErrorImpl(errorCode, arguments, null, null);
		errors.add(error);
	}

	protected String getAdhocFieldID(final AdhocField field) {
		String name = field.getId();
		// String.replace removes every occurrence of the prefix; for example,
		// "FIELD_RUNTIME_EXP_sales" becomes "sales", while other IDs and null are returned
		// unchanged.
		if (name != null && name.startsWith("FIELD_RUNTIME_EXP_")) {
			return name.replace("FIELD_RUNTIME_EXP_", "");
		} else {
			return name;
		}
	}
}
