package com.brirenex.commons.adhoc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.brirenex.commons.formula.Field;

/**
 * A folder of the field tree: its id, label and tree URI, and its entries, which are fields and
 * nested folders.
 */
public class AdhocTreeFieldSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String label;
    private String treeUri;
    private List fields = new ArrayList();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTreeUri() {
        return treeUri;
    }

    public void setTreeUri(String treeUri) {
        this.treeUri = treeUri;
    }

    public List getFields() {
        return fields;
    }

    public void setFields(List fields) {
        this.fields = fields;
    }

    /**
     * Every field of this folder and of the folders below it, by name.
     */
    public Map<String, Field> getAllFieldsAsMap() {
        Map<String, Field> result = new LinkedHashMap<String, Field>();
        collect(this, result);
        return result;
    }

    private static void collect(AdhocTreeFieldSet set, Map<String, Field> result) {
        for (Object entry : set.getFields()) {
            if (entry instanceof AdhocTreeFieldSet) {
                collect((AdhocTreeFieldSet) entry, result);
            } else if (entry instanceof Field) {
                result.put(((Field) entry).getName(), (Field) entry);
            }
        }
    }
}
