package com.brirenex.commons.datarator;

import java.io.Serializable;

/**
 * How the joins of a join group are chosen when a query uses several of its tables.
 */
public class JoinOptions implements Serializable {

    private boolean suppressCircularJoins;
    private boolean includeAllDataIslandJoins;

    public boolean isSuppressCircularJoins() {
        return suppressCircularJoins;
    }

    public void setSuppressCircularJoins(boolean suppressCircularJoins) {
        this.suppressCircularJoins = suppressCircularJoins;
    }

    public boolean isIncludeAllDataIslandJoins() {
        return includeAllDataIslandJoins;
    }

    public void setIncludeAllDataIslandJoins(boolean includeAllDataIslandJoins) {
        this.includeAllDataIslandJoins = includeAllDataIslandJoins;
    }
}
