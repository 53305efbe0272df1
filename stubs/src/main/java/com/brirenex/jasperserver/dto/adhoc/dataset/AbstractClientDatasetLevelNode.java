/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.AbstractClientDatasetLevelNode,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

/**
 * A data node of a multi-level dataset.
 */
public abstract class AbstractClientDatasetLevelNode {
}
