/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.DataType,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

public interface DataType extends Resource {

    byte TYPE_TEXT = 1;
    byte TYPE_NUMBER = 2;
    byte TYPE_DATE = 3;
    byte TYPE_DATE_TIME = 4;
    byte TYPE_TIME = 5;

    byte getDataTypeType();

    void setDataTypeType(byte dataTypeType);

    Integer getDecimals();

    void setDecimals(Integer decimals);

    Integer getMaxLength();

    void setMaxLength(Integer maxLength);

    Comparable getMaxValue();

    void setMaxValue(Comparable maxValue);

    Comparable getMinValue();

    void setMinValue(Comparable minValue);

    String getRegularExpr();

    void setRegularExpr(String regularExpr);

    boolean isStrictMax();

    void setStrictMax(boolean strictMax);

    boolean isStrictMin();

    void setStrictMin(boolean strictMin);
}
