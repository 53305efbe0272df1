/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.expansion.ClientExpandable,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.expansion;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A posted expansion is told by its own fields: a level's by its level reference or aggregation level, a member's by its path.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({@JsonSubTypes.Type(ClientLevelExpansion.class), @JsonSubTypes.Type(ClientMemberExpansion.class)})
public interface ClientExpandable {
    boolean isExpanded();
}
