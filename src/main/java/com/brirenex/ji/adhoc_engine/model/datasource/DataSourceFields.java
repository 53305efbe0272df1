/*
 * Static factories for plain data source fields and levels; the measure level passes Measures for
 * both constructor arguments.
 */
package com.brirenex.ji.adhoc_engine.model.datasource;

public class DataSourceFields {
    public static DataSourceField dataSourceField(String name, String type, String format) {
        return new DataSourceField(name, type, format);
    }

    public static DataSourceLevel dataSourceLevel(String name, String dimension, String type, String format) {
        return new DataSourceLevel(new DataSourceField(name, type, format), dimension);
    }

    public static DataSourceLevel dataSourceMeasureLevel() {
        return new DataSourceLevel("Measures", "Measures");
    }
}
