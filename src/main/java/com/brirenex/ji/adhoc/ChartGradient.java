/*
 * Maps chart gradient names to constants in both directions. toString returns the name, and
 * fromString looks it up in a map built once from values(), returning null for unknown names.
 */
package com.brirenex.ji.adhoc;

import java.util.HashMap;
import java.util.Map;

public enum ChartGradient {
    NONE("none"),
    TOP_DOWN("topDown"),
    BOTTOM_UP("bottomUp"),
    LEFT_RIGHT("leftRight"),
    RIGHT_LEFT("rightLeft");

    private String gradientType;

    private static Map<String,ChartGradient> gradientMap;

    static {
        gradientMap = new HashMap<String, ChartGradient>();
        for (ChartGradient val : values()) {
            gradientMap.put(val.gradientType, val);
        }
    }

    private ChartGradient(String gradientType) {
        this.gradientType = gradientType;
    }

    @Override
    public String toString() {
        return gradientType;
    }

    public static ChartGradient fromString(String gradientType) {
        // Matching is exact, so "topDown" gives TOP_DOWN but "TopDown" gives null.
        return gradientMap.get(gradientType);
    }
}
