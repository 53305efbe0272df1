package com.brirenex.commons.semantic.validate;

import java.util.List;

public class MissingFieldException extends FilterParsingException {

    /**
     * Holds the caller's list itself, so later changes to that list show through the getter.
     */
    protected List<String> missingObjectIdList;

    public MissingFieldException(String message, String filterString, List<String> missingObjectIdList) {
        // No data set id is known here, so getDataSetId always returns null for this type.
        super(message, null, filterString);
        this.missingObjectIdList = missingObjectIdList;
    }

    /**
     * @return the missingObjectIdList
     */
    public List<String> getMissingObjectIdList() {
        return missingObjectIdList;
    }

    protected ExpressionLocation expressionLocation;

    /**
     * @return the expression that references the missing fields
     */
    public String getExpressionString() {
        return getFilterString();
    }

    /**
     * @return where in the domain the expression is, or null when not known
     */
    public ExpressionLocation getExpressionLocation() {
        return expressionLocation;
    }

    public void setExpressionLocation(ExpressionLocation expressionLocation) {
        this.expressionLocation = expressionLocation;
    }
}
