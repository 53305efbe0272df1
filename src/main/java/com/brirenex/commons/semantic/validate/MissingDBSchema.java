/*
 * Validation failure that records the id of the data source for which a database schema is
 * missing.
 */
package com.brirenex.commons.semantic.validate;

public class MissingDBSchema extends DomainValidateException {
    protected String datasourceId;
    public MissingDBSchema(String msg, String datasourceId){
        super(msg);
        this.datasourceId = datasourceId;
    }

    /**
     * @return the datasourceId
     */
    public String getDatasourceId() {
        return datasourceId;
    }

}
