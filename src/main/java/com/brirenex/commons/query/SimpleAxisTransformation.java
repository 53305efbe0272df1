package com.brirenex.commons.query;

import com.brirenex.commons.dimengine.axistransform.MultiTransform;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.SrcSets;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One transformation on its own (not a chain). Merging yields a MultiTransform.
 */
public abstract class SimpleAxisTransformation implements AxisTransformation, Serializable {

    private transient QueryAxis axis;

    public QueryAxis getAxis() {
        return axis;
    }

    public void setAxis(QueryAxis axis) {
        this.axis = axis;
    }

    public Set<String> getFieldNamesUsed() {
        return new HashSet<String>();
    }

    /**
     * @return the levels the transformation refers to
     */
    protected abstract List<QueryLevel> getReferencedLevels();

    /**
     * @return the sources of the levels the transformation refers to
     */
    public ImmutableSet<SourceDescriptor> getSources() {
        ImmutableSet.Builder<SourceDescriptor> sources = ImmutableSet.builder();
        for (QueryLevel level : getReferencedLevels()) {
            if (level != null && level.getSources() != null) {
                sources.addAll(level.getSources());
            }
        }
        return sources.build();
    }

    /**
     * Gives each level the sources among the given ones that have the id of one of its own.
     */
    public void setSources(Set<SourceDescriptor> sources) {
        for (QueryLevel level : getReferencedLevels()) {
            if (level == null) {
                continue;
            }
            Set<String> ids = SrcSets.transformToId(level.getSources());
            ImmutableSet.Builder<SourceDescriptor> own = ImmutableSet.builder();
            for (SourceDescriptor source : sources) {
                if (ids.contains(source.getId())) {
                    own.add(source);
                }
            }
            level.setSources(own.build());
        }
    }

    public void checkSources() {
        for (QueryLevel level : getReferencedLevels()) {
            if (level != null) {
                level.checkSources();
            }
        }
    }

    public AxisTransformation merge(AxisTransformation other) {
        if (other == null) {
            return this;
        }
        return new MultiTransform(new AxisTransformation[] {this, other});
    }
}
