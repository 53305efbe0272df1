package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.adhoc.AdhocField;

public class AdhocQueryField extends AdhocField {

    protected AdhocQueryField() {
    }

    public AdhocQueryField(String name, String type) {
        super(name, type);
    }

    public AdhocQueryField(AdhocField orig) {
        super(orig);
        setName(orig.getName());
    }

    /**
     * The name serves as id whenever no non-empty "fieldId" property is set, e.g. for fields made
     * by the name/type constructor.
     */
    @Override
    public String getId() {
        String id = getProperty("fieldId");
        return id != null && !id.isEmpty() ? id : getName();
    }

    // stores the id as the "fieldId" property; getId falls back to the name when it is empty
    public void setId(String id) {
        setProperty("fieldId", id);
    }
}
