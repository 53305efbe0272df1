/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.validation.groups.QueryExecutionValidationGroup,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.validation.groups;

/**
 * Bean Validation group for checks that run before a query executes.
 */
public interface QueryExecutionValidationGroup {
}
