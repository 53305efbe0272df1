/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.expansion.ClientLevelExpansion,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.expansion;

import com.brirenex.jasperserver.dto.adhoc.query.ClientFieldReference;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class ClientLevelExpansion implements ClientExpandable, ClientFieldReference {
    private String levelReference;
    private boolean expanded;
    private boolean aggregationLevel;

    public String getLevelReference() {
        return levelReference;
    }

    public ClientLevelExpansion setLevelReference(String levelReference) {
        this.levelReference = levelReference;
        return this;
    }

    /**
     * In JSON the level is its levelReference alone, as a client posts it.
     */
    @Override
    @JsonIgnore
    public String getFieldReference() {
        return levelReference;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    public ClientLevelExpansion setExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }

    public boolean isAggregationLevel() {
        return aggregationLevel;
    }

    public ClientLevelExpansion setAggregationLevel(boolean aggregationLevel) {
        this.aggregationLevel = aggregationLevel;
        return this;
    }
}
