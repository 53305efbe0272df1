/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.client.DataTypeImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.DataType;

public class DataTypeImpl extends ResourceImpl implements DataType {

    private byte dataTypeType = TYPE_TEXT;
    private Integer decimals;
    private Integer maxLength;
    private Comparable maxValue;
    private Comparable minValue;
    private String regularExpr;
    private boolean strictMax;
    private boolean strictMin;

    protected Class getImplementingItf() {
        return DataType.class;
    }

    public byte getDataTypeType() {
        return dataTypeType;
    }

    public void setDataTypeType(byte dataTypeType) {
        this.dataTypeType = dataTypeType;
    }

    public Integer getDecimals() {
        return decimals;
    }

    public void setDecimals(Integer decimals) {
        this.decimals = decimals;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public Comparable getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Comparable maxValue) {
        this.maxValue = maxValue;
    }

    public Comparable getMinValue() {
        return minValue;
    }

    public void setMinValue(Comparable minValue) {
        this.minValue = minValue;
    }

    public String getRegularExpr() {
        return regularExpr;
    }

    public void setRegularExpr(String regularExpr) {
        this.regularExpr = regularExpr;
    }

    public boolean isStrictMax() {
        return strictMax;
    }

    public void setStrictMax(boolean strictMax) {
        this.strictMax = strictMax;
    }

    public boolean isStrictMin() {
        return strictMin;
    }

    public void setStrictMin(boolean strictMin) {
        this.strictMin = strictMin;
    }
}
