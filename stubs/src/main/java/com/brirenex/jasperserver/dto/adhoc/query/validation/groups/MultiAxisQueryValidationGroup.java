/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.validation.groups.MultiAxisQueryValidationGroup,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.validation.groups;

/**
 * Bean Validation group for multi-axis query checks.
 */
public interface MultiAxisQueryValidationGroup {
}
