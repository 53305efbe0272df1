package com.brirenex.commons.semantic.validate;

/**
 * Carries a message and the id of the data set whose query failed.
 */
public class JdbcQueryException extends DomainValidateException {
    private String dataSetId;

    public JdbcQueryException(String message) {
        super(message);
    }

    public String getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(String dataSetId) {
        this.dataSetId = dataSetId;
    }
}
