/*
 * Marks a dimension's level visible when the dimension has exactly one level; dimensions with zero
 * or several are left unchanged.
 */
package com.brirenex.ji.adhoc.util;

import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;

import java.util.List;

public class AdhocUpgradeUtils {

	public static void upgradeLevelVisibilityForNonOlap(List<AdhocQueryDimension> dimensions) {
		for (AdhocQueryDimension dimension : dimensions) {
			if (dimension.getLevels().size() == 1) {
				dimension.setLevelVisibility(dimension.getLevels().get(0), true);
			}
		}
	}
}
