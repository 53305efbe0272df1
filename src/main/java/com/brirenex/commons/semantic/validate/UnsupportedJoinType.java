/*
 * Validation failure recording a join type and the id of the data source it was used with. Both
 * strings are kept exactly as the constructor receives them.
 */
package com.brirenex.commons.semantic.validate;

public class UnsupportedJoinType extends DomainValidateException {
    protected String datasourceId;
    protected String joinType;

    public UnsupportedJoinType(String message, String datasourceId, String joinType){
        super(message);
        this.datasourceId = datasourceId;
        this.joinType = joinType;
    }

    /**
     * @return the datasourceId
     */
    public String getDatasourceId() {
        return datasourceId;
    }


    /**
     * @return the joinType
     */
    public String getJoinType() {
        return joinType;
    }
}
