package com.brirenex.commons.semantic.validate;

import java.io.Serializable;

/**
 * Where a DomEL expression sits in a domain: the kind of place and the path of the resource that
 * holds it.
 */
public class ExpressionLocation implements Serializable {

    /**
     * The kinds of place an expression can sit in; the location type prefixes the error codes of
     * problems found in the expression.
     */
    public enum ExpressionType {
        FIELD("domain.schema.resources.field.expression"),
        FILTER("domain.schema.resources.filter"),
        JOIN("domain.schema.resources.join.expression"),
        SECURITY("domain.security.expression");

        private final String locationType;

        ExpressionType(String locationType) {
            this.locationType = locationType;
        }

        public String getLocationType() {
            return locationType;
        }
    }

    private final ExpressionType expressionType;
    private final String resourcePath;

    public ExpressionLocation(ExpressionType expressionType, String resourcePath) {
        this.expressionType = expressionType;
        this.resourcePath = resourcePath;
    }

    public ExpressionType getExpressionType() {
        return expressionType;
    }

    public String getResourcePath() {
        return resourcePath;
    }
}
