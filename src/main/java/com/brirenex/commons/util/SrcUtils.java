package com.brirenex.commons.util;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.util.Set;

/**
 * Helpers for the source descriptors that view elements keep of the data source fields they use.
 */
public class SrcUtils {

    /**
     * Matches descriptors with the same id as the given one, whatever their type, kind or
     * resolution.
     */
    public static Predicate<SourceDescriptor> idEqualTo(final SourceDescriptor source) {
        final String id = source.getId();
        return new Predicate<SourceDescriptor>() {
            @Override
            public boolean apply(SourceDescriptor input) {
                return input != null && (id == null ? input.getId() == null : id.equals(input.getId()));
            }
        };
    }

    /**
     * The single expected source of an element. When the current sources already hold a
     * descriptor with that id, it is kept (with its resolution) and takes the given type and kind
     * where it has none; otherwise a new unresolved descriptor is made.
     */
    public static ImmutableSet<SourceDescriptor> checkFirstOrCreate(String id, String type, SourceDescriptor.Kind kind,
                                                                   Set<SourceDescriptor> current) {
        SourceDescriptor expected = SourceDescriptor.of(id, type, kind);
        if (current != null) {
            for (SourceDescriptor existing : current) {
                if (idEqualTo(expected).apply(existing)) {
                    if (existing.getType() == null && type != null) {
                        existing.classify(type, kind);
                    }
                    return ImmutableSet.of(existing);
                }
            }
        }
        return ImmutableSet.of(expected);
    }

    /**
     * The expected sources, each replaced by the current descriptor with the same id when there
     * is one, so their resolution state is kept. Sources no longer expected are dropped.
     */
    public static ImmutableSet<SourceDescriptor> checkAll(Set<SourceDescriptor> expected, Set<SourceDescriptor> current) {
        ImmutableSet.Builder<SourceDescriptor> result = ImmutableSet.builder();
        for (SourceDescriptor source : expected) {
            SourceDescriptor found = null;
            if (current != null) {
                for (SourceDescriptor existing : current) {
                    if (idEqualTo(source).apply(existing)) {
                        found = existing;
                        break;
                    }
                }
            }
            result.add(found != null ? found : source);
        }
        return result.build();
    }
}
