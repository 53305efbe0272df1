/*
 * Presents an existing column through the AdhocColumn API while subclasses supply localized mask
 * identifiers through getMaskId and getFunctionMaskOrDefaultId. Most getters forward to the
 * wrapped column, including equals, hashCode and toString. Setters are not overridden, so calling
 * one on the wrapper changes only the wrapper's own inherited fields. Forwarded getters never read
 * those fields, so such changes stay invisible. getState, getSources, checkSources,
 * getAggregateFirstLevelFunction and clone are not forwarded and act on the wrapper itself.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.xml.EasyXML;

import java.util.Set;

public abstract class AdhocColumnWithLocalizedFormat extends AdhocColumn {

    /**
     * The wrapped column is not null-checked; every forwarded call dereferences it.
     */
    private AdhocColumn adhocColumn;

    /**
     * The implicit super() gives the wrapper its own default width and empty EffectiveField, which
     * the forwarded getters ignore.
     */
    public AdhocColumnWithLocalizedFormat(AdhocColumn column) {
        adhocColumn = column;
    }

    @Override
    public String getType() {
        return adhocColumn.getType();
    }

    @Override
    public boolean isMeasure() {
        return adhocColumn.isMeasure();
    }

    @Override
    public boolean isShowSummary() {
        return adhocColumn.isShowSummary();
    }

    @Override
    public String getAggregateFunction() {
        return adhocColumn.getAggregateFunction();
    }

    @Override
    public String getAggregateExpression() {
        return adhocColumn.getAggregateExpression();
    }

    @Override
    public boolean hasFunction() {
        return adhocColumn.hasFunction();
    }

    @Override
    public String getFunction() {
        return adhocColumn.getFunction();
    }

    @Override
    public String getFunctionOrDefault() {
        return adhocColumn.getFunctionOrDefault();
    }

    @Override
    public String getDefaultAggregateFunction() {
        return adhocColumn.getDefaultAggregateFunction();
    }

    @Override
    public String getAggregateColumnName(boolean useDefaultIfNone) {
        return adhocColumn.getAggregateColumnName(useDefaultIfNone);
    }

    @Override
    public String getAggregateColumnName() {
        return adhocColumn.getAggregateColumnName();
    }

    @Override
    public String getLegacyAggregateColumnName() {
        return adhocColumn.getLegacyAggregateColumnName();
    }

    @Override
    public String getLabel() {
        return adhocColumn.getLabel();
    }

    @Override
    public String getLabelWithAggregateFunction() {
        return adhocColumn.getLabelWithAggregateFunction();
    }

    @Override
    public String getLabelExpression(boolean acceptOverrides) {
        return adhocColumn.getLabelExpression(acceptOverrides);
    }

    @Override
    public String getLabelExpressionForJRXML(boolean acceptOverrides) {
        return adhocColumn.getLabelExpressionForJRXML(acceptOverrides);
    }

    @Override
    @EasyXML.MapToAttribute
    public String getLabelOverride() {
        return adhocColumn.getLabelOverride();
    }

    @Override
    public String getFieldTitle() {
        return adhocColumn.getFieldTitle();
    }

    @Override
    public boolean hasLabel() {
        return adhocColumn.hasLabel();
    }

    @Override
    public String getName() {
        return adhocColumn.getName();
    }

    @Override
    public int getWidth() {
        return adhocColumn.getWidth();
    }

    @Override
    public String getMask() {
        return adhocColumn.getMask();
    }

    /**
     * Throws UnsupportedOperationException unless a concrete subclass overrides it, so callers
     * need a subclass that supplies the localized mask identifier.
     */
    public String getMaskId() {
        throw new UnsupportedOperationException("This method should be overridden in AdhocFactory");
    }

    @Override
    public String getFunctionType() {
        return adhocColumn.getFunctionType();
    }

    @Override
    public String getFunctionType(boolean useDefaultIfNone) {
        return adhocColumn.getFunctionType(useDefaultIfNone);
    }

    @Override
    public String getFunctionMask() {
        return adhocColumn.getFunctionMask();
    }

    @Override
    public String getFunctionMaskOrDefault() {
        return adhocColumn.getFunctionMaskOrDefault();
    }

    /**
     * Like getMaskId, this throws unless a subclass overrides it.
     */
    public String getFunctionMaskOrDefaultId() {
        throw new UnsupportedOperationException("This method should be overridden in AdhocFactory");
    }

    @Override
    public String getNumericType() {
        return adhocColumn.getNumericType();
    }

    @Override
    public boolean isNumeric(String value) {
        return adhocColumn.isNumeric(value);
    }

    @Override
    public boolean isNumeric() {
        return adhocColumn.isNumeric();
    }

    @Override
    public boolean isDate(String value) {
        return adhocColumn.isDate(value);
    }

    @Override
    public boolean isDate() {
        return adhocColumn.isDate();
    }

    @Override
    public String getFunctionAlignment() {
        return adhocColumn.getFunctionAlignment();
    }

    @Override
    public String getAlignment() {
        return adhocColumn.getAlignment();
    }

    @Override
    public String toString() {
        return adhocColumn.toString();
    }

    /**
     * Equality is decided by the wrapped column's equals, which checks the argument's class
     * against the wrapped column's class.
     */
    @Override
    public boolean equals(Object o) {
        return adhocColumn.equals(o);
    }

    /**
     * Matches the wrapped column's hash, consistent with the forwarded equals.
     */
    @Override
    public int hashCode() {
        return adhocColumn.hashCode();
    }

    @Override
    public String getUniqueName() {
        return adhocColumn.getUniqueName();
    }

    @Override
    public Set getFieldNamesUsed() {
        return adhocColumn.getFieldNamesUsed();
    }

    @Override
    public String getFieldDisplayExpression() {
        return adhocColumn.getFieldDisplayExpression();
    }

    @Override
    public String getFieldDisplay() {
        return adhocColumn.getFieldDisplay();
    }

    @Override
    public boolean getIsSpacer() {
        return adhocColumn.getIsSpacer();
    }

    @Override
    public String getFieldName() {
        return adhocColumn.getFieldName();
    }

    @Override
    public AdhocField getField() {
        return adhocColumn.getField();
    }

    @Override
    public String getAggregateType() {
        return adhocColumn.getAggregateType();
    }

    /**
     * Returns the wrapped column's effective field, whose fallbacks read the wrapped column's
     * field rather than the wrapper's.
     */
    @Override
    public AdhocField getEffectiveField() {
        return adhocColumn.getEffectiveField();
    }
}
