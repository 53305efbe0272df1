/*
 * Drops toggled node paths that no longer exist in a dimension data set. For each axis, every
 * toggled path is looked up with getNodeByPath, and paths that yield null are collected per axis.
 * Axes come from the crosstab state for OLAP states and from the data set's execution query
 * otherwise. Removal always targets the crosstab state's axes.
 */
package com.brirenex.ji.adhoc.normalization;

import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.query.QueryAxis;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.query.AdhocMultiAxisQuery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeleteMissingToggledNodesFromState implements NormalizationStrategy<AdhocState> {

    private AdhocUnifiedState state = null;
    /**
     * A null data set makes the strategy a no-op that reports success.
     */
    private DimensionDataSet dds = null;

    public DeleteMissingToggledNodesFromState(DimensionDataSet dds) {
        this.dds = dds;
    }

    public boolean normalizeReferences(AdhocState holder) {
        if (dds == null) return true;

        /*
         * To the extent that this strategy is dependent on any particular state, it can only be AdhocUnifiedState
         * so just make it point to the right place
         */
        state = (AdhocUnifiedState)holder;

        // The cast requires the data set to be a DimensionDataSetImpl.
        Query query = ((DimensionDataSetImpl) dds).getExecutionQuery();

        List<? extends QueryAxis> axes;
        if (state.forOLAP()) axes = state.getCrosstabState().getAxes();
        else axes = ((AdhocMultiAxisQuery)query).getAxes();

        Map<AxisName, Set<String>> missingNodes = findMissingNodes(axes);
        // findMissingNodes adds an entry for every axis, even one with no missing paths, so the
        // map is empty only when there are no axes; removal returns true in any case.
        return (missingNodes.isEmpty() || removeMissingNodes(missingNodes));
    }

    private Map<AxisName, Set<String>> findMissingNodes(List<? extends QueryAxis> axes) {
        Map<AxisName, Set<String>> missingNodePaths = new HashMap<AxisName, Set<String>>();

        if (dds == null) return missingNodePaths;

        for (QueryAxis axis : axes) {
            Set<String> toggledNodes = axis.getToggledNodes();
            Set<String> missingNodes = new HashSet<String>();
            for (String path : toggledNodes) {
                // The path string is wrapped in a TreePath and looked up on the axis where it was
                // toggled.
                if (dds.getNodeByPath(axis.getAxisName(), new TreePath(path)) == null) missingNodes.add(path);
            }
            missingNodePaths.put(axis.getAxisName(), missingNodes);
        }

        return missingNodePaths;
    }

    private boolean removeMissingNodes(Map<AxisName, Set<String>> missingNodes) {
        for (Map.Entry<AxisName, Set<String>> node : missingNodes.entrySet()) {
            state.getCrosstabState().getAxis(node.getKey()).getToggledNodes().removeAll(node.getValue());
        }

        return true;
    }
}
