/*
 * Removes sort definitions whose levels no longer resolve in an AdhocUnifiedState. A state with
 * table sort fields is treated as a table, and its sort fields are checked. Otherwise the crosstab
 * row and column transformations are walked, with MultiTransforms unpacked into simple sorts, and
 * each sort that references an unresolved level is removed from the crosstab sorting state by
 * identity. The helpers all read the state field assigned at the start of normalizeReferences. The
 * result is false only when a crosstab has no crosstab state, because removal always reports true.
 */
package com.brirenex.ji.adhoc.normalization;

import com.brirenex.commons.dimengine.axistransform.MultiTransform;
import com.brirenex.commons.dimengine.axistransform.SortAxisByHeader;
import com.brirenex.commons.dimengine.axistransform.SortAxisByMeasure;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.query.SimpleAxisTransformation;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabSortingState;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeleteMissingSortsFromState implements NormalizationStrategy<AdhocState> {
    /**
     * Assigned on each call to normalizeReferences and read by every helper; it keeps the last
     * processed state between calls.
     */
    private AdhocUnifiedState state = null;

    public boolean normalizeReferences(AdhocState holder) {

        /*
         * To the extent that this strategy is dependent on any particular state, it can only be AdhocUnifiedState
         * so just make it point to the right place
         */
        state = (AdhocUnifiedState)holder;

        /*
         * Is it a table
         */

        if (state.getSortFields().isEmpty()) {
            /*
             * It's a crosstab
             */

            if (state.getCrosstabState() == null) return false;

            // The transformation map is keyed by axis-name strings, while the result map is keyed
            // by AxisName.
            HashMap<AxisName, Set<AxisTransformation>> missingLevels =
                    findMissingLevels(state.getCrosstabState().getAxisTransforms());
            // The || short-circuits, so removal runs only when something is missing; both branches
            // yield true.
            return (missingLevels.isEmpty() || removeMissingLevels(missingLevels));

        } else {
            /*
             * It's a table
             */

            Set<AdhocTableSortField> missingLevels = findMissingLevels(state.getSortFields());
            return (missingLevels.isEmpty() || removeMissingLevels(missingLevels));
        }
    }

    /**
     * In a table, each sort field is itself a reference descriptor, checked against the state's
     * unresolved references.
     */
    private Set<AdhocTableSortField> findMissingLevels(List<AdhocTableSortField> sortFields) {
        Set<AdhocTableSortField> missingLevels = new HashSet<AdhocTableSortField>();

        for (AdhocTableSortField field : sortFields) {
            if (levelIsUnresolved(field)) {
                missingLevels.add(field);
            }
        }

        return missingLevels;
    }

    /**
     * Returns only axes with at least one sort to remove; it is empty when sorting is not applied
     * or both axes have no transforms.
     */
    private HashMap<AxisName, Set<AxisTransformation>> findMissingLevels(Map<String, AxisTransformation> transformationMap) {
        HashMap<AxisName, Set<AxisTransformation>> result = new HashMap<AxisName, Set<AxisTransformation>>();

        /*
         * If the state doesn't actually have sorting applied everything is definitely fine
         */
        if (!state.getCrosstabState().getSortingState().isSortingApplied()) return result;

        // An axis without transforms gives null here, which findUnresolvedLevels treats as an
        // empty set.
        AxisTransformation rowTransforms = transformationMap.get(AxisName.ROWS.toString());
        AxisTransformation columnTransforms = transformationMap.get(AxisName.COLUMNS.toString());

        /*
         * If there are no transforms on either axis, everything is fine
         */
        if ((rowTransforms == null) && (columnTransforms == null)) return result;

        Set<AxisTransformation> missingRowLevels = findUnresolvedLevels(rowTransforms);
        Set<AxisTransformation> missingColumnLevels = findUnresolvedLevels(columnTransforms);

        // Only axes with missing sorts get an entry, so an empty result means there is nothing to
        // remove.
        if ((missingRowLevels != null) && (!missingRowLevels.isEmpty())) result.put(AxisName.ROWS, missingRowLevels);
        if ((missingColumnLevels != null) && (!missingColumnLevels.isEmpty())) result.put(AxisName.COLUMNS, missingColumnLevels);

        return result;
    }

    /**
     * The sort is added when any of its levels is unresolved, and the set keeps it only once. For
     * example, levels A and B with only B unresolved yield a one-element set holding the sort.
     */
    private Set<AxisTransformation> findUnresolvedLevels(SortAxisByMeasure transform) {
        Set<AxisTransformation> missingLevels = new HashSet<AxisTransformation>();
        List<QueryLevel> queryLevels = transform.getLevels();

        for (QueryLevel level : queryLevels) {
            if (levelIsUnresolved(level)) missingLevels.add(transform);
        }

        return missingLevels;
    }

    /**
     * The header sort itself is checked as a reference descriptor. The resolved case returns an
     * immutable empty set, which callers only read or addAll.
     */
    private Set<AxisTransformation> findUnresolvedLevels(SortAxisByHeader transform) {
        if (levelIsUnresolved(transform)){
            HashSet<AxisTransformation> unresolvedLevels = new HashSet<AxisTransformation>(1);
            Collections.addAll(unresolvedLevels, transform);
            return unresolvedLevels;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Each element's static type is SimpleAxisTransformation, so the call resolves to the
     * AxisTransformation overload, which dispatches on runtime type.
     */
    private Set<AxisTransformation> findUnresolvedLevels(MultiTransform transform) {
        Set<AxisTransformation> missingLevels = new HashSet<AxisTransformation>();

        for (SimpleAxisTransformation simpleTransform : transform.getTransformations()) {
            missingLevels.addAll(findUnresolvedLevels(simpleTransform));
        }

        return missingLevels;
    }

    /**
     * Dispatches on runtime type. Null means the axis has no transforms; any type other than the
     * three handled ones throws and aborts normalization.
     */
    private Set<AxisTransformation> findUnresolvedLevels(AxisTransformation transform) {
        if (transform == null) {
            return Collections.emptySet();
        } else if (transform instanceof MultiTransform) {
            return findUnresolvedLevels((MultiTransform)transform);
        } else if (transform instanceof SortAxisByMeasure) {
            return findUnresolvedLevels((SortAxisByMeasure)transform);
        } else if (transform instanceof SortAxisByHeader) {
            return findUnresolvedLevels((SortAxisByHeader)transform);
        } else {
            throw new RuntimeException("Unable to handle AxisTransform of type " + transform.getClass().toString());
        }
    }

    /**
     * The unresolved set is recomputed from the state's references on every call.
     */
    private boolean levelIsUnresolved(ReferenceDescriptor ref) {
        return RefSets.filterUnresolved(state.getDependentReferences()).contains(ref);
    }

    /**
     * Removes each missing field from the list returned by getSortFields and always reports true.
     */
    private boolean removeMissingLevels(Set<AdhocTableSortField> missingLevels) {
        for (AdhocTableSortField field : missingLevels) {
            state.getSortFields().remove(field);
        }

        return true;
    }

    private boolean removeMissingLevels(HashMap<AxisName, Set<AxisTransformation>> missingLevels) {
        // A null or empty map means there is nothing to remove, which counts as success.
        if ((missingLevels == null) || (missingLevels.isEmpty())) return true;

        for (final Map.Entry<AxisName, Set<AxisTransformation>> level : missingLevels.entrySet()) {
            for (final AxisTransformation transformation : level.getValue()) {
                state.getCrosstabState().getSortingState().removeAxisTransform(level.getKey(), new CrosstabSortingState.TransformationFilter() {
                    public boolean filter(AxisTransformation xform) {
                        // Identity match, so only the exact transformation that was found is
                        // removed from that axis.
                        return xform == transformation;
                    }
                });
            }
        }

        return true;
    }
}
