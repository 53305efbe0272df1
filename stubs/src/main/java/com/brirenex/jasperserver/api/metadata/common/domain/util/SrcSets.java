/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.util.SrcSets,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.util;

import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.util.LinkedHashSet;
import java.util.Set;

public class SrcSets {

    public static boolean hasUnresolved(Set<SourceDescriptor> sources) {
        return !filterUnresolved(sources).isEmpty();
    }

    public static Set<SourceDescriptor> filterUnresolved(Set<SourceDescriptor> sources) {
        Set<SourceDescriptor> result = new LinkedHashSet<SourceDescriptor>();
        if (sources != null) {
            for (SourceDescriptor source : sources) {
                if (!source.isResolved()) {
                    result.add(source);
                }
            }
        }
        return result;
    }

    public static <S extends Set<SourceDescriptor>> S resolveAll(S sources) {
        if (sources != null) {
            for (SourceDescriptor source : sources) {
                source.markResolved();
            }
        }
        return sources;
    }

    public static Set<String> transformToId(Set<SourceDescriptor> sources) {
        Set<String> ids = new LinkedHashSet<String>();
        if (sources != null) {
            for (SourceDescriptor source : sources) {
                ids.add(source.getId());
            }
        }
        return ids;
    }
}
