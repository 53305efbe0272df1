/*
 * Converts OLAP ad hoc metadata into a list of presentation elements, with dimensions first and
 * measures after. Each non-measure dimension becomes a group of kind dimension. That group holds
 * hierarchy groups when the dimension has more than one hierarchy, and holds its levels directly
 * otherwise. Measures are bucketed by group name: each named group becomes a group element, and
 * measures with no group are appended at the top level. The converter keeps no state between
 * calls.
 */
package com.brirenex.ji.remote.connection.datadiscovery;

import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.jasperserver.dto.resources.domain.PresentationElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationSingleElement;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
class OlapAdhocMetadataConverter {

    public List<PresentationElement> convert(AdhocOLAPMetadata adhocOLAPMetadata) {
        return toTreeSchemaElements(adhocOLAPMetadata);
    }

    /**
     * Dimensions are added before measures, so every dimension group precedes every measure or
     * measure group.
     */
    protected List<PresentationElement> toTreeSchemaElements(AdhocOLAPMetadata adhocOLAPMetadata) {
        List<PresentationElement> presentationElements = new ArrayList<PresentationElement>();

        presentationElements.addAll(buildDimensions(adhocOLAPMetadata.getNonMeasureDimensions()));
        presentationElements.addAll(buildMeasuresWithGroups(adhocOLAPMetadata.getMeasures()));
        return presentationElements;
    }

    private List<PresentationElement> buildDimensions(List<AdhocDimension> adhocDimensions) {
        List<PresentationElement> dimensions = new ArrayList<PresentationElement>();

        for (AdhocDimension adhocDimension : adhocDimensions) {
            PresentationGroupElement dimension = (PresentationGroupElement) new PresentationGroupElement()
                    .setName(adhocDimension.getName())
                    .setLabel(adhocDimension.getDisplay())
                    .setDescription(adhocDimension.getDescription())
                    .setKind(PresentationGroupKind.dimension.toString());

            Map<String, List<AdhocLevel>> levelsByHierarchyMap = adhocDimension.getLevelsByHierarchy();
            // With one hierarchy, or none, the hierarchy layer is skipped and the dimension's
            // levels become its direct children. With two hierarchies, the dimension holds two
            // hierarchy groups, each containing its own levels.
            if (levelsByHierarchyMap.size() > 1) {
                dimension.setElements(buildHierarchies(levelsByHierarchyMap));
            } else {
                dimension.setElements(buildLevels(adhocDimension.getLevels()));
            }

            dimensions.add(dimension);
        }
        return dimensions;
    }

    private List<PresentationElement> buildHierarchies(Map<String, List<AdhocLevel>> levelsByHierarchyMap) {
        List<PresentationElement> hierarchies = new ArrayList<PresentationElement>();
        for (Map.Entry<String, List<AdhocLevel>> entry : levelsByHierarchyMap.entrySet()) {
            List<AdhocLevel> levels = entry.getValue();
            // The hierarchy's name and label come from its first level, so each list must contain
            // at least one level. Calling get(0) on an empty list throws
            // IndexOutOfBoundsException.
            AdhocLevel firstLevel = levels.get(0);

            PresentationGroupElement hierarchy = (PresentationGroupElement) (new PresentationGroupElement().setName(firstLevel.getHierarchyName()).setKind(PresentationGroupKind.hierarchy.toString()).setLabel(firstLevel.getHierarchyLabel()));
            hierarchy.setElements(buildLevels(levels));
            hierarchies.add(hierarchy);
        }
        return hierarchies;
    }

    /**
     * Each level keeps its name, display label, mask, type, description and aggregation, and its
     * kind is fixed to level.
     */
    private List<PresentationElement> buildLevels(List<AdhocLevel> adhocLevels) {
        List<PresentationElement> levels = new ArrayList<PresentationElement>();
        for (AdhocField level : adhocLevels) {
            PresentationSingleElement presentationSingleElement =
                    (PresentationSingleElement) (new PresentationSingleElement()
                            .setName(level.getName())
                            .setKind(PresentationSingleElement.Kind.level)
                            .setLabel(level.getDisplay())
                            .setMask(level.getMask())
                            .setType(level.getType())
                            .setDescription(level.getDescription())
                            .setAggregation(level.getAggregateFunction()));
            levels.add(presentationSingleElement);
        }
        return levels;
    }

    /**
     * The order of groups follows HashMap key iteration, not input order. Inside a group, measures
     * keep their input order.
     */
    private List<PresentationElement> buildMeasuresWithGroups(List<AdhocField> adhocMeasures) {
        List<PresentationElement> groupOrMeasures = new ArrayList<PresentationElement>();

        Map<String, List<AdhocField>> measuresPerGroup = mapMeasuresByGroupName(adhocMeasures);

        for (String measureGroup : measuresPerGroup.keySet()) {
            List<AdhocField> adhocGroupMeasures = measuresPerGroup.get(measureGroup);
            List<PresentationElement> measures = new ArrayList<PresentationElement>();

            for (AdhocField level : adhocGroupMeasures) {
                PresentationSingleElement presentationSingleElement =
                        (PresentationSingleElement) (new PresentationSingleElement()
                                .setName(level.getName())
                                .setKind(PresentationSingleElement.Kind.measure)
                                .setLabel(level.getDisplay())
                                .setMask(level.getMask())
                                .setType(level.getType())
                                .setDescription(level.getDescription())
                                .setAggregation(level.getAggregateFunction()));
                measures.add(presentationSingleElement);
            }
            // Measures without a group are added at the top level
            if (measureGroup != null) {
                // A measure group carries only a name, with no kind or label set.
                PresentationElement measureGroupPresentation = (new PresentationGroupElement().setName(measureGroup)).setElements(measures);
                groupOrMeasures.add(measureGroupPresentation);
            } else {
                groupOrMeasures.addAll(measures);
            }
        }
        return groupOrMeasures;
    }

    /**
     * HashMap accepts a null key, so all measures without a group collect under null.
     * buildMeasuresWithGroups then emits those measures at the top level.
     */
    private Map<String, List<AdhocField>> mapMeasuresByGroupName(List<AdhocField> adhocMeasures) {
        Map<String, List<AdhocField>> measuresPerGroup = new HashMap<String, List<AdhocField>>();

        for (AdhocField adhocField : adhocMeasures) {
            if (measuresPerGroup.get(adhocField.getGroup()) == null) {
                measuresPerGroup.put(adhocField.getGroup(), new ArrayList<AdhocField>());
            }
            measuresPerGroup.get(adhocField.getGroup()).add(adhocField);
        }
        return measuresPerGroup;
    }


    /**
     * The toString of these constants supplies the kind strings dimension and hierarchy.
     */
    public enum PresentationGroupKind {dimension, hierarchy}
}
