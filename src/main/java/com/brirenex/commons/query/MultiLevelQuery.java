package com.brirenex.commons.query;

import java.util.List;

/**
 * A query with nested grouping levels (all, groups, details).
 */
public interface MultiLevelQuery extends Query {

    List<? extends MultiLevelLevel> getLevels();

    boolean hasEmptyAllLevel();
}
