package com.brirenex.commons.adhoc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ImmutableSet;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import org.olap4j.OlapException;
import org.olap4j.metadata.Dimension;

/**
 * A dimension of ad hoc metadata with its levels: the Measures dimension, a dimension made from
 * one field (one level), or a dimension of an OLAP cube (the levels of all its hierarchies).
 */
public class AdhocDimension extends AdhocField {

    private static final long serialVersionUID = 1L;

    public static final String MEASURES = "Measures";

    private Dimension.Type dimensionType = Dimension.Type.OTHER;
    private final List<AdhocLevel> levels = new ArrayList<AdhocLevel>();
    private final List<String> defaultVisibleLevels = new ArrayList<String>();
    private int hierarchyCount = 1;
    private boolean parentChildHierarchy;
    private boolean expandSingleVisibleLevel;

    protected AdhocDimension(String name, String type) {
        super(name, type);
        setKind(Kind.DIMENSION);
    }

    /**
     * A dimension of an OLAP cube; its levels are added with addLevel.
     */
    public AdhocDimension(Dimension dimension) throws OlapException {
        this(dimension.getName(), String.class.getName());
        dimensionType = dimension.getDimensionType();
        hierarchyCount = Math.max(1, dimension.getHierarchies().size());
        setDisplay(dimension.getCaption() != null ? dimension.getCaption() : dimension.getName());
        setDescription(dimension.getDescription());
        setVisible(dimension.isVisible());
        setSources(ImmutableSet.of(SourceDescriptor.of(getName(), getType(), SourceDescriptor.Kind.DIMENSION)));
    }

    public static AdhocDimension newMeasureDimension() {
        AdhocDimension dimension = new AdhocDimension(MEASURES, String.class.getName());
        dimension.dimensionType = Dimension.Type.MEASURE;
        dimension.setDisplay(MEASURES);
        return dimension;
    }

    /**
     * The dimension of one non-measure field: same name, type, label and properties; its single
     * level is added by the caller.
     */
    public static AdhocDimension newNonMeasureDimension(AdhocField field) {
        AdhocDimension dimension = new AdhocDimension(field.getName(), field.getType());
        AdhocField copy = new AdhocField(field);
        dimension.setProperties(copy.getProperties());
        dimension.setTranslatedDisplay(field.getTranslatedDisplay());
        dimension.setDescription(field.getDescription());
        dimension.setMask(field.getMask());
        dimension.setMaskId(field.getMaskId());
        dimension.setAlias(field.getAlias());
        dimension.setGroup(field.getGroup());
        dimension.setVisible(field.isVisible());
        dimension.setSources(field.getSources());
        dimension.expandSingleVisibleLevel = true;
        return dimension;
    }

    public void addLevel(AdhocLevel level) {
        addLevel(level, false);
    }

    /**
     * Adds a level; a default visible level is shown when the dimension is first placed in a
     * view. Without any default, the first level that is not an "all" level is shown.
     */
    public void addLevel(AdhocLevel level, boolean defaultVisible) {
        levels.add(level);
        if (level.getDimension() == null) {
            level.setDimension(this);
        }
        if (defaultVisible) {
            defaultVisibleLevels.add(level.getUniqueName());
        }
        if (!parentChildHierarchy && dimensionType != Dimension.Type.MEASURE) {
            parentChildHierarchy = level.isParentChild();
        }
    }

    public List<AdhocLevel> getLevels() {
        return levels;
    }

    /**
     * Levels grouped by hierarchy unique name, in the order they were added. Levels without
     * hierarchy are grouped under the dimension name.
     */
    public Map<String, List<AdhocLevel>> getLevelsByHierarchy() {
        Map<String, List<AdhocLevel>> result = new LinkedHashMap<String, List<AdhocLevel>>();
        for (AdhocLevel level : levels) {
            String hierarchy = level.getHierarchyUniqueName() != null ? level.getHierarchyUniqueName() : getName();
            List<AdhocLevel> list = result.get(hierarchy);
            if (list == null) {
                list = new ArrayList<AdhocLevel>();
                result.put(hierarchy, list);
            }
            list.add(level);
        }
        return result;
    }

    public List<String> getDefaultVisibleLevels() {
        if (!defaultVisibleLevels.isEmpty()) {
            return Collections.unmodifiableList(defaultVisibleLevels);
        }
        for (AdhocLevel level : levels) {
            if (!level.isAll()) {
                return Collections.singletonList(level.getUniqueName());
            }
        }
        return Collections.emptyList();
    }

    public Dimension.Type getDimensionType() {
        return dimensionType;
    }

    public boolean isMeasureDimension() {
        return dimensionType == Dimension.Type.MEASURE;
    }

    public int getHierarchyCount() {
        return hierarchyCount;
    }

    /**
     * True when a level of the dimension is parent-child: members of that level have children in
     * the same level.
     */
    public boolean isParentChildHierarchy() {
        return parentChildHierarchy;
    }

    public boolean isExpandSingleVisibleLevel() {
        return expandSingleVisibleLevel;
    }
}
