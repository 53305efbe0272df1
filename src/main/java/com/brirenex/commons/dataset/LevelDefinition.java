package com.brirenex.commons.dataset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One level of a grouped data set: the group columns it adds and the aggregates computed on it.
 * The levels form a chain from the top (all rows) to the details.
 */
public class LevelDefinition implements Serializable {

    private String name;
    private List<String> groupColumns = new ArrayList<String>();
    private List<String> aggregateColumns = new ArrayList<String>();
    private boolean detailLevel;
    private LevelDefinition nextLevel;

    public LevelDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getGroupColumns() {
        return groupColumns;
    }

    public List<String> getAggregateColumns() {
        return aggregateColumns;
    }

    public boolean isDetailLevel() {
        return detailLevel;
    }

    public void setDetailLevel(boolean detailLevel) {
        this.detailLevel = detailLevel;
    }

    public boolean isTopLevel() {
        return groupColumns.isEmpty() && !detailLevel;
    }

    public LevelDefinition getNextLevel() {
        return nextLevel;
    }

    public void setNextLevel(LevelDefinition nextLevel) {
        this.nextLevel = nextLevel;
    }

    @Override
    public String toString() {
        return "level " + name + " " + groupColumns + (detailLevel ? " details" : "");
    }
}
