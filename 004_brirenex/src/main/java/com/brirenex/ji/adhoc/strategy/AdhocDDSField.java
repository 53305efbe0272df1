/*
 * Describes one field of a dimension data set. Its mapping type, row and column node levels and
 * format are all stored as string properties on the base AdhocField, under fixed keys, and the
 * getters parse them back. getFieldsOfType selects fields from a list by the same mapping
 * property.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;

import java.util.ArrayList;
import java.util.List;

/**
 * field of a dimension data set, keeping its mapping type, node levels and format as properties
 */
public class AdhocDDSField extends AdhocField {

    /**
     * Node levels are stored as decimal strings; -1 is the value used for "no level".
     */
    public static final String PROP_ROW_NODE_LEVEL = "row_node_level";
    public static final String PROP_COLUMN_NODE_LEVEL = "column_node_level";
    public static final String PROP_FORMAT = "format";

    /**
     * Stored under the "udds_mapping" property by its enum name and read back with valueOf, so the
     * stored text must match a constant name exactly.
     */
    public enum MappingType {
        ROW_LEVEL,
        COLUMN_LEVEL,
        MEASURE,
        ROW_DISCRIMINATOR,
        COLUMN_DISCRIMINATOR,
        ROW_RAW_VALUE,
        COLUMN_RAW_VALUE,
        ROW_MEASURE_ID,
        COLUMN_MEASURE_ID
    }

    /**
     * Compares each field's "udds_mapping" property with the type's name and keeps matches in
     * their original order. Fields without the property are skipped, and an empty input yields an
     * empty new list. Plain AdhocField instances qualify too, because only the property is read.
     */
    public static List<AdhocField> getFieldsOfType(List<AdhocField> all, MappingType type) {
        List<AdhocField> fields = new ArrayList<AdhocField>();
        for (AdhocField f: all) {
            if (type.toString().equals(f.getProperty("udds_mapping"))) {
                fields.add(f);
            }
        }
        return  fields;
    }

    public AdhocDDSField(MappingType type, String measureName, String measureType) {
        // Sets both node levels to -1, which getRowNodeLevel and getColumnNodeLevel also return
        // when the property is absent.
        this(type, -1, -1, measureName, measureType);
    }

    public AdhocDDSField(MappingType type, int row, int col, String fieldName,
            String fieldType) {
        super(fieldName, fieldType);
        setMappingType(type);
        setRowNodeLevel(row);
        setColumnNodeLevel(col);
    }

    public int getRowNodeLevel() {
        String prop = getProperty(PROP_ROW_NODE_LEVEL);
        // An absent property gives -1 and "2" gives 2; a non-numeric value throws
        // NumberFormatException.
        return (prop == null) ? -1 : Integer.parseInt(prop);
    }

    public void setRowNodeLevel(int rowNodeLevel) {
        setProperty(PROP_ROW_NODE_LEVEL, String.valueOf(rowNodeLevel));
    }

    public int getColumnNodeLevel() {
        String prop = getProperty(PROP_COLUMN_NODE_LEVEL);
        return (prop == null) ? -1 : Integer.parseInt(prop);
    }

    public void setColumnNodeLevel(int columnNodeLevel) {
        setProperty(PROP_COLUMN_NODE_LEVEL, String.valueOf(columnNodeLevel));
    }

    public MappingType getMappingType() {
        // Enum.valueOf throws NullPointerException when the property is absent and
        // IllegalArgumentException for text that matches no constant.
        return MappingType.valueOf(getProperty("udds_mapping"));
    }

    public void setMappingType(MappingType type) {
        setProperty("udds_mapping", type.toString());
    }

    public void setFormat(String format) {
        setProperty(PROP_FORMAT, format);
    }

    public String getFormat() {
        return getProperty(PROP_FORMAT);
    }

}
