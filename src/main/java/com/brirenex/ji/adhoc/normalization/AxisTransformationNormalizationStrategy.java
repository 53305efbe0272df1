/*
 * Repairs the header sorts in a crosstab state. Each axis gets two passes, and the relocation
 * passes run before the removal passes. In the first pass, a SortAxisByHeader is examined field by
 * field: a field missing from its own axis but found on the opposite axis makes the crosstab state
 * move that dimension's transformers to the opposite axis. In the second pass, a header sort with
 * a field that is still missing from its axis is removed from the sorting state. Holders that are
 * not AdhocUnifiedState are left unchanged. The result is true when any pass changed something.
 */
package com.brirenex.ji.adhoc.normalization;

import com.brirenex.commons.dimengine.axistransform.MultiTransform;
import com.brirenex.commons.dimengine.axistransform.SortAxisByHeader;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabSortingState;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This strategy checks AxisTransformation for immigrated transformations
 * (applied to wrong axis) and obsoleted SortAxisByHeader transformation.
 */
public class AxisTransformationNormalizationStrategy implements NormalizationStrategy<AdhocState> {

    @Override
    public boolean normalizeReferences(AdhocState holder) {
        boolean isNormalized = false;
        // Only AdhocUnifiedState carries a crosstab state here, so any other holder is reported as
        // unchanged (false).
        if (!(holder instanceof AdhocUnifiedState)) return isNormalized;

        CrosstabStateDelegate crosstabState = ((AdhocUnifiedState) holder).getCrosstabState();

        // The non-short-circuit |= keeps the flag true once any pass reports a change, while still
        // running every remaining pass.
        isNormalized |= normalizeAxisTransformationInWrongAxis(AxisName.ROWS, crosstabState);
        isNormalized |= normalizeAxisTransformationInWrongAxis(AxisName.COLUMNS, crosstabState);

        // Transformations are read again from the crosstab state in these passes, after the
        // relocation passes have run on both axes.
        isNormalized |= normalizeObsoleteAxisTransformation(AxisName.ROWS, crosstabState);
        isNormalized |= normalizeObsoleteAxisTransformation(AxisName.COLUMNS, crosstabState);

        return isNormalized;
    }

    /**
     * Walks every transformation on the axis with MultiTransform.visit. For example, a header sort
     * on ROWS naming a field found only in COLUMNS moves that level's dimension transformers from
     * ROWS to COLUMNS.
     */
    private boolean normalizeAxisTransformationInWrongAxis(final AxisName axisName, final CrosstabStateDelegate crosstabState) {
        AxisTransformation axisTransform = crosstabState.getAxisTransform(axisName);

        final AdhocQueryAxis axis = crosstabState.getAxis(axisName);
        final AdhocQueryAxis oppositeAxis = crosstabState.getAxis(axisName.other());

        // The anonymous visitor can only capture final locals, so the flag is held in a mutable
        // AtomicBoolean.
        final AtomicBoolean isNormalized = new AtomicBoolean(false);
        MultiTransform.visit(axisTransform, new MultiTransform.TransformationVisitor() {
            @Override
            public void visit(AxisTransformation transformation) {
                // Only header sorts are checked; every other transformation type is skipped.
                if (!(transformation instanceof SortAxisByHeader)) return;

                for (String fieldName : transformation.getFieldNamesUsed()) {
                    AdhocQueryLevel level = axis.findLevel(fieldName);
                    AdhocQueryLevel levelInOppositeAxis = oppositeAxis.findLevel(fieldName);
                    // If we found this level in opposite axis - than transformation is "immigrant" - it must be moved
                    if (level == null && levelInOppositeAxis != null) {
                        // Moving transformer by dimension to opposite axis
                        crosstabState.updateAxisTransformersPosition(levelInOppositeAxis.getQueryDimension(), axis.getAxisName(), oppositeAxis.getAxisName());
                        // A field found on neither axis is not handled here; the removal pass
                        // deals with it.
                        isNormalized.set(true);
                    }
                }
            }
        });

        return isNormalized.get();
    }

    /**
     * For each header sort on the axis, any used field that findLevel cannot find on this axis
     * causes that sort to be removed from the sorting state.
     */
    private boolean normalizeObsoleteAxisTransformation(final AxisName axisName, final CrosstabStateDelegate crosstabState) {
        AxisTransformation axisTransform = crosstabState.getAxisTransform(axisName);
        final AdhocQueryAxis axis = crosstabState.getAxis(axisName);

        final AtomicBoolean isNormalized = new AtomicBoolean(false);
        MultiTransform.visit(axisTransform, new MultiTransform.TransformationVisitor() {
            @Override
            public void visit(AxisTransformation transformation) {
                if (!(transformation instanceof SortAxisByHeader)) return;

                for (String fieldName : transformation.getFieldNamesUsed()) {
                    AdhocQueryLevel level = axis.findLevel(fieldName);
                    if (level == null) {
                        crosstabState.getSortingState().removeAxisTransform(axisName, new CrosstabSortingState.TransformationFilter() {
                            @Override
                            public boolean filter(AxisTransformation xform) {
                                // Identity comparison removes only this exact instance, not other
                                // sorts that look the same.
                                return xform == transformation;
                            }
                        });
                        // With several missing fields, removal is requested once per field; the
                        // flag is simply set again.
                        isNormalized.set(true);
                    }
                }
            }
        });

        return isNormalized.get();
    }
}
