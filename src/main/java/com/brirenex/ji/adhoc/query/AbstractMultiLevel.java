/*
 * Serializable holder for a multi-level type fixed at construction, plus a mutable link to the
 * following level, so that levels form a singly linked chain.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.query.MultiLevelLevel;

import java.io.Serializable;

public class AbstractMultiLevel implements Serializable {

    private MultiLevelLevel.MultiLevelType type;
    private MultiLevelLevel nextLevel;

    public AbstractMultiLevel(MultiLevelLevel.MultiLevelType type) {
        this.type = type;
    }

    public MultiLevelLevel.MultiLevelType getType() {
        return type;
    }

    /**
     * Null until setNextLevel is called.
     */
    public MultiLevelLevel nextLevel() {
        return nextLevel;
    }

    public void setNextLevel(MultiLevelLevel nextLevel) {
        this.nextLevel = nextLevel;
    }
}
