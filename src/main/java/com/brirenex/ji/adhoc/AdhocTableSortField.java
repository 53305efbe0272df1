/*
 * Holds one sort key for an ad hoc table: the field to sort by, a display name, an optional path,
 * measure and measure index, the sort direction and an optional expression with its type. The
 * field also acts as a FieldUser that reports the single field it reads. It keeps its source
 * descriptors as a Guava ImmutableSet, which checkSources rebuilds from the field name and
 * setSources replaces with a copy. Equality and hashing depend on the field name, and equality
 * also on the expression, so several other properties play no part in comparisons.
 */
package com.brirenex.ji.adhoc;

import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.formula.FieldUser;
import com.brirenex.commons.util.SrcUtils;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

public class AdhocTableSortField implements FieldUser, ReferenceDescriptor, Cloneable, Serializable {
    private String fieldName;
    private String name;
    private String path;
    
    private String measure;
    private Integer measureIndex;
    private boolean ascending;
    
    private String expression;
    private String expressionType;
    
    /**
     * Starts as an empty set, so getSources never returns null before checkSources or setSources
     * runs.
     */
    private ImmutableSet<SourceDescriptor> sources = ImmutableSet.of();
    
    public AdhocTableSortField() {
    }
    
    /**
     * The display name defaults to the field name, so sort fields built here always have both set.
     */
    public AdhocTableSortField(String fieldName, boolean ascending) {
        this();
        this.fieldName = fieldName;
        this.name = fieldName;
        this.ascending = ascending; 
    }
    
    public AdhocTableSortField(String fieldName, String path, boolean ascending) {
        this(fieldName, ascending);
        this.path = path;
    }
    
    /**
     * Here name and fieldName are set separately, and fieldName may be null; path, measure and
     * measureIndex stay null.
     */
    public AdhocTableSortField(String fieldName,
            String name,
            boolean ascending,
            String expression,
            String expressionType) {
        this();
        this.fieldName = fieldName;
        this.name = name;
        this.ascending = ascending; 
        this.expression = expression;
        this.expressionType = expressionType;
    }
    
    @EasyXML.MapToAttribute
    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    @EasyXML.MapToAttribute
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExpressionType() {
        return expressionType;
    }

    public void setExpressionType(String expressionType) {
        this.expressionType = expressionType;
    }

    @EasyXML.MapToAttribute
    public String getPath() {
        return path;
    }
    
    public void setPath(String path) {
        this.path = path;
    }

    @EasyXML.MapToAttribute
    public String getMeasure() {
        return measure;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    @EasyXML.MapToAttribute
    public Integer getMeasureIndex() {
        return measureIndex;
    }

    /**
     * The parameter is called measure but sets the measure index.
     */
    public void setMeasureIndex(Integer measure) {
        this.measureIndex = measure;
    }

    @Override
    public Set<String> getFieldNamesUsed() {
        // Reports only fieldName, with no fallback to name, so the set holds a null element when
        // fieldName is unset.
        return Collections.singleton(getFieldName());
    }
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void checkSources() {
        // Falls back to the display name when fieldName is null, as it can be after the
        // five-argument constructor.
        String fieldName = getFieldName() == null ? getName() : getFieldName();  
        this.sources = SrcUtils.checkFirstOrCreate(fieldName, null, SourceDescriptor.Kind.ANY, sources);
    }

    @Override
    public void setSources(Set<SourceDescriptor> sources) {
        // ImmutableSet.copyOf copies the given set and throws NullPointerException on a null set
        // or null element.
        this.sources = ImmutableSet.copyOf(sources);
    }

    @Override
    public ImmutableSet<SourceDescriptor> getSources() {
        return this.sources;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdhocTableSortField sortField = (AdhocTableSortField) o;

        // Compares only fieldName, expression and expressionType, so two sort fields on the same
        // field with opposite directions or different paths count as equal.
        if (fieldName != null ? !fieldName.equals(sortField.fieldName) : sortField.fieldName != null) return false;
        if (expression != null ? !expression.equals(sortField.expression) : sortField.expression != null) return false;
        if (expressionType != null ? !expressionType.equals(sortField.expressionType) : sortField.expressionType != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashing on fieldName alone stays consistent with equals, because equal objects always
        // share fieldName.
        return fieldName != null ? fieldName.hashCode() : 0;
    }

    @Override
    public String toString() {
        // name, measure and sources are left out of the text form.
        return new ToStringBuilder(this)
                .append("fieldName", fieldName)
                .append("path", path)
                .append("ascending", ascending)
                .append("measureIndex", measureIndex)
                .append("expression", expression)
                .append("expressionType", expressionType)
                .toString();
    }

    @Override
    public AdhocTableSortField clone() throws CloneNotSupportedException {
        // A shallow field copy, so the clone shares the sources set; because that set is
        // immutable, neither copy can change it for the other.
        return (AdhocTableSortField) super.clone();
    }
    
}
