package com.brirenex.ji.adhoc_engine.model.datasource;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * A level of a data source dimension. Levels of different dimensions or hierarchies may share a
 * name, so they are told apart by the unique name built from dimension, hierarchy and level name.
 */
public class DataSourceLevel extends DataSourceField {
    private static final long serialVersionUID = 1L;

    private static final String SEPARATOR = ".";

    private String dimensionName;

    public DataSourceLevel() {
    }

    public DataSourceLevel(String name, String dimensionName) {
        super(name);
        this.dimensionName = dimensionName;
    }

    public DataSourceLevel(String name, String dimensionName, String hierarchyName, String hierarchyUniqueName) {
        super(name, hierarchyName);
        setHierarchyUniqueName(hierarchyUniqueName);
        this.dimensionName = dimensionName;
    }

    /**
     * Copies name, type, format, hierarchy and id of the field and puts it into the dimension.
     */
    public DataSourceLevel(DataSourceField field, String dimensionName) {
        super(field.getName(), field.getType(), field.getFormat(), field.getHierarchyName());
        setHierarchyUniqueName(field.getHierarchyUniqueName());
        setId(field.getId());
        this.dimensionName = dimensionName;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getUniqueName() {
        return createUniqueLevelName(dimensionName, getHierarchyName(), getName());
    }

    /**
     * Joins the non-null parts with dots; for example "Time", "Fiscal", "Year" give
     * "Time.Fiscal.Year", and "Store", null, "City" give "Store.City".
     */
    public static String createUniqueLevelName(String dimensionName, String hierarchyName, String levelName) {
        StringBuilder uniqueName = new StringBuilder();
        for (String part : new String[] {dimensionName, hierarchyName, levelName}) {
            if (part != null) {
                if (uniqueName.length() > 0) {
                    uniqueName.append(SEPARATOR);
                }
                uniqueName.append(part);
            }
        }
        return uniqueName.toString();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(dimensionName, ((DataSourceLevel) o).dimensionName);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(dimensionName);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", getName())
                .add("dimensionName", dimensionName)
                .add("hierarchyName", getHierarchyName())
                .add("type", getType())
                .toString();
    }
}
