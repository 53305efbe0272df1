/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.InputControl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

import java.util.List;

public interface InputControl extends Resource, ReferenceDescriptor {

    byte getInputControlType();

    void setInputControlType(byte inputControlType);

    boolean isMandatory();

    void setMandatory(boolean mandatory);

    boolean isReadOnly();

    void setReadOnly(boolean readOnly);

    boolean isVisible();

    void setVisible(boolean visible);

    ResourceReference getDataType();

    void setDataType(ResourceReference dataType);

    void setDataType(DataType dataType);

    void setDataTypeReference(String referenceURI);

    ResourceReference getListOfValues();

    void setListOfValues(ResourceReference listOfValues);

    void setListOfValues(ListOfValues listOfValues);

    void setListOfValuesReference(String referenceURI);

    ResourceReference getQuery();

    void setQuery(ResourceReference query);

    void setQuery(Query query);

    void setQueryReference(String referenceURI);

    String getQueryValueColumn();

    void setQueryValueColumn(String queryValueColumn);

    String[] getQueryVisibleColumns();

    List<String> getQueryVisibleColumnsAsList();

    void addQueryVisibleColumn(String column);

    Object getDefaultValue();

    void setDefaultValue(Object defaultValue);

    List getDefaultValues();

    void setDefaultValues(List defaultValues);
}
