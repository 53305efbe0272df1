/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.ReferenceNormalizer,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

import java.util.Set;

public interface ReferenceNormalizer<S> {

    void checkReferences();

    Set<? extends ReferenceDescriptor> getDependentReferences();

    boolean normalizeReferences();

    boolean normalizeReferences(S strategy);
}
