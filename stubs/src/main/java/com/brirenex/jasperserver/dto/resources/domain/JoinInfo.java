/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.JoinInfo,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import java.util.List;
import java.util.Objects;

/**
 * Join information of a join group: the joins, the tables always included and the join options.
 */
public class JoinInfo {
    private List<Join> joins;
    private List<String> mandatoryTables;
    private Boolean includeAllDataIslandJoins;
    private Boolean suppressCircularJoins;

    public List<Join> getJoins() {
        return joins;
    }

    public JoinInfo setJoins(List<Join> joins) {
        this.joins = joins;
        return this;
    }

    public List<String> getMandatoryTables() {
        return mandatoryTables;
    }

    public JoinInfo setMandatoryTables(List<String> mandatoryTables) {
        this.mandatoryTables = mandatoryTables;
        return this;
    }

    public Boolean getIncludeAllDataIslandJoins() {
        return includeAllDataIslandJoins;
    }

    public JoinInfo setIncludeAllDataIslandJoins(Boolean includeAllDataIslandJoins) {
        this.includeAllDataIslandJoins = includeAllDataIslandJoins;
        return this;
    }

    public Boolean getSuppressCircularJoins() {
        return suppressCircularJoins;
    }

    public JoinInfo setSuppressCircularJoins(Boolean suppressCircularJoins) {
        this.suppressCircularJoins = suppressCircularJoins;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JoinInfo)) return false;
        JoinInfo other = (JoinInfo) o;
        return Objects.equals(joins, other.joins) && Objects.equals(mandatoryTables, other.mandatoryTables)
                && Objects.equals(includeAllDataIslandJoins, other.includeAllDataIslandJoins)
                && Objects.equals(suppressCircularJoins, other.suppressCircularJoins);
    }

    @Override
    public int hashCode() {
        return Objects.hash(joins, mandatoryTables, includeAllDataIslandJoins, suppressCircularJoins);
    }

    @Override
    public String toString() {
        return "JoinInfo{joins=" + joins + ", mandatoryTables=" + mandatoryTables + ", includeAllDataIslandJoins="
                + includeAllDataIslandJoins + ", suppressCircularJoins=" + suppressCircularJoins + "}";
    }
}
