/*
 * Holds one filter entry: its origin, its expression text in plain and parameterized form, its
 * parameter names, an optional cascade source and an enabled flag. Expressions are stored only as
 * strings; setters call toString on an Expression, and getters reparse the text through the
 * supplied ExpressionEvaluator. The EasyXML annotations mark which getters map to XML attributes
 * and which to elements. Equality and hashing cover every field except cascadeFromReference, and
 * they compare the cascade source by value.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * simple filter created by slicing a specific value
 * of a dimension, or running dynamic prompt
 */
public class SubFilter implements Cloneable, Serializable {

    public static final String IS_ANY_VALUE = "isAnyValue";

    /**
     * Each origin carries a fixed editable flag, which isEditable() on the filter returns.
     */
    public enum Source {
        DYNAMIC(true),
        DATA_CHOOSER_PROMPT(true),
        DATA_CHOOSER_NO_PROMPT(false),
        SLICE_SIMPLE(true),
        @Deprecated
        SLICE_COMPLEX(false),
        SLICE_COMPLEX_KEEPONLY(false),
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
    
    private String letter;
    private String id;
    private Source source;

    private String expressionString;
    private String parameterizedExpressionString;
    private String objectType;
    private List<String> parameterNameList;
    /**
     * cascadeFrom holds the object link, and cascadeFromReference holds that object's id as a
     * string; only the reference is exposed through EasyXML.
     */
    private SubFilter cascadeFrom;
    private String cascadeFromReference;
    /**
     * New filters are enabled unless they are explicitly disabled.
     */
    private boolean enabled = true;

    public SubFilter() {
    }

    /**
     * The expression is stored as its toString text, so a null expression fails here.
     */
    public SubFilter(Source source, String id, String objectType, Expression expr) {
        this.source = source;
        this.id = id;
        this.objectType = objectType;
        setExpression(expr);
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
        // The source must be set before this is called.
        return source.isEditable();
    }

    public void setExpression(Expression expression) {
        expressionString = expression.toString();
    }

    public Expression getExpression(ExpressionEvaluator eval) throws Exception {
        return eval.parseExpression(expressionString);
    }

    public String getParameterName() {
        // A list with two or more names throws; a single name is returned; a null or empty list
        // gives null.
        if (parameterNameList!=null && parameterNameList.size()>1) {
            throw new IllegalArgumentException("called getParameterName() on multi-param filter");
        }
        return parameterNameList!=null && !parameterNameList.isEmpty() ? parameterNameList.get(0) : null;
    }

    public void setParameterName(String parameterName) {
        // Collections.singletonList gives an immutable one-element list, so callers cannot add
        // names to it later.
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
        // Enum.valueOf needs the exact constant name, for example "DYNAMIC", and throws
        // IllegalArgumentException for any other text.
        this.source=Source.valueOf(sourceString);
    }

    @EasyXML.MapTo(EasyXML.Mapping.Attribute)
    public String getSourceString() {
        return source.toString();
    }

    public String toString() {
        // Example: id "a", source DYNAMIC, with no object type, expression "e" and no parameters,
        // gives "a:DYNAMIC:null:e:null".
        return id+":"+source+":"+objectType+":"+expressionString+":"+parameterNameList;
    }

    public Object clone() {
        try {
            // Object.clone makes a shallow copy, so the clone shares the parameter name list and
            // the cascade source with the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached in practice, because the class implements Cloneable.
            throw new RuntimeException("unexpected",e);
        }
    }

    @EasyXML.MapTo(EasyXML.Mapping.Element)
    public String getParameterizedExpressionString() {
        return parameterizedExpressionString;
    }

    public void setParameterizedExpressionString(String parameterizedExpressionString) {
        this.parameterizedExpressionString = parameterizedExpressionString;
    }

    public Expression getParameterizedExpression(ExpressionEvaluator eval) throws Exception {
        return eval.parseExpression(parameterizedExpressionString);
    }

    public void setParameterizedExpression(Expression parameterizedFilter) {
        this.parameterizedExpressionString = parameterizedFilter.toString();
    }

    public void setCascadeFrom(SubFilter cascadeFrom) {
        this.cascadeFrom = cascadeFrom;
        // Keeps the reference id in step with the linked filter, and clears it when the link is
        // null. setCascadeFromReference sets only the id and leaves the link unchanged.
        this.cascadeFromReference = cascadeFrom!=null ? cascadeFrom.id : null;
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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubFilter subFilter = (SubFilter) o;

        if (enabled != subFilter.enabled) return false;
        // The cascade source is compared by equals, which recurses through the chain;
        // cascadeFromReference is not compared.
        if (cascadeFrom != null ? !cascadeFrom.equals(subFilter.cascadeFrom) : subFilter.cascadeFrom != null)
            return false;
        // expressionString and id are compared without a null guard, so both must be set on this
        // instance.
        if (!expressionString.equals(subFilter.expressionString)) return false;
        if (!id.equals(subFilter.id)) return false;
        if (letter != null ? !letter.equals(subFilter.letter) : subFilter.letter != null) return false;
        if (objectType != null ? !objectType.equals(subFilter.objectType) : subFilter.objectType != null) return false;
        if (parameterNameList != null ? !parameterNameList.equals(subFilter.parameterNameList) : subFilter.parameterNameList != null)
            return false;
        if (parameterizedExpressionString != null ? !parameterizedExpressionString.equals(subFilter.parameterizedExpressionString) : subFilter.parameterizedExpressionString != null)
            return false;
        if (source != subFilter.source) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with multiplier 31, including the recursive hash of
        // the cascade source.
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
