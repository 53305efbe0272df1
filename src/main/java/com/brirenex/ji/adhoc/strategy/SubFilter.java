/*
 * Holds one filter of an ad hoc query as strings: the expression text, its parameterized form and
 * parameter names, its Source, id and object type, and an optional filter it cascades from.
 * Expressions are stored as toString text and reparsed through a caller-supplied
 * ExpressionEvaluator, so every getter returning an Expression or names parses text on each call.
 * updateLegacyDateExpressionString rewrites date literals to match a Time or Timestamp field, and
 * checkSources derives referenced fields from the expression. Getters marked with EasyXML
 * annotations define the XML form, and equals and hashCode compare the same set of fields.
 */
package com.brirenex.ji.adhoc.strategy;

import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionVariableRefFinderImpl;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.FieldUser;
import com.brirenex.commons.util.SrcUtils;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.io.Serializable;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.ReadableDateTime;

/**
 * A single filter: its expression, parameterized expression, source,
 * parameter names and the filter it cascades from.
 */
public class SubFilter implements ReferenceDescriptor, FieldUser, Cloneable, Serializable {
    private static final Logger log = LogManager.getLogger(SubFilter.class);

    final static public String FILTER_ID_PREFIX = "filter_";

    final static public String IS_ANY_VALUE = "isAnyValue";

    private String letter;

    private String id;

    private Source source;

    private String expressionString;

    /**
     * parameterized form of the filter expression
     */
    private String parameterizedExpressionString;

    private String objectType;

    /**
     * Names of the parameters in the parameterized expression; null until set, and reset to null
     * whenever the parameterized expression changes.
     */
    private List<String> parameterNameList;

    /**
     * the filter this one cascades from
     */
    private SubFilter cascadeFrom;

    /**
     * Id of cascadeFrom, kept in step by setCascadeFrom; this string, not the object link, is the
     * mapped XML attribute, and getCascadeFrom stays null until setCascadeFrom is called.
     */
    private String cascadeFromReference;

    /**
     * Filters start enabled; the flag takes part in equals and hashCode.
     */
    private boolean enabled = true;

    /**
     * whether variable names in the expression are quoted with brackets
     */
    private boolean hasQuotes = false;

    /**
     * Fields the expression refers to, filled by checkSources or setSources; every constructor and
     * clone sets it to a non-null set, and it is left out of equals and hashCode.
     */
    private ImmutableSet<SourceDescriptor> sources;

    /**
     * where a filter comes from; the flag tells whether the filter is editable
     */
    public static enum Source {
        /**
         * Only DYNAMIC, DATA_CHOOSER_PROMPT, SLICE_SIMPLE and DRILL_THROUGH are editable; every
         * other source reports false from isEditable.
         */
        DYNAMIC(true),

        DATA_CHOOSER_PROMPT(true),

        DATA_CHOOSER_NO_PROMPT(false),

        SLICE_SIMPLE(true),

        @Deprecated
        SLICE_COMPLEX(false),

        SLICE_COMPLEX_KEEPONLY(false),

        /**
         * used for "exclude"
         */
        SLICE_COMPLEX_EXCLUDE(false),

        DRILL_THROUGH(true),

        CASCADE(false),

        TOP_LEVEL(false),

        COMPLEX(false);


        private boolean editable;

        Source(boolean editable) {
            this.editable = editable;
        }

        public boolean isEditable() {
            return editable;
        }
    }

    /**
     * Leaves source, id and expression null, so they must be set before isEditable,
     * getSourceString, equals or hashCode are called.
     */
    public SubFilter() {
        this.sources = ImmutableSet.of();
    }

    public SubFilter(Source source, String id, String objectType, Expression expr) {
        this.source = source;
        this.id = id;
        this.objectType = objectType;
        this.sources = ImmutableSet.of();
        // Stores the expression only as its toString text, which getExpression parses again later.
        this.setExpression(expr);
    }

