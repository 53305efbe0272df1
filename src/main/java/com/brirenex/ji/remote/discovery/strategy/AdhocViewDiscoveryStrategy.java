/*
 * Discovers the input and output parameters of an ad hoc data view. Input parameters come from the
 * engine's input-control information for the view, each mapped to a Parameter with a value type.
 * Output parameters come from the saved ad hoc state, and only in chart modes. They are taken from
 * crosstab dimensions, resolved either against OLAP metadata or as topic dimensions, or from plain
 * groups when there is no crosstab state. Output lists are sorted measures first, and any failure
 * yields an empty list.
 */
package com.brirenex.ji.remote.discovery.strategy;

import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.semantic.LegacyMetadataService;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlInformation;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.dto.discovery.Parameter;
import com.brirenex.jasperserver.remote.discovery.DiscoveryStrategy;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;
import com.brirenex.ji.adhoc.util.AdhocUpgradeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class AdhocViewDiscoveryStrategy implements DiscoveryStrategy<AdhocDataView> {

    private static final Logger log = LogManager.getLogger(AdhocViewDiscoveryStrategy.class);

    /**
     * Puts ids starting with "Measure" before all others, then orders by id ignoring case. For
     * example, "region", "Measures", "amount" sorts to "Measures", "amount", "region".
     */
    private static final Comparator paramsComparator = new Comparator<Parameter>() {
        @Override
        public int compare(Parameter o1, Parameter o2) {
            boolean m1 = o1.getId().startsWith(MEASURE);
            if (m1 != o2.getId().startsWith(MEASURE)) return m1 ? -1 : 1;
            return o1.getId().compareToIgnoreCase(o2.getId());
        }
    };

    public static final String MEASURE = "Measure";

    @Resource(name = "concreteRepository")
    protected RepositoryService repositoryService;

    @Resource(name = "concreteEngineService")
    protected EngineService engineService;

    /**
     * Queries input controls at the runtime execution context with an empty parameter map. The
     * result follows the order of getControlNames().
     */
    @Override
    public List<Parameter> discoverParameters(AdhocDataView resource) {
        List<Parameter> res = new ArrayList<Parameter>();
        ReportInputControlsInformation infos;
        infos = engineService.getReportInputControlsInformation(ExecutionContextImpl.getRuntimeExecutionContext(),
                resource, new HashMap<String, String>());
        for (String name : infos.getControlNames()) {
            ReportInputControlInformation info = infos.getInputControlInformation(name);
            Parameter param = new Parameter().setId(info.getParameterName()).setLabel(info.getPromptLabel()).setUri(resource.getURIString());
            // Collection-valued parameters report their element type, falling back to String
            if (info.getValueType() != null && Collection.class.isAssignableFrom(info.getValueType())) {
                param.setMultipleValues(true);
                param.setValueType((info.getNestedType() == null? String.class: info.getNestedType()).getName());
            } else {
                // Scalar parameters also default to String when the engine reports no value type.
                Class valueType = info.getValueType() == null ? String.class : info.getValueType();
                param.setValueType(valueType.getName());
            }
            res.add(param);
        }
        return res;
    }

    @Override
    public List<Parameter> discoverOutputParameters(AdhocDataView resource) {
        // Non-chart modes return this empty immutable list; the sort below is a no-op on it.
        List<Parameter> outputParams = Collections.EMPTY_LIST;
        try {
            AdhocUnifiedState state = (AdhocUnifiedState) resource.getAdhocState();

            // Any mode containing "chart" qualifies, but the non-OLAP visibility upgrade below
            // runs only when the mode is exactly "chart".
            if(state.getMode().indexOf("chart")>=0){
                if (state.getCrosstabState() != null) {

                    // If the engine service is not a LegacyMetadataService, the cast fails and the
                    // catch returns an empty list.
                    AdhocMetadata adhocMetadata  = ((LegacyMetadataService) engineService)
                            .getAdhocMetadata(resource);

                    if(state.getMode().equals("chart") && !state.forOLAP()) {
                        CrosstabStateDelegate crosstabState = state.getCrosstabState();
                        // Changes the resource's crosstab state in place, before its dimensions
                        // are gathered below.
                        AdhocUpgradeUtils.upgradeLevelVisibilityForNonOlap(crosstabState.getRowDimensions());
                        AdhocUpgradeUtils.upgradeLevelVisibilityForNonOlap(crosstabState.getColumnDimensions());
                    }

                    // Column dimensions go before row dimensions; the final sort reorders the
                    // output anyway.
                    List<AdhocQueryDimension> levels = new ArrayList<AdhocQueryDimension>();
                    if (state.getCrosstabState().getColumnDimensions() != null) {
                        levels.addAll(state.getCrosstabState().getColumnDimensions());
                    }
                    if (state.getCrosstabState().getRowDimensions() != null) {
                        levels.addAll(state.getCrosstabState().getRowDimensions());
                    }
                    // The metadata type, not the state, decides between OLAP level resolution and
                    // topic dimensions.
                    if(adhocMetadata instanceof AdhocOLAPMetadata) {
                        outputParams = extractParametersFromOlap(levels, (AdhocOLAPMetadata) adhocMetadata);
                    } else {
                        outputParams = extractParametrsFromTopic(resource, state, levels);
                    }
                } else {
                    outputParams = new ArrayList<Parameter>();
                    // Without crosstab state, each group becomes one parameter whose id and label
                    // are both the group name.
                    for (AdhocGroup group : state.getGroups()) {
                        outputParams.add(new Parameter().setId(group.getName()).setLabel(group.getName()).setValueType(group.getType()));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a null state or mode, discards partial results.
            outputParams = Collections.EMPTY_LIST;
            log.error("Cannot resolve actual output parameters, caught an exception.", e);
        }
        Collections.sort(outputParams, paramsComparator);
        return outputParams;
    }

    public Class<AdhocDataView> getSupportedResourceType() {
        return AdhocDataView.class;
    }

    /*
        Works with state properly generated for olap
     */
    private List<Parameter> extractParametersFromOlap(List<AdhocQueryDimension> levels, AdhocOLAPMetadata olapMetadata) {
        List<Parameter> outputParams = new ArrayList<>();
        for (AdhocQueryDimension level : levels) {
            AdhocDimension dimension = olapMetadata.getDimension(level.getName());
            AdhocLevel adhocLevel = null;
            // We assume that Measure dimension consists of only 1 level
            if (dimension.getName().startsWith(MEASURE)) {
                adhocLevel = dimension.getLevels().get(0);
                outputParams.add(new Parameter().setId(adhocLevel.getName()).setLabel(adhocLevel.getName()).setValueType(adhocLevel.getType()));
                continue;
            } else if (!level.getExpandedLevels().isEmpty()) {
                // No break here, so among several matches the last one in metadata order wins.
                for (AdhocLevel l : dimension.getLevels()) {
                    if (level.getExpandedLevels().contains(l.getUniqueName())) {
                        adhocLevel = l;
                    }
                }
            } else {
                for (AdhocLevel l : dimension.getLevels()) {
                    if (level.getVisibleLevels().contains(l.getUniqueName())) {
                        adhocLevel = l;
                        // Here the first visible level in metadata order wins.
                        break;
                    }
                }
            }
            if (adhocLevel == null || "(All)".equals(adhocLevel.getName())) continue;
            String id = new StringBuilder().append("[").append(dimension.getName()).append("]").append(adhocLevel.getName()).toString();
            outputParams.add(new Parameter().setId(id).setLabel(id).setValueType(adhocLevel.getType()));
        }
        return outputParams;
    }

    /*
        Works with state properly generated for topics
     */
    private List<Parameter> extractParametrsFromTopic(AdhocDataView resource, AdhocUnifiedState state, List<AdhocQueryDimension> dimensions) {

        List<Parameter> outputParams = new ArrayList<>();

        for (AdhocQueryDimension dimension : dimensions) {
            if (dimension.isMeasureDimension() || (dimension.getExpandedLevels() != null && !dimension.getExpandedLevels().isEmpty()))  {
                    outputParams.add(new Parameter().setId(dimension.getName()).setLabel(dimension.getLabel()).setValueType(dimension.getType()));
            }
        }
        return outputParams;
    }

}
