package com.brirenex.commons.commonQuery;

/**
 * A detail field reading a field by its DomEL name.
 */
public class DomELQueryField extends BaseQueryField<String> {

    public DomELQueryField(String id, String fieldName) {
        super(id, fieldName);
    }
}
