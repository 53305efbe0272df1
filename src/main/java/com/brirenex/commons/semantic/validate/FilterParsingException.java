/*
 * Validation failure that carries the filter text and the id of its data set beside the message.
 * The MissingFieldException subclass always passes null for the data set id.
 */
package com.brirenex.commons.semantic.validate;

public class FilterParsingException extends DomainValidateException {
    protected String dataSetId;
    protected String filterString;

    public FilterParsingException(String message, String dataSetId, String filterString) {
        super(message);
        this.dataSetId = dataSetId;
        this.filterString = filterString;
    }

    /**
     * @return the dataSetId
     */
    public String getDataSetId() {
        return dataSetId;
    }

    /**
     * @return the filterString
     */
    public String getFilterString() {
        return filterString;
    }
}
