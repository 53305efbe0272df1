/*
 * Models one column of an ad hoc report: it is bound by name to an AdhocField and keeps its own
 * label, width, mask, summary and aggregate settings. When its own values are unset it falls back
 * to the bound field for type, mask, display text and aggregates. Aggregate overrides live in the
 * inner EffectiveField, which holds only values that differ from the field and reads through to
 * the field for the rest. The field and state references are transient, so a deserialized column
 * has a null field until setField is called. Getters such as getFieldDisplay and getLabel
 * dereference it directly.
 */
package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.formula.FieldReference;
import com.brirenex.commons.formula.FieldUser;
import com.brirenex.commons.util.SrcUtils;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

@EasyXML.Unused("type")
public class AdhocColumn implements Serializable, FieldUser, FieldReference,ReferenceDescriptor, Cloneable {

    public static final String SPACER = "_spacer";
    public static final String ARTIFICIAL = "_artificial";
    /**
     * Values returned by getAlignment and getFunctionAlignment: right for numeric types, left
     * otherwise.
     */
    public static final String ALIGN_RIGHT = "Right";
    public static final String ALIGN_LEFT = "Left";

    private String name;                        // name of this column (may differ from field name)
    private String labelOverride;               // overrides column heading.
    private String fieldTitle;                  // the title of the field, not overriden by column's name or labelOverride

    /**
     * Set in every constructor from the overridable getDefaultWidth, so subclasses such as the
     * spacer start with their own width.
     */
    private int width;
    
    // don't use this directly: use getMask() instead which will
    // get this or default to the mask of the referenced field
    // if this is null.
    protected String mask;
    
    private String type;                        // caches the underlying field's type in the relationship to a reference field
    private boolean isMeasure;
    private boolean showSummary = true;

    /**
     * Back-reference to the owning state, set through setState; transient, so it is lost on Java
     * serialization.
     */
    private transient AdhocUnifiedState state;

    private String fieldName;      		// the name of the field used in the column
    private transient AdhocField field; // use type, mask from current field in use by name
    /**
     * Inner instance bound to this column; clone must replace it, because a copied reference would
     * still read through to the original column's field.
     */
    private EffectiveField effectiveField = new EffectiveField();

    private String functionMask;   // format mask for the aggregated/summarized values
    private String uniqueName;     // separate name from the labelOverride or field name

    /**
     * Starts empty and is replaced, never mutated, by checkSources or setSources.
     */
    private ImmutableSet<SourceDescriptor> sources = ImmutableSet.of();

    /**
     * Calls getDefaultWidth virtually, so a subclass override decides the width before the
     * subclass constructor body runs.
     */
    public AdhocColumn() {
        setWidth(getDefaultWidth());
    }

    public AdhocColumn(AdhocField adhocField) {
        this(adhocField, null);
    }

    /**
     * adhocField must be non-null; with a null columnName the column takes the field's name, e.g.
     * field "revenue" gives column name "revenue".
     */
    public AdhocColumn(AdhocField adhocField, String columnName) {
        this();
        field = adhocField;
        fieldName = adhocField.getName();
        name = (columnName == null ? adhocField.getName() : columnName);
    }

    @EasyXML.MapToAttribute
    public String getType() {
        // A bound field wins over the cached type; the cached value is used only while field is
        // null, e.g. after deserialization.
        return (field == null ? type : field.getType());
    }

    public void setType(String type) {
        this.type = type;
    }

    protected int getDefaultWidth() {
        return AdhocState.DEFAULT_COLUMN_WIDTH;
    }

    @EasyXML.MapToAttribute
    @EasyXML.DefaultValue("false")
    public boolean isMeasure() {
        return isMeasure;
    }

    public void setMeasure(boolean measure) {
        isMeasure = measure;
    }

    @EasyXML.MapToAttribute
    @EasyXML.DefaultValue("true")
    public boolean isShowSummary() {
        return showSummary;
    }

    public void setShowSummary(boolean showSummary) {
        this.showSummary = showSummary;
    }
    
    /**
     * First-level (OLAP time) settings are stored only on the effective field and default to
     * "TimeBalanceDefault" there.
     */
    public void setAggregateFirstLevelFunction (String function)
    {
       effectiveField.setAggregateFirstLevelFunction(function);
    }

    public void setAggregateFirstLevelExpression (String exp)
    {
        effectiveField.setAggregateFirstLevelExpression(exp);
    }
    
    @EasyXML.MapToAttribute
    public String getAggregateFirstLevelFunction() {
    	return effectiveField.getAggregateFirstLevelFunction();
    }

