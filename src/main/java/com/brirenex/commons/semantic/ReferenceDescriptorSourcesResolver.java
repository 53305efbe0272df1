package com.brirenex.commons.semantic;

import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.util.Set;

/**
 * Checks the sources a reference (a view field, filter or input control) depends on against what
 * its data source holds, and marks each resolved or not.
 */
public interface ReferenceDescriptorSourcesResolver {

    /**
     * The reference's sources after the check; they are also set on the reference.
     */
    Set<SourceDescriptor> resolveSources(ReferenceDescriptor reference);
}
