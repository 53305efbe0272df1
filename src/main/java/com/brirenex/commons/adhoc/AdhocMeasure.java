package com.brirenex.commons.adhoc;

import com.google.common.collect.ImmutableSet;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

/**
 * A measure of an OLAP cube, as a field of kind MEASURE whose source is the cube measure of the
 * same name.
 */
public class AdhocMeasure extends AdhocField {

    private static final long serialVersionUID = 1L;

    public AdhocMeasure(String name, String type, boolean visible) {
        super(name, type);
        setKind(Kind.MEASURE);
        setVisible(visible);
        setSources(ImmutableSet.of(SourceDescriptor.of(name, type, SourceDescriptor.Kind.MEASURE)));
    }
}