    /**
     * False when the effective function is null or equals the string form of the None function;
     * any other name, including the field's default, counts as a function.
     */
    public boolean hasFunction() {
        String function = getFunction();
        return function != null && !AggregateCreator.Function.None.toString().equals(function);
    }

    /**
     * Resolves through the effective field: the column's override if set, otherwise the bound
     * field's default aggregate function.
     */
    @EasyXML.MapToAttribute
    public String getFunction () {
        return getAggregateFunction();
    }

    public void setFunction(String function) {
		setAggregateFunction(function);
	}

    /**
     * Same result as getAggregateFunction, which already falls back to the field's default.
     */
    public String getFunctionOrDefault () {
    	return getAggregateFunction();
    }

    public void setAggregateFunction(String summaryFunction) {
        effectiveField.setAggregateFunction(summaryFunction);
    }

    public String getAggregateFunction() {
        return effectiveField.getAggregateFunction();
    }

    public String getAggregateExpression() {
        return effectiveField.getAggregateExpression();
    }
    
    /**
     * Ignores any column override and reports only the bound field's own default, or null when
     * unbound.
     */
    public String getDefaultAggregateFunction() {
        return (field != null) ? field.getAggregateFunction() : null;
    }

    /**
     * The flag has no effect; the result is always the column name.
     */
    public String getAggregateColumnName(boolean useDefaultIfNone) {
        return getAggregateColumnName();
    }

    public String getAggregateColumnName()
    {
        return getName();
    }

    /**
     * Joins name and effective function with an underscore, e.g. "sales" and "Sum" give
     * "sales_Sum"; with no function the suffix becomes the text "null".
     */
    public String getLegacyAggregateColumnName()
    {
        return getName() + "_" + getFunctionOrDefault();
    }

    /**
     * Falls back to the field's display text, so an unbound column without an override throws a
     * NullPointerException.
     */
    public String getLabel() {
        if (labelOverride == null)
            return getFieldDisplay();
        return labelOverride;
    }

    /**
     * Appends the function only when the field has a default that differs from the column's
     * effective function. For example, default "Sum" with column "Average" gives "Revenue
     * (Average)". A spacer returns its display before field is touched.
     */
    public String getLabelWithAggregateFunction() {
		if (getIsSpacer()) {
			return getFieldDisplay();
		} else if (field.getAggregateFunction() == null || field.getAggregateFunction().equals(getAggregateFunction()))
		{
            return getFieldDisplay();
		} else {
            return getFieldDisplay() + " (" + getFunctionOrDefault() + ")";
		}
    }

    /**
     * With acceptOverrides false the override is ignored and the field's raw display expression is
     * returned.
     */
    public String getLabelExpression(boolean acceptOverrides) {
        if (acceptOverrides && labelOverride != null) {
            return labelOverride;
        }
        return getFieldDisplayExpression();
    }

    /**
     * Return label expression wrapped for JRXML
     */
    public String getLabelExpressionForJRXML(boolean acceptOverrides) {
    	 // The second argument is the negation of hasLabel, so the override "_null" or a blank
    	 // override changes how AdhocUtils wraps the expression.
    	 return AdhocUtils.getAsJRXMLTextFieldExpression(getLabelExpression(acceptOverrides), ! hasLabel());
    }

    @EasyXML.MapToAttribute
    public String getLabelOverride() {
        return labelOverride;
    }

    public void setLabelOverride(String label) {
        labelOverride = label;
    }

    public String getFieldTitle() {
        return fieldTitle;
    }

    public void setFieldTitle(String fieldTitle) {
        this.fieldTitle = fieldTitle;
    }

    /**
     * A null override still counts as a label, because the field supplies it; only "_null" or a
     * whitespace-only override, e.g. "  ", yields false.
     */
    public boolean hasLabel() {
        return labelOverride == null || (!labelOverride.equals("_null") && !labelOverride.trim().equals(""));
    }

