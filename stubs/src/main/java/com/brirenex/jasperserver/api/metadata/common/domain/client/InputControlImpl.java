/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.client.InputControlImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.DataType;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValues;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class InputControlImpl extends ResourceImpl implements InputControl {

    private byte inputControlType;
    private boolean mandatory;
    private boolean readOnly;
    private boolean visible = true;
    private ResourceReference dataType;
    private ResourceReference listOfValues;
    private ResourceReference query;
    private String queryValueColumn;
    private List<String> queryVisibleColumns = new ArrayList<String>();
    private Object defaultValue;
    private List defaultValues;
    private ImmutableSet<SourceDescriptor> sources = ImmutableSet.of();

    public InputControlImpl() {
    }

    public InputControlImpl(InputControlImpl other) {
        setName(other.getName());
        setLabel(other.getLabel());
        setDescription(other.getDescription());
        setParentFolder(other.getParentFolder());
        setCreationDate(other.getCreationDate());
        setUpdateDate(other.getUpdateDate());
        setVersion(other.getVersion());
        inputControlType = other.inputControlType;
        mandatory = other.mandatory;
        readOnly = other.readOnly;
        visible = other.visible;
        dataType = other.dataType;
        listOfValues = other.listOfValues;
        query = other.query;
        queryValueColumn = other.queryValueColumn;
        queryVisibleColumns = new ArrayList<String>(other.queryVisibleColumns);
        defaultValue = other.defaultValue;
        defaultValues = other.defaultValues;
        sources = other.sources;
    }

    protected Class getImplementingItf() {
        return InputControl.class;
    }

    public byte getInputControlType() {
        return inputControlType;
    }

    public void setInputControlType(byte inputControlType) {
        this.inputControlType = inputControlType;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public ResourceReference getDataType() {
        return dataType;
    }

    public void setDataType(ResourceReference dataType) {
        this.dataType = dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType == null ? null : new ResourceReference(dataType);
    }

    public void setDataTypeReference(String referenceURI) {
        this.dataType = referenceURI == null ? null : new ResourceReference(referenceURI);
    }

    public ResourceReference getListOfValues() {
        return listOfValues;
    }

    public void setListOfValues(ResourceReference listOfValues) {
        this.listOfValues = listOfValues;
    }

    public void setListOfValues(ListOfValues listOfValues) {
        this.listOfValues = listOfValues == null ? null : new ResourceReference(listOfValues);
    }

    public void setListOfValuesReference(String referenceURI) {
        this.listOfValues = referenceURI == null ? null : new ResourceReference(referenceURI);
    }

    public ResourceReference getQuery() {
        return query;
    }

    public void setQuery(ResourceReference query) {
        this.query = query;
    }

    public void setQuery(Query query) {
        this.query = query == null ? null : new ResourceReference(query);
    }

    public void setQueryReference(String referenceURI) {
        this.query = referenceURI == null ? null : new ResourceReference(referenceURI);
    }

    public String getQueryValueColumn() {
        return queryValueColumn;
    }

    public void setQueryValueColumn(String queryValueColumn) {
        this.queryValueColumn = queryValueColumn;
    }

    public String[] getQueryVisibleColumns() {
        return queryVisibleColumns.toArray(new String[0]);
    }

    public List<String> getQueryVisibleColumnsAsList() {
        return queryVisibleColumns;
    }

    public void addQueryVisibleColumn(String column) {
        queryVisibleColumns.add(column);
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List defaultValues) {
        this.defaultValues = defaultValues;
    }

    public ImmutableSet<SourceDescriptor> getSources() {
        return sources;
    }

    public void setSources(Set<SourceDescriptor> sources) {
        this.sources = sources == null ? null : ImmutableSet.copyOf(sources);
    }

    public void checkSources() {
        if (sources == null || sources.isEmpty()) {
            sources = ImmutableSet.of(SourceDescriptor.of(getName()));
        }
    }
}