    /**
     * Copies only source, id, objectType and expressionString; parameterized expression, parameter
     * names, letter, cascade link, quoting flag and enabled state take their defaults, unlike
     * clone, which carries every field over.
     */
    public SubFilter(SubFilter subFilter) {
        this.source = subFilter.getSource();
        this.id = subFilter.getId();
        this.objectType = subFilter.getObjectType();
        this.sources = ImmutableSet.of();  // sources are not copied
        this.expressionString = subFilter.getExpressionString();
    }

    public void setId(String id) {
        this.id = id;
    }

    @EasyXML.MapTo(EasyXML.Mapping.Attribute)
    @EasyXML.Order(1)
    public String getId() {
        return id;
    }

    @EasyXML.MapTo(EasyXML.Mapping.Attribute)
    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String type) {
        this.objectType = type;
    }


    public Source getSource() {
        return source;
    }

    public boolean isEditable() {
        return source.isEditable();
    }

    public void setExpression(Expression expression) {
        this.expressionString = expression.toString();
    }


    /**
     * Parses the stored text on each call, so changes to the returned Expression do not alter this
     * filter until setExpression is called.
     */
    public Expression getExpression(final ExpressionEvaluator eval) throws Exception {
        return eval.parseExpression(this.expressionString);
    }

    /**
     * Reads variable names from the parameterized expression rather than from parameterNameList;
     * null text gives an empty list, and a parse failure or a result that is not an Operator is
     * rethrown as JSException.
     */
    public List<String> getParameterNameList(final ExpressionEvaluator eval) {
        List<String> results = new ArrayList<String>();
        if (getParameterizedExpressionString() != null) {
            try {
                Operator o = (Operator) eval.parseExpression(getParameterizedExpressionString());
                results.addAll(eval.getVariableNames(o));
            } catch (Exception e) {
                throw new JSException("Can`t find filter name to associate with parameter", e);
            }
        }
        return results;
    }

    /**
     * Meant for single-parameter filters: returns null when no names are set, the single name
     * otherwise, and throws when two or more are set.
     */
    public String getParameterName() {
        if (this.parameterNameList != null && this.parameterNameList.size() > 1)
            throw new IllegalArgumentException("called getParameterName() on multi-param filter");

        return (this.parameterNameList == null || this.parameterNameList.isEmpty()) ? null : this.parameterNameList.get(0);
    }

    public void setParameterName(String parameterName) {
        // Stores an immutable one-element list, so later changes must go through
        // setParameterNameList.
        this.parameterNameList = Collections.singletonList(parameterName);
    }

    public void setParameterNameList(List<String> parameterNameList) {
        this.parameterNameList = parameterNameList;
    }

    @EasyXML.MapTo(EasyXML.Mapping.Element)
    public List<String> getParameterNameList() {
        return parameterNameList;
    }

    public void setExpressionString(String expressionString) {
        this.expressionString = expressionString;
    }

    @EasyXML.MapTo(EasyXML.Mapping.Element)
    public String getExpressionString() {
        return expressionString;
    }

    public void setSourceString(String sourceString) {
        // Source.valueOf needs the exact constant name, such as DRILL_THROUGH; an unknown name
        // throws IllegalArgumentException.
        this.source = Source.valueOf(sourceString);
    }

    @EasyXML.MapTo(EasyXML.Mapping.Attribute)
    public String getSourceString() {
        return source.toString();
    }

    public String toString() {
        return this.id + ":" + this.source + ":" + objectType + ":" + expressionString + ":" + parameterNameList + ":" + letter;
    }

    public Object clone() {
        try {
            // Object.clone copies fields shallowly, so the clone shares cascadeFrom and the
            // parameter name list with this filter; only sources gets a new set, empty if this
            // one's is null.
            SubFilter clone = (SubFilter) super.clone();
            if(getSources() != null) {
             clone.setSources(ImmutableSet.copyOf(getSources()));
            } else {
                clone.setSources(ImmutableSet.of());
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("unexpected", e);
        }
    }

    @EasyXML.MapTo(EasyXML.Mapping.Element)
    public String getParameterizedExpressionString() {
        return parameterizedExpressionString;
    }

    public void setParameterizedExpressionString(final String parameterizedExpressionString) {
        // Names read from an earlier parameterized expression would no longer match the new text,
        // so they are cleared and must be set again.
        this.parameterNameList = null;
        this.parameterizedExpressionString = parameterizedExpressionString;
    }

    public Expression getParameterizedExpression(final ExpressionEvaluator eval) throws Exception {
        return eval.parseExpression(this.parameterizedExpressionString);
    }

    public void setParameterizedExpression(final Expression parameterizedFilter) {
        setParameterizedExpressionString(parameterizedFilter.toString());
    }

    public void setCascadeFrom(SubFilter cascadeFrom) {
        this.cascadeFrom = cascadeFrom;
        // Keeps the reference string equal to the parent's id, or null when the link is cleared.
        this.cascadeFromReference = (cascadeFrom != null) ? cascadeFrom.id : null;
    }

    public SubFilter getCascadeFrom() {
        return cascadeFrom;
    }

    @EasyXML.MapTo(EasyXML.Mapping.Attribute)
    public String getCascadeFromReference() {
        return cascadeFromReference;
    }

    public void setCascadeFromReference(String cascadeFromReference) {
        this.cascadeFromReference = cascadeFromReference;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @EasyXML.MapTo(EasyXML.Mapping.Attribute)
    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    @Override
    public String getName() {
        return getId();
    }

    /**
     * Returns this so the call can be chained, for example right after construction.
     */
    public SubFilter setHasQuotes(boolean hasQuotes) {
        this.hasQuotes = hasQuotes;
        return this;
    }

    public boolean hasQuotes() {
        return this.hasQuotes;
    }

    @Override
    @Deprecated
    public Set<String> getFieldNamesUsed() {
        Set<String> names = new HashSet<String>();
        // With hasQuotes, names are read with bracket quoting; a parse error is logged and the set
        // comes back empty instead of throwing.
        if (getExpressionString() != null) {
            try {
                final Set<String> filterFields =
                    ExpressionEvaluator.getVariableReferences(getExpressionString(),
                            this.hasQuotes ? Variable.QuoteType.BRACKETS : Variable.QuoteType.NONE);
                names.addAll(filterFields);
            } catch (Exception e) {
                log.error(String.format("Failed to parse filter expression %s",getExpressionString()), e);
            }
        }
        return names;
    }

    /**
     * Rewrites date literals in the expression string so that they match the
     * Time or Timestamp type of the filtered field.
     */
    public void updateLegacyDateExpressionString(final ExpressionEvaluator evaluator) throws Exception {
        // The expression must parse to an Operator; the field type comes from the first variable
        // reached by following operand 0 downward, and without such a variable nothing changes.
        final Operator originalExpr = (Operator) getExpression(evaluator);
        final Expression operand = getFirstVariableOperand(originalExpr.getOperand(0));
        if (operand == null) {
            return;
        }
        ObjectType filedType = operand.getObjectType();
        // When the parsed variable carries no type, it is looked up by full name in the evaluator;
        // an unknown variable or type leaves the filter unchanged.
        if (filedType == null) {
            final String variableName = ((Variable) operand).getFullName();
            final Variable variable = evaluator.getVariable(variableName);
            if (variable == null) return; // Not found variable
            filedType = variable.getObjectType();
            if (filedType == null) return; // Unknown type
        }
        // Literals are replaced inside originalExpr itself, so the stored string is rewritten only
        // when at least one literal changed.
        final boolean shouldUpdate = updateLegacyDateLiterals(originalExpr, filedType, evaluator);
        if(shouldUpdate) {
            setExpressionString(originalExpr.toTranslatedString());
        }
    }


    /**
     * Follows operand 0 only; if any level starts with a non-operator that is not a variable, such
     * as a literal, the result is null.
     */
    private Expression getFirstVariableOperand(Expression operand) {
        if (Expression.ExpressionType.VARIABLE.equals(operand.getExpressionType())) {
            return operand;
        } else if (operand instanceof Operator) {
            return getFirstVariableOperand(((Operator)operand).getOperand(0));
        }
        return null;
    }

    /**
     * String literals are never rewritten and literals already of the field type are kept; for a
     * TIMESTAMP field a literal typed as a date qualifies, a timestamp literal does not.
     */
    private boolean shouldUpdateDateLiteral(final Literal operand, final ObjectType fieldType) {
        return operand.getObjectType() != ObjectType.STRING && !operand.getObjectType().equals(fieldType);
    }

    private boolean updateLegacyDateLiterals(final Operator operator,
                                             ObjectType fieldType,
                                             final ExpressionEvaluator evaluator) {
        boolean updated = false;
        // Support only Time and Timestamp types
        if (!fieldType.equals(ObjectType.TIMESTAMP) && !fieldType.equals(ObjectType.TIME)) {
            return updated;
        }
        // The first variable carries the actual type
        final Expression varOperand = getFirstVariableOperand(operator.getOperand(0));
        if (varOperand != null && varOperand.getObjectType() != null) {
            fieldType = varOperand.getObjectType(); // Use this type
        }

        // Each operand is checked in place: a mismatching literal is replaced, both ends of a
        // Range are checked separately, and nested operators are searched recursively with the
        // current field type, which they may override with their own first variable's type.
        for (int i = 0; i < operator.getOperands().size(); ++i) {
            Expression operand = operator.getOperand(i);
            if (Expression.ExpressionType.LITERAL.equals(operand.getExpressionType())
                    && shouldUpdateDateLiteral((Literal)operand, fieldType)) {
                operator.setOperand(i, getCorrectedDateLiteralForFieldType(evaluator, operand, fieldType));
                updated = true;
            } else if (Expression.ExpressionType.RANGE.equals(operand.getExpressionType())) {
                final Range range = (Range) operand;
                if (shouldUpdateDateLiteral((Literal) range.getStart(), fieldType)) {
                    // Start and end are corrected independently, so a range can have one or both
                    // ends replaced.
                    range.setStart(getCorrectedDateLiteralForFieldType(evaluator, range.getStart(), fieldType));
                    updated = true;
                }
                if (shouldUpdateDateLiteral((Literal) range.getEnd(), fieldType)) {
                    range.setEnd(getCorrectedDateLiteralForFieldType(evaluator, range.getEnd(), fieldType));
                    updated = true;
                }
            } else if (operand instanceof Operator) {
                final boolean areSomeOperandsUpdated = updateLegacyDateLiterals((Operator) operand,
                        fieldType,
                        evaluator);
                // A changed literal anywhere deeper in the tree marks the whole expression as
                // updated.
                if (areSomeOperandsUpdated) {
                    updated = true;
                }
            }
        }
        return updated;
    }

    private Expression getCorrectedDateLiteralForFieldType(final ExpressionEvaluator evaluator,
                                                           final Expression literal,
                                                           final ObjectType filedType) {
        Expression newLiteral = null;
        Object value = literal.getValue();
        // A literal with no value is returned as is.
        if (value == null) {
            return literal;
        }
        // Joda date-times are converted through toDate, any other value must be a java.util.Date,
        // and the new literal keeps the epoch milliseconds: a Date with getTime() 1000 becomes new
        // Timestamp(1000) for TIMESTAMP or new Time(1000) for TIME.
        final Date dateValue = (value instanceof ReadableDateTime) ? ((ReadableDateTime)value).toDateTime().toDate() : (Date)value;
        if (ObjectType.TIMESTAMP.equals(filedType)) {
            newLiteral = evaluator.getLiteral(dateValue == null ? null : new Timestamp(dateValue.getTime()));
        } else if (ObjectType.TIME.equals(filedType)) {
            newLiteral = evaluator.getLiteral(dateValue == null ? null : new Time(dateValue.getTime()));
        }
        return newLiteral;
    }


    @Override
    public void checkSources() {
        ImmutableSet<SourceDescriptor> expectedSources;
        // Without an expression there are no expected sources.
        if(getExpressionString() != null) {
           expectedSources = checkSources(getExpressionString(), hasQuotes());
        } else {
            expectedSources = ImmutableSet.of();
        }

        // An empty current set is replaced by the fields found in the expression; otherwise the
        // found and current sets go to SrcUtils.checkAll and its result is kept.
        this.sources = sources.isEmpty() ? expectedSources : SrcUtils.checkAll(expectedSources, sources);
    }

    private ImmutableSet<SourceDescriptor> checkSources(String domEL,boolean hasQuotes) {
        ImmutableSet.Builder<SourceDescriptor> sources = ImmutableSet.builder();
        try {
            final Variable.QuoteType quoteType = hasQuotes ? Variable.QuoteType.BRACKETS : Variable.QuoteType.NONE;
            final ExpressionVariableRefFinderImpl finder = new ExpressionVariableRefFinderImpl(quoteType);
            final Set<String> filterFields;
            // With bracket quoting, fields come from the left-hand side of this filter's own
            // expressionString, not from domEL, so values on the right are not taken as fields.
            if (hasQuotes) {
                //need lhs of expression only fields
                final Expression expr = finder.parseExpression(this.expressionString);
                finder.reset();
                filterFields = expr instanceof Operator ? finder.find(((Operator)expr).getLHS()) : finder.find(expr);
            } else {
                // Without quoting, every variable reference found in domEL becomes a source.
                filterFields = finder.find(domEL);
            }
            for (String fieldName : filterFields) {
                sources.add(SourceDescriptor.of(fieldName));
            }
        } catch (Exception e) {
            // A parse failure is logged, and whatever the builder holds is returned.
            log.error(String.format("Failed to parse filter expression %s",domEL), e);
        }
        return sources.build();
    }

    @Override
    public void setSources(Set<SourceDescriptor> sources) {
        // Stores an immutable copy, so later changes to the caller's set do not reach this filter.
        this.sources = ImmutableSet.copyOf(sources);
    }

    @Override
    public ImmutableSet<SourceDescriptor> getSources() {
        return sources;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubFilter subFilter = (SubFilter) o;

        // Compares enabled, cascadeFrom (recursively through its equals), expressionString, id,
        // letter, objectType, parameter names, parameterized expression and source; hasQuotes,
        // sources and cascadeFromReference are ignored.
        if (enabled != subFilter.enabled) return false;
        if (cascadeFrom != null ? !cascadeFrom.equals(subFilter.cascadeFrom) : subFilter.cascadeFrom != null)
            return false;
        if (!expressionString.equals(subFilter.expressionString)) return false;
        if (!id.equals(subFilter.id)) return false;
        if (letter != null ? !letter.equals(subFilter.letter) : subFilter.letter != null) return false;
        if (objectType != null ? !objectType.equals(subFilter.objectType) : subFilter.objectType != null)
            return false;
        if (parameterNameList != null ? !parameterNameList.equals(subFilter.parameterNameList) : subFilter.parameterNameList != null)
            return false;
        if (parameterizedExpressionString != null ? !parameterizedExpressionString.equals(subFilter.parameterizedExpressionString) : subFilter.parameterizedExpressionString != null)
            return false;
        if (source != subFilter.source) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual 31 multiplier, so equal filters hash
        // alike; cascadeFrom adds its own hashCode, which walks the whole cascade chain.
        int result = letter != null ? letter.hashCode() : 0;
        result = 31 * result + id.hashCode();
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + expressionString.hashCode();
        result = 31 * result + (parameterizedExpressionString != null ? parameterizedExpressionString.hashCode() : 0);
        result = 31 * result + (objectType != null ? objectType.hashCode() : 0);
        result = 31 * result + (parameterNameList != null ? parameterNameList.hashCode() : 0);
        result = 31 * result + (cascadeFrom != null ? cascadeFrom.hashCode() : 0);
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }
}