    @Override
    @EasyXML.MapToAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @EasyXML.MapToAttribute
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @EasyXML.MapToAttribute
    public String getMask() {
        // An explicit column mask wins; otherwise the bound field's mask is used, and null results
        // when neither exists.
        return (mask == null && field != null ? field.getMask() : mask);
        // see also getMaskId in subclass
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    /**
     * Compares super types rather than exact types, so two types under the same super type match.
     */
    private boolean typeMatchesFunctionType(String functionType) {
        return TypeUtil.getSuperType(getType()).equals( TypeUtil.getSuperType(functionType) );
    }

    public String getFunctionType() {
        return getFunctionType(false);
    }

    /**
     * The flag has no effect; the aggregate type comes from the effective field, column override
     * first, then field.
     */
    public String getFunctionType(boolean useDefaultIfNone) {
        return getAggregateType();
    }

    public void setFunctionMask(String functionMask) {
        this.functionMask = functionMask;
    }

    @EasyXML.MapToAttribute
    public String getFunctionMask() {
            return functionMask;
    }

    /**
     * Picks the explicit function mask, else the column's own mask when the aggregate type shares
     * the column type's super type, else null. This keeps a mask for one super type off an
     * aggregate of a different super type.
     */
    public String getFunctionMaskOrDefault() {
        if (functionMask != null) {
            return functionMask;
        }
        if (typeMatchesFunctionType(getFunctionType())) {
            return getMask();
        }
        return null;
    }

    /**
     * Returns the super type of the column type, whether or not that type is numeric.
     */
    public String getNumericType() {
        return TypeUtil.getSuperType(getType());
    }

    public boolean isNumeric(String value) {
        return TypeUtil.isNumeric(value);
    }

    public boolean isNumeric() {
        return isNumeric(getType());
    }

    public boolean isDate(String value) {
        return TypeUtil.isDateType(value) || TypeUtil.isTimestampType(value) || TypeUtil.isTimeType(value);
    }

    public boolean isDate() {
        return isDate(getType());
    }

    /**
     * Alignment follows the aggregate type rather than the column type, because a summary can
     * change type.
     */
    public String getFunctionAlignment() {
        return isNumeric(getFunctionType()) ? ALIGN_RIGHT : ALIGN_LEFT;
    }

    public String getAlignment() {
        return isNumeric() ? ALIGN_RIGHT : ALIGN_LEFT;
    }

    /**
     * super.clone already copies every field shallowly. The explicit copies below matter mainly
     * for effectiveField and the mask. Fields not reassigned, such as fieldTitle, type,
     * uniqueName, sources and state, keep the shallow-copied values.
     */
    @Override
    public Object clone() {
        AdhocColumn clone;
        try {
            clone = (AdhocColumn) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("unexpected exception cloning", e);
        }
        
        clone.name = name;
        clone.setFieldName(getFieldName());
        clone.field = field; // shared, not cloned
        clone.setLabelOverride(getLabelOverride());
        clone.setWidth(getWidth());
        // The qualified creation binds the new EffectiveField to the clone, so its fallbacks read
        // the clone's field; each override value is then copied across.
        clone.effectiveField = clone.new EffectiveField();
        clone.effectiveField.aggregateFunction = effectiveField.aggregateFunction;
        clone.effectiveField.aggregateExpression = effectiveField.aggregateExpression;
        clone.effectiveField.aggregateFirstLevelExpression = effectiveField.aggregateFirstLevelExpression;
        clone.effectiveField.aggregateFirstLevelFunction = effectiveField.aggregateFirstLevelFunction;
        clone.effectiveField.aggregateType = effectiveField.aggregateType;

        // Copies the resolved mask, so a mask inherited from the field becomes an explicit mask on
        // the clone and stops following the field.
        clone.setMask(this.getMask());
        clone.setFunctionMask(this.getFunctionMask());
        clone.setMeasure(isMeasure());
        clone.setShowSummary(isShowSummary());
        
        return clone;
    }

    public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("\nAdhocColumn{");
		sb.append("name='").append(name).append('\'');
		sb.append(", labelOverride='").append(labelOverride).append('\'');
        sb.append(", fieldTitle='").append(fieldTitle).append('\'');
        sb.append(", width=").append(width);
		sb.append(", mask='").append(mask).append('\'');
		sb.append(", isMeasure=").append(isMeasure);
		sb.append(", showSummary=").append(showSummary);
		sb.append(", fieldName='").append(fieldName).append('\'');
		sb.append(", \nfield=").append(field).append('\n');
		sb.append(", \neffectiveField=").append(effectiveField).append('\n');
        sb.append(", functionMask='").append(functionMask).append('\'');
        sb.append(", uniqueName='").append(uniqueName).append('\'');
		sb.append("}");
		return sb.toString();
	}

