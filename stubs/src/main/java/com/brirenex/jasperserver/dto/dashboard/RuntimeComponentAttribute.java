/*
 * Stand-in for com.brirenex.jasperserver.dto.dashboard.RuntimeComponentAttribute,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.dashboard;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * One piece of runtime state of a dashboard component. In JSON each attribute is wrapped in an object keyed by its
 * type name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes({
        @JsonSubTypes.Type(AdhocTypeChange.class),
        @JsonSubTypes.Type(ComponentParameters.class),
        @JsonSubTypes.Type(ComponentReplace.class),
        @JsonSubTypes.Type(ComponentReportExecution.class)
})
public abstract class RuntimeComponentAttribute {
}
