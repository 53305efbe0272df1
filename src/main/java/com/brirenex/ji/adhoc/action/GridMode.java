/*
 * Grid display modes, each keyed by a short code that is looked up once through a static map.
 */
package com.brirenex.ji.adhoc.action;

import java.util.HashMap;
import java.util.Map;

enum GridMode {
    DETAILS("d") , TOTALS("t"), DETAILS_TOTALS("dt");

    private String mode;
    private static Map<String, GridMode> modeMap;

    static {
        modeMap = new HashMap<String, GridMode>(GridMode.values().length);
        for (GridMode modeEnum : GridMode.values()) {
            modeMap.put(modeEnum.mode, modeEnum);
        }
    }

	private GridMode(String mode) {
		this.mode = mode;
	}

	/**
	 * Needs an exact code: "dt" gives DETAILS_TOTALS, while "D" or null gives null.
	 */
	public static GridMode fromString(String mode) {
        return modeMap.get(mode);
    }

}