    /**
     * Compares resolved getters rather than raw fields. An inherited mask or function therefore
     * equals an explicit one with the same value. fieldTitle, type, field, state and sources take
     * no part in the comparison.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdhocColumn that = (AdhocColumn) o;

        if (getWidth() != that.getWidth()) return false;
        if (isMeasure() != that.isMeasure()) return false;
        if (isShowSummary() != that.isShowSummary()) return false;
        if (getName() != null ? !getName().equals(that.getName()) : that.getName() != null) return false;
        if (getLabelOverride() != null ? !getLabelOverride().equals(that.getLabelOverride()) : that.getLabelOverride() != null)
            return false;
        if (getMask() != null ? !getMask().equals(that.getMask()) : that.getMask() != null) return false;
        if (getFieldName() != null ? !getFieldName().equals(that.getFieldName()) : that.getFieldName() != null)
            return false;
        if (getEffectiveField() != null ? !getEffectiveField().equals(that.getEffectiveField()) : that.getEffectiveField() != null)
            return false;
        if (getFunctionMask() != null ? !getFunctionMask().equals(that.getFunctionMask()) : that.getFunctionMask() != null)
            return false;
        return !(getUniqueName() != null ? !getUniqueName().equals(that.getUniqueName()) : that.getUniqueName() != null);
    }

    /**
     * Hashes the same resolved values that equals compares, so equal columns hash alike.
     */
    public int hashCode() {
        int result = getName() != null ? getName().hashCode() : 0;
        result = 31 * result + (getLabelOverride() != null ? getLabelOverride().hashCode() : 0);
        result = 31 * result + getWidth();
        result = 31 * result + (getMask() != null ? getMask().hashCode() : 0);
        result = 31 * result + (isMeasure() ? 1 : 0);
        result = 31 * result + (isShowSummary() ? 1 : 0);
        result = 31 * result + (getFieldName() != null ? getFieldName().hashCode() : 0);
        result = 31 * result + (getEffectiveField() != null ? getEffectiveField().hashCode() : 0);
        result = 31 * result + (getFunctionMask() != null ? getFunctionMask().hashCode() : 0);
        result = 31 * result + (getUniqueName() != null ? getUniqueName().hashCode() : 0);
        return result;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    /**
     * A spacer uses no fields; any other column reports its field name, or its column name when no
     * field name is set.
     */
    @Override
    @Deprecated
    public Set getFieldNamesUsed() {
        if (getIsSpacer()) {
            return Collections.EMPTY_SET;
        }
        String fieldName = (getFieldName() == null ? getName() : getFieldName());
        return Collections.singleton(fieldName);
    }

    /**
     * The source kind comes from the bound field's kind, or ANY when unbound; whatever SrcUtils
     * returns replaces the current set.
     */
    @Override
    public void checkSources() {
        String fieldName = (getFieldName() == null ? getName() : getFieldName());
        SourceDescriptor.Kind kind =
                field != null ? SourceDescriptor.Kind.valueOfOrAny(field.getKind().toString()) : SourceDescriptor.Kind.ANY;
        sources = SrcUtils.checkFirstOrCreate(fieldName, getType(), kind, sources);
    }

    @Override
    public void setSources(Set<SourceDescriptor> sources) {
        // Guava's copyOf takes a defensive copy, so later changes to the caller's set do not
        // affect the column, and null elements are rejected.
        this.sources = ImmutableSet.copyOf(sources);
    }

    @Override
    public ImmutableSet<SourceDescriptor> getSources() {
        return sources;
    }

    /**
     * Both display getters require a bound field and throw when field is null.
     */
    public String getFieldDisplayExpression() {
        return field.getRawDisplay();
    }

    public String getFieldDisplay() {
        return field.getDisplay();
    }

    /**
     * Overridden by AdhocColumnSpacer.
     */
    public boolean getIsSpacer() {
        return false;
    }

    public void setState(AdhocUnifiedState state) {
        this.state = state;
    }

    /**
     * This is the reverse bidirectional mapping from adhoc state
     */
    @EasyXML.ParentProperty
    @JsonIgnore
    public AdhocUnifiedState getState() {
        return state;
    }

    @EasyXML.MapToAttribute
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    @JsonIgnore
    public AdhocField getField() {
        return field;
    }

    public void setField(AdhocField field) {
        this.field = field;
    }

    @EasyXML.MapToAttribute
    public String getAggregateType() {
        return effectiveField.getAggregateType();
    }

    public void setAggregateType(String summaryType) {
        effectiveField.setAggregateType(summaryType);
    }

    /**
     * Exposes the column as an AdhocField with its overrides applied; getters on it fall back to
     * the bound field.
     */
    @JsonIgnore
    public AdhocField getEffectiveField() {
        return effectiveField;
    }

    /**
     * A non-static inner class, so each instance belongs to one column and resolves its name,
     * expression and fallbacks through that column.
     */
    private class EffectiveField extends AdhocField {
        private String aggregateFunction;
        private String aggregateExpression;

        //OLAP time related measures
        private String aggregateFirstLevelExpression;
        private String aggregateFirstLevelFunction = "TimeBalanceDefault";

        @Override
		public String getAggregateFirstLevelExpression() {
			return aggregateFirstLevelExpression;
		}

		@Override
		public void setAggregateFirstLevelExpression(
				String aggregateFirstLevelExpression) {
			this.aggregateFirstLevelExpression = aggregateFirstLevelExpression;
		}

		@Override
		public String getAggregateFirstLevelFunction() {
			return aggregateFirstLevelFunction;
		}

		@Override
		public void setAggregateFirstLevelFunction(
				String aggregateFirstLevelFunction) {
		   this.aggregateFirstLevelFunction = aggregateFirstLevelFunction;			
		}

		private String aggregateType;

		@Override
		public String getName() {
			// Mirrors the bound field's name and is null while the column has no field.
			return AdhocColumn.this.getField() == null ? null : AdhocColumn.this.getField().getName();
		}

		@Override
        public String getExpression() {
            // Unlike getName, this has no null check and needs a bound field.
            return AdhocColumn.this.getField().getExpression();
        }

        @Override
		public String getAggregateFunction() {
            // An override set on the column wins; otherwise the field's default is used, and null
            // results when unbound.
            if (aggregateFunction == null) {
                return (field != null ? field.getAggregateFunction() : null);
            } else {
                return aggregateFunction;
            }
		}

		@Override
		public void setAggregateFunction(String summaryFunction) {
            // An override equal to the field's default is stored as null, so a later change to the
            // field's default still shows through. For example, with default "Sum", setting "Sum"
            // stores null while setting "Avg" stores "Avg". Every call also clears the expression
            // override.
            if (summaryFunction != null && field != null && summaryFunction.equals(field.getAggregateFunction())) {
                this.aggregateFunction = null;
            } else {
                this.aggregateFunction = summaryFunction;
            }
            aggregateExpression = null;
		}

        @Override
		public String getAggregateType() {
            if (aggregateType == null) {
                return (field != null ? field.getAggregateType() : null);
            } else {
                return aggregateType;
            }
		}

        @Override
		public void setAggregateType(String summaryType) {
			this.aggregateType = summaryType;
		}

		@Override
        public String getAggregateExpression() {
            // Because setAggregateFunction clears this override, setAggregateExpression must be
            // called after the function is set, or the expression is lost.
            if (aggregateExpression == null) {
                return (field != null ? field.getAggregateExpression() : null);
            } else {
                return aggregateExpression;
            }
        }

        @Override
        public void setAggregateExpression(String aggregateExpression) {
            this.aggregateExpression = aggregateExpression;
        }

        @Override
        public String getAggregateArg() {
            // Delegates straight to the field, which must be bound.
            return field.getAggregateArg();
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("\nEffectiveField{");
            sb.append("aggregateFunction='").append(aggregateFunction).append('\'');
            sb.append(", aggregateExpression='").append(aggregateExpression).append('\'');
            sb.append("aggregateFirstLevelFunction='").append(aggregateFirstLevelFunction).append('\'');
            sb.append(", aggregateFirstLevelExpression='").append(aggregateFirstLevelExpression).append('\'');
            sb.append(", aggregateType='").append(aggregateType).append('\'');
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Compares resolved values after AdhocField equality. An override equal to the field's
            // value therefore matches no override, and the first-level settings are not compared.
            if (!super.equals(o)) return false;

            EffectiveField that = (EffectiveField) o;

            if (getAggregateFunction() != null ? !getAggregateFunction().equals(that.getAggregateFunction()) : that.getAggregateFunction() != null)
                return false;
            if (getAggregateExpression() != null ? !getAggregateExpression().equals(that.getAggregateExpression()) : that.getAggregateExpression() != null)
                return false;
            return !(getAggregateType() != null ? !getAggregateType().equals(that.getAggregateType()) : that.getAggregateType() != null);
        }

        @Override
        public int hashCode() {
            // Hashes the same resolved values as equals.
            int result = super.hashCode();
            result = 31 * result + (getAggregateFunction() != null ? getAggregateFunction().hashCode() : 0);
            result = 31 * result + (getAggregateExpression() != null ? getAggregateExpression().hashCode() : 0);
            result = 31 * result + (getAggregateType() != null ? getAggregateType().hashCode() : 0);
            return result;
        }
    }
    
    
}
