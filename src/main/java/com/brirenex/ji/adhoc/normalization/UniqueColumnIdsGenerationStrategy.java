/*
 * Makes column names unique within an AdhocUnifiedState. Columns are grouped by name, and in every
 * group of two or more, each column after the first is renamed from getUniqueMeasureName of its
 * field. A lone column whose name differs from its field name but is matched by findField is
 * renamed as well. Columns without a field keep their name.
 */
package com.brirenex.ji.adhoc.normalization;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;

/**
 * in overall: if state contains several columns with same name, regenerate the names of all
 * but the first one. A single column whose name differs from its field name but matches
 * an existing field is renamed as well.
 */
public class UniqueColumnIdsGenerationStrategy implements NormalizationStrategy<AdhocState> {


    @Override
    public boolean normalizeReferences(AdhocState state) {
        // Any exception gives false, and renames already applied before it stay in place. Other
        // state types are reported as not normalized.
        try {
            if (!(state instanceof AdhocUnifiedState)) {
                return false;
            }
            generateUniqueColumnIds((AdhocUnifiedState) state);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private void generateUniqueColumnIds(final AdhocUnifiedState state) {
        // Multimaps.index keeps the columns' original order within each name, so the first column
        // listed keeps its name; a null name throws and ends in false.
        ImmutableListMultimap<String, AdhocColumn> columnsMap = Multimaps.index(state.getColumns(), new Function<AdhocColumn, String>() {
            @Override
            public String apply(AdhocColumn input) {
                return input.getName();
            }
        });
        for (String columnName : columnsMap.keySet()) {
            ImmutableList<AdhocColumn> columnsWithSameName = columnsMap.get(columnName);
            // A key in the index always has at least one column, so this branch handles exactly
            // one.
            if(columnsWithSameName.size() < 2){
                final AdhocColumn adhocColumn = columnsWithSameName.get(0);
                if(!adhocColumn.getFieldName().equals(adhocColumn.getName())){
                    if (state.findField(adhocColumn.getName()) != null) {
                        generateUniqueFieldId(adhocColumn, state);
                    }
                }
                continue;
            }
            // Skips index 0, the column that keeps its name.
            ImmutableList<AdhocColumn> adhocColumns = columnsWithSameName.subList(1, columnsWithSameName.size());
            for (AdhocColumn adhocColumn : adhocColumns) {
                generateUniqueFieldId(adhocColumn, state);
            }
        }
    }


    private void generateUniqueFieldId(AdhocColumn col, AdhocUnifiedState state) {
        AdhocField field = col.getField();
        if (field == null) {
            return;
        }
        col.setName(state.getUniqueMeasureName(field));
    }
}
