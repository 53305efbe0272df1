package com.brirenex.commons.query;

import com.brirenex.commons.formula.Field;

import java.util.List;

/**
 * One level of a multi-level query.
 */
public interface MultiLevelLevel {

    enum MultiLevelType {
        AllLevel,
        GroupLevel,
        DetailsLevel
    }

    String getName();

    MultiLevelType getType();

    /**
     * @return the fields (measures or detail fields) computed on this level
     */
    List<Field> getFieldsOnLevel();

    /**
     * @return the level below this one, or null for the last
     */
    MultiLevelLevel nextLevel();
}
