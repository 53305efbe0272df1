/*
 * Binds one query field, whose id is a dot-separated group path ending in an item id, to a
 * resource id and an expression.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.QueryField;
import com.brirenex.commons.xml.EasyXML;

public class QueryFieldImpl extends IdentifiedObjectImpl
        implements QueryField {

    private String resourceId;
    private String expression;

    /**
     * Takes the last id segment, e.g. sales.region.name gives name. A null or empty id makes the
     * parse throw, and that gives null.
     */
    @EasyXML.MapToAttribute
    public String getItemId() {
        String[] parts = null;
        try {
            parts = QueryImpl.parseQueryFieldId(getId());
        } catch (Exception e) {
            return null;
        }
        return parts[parts.length - 1];
    }

    @EasyXML.MapToAttribute
    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String id) {
        resourceId = id;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @EasyXML.MapToAttribute
    public String getExpression() {
        return expression;
    }
}
