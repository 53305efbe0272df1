/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.ConstantsResourceGroupElement,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

/**
 * Group of constant (calculated) fields that belong to no data source table.
 */
public class ConstantsResourceGroupElement extends AbstractResourceGroupElement<ConstantsResourceGroupElement> {
}
