package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.LevelDefinition;

/**
 * Counts the rows of a multi-level (grouped) data set walked depth first, the way pages of it
 * are cut (see PagedWorkingDataSet): every group member is a row, and every detail row.
 */
public class BaseDFTMultiLevelDatasetIndexingVisitor {

    /**
     * @return true when the members of the groups on the level take a row of their own: on every
     * level but the detail level, whether details are included or not
     */
    public static boolean isGroupMembersOnLevelCounted(LevelDefinition levelDefinition, boolean includeDetails) {
        return levelDefinition == null || !levelDefinition.isDetailLevel();
    }
}
