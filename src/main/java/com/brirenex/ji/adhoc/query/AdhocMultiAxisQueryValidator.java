/*
 * Checks multi-axis ad hoc queries. It runs the base query checks first, then requires both a row
 * axis and a column axis. For non-OLAP metadata it also walks every dimension on every axis. Each
 * problem found is added to the shared error set as a message key with arguments, and checking
 * continues, so one call can report many problems. A single name set is shared across all axes, so
 * a level name used on the row axis cannot be used again on the column axis.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.QueryAxis;
import com.brirenex.jasperserver.api.common.domain.ValidationError;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles AdhocMultiAxisQuery instances and adds axis and level checks on top of the checks in
 * BaseAdhocQueryValidator.
 */
public class AdhocMultiAxisQueryValidator extends BaseAdhocQueryValidator<AdhocMultiAxisQuery> {



    /**
     * Names the query class this validator serves, by its fully qualified name.
     */
    public String getQueryType() {
        return AdhocMultiAxisQuery.class.getName();
    }

    @Override
    protected void isValid(AdhocMultiAxisQuery query, AdhocMetadata metadata, Set<ValidationError> errors) {
          // The base checks run first and add their errors to the same set; the axis checks below
          // still run whatever the base checks found.
          super.isValid(query, metadata, errors);
          validateHasBothAxes(query, metadata, errors);
          validateVisibleNodes(query, metadata, errors);
    }


    /**
     * The two checks are independent, so a query that lacks both axes gets two errors.
     */
    private void validateHasBothAxes(AdhocMultiAxisQuery query, AdhocMetadata metadata, Set<ValidationError> errors) {
        if(query.getRowAxis() == null) {
            addQueryValidationException("multi.axis.query.is.missing.row.axis", errors);
        }
        if(query.getColumnAxis() == null) {
            addQueryValidationException("multi.axis.query.is.missing.column.axis", errors);
        }
    }


    /**
     * Nothing is checked here for OLAP metadata. The name set is created once per query and passed
     * to every axis, so level names must be unique across the whole query and not just within one
     * axis.
     */
    private void validateVisibleNodes(AdhocMultiAxisQuery query, AdhocMetadata metadata, Set<ValidationError> errors) {
        if ( !isOLAPmetadata(metadata) ) {
            Set <String> nameSet = new HashSet <String> () ;
            for (QueryAxis axis : query.getAxes()) {
                axisHasCorrectlyVisibleLevels(query, axis, metadata, nameSet, errors);
            }
        }
    }

