package com.brirenex.commons.adhoc;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableSet;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import org.olap4j.OlapException;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;

/**
 * One level of an AdhocDimension: the single level of a dimension made from a field, or a level
 * of an OLAP hierarchy. Levels of a dimension with several hierarchies are told apart by a
 * unique name with the hierarchy appended, e.g. "Year[Time]".
 */
public class AdhocLevel extends AdhocField {

    private static final long serialVersionUID = 1L;

    private AdhocDimension dimension;
    private String originalName;
    private int depth;
    private boolean all;
    private boolean accessible = true;
    private String hierarchyName;
    private String hierarchyUniqueName;
    private String hierarchyLabel;
    private boolean parentChild;

    /**
     * The level of a dimension made from a field: it takes the field's name, type, label (its name
     * where it has none, as the Measures level's field) and properties.
     */
    public AdhocLevel(AdhocDimension dimension, AdhocField field, int depth) {
        super(field);
        if (getDisplay() == null) {
            setDisplay(field.getName());
        }
        this.dimension = dimension;
        this.originalName = field.getName();
        this.depth = depth;
    }

    /**
     * A level of an OLAP hierarchy; its values are the member captions.
     */
    public AdhocLevel(AdhocDimension dimension, Level level) {
        super(level.getName(), String.class.getName());
        this.dimension = dimension;
        this.originalName = level.getName();
        this.depth = level.getDepth();
        this.all = level.getLevelType() == Level.Type.ALL;
        Hierarchy hierarchy = level.getHierarchy();
        if (hierarchy != null) {
            hierarchyName = hierarchy.getName();
            hierarchyUniqueName = stripBrackets(hierarchy.getUniqueName());
            hierarchyLabel = hierarchy.getCaption();
        }
        setKind(Kind.LEVEL);
        setDisplay(level.getCaption() != null ? level.getCaption() : level.getName());
        setDescription(level.getDescription());
        setVisible(level.isVisible());
        parentChild = isParentChild(level);
        setSources(ImmutableSet.of(SourceDescriptor.of(getUniqueName(), getType(), SourceDescriptor.Kind.DIMENSION)));
    }

    public AdhocLevel(AdhocLevel level) {
        super(level);
        dimension = level.dimension;
        originalName = level.originalName;
        depth = level.depth;
        all = level.all;
        accessible = level.accessible;
        hierarchyName = level.hierarchyName;
        hierarchyUniqueName = level.hierarchyUniqueName;
        hierarchyLabel = level.hierarchyLabel;
        parentChild = level.parentChild;
    }

    /**
     * A parent-child level: members of the level have children in the same level. Looks at the
     * first member that has children.
     */
    private static boolean isParentChild(Level level) {
        if (level.getLevelType() == Level.Type.ALL) {
            return false;
        }
        try {
            for (Member member : level.getMembers()) {
                if (member.getChildMemberCount() > 0) {
                    for (Member child : member.getChildMembers()) {
                        return level.equals(child.getLevel());
                    }
                }
            }
        } catch (OlapException e) {
            return false;
        }
        return false;
    }

    boolean isParentChild() {
        return parentChild;
    }

    private static String stripBrackets(String name) {
        if (name != null && name.startsWith("[") && name.endsWith("]")) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    @JsonIgnore
    public AdhocDimension getDimension() {
        return dimension;
    }

    public void setDimension(AdhocDimension dimension) {
        this.dimension = dimension;
    }

    /**
     * The level's own name, without hierarchy.
     */
    public String getOriginalName() {
        return originalName;
    }

    /**
     * The original name, with "[hierarchy]" appended when the dimension has several hierarchies;
     * otherwise the name as set (a query level renamed apart from a level of the same field, e.g.
     * orders.order_date_1, keeps its new name).
     */
    public String getUniqueName() {
        return getUniqueName(true);
    }

    public String getUniqueName(boolean withHierarchy) {
        if (withHierarchy && hierarchyUniqueName != null && dimension != null && dimension.getHierarchyCount() > 1) {
            return originalName + "[" + hierarchyUniqueName + "]";
        }
        return super.getName();
    }

    public int getDepth() {
        return depth;
    }

    public boolean isAll() {
        return all;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    public String getHierarchyName() {
        return hierarchyName;
    }

    public String getHierarchyUniqueName() {
        return hierarchyUniqueName;
    }

    public String getHierarchyLabel() {
        return hierarchyLabel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        AdhocLevel that = (AdhocLevel) o;
        return depth == that.depth && all == that.all && accessible == that.accessible
                && Objects.equals(originalName, that.originalName)
                && Objects.equals(hierarchyUniqueName, that.hierarchyUniqueName);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + depth;
    }
}
