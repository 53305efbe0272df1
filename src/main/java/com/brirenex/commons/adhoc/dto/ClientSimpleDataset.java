package com.brirenex.commons.adhoc.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A small data set the client supplies itself: its fields and its rows (one value per field, in
 * field order).
 */
@XmlRootElement(name = "dataset")
public class ClientSimpleDataset {

    private List<ClientAdhocField> fieldList = new ArrayList<ClientAdhocField>();
    private List<List<Object>> data = new ArrayList<List<Object>>();

    public List<ClientAdhocField> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<ClientAdhocField> fieldList) {
        this.fieldList = fieldList;
    }

    public List<List<Object>> getData() {
        return data;
    }

    public void setData(List<List<Object>> data) {
        this.data = data;
    }
}
