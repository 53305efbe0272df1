/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public interface ReferenceDescriptor {

    String getName();

    ImmutableSet<SourceDescriptor> getSources();

    void setSources(Set<SourceDescriptor> sources);

    void checkSources();
}
