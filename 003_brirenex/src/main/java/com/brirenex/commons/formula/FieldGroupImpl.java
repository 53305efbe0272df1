package com.brirenex.commons.formula;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of fields and subgroups.
 */
public class FieldGroupImpl extends BaseDataSetElement {
    private List<Object> children = new ArrayList<Object>();

    public List<Object> getChildren() {
        return children;
    }

    public void setChildren(List<Object> children) {
        this.children = children;
    }
}
