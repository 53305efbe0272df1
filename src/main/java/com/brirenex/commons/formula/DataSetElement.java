package com.brirenex.commons.formula;

/**
 * An element of a data set tree (schema, data set, field group) with an id and a parent.
 */
public interface DataSetElement {
    String getId();

    DataSetElement getParentElement();

    /**
     * The child element of that id, or null.
     */
    Object getElement(String id);
}
