package com.brirenex.commons.formula;

import com.brirenex.commons.xml.EasyXML;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of fields and subgroups.
 */
public class FieldGroupImpl extends BaseDataSetElement {
    private List<Object> children = new ArrayList<Object>();

    @EasyXML.Order(1)
    @EasyXML.MapToAttribute
    public String getId() {
        return super.getId();
    }

    @EasyXML.MapToElement
    public List<Object> getChildren() {
        return children;
    }

    public void setChildren(List<Object> children) {
        this.children = children;
    }

    /**
     * Adds a field or a subgroup as the last child; a subgroup gets this group as its parent.
     */
    public void addElement(DataSetElement element) {
        if (element instanceof BaseDataSetElement) {
            ((BaseDataSetElement) element).setParentElement(this);
        }
        children.add(element);
    }
}
