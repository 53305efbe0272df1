package com.brirenex.commons.formula;

import java.io.Serializable;

/**
 * Id and parent of a data set element.
 */
public class BaseDataSetElement implements DataSetElement, Serializable {
    private String id;
    private DataSetElement parentElement;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DataSetElement getParentElement() {
        return parentElement;
    }

    /**
     * No children at this level; subclasses holding elements look them up.
     */
    public Object getElement(String id) {
        return null;
    }

    public void setParentElement(DataSetElement parentElement) {
        this.parentElement = parentElement;
    }
}
