package com.brirenex.ji.adhoc.query;

/**
 * Generates unique names for measures, since different measures
 * can share the same name.
 */
public class AdhocUniqueMeasureNameGenerator {

    private int index = 0;

    /**
     * Appends "_m" and a counter, e.g. id "sales" gives "sales_m0", then "sales_m1". The counter
     * is per instance.
     */
    public String generateName(AdhocQueryField field) {
        return field.getId() + "_m" + index++;
    }

    /**
     * Removes everything from the last underscore, e.g. "sales_m0" gives "sales". The name must
     * contain an underscore.
     */
    public static String getEffectiveMeasureName(String name){
        return name.substring(0, name.lastIndexOf("_"));
    }

}
