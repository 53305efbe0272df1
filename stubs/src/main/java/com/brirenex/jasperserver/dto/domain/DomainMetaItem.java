/*
 * Stand-in for com.brirenex.jasperserver.dto.domain.DomainMetaItem,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.domain;

/**
 * Field of the domain metadata.
 */
public class DomainMetaItem extends AbstractDomainMetaEntity {
}
