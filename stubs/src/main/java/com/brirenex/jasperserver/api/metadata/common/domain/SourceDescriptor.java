/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

import java.io.Serializable;

public class SourceDescriptor implements Serializable {

    public enum Kind {
        ANY, DIMENSION, MEASURE;

        public static Kind valueOfOrAny(String name) {
            for (Kind kind : values()) {
                if (kind.name().equals(name)) {
                    return kind;
                }
            }
            return ANY;
        }
    }

    private enum Resolution { UNRESOLVED, RESOLVED, PATH_ID, ITEM_ID, ITEM_ID_AND_TYPE }

    private final String id;
    private String type;
    private Kind kind;
    private Resolution resolution;

    private SourceDescriptor(String id, String type, Kind kind, Resolution resolution) {
        this.id = id;
        this.type = type;
        this.kind = kind == null ? Kind.ANY : kind;
        this.resolution = resolution;
    }

    public static SourceDescriptor of(String id) {
        return new SourceDescriptor(id, null, Kind.ANY, Resolution.UNRESOLVED);
    }

    /**
     * A copy of the descriptor, with its type, kind and resolution.
     */
    public static SourceDescriptor of(SourceDescriptor source) {
        return new SourceDescriptor(source.id, source.type, source.kind, source.resolution);
    }

    public static SourceDescriptor of(String id, String type, Kind kind) {
        return new SourceDescriptor(id, type, kind, Resolution.UNRESOLVED);
    }

    public static SourceDescriptor ofResolved(String id) {
        return new SourceDescriptor(id, null, Kind.ANY, Resolution.RESOLVED);
    }

    public static SourceDescriptor ofResolved(String id, String type) {
        return new SourceDescriptor(id, type, Kind.ANY, Resolution.RESOLVED);
    }

    public static SourceDescriptor ofResolved(String id, String type, Kind kind) {
        return new SourceDescriptor(id, type, kind, Resolution.RESOLVED);
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Kind getKind() {
        return kind;
    }

    public boolean isResolved() {
        return resolution != Resolution.UNRESOLVED;
    }

    public boolean isPathIdResolved() {
        return resolution == Resolution.PATH_ID;
    }

    public boolean isItemIdResolved() {
        return resolution == Resolution.ITEM_ID;
    }

    public boolean isItemIdAndTypeResolved() {
        return resolution == Resolution.ITEM_ID_AND_TYPE;
    }

    /**
     * Marks this descriptor (the one its field holds) and returns it: the metadata's reference check keeps no other copy.
     */
    public SourceDescriptor resolved() {
        resolution = Resolution.RESOLVED;
        return this;
    }

    public SourceDescriptor unresolved() {
        resolution = Resolution.UNRESOLVED;
        return this;
    }

    public SourceDescriptor resolveAs(String type, Kind kind) {
        classify(type, kind);
        return resolved();
    }

    public void resolvedPathId() {
        resolution = Resolution.PATH_ID;
    }

    public void resolvedItemId() {
        resolution = Resolution.ITEM_ID;
    }

    public void resolvedItemIdAndType() {
        resolution = Resolution.ITEM_ID_AND_TYPE;
    }

    public void markResolved() {
        if (resolution == Resolution.UNRESOLVED) {
            resolution = Resolution.RESOLVED;
        }
    }

    public void classify(String type, Kind kind) {
        this.type = type;
        this.kind = kind == null ? Kind.ANY : kind;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SourceDescriptor && java.util.Objects.equals(id, ((SourceDescriptor) o).id);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
