/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.util;

import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.google.common.base.Function;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RefSets {

    public static final Function<ReferenceDescriptor, String> TO_NAME = new Function<ReferenceDescriptor, String>() {
        @Override
        public String apply(ReferenceDescriptor reference) {
            return reference.getName();
        }
    };

    @SuppressWarnings("unchecked")
    public static <T extends ReferenceDescriptor> Set<T> newSet(List<ResourceReference> references) {
        Set<T> result = new LinkedHashSet<T>();
        if (references != null) {
            for (ResourceReference reference : references) {
                if (reference != null && reference.isLocal() && reference.getLocalResource() instanceof ReferenceDescriptor) {
                    result.add((T) reference.getLocalResource());
                }
            }
        }
        return result;
    }

    public static boolean hasUnresolved(Set<? extends ReferenceDescriptor> references) {
        return !filterUnresolved(references).isEmpty();
    }

    public static Set<ReferenceDescriptor> filterUnresolved(Set<? extends ReferenceDescriptor> references) {
        Set<ReferenceDescriptor> result = new LinkedHashSet<ReferenceDescriptor>();
        if (references != null) {
            for (ReferenceDescriptor reference : references) {
                if (SrcSets.hasUnresolved(reference.getSources())) {
                    result.add(reference);
                }
            }
        }
        return result;
    }

    public static Set<SourceDescriptor> collectSources(Set<? extends ReferenceDescriptor> references) {
        Set<SourceDescriptor> result = new LinkedHashSet<SourceDescriptor>();
        if (references != null) {
            for (ReferenceDescriptor reference : references) {
                if (reference.getSources() != null) {
                    result.addAll(reference.getSources());
                }
            }
        }
        return result;
    }

    public static Set<SourceDescriptor> collectUnresolvedSources(Set<? extends ReferenceDescriptor> references) {
        return SrcSets.filterUnresolved(collectSources(references));
    }

    public static <R extends Set<? extends ReferenceDescriptor>> R checkAllSources(R references) {
        if (references != null) {
            for (ReferenceDescriptor reference : references) {
                reference.checkSources();
            }
        }
        return references;
    }

    public static <R extends Set<? extends ReferenceDescriptor>> R resolveAll(R references) {
        if (references != null) {
            for (ReferenceDescriptor reference : references) {
                SrcSets.resolveAll(reference.getSources());
            }
        }
        return references;
    }
}