    /**
     * Walks the dimensions of one axis in order and reports each one with its 1-based position and
     * the axis size, e.g. "2 of 3", so a message can point at the exact dimension.
     */
    private void axisHasCorrectlyVisibleLevels(AdhocMultiAxisQuery query, QueryAxis axis, AdhocMetadata metadata, Set nameSet, Set<ValidationError> errors) {
        // The count is kept for the whole axis and is never reset per dimension. Once any
        // dimension on the axis has an error, the level checks at the end of the loop are skipped
        // for that dimension and every later one.
        int errCount = 0; // number of errors found so far
        if ( ! isOLAPmetadata(metadata) ) {

            // Non-OLAP only
            if ( !(axis instanceof AdhocQueryAxis) ) {
                addQueryValidationException("multi.axis.query.axis.has.wrong.type", errors, AdhocQueryAxis. class.getName(), axis.getClass().getName() );
                ++errCount;
                // An axis of the wrong type cannot be read for dimensions, so the rest of this
                // axis is skipped; other axes are still checked by the caller's loop.
                return;
            }
            AdhocQueryAxis adhocQueryAxis = (AdhocQueryAxis) axis ;
            AxisName axisName = adhocQueryAxis.getAxisName();

            List<AdhocQueryDimension> axisDimensions = adhocQueryAxis.getDimensions();
            int adhocQueryDimensionNumber = 0;
            int adhocQueryDimensionCount = axisDimensions.size();
            boolean previousExpanded = true;
            boolean currentIsMEASURES = false;
            for (AdhocQueryDimension adhocQueryDimension : axisDimensions) {
                ++adhocQueryDimensionNumber;
                AdhocDimension adhocDimension = adhocQueryDimension.getDimension();
                // A dimension with no metadata dimension cannot be checked further, so the loop
                // moves on to the next one.
                if (adhocDimension == null) {
                    addQueryValidationException("multi.axis.query.is.missing.dimension", errors, axisName.name(), adhocQueryDimensionNumber, adhocQueryDimensionCount);
                    ++errCount;
                    continue;
                }

                if (adhocDimension.isMeasureDimension() ) {
                    currentIsMEASURES = true;
                } else {
                    currentIsMEASURES = false;
                }

                // A dimension whose base field fails validation gets a second, axis-specific error
                // on top of whatever validateSingleBaseField added, and gets no further checks.
                if (! validateSingleBaseField(query, adhocDimension, metadata, errors) ) {
                    addQueryValidationException("multi.axis.query.has.bad.field", errors, axisName.name(), adhocQueryDimensionNumber, adhocQueryDimensionCount);
                    ++errCount;
                    continue;
                }

                int adhocDimensionLevelCount = adhocDimension.getLevels().size() ;
                // This check and the one below both run without continue, so one dimension can
                // report both the metadata-level error and the query-level error.
                if ( adhocDimensionLevelCount > 1) {
                    addQueryValidationException("multi.axis.query.adhoc.dimension.has.multiple.levels", errors, axisName.name(), adhocQueryDimensionNumber, adhocQueryDimensionCount, adhocDimensionLevelCount);
                    ++errCount;
                }

                // There should be at most one level per dimension
                int adhocQueryDimensionLevelCount = adhocQueryDimension.getLevels().size() ;
                if ( adhocQueryDimensionLevelCount > 1) {
                    addQueryValidationException("multi.axis.query.dimension.has.multiple.levels", errors, axisName.name(), adhocQueryDimensionNumber, adhocQueryDimensionCount, adhocQueryDimensionLevelCount);
                    ++errCount;
                }

                // Example: if dimension 1 has two query levels, errCount becomes 1. Dimension 2
                // then passes its own checks but still stops here, so its level name is neither
                // validated nor added to the name set.
                if (errCount > 0 ) {
                    continue; // Skip the level checks once errors were found
                }

                // A query dimension with no levels passes with no level checks and adds nothing to
                // the name set.
                if ( adhocQueryDimensionLevelCount > 0 ) {
                    AdhocLevel adhocLevel = adhocDimension.getLevels().isEmpty() ? null : adhocDimension.getLevels().get(0);
                    // This is reached when the metadata dimension has zero levels, which the count
                    // checks above allow. It does not increase errCount, so later dimensions are
                    // still fully checked.
                    if (adhocLevel == null ) {
                        addQueryValidationException("multi.axis.query.adhoc.dimension.has.no.levels", errors, axisName.name(), adhocQueryDimensionNumber, adhocQueryDimensionCount);
                        continue; // Shouldn't happen at this point
                    }
                    String expandedParentLevelUniqueName = adhocLevel.getUniqueName();

                    AdhocQueryLevel adhocQueryLevel = adhocQueryDimension.getLevels().get(0);
                    if (adhocQueryLevel == null ) {
                        addQueryValidationException("multi.axis.query.dimension.has.no.levels", errors, axisName.name(), adhocQueryDimensionNumber, adhocQueryDimensionCount, adhocQueryDimensionLevelCount);
                        continue;
                    }
                    // The unique name of the underlying metadata level is what gets checked as a
                    // base field name. The query level's own unique name is what gets checked for
                    // duplicates below.
                    String adhocQueryLevelUniqueName = adhocQueryLevel.getLevel().getUniqueName();

                    if ( adhocQueryLevelUniqueName == null || ! validateSingleBaseFieldName(adhocQueryLevelUniqueName, metadata, errors) ) {
                        addQueryValidationException("multi.axis.query.dimension.has.bad.unique.name", errors, axisName.name(), adhocQueryDimensionNumber, adhocQueryDimensionCount, adhocQueryLevelUniqueName == null ? "NULL" : adhocQueryLevelUniqueName );
                        continue;
                    }

                    String adhocFieldUniqueName = adhocQueryLevel.getUniqueName();
                    // The first dimension to use a name records it, and any later dimension on any
                    // axis that reuses it gets the error. A null name is recorded too, so a second
                    // null also counts as a duplicate.
                    if (nameSet.contains( adhocFieldUniqueName ) ) {
                         addQueryValidationException("multi.axis.query.dimension.has.bad.level.name", errors, axisName.name(), adhocQueryDimensionNumber, adhocQueryDimensionCount, (adhocFieldUniqueName == null) ? "NULL" : adhocFieldUniqueName );
                        continue;
                    } else {
                        nameSet.add(adhocFieldUniqueName);
                    }

                    if (currentIsMEASURES && adhocQueryDimensionNumber <= 2 ) {
                        previousExpanded = true; // Measures always expanded in first levels
                    }
                }
            }
        }
    }

    /**
     * Any AdhocOLAPMetadata instance, including a subclass, counts as OLAP and turns off the
     * visible-level checks.
     */
    private boolean isOLAPmetadata(AdhocMetadata metadata) {
        return (metadata instanceof AdhocOLAPMetadata);
    }


}
