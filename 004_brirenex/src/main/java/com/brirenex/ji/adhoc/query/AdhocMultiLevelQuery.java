/*
 * Builds a multi-level query from ad hoc state once, in the constructor. The levels are a top
 * level, then one per visible non-measures row-axis level in axis order, then a detail level when
 * detail rows are shown. The measures are one per non-spacer measure column. Both getters return
 * the stored lists themselves, not copies.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.query.BaseQueryLevel;
import com.brirenex.commons.query.MultiLevelQuery;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.query.QueryMeasure;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocUnifiedState;

import java.util.ArrayList;
import java.util.List;

public class AdhocMultiLevelQuery implements MultiLevelQuery {

	private List<QueryLevel> levels = new ArrayList<QueryLevel>();
	private List<QueryMeasure> measures = new ArrayList<QueryMeasure>();


	public AdhocMultiLevelQuery(AdhocUnifiedState adhocState) {
		// Top is added first, so index 0 is always TOP, even when the row axis has no visible
		// levels.
		levels.add(new BaseQueryLevel(QueryLevel.Type.TOP));
		for (AdhocQueryLevel ql: adhocState.getCrosstabState().getRowAxis().getVisibleLevels()) {
			if (!ql.isMeasuresLevel()) {
				levels.add(new BaseQueryLevel(ql.getField(), ql.getName()));
			}
		}
		if (adhocState.showDetailRows()) {
			levels.add(new BaseQueryLevel(QueryLevel.Type.DETAIL));
		}

		for (AdhocColumn c : adhocState.getMeasures()) {
			if (!c.getIsSpacer())
				measures.add(new AdhocQueryMeasure(c));
		}
	}

	@Override
	public List<QueryLevel> getLevels() {
		return levels;
	}

	@Override
	public List<QueryMeasure> getMeasures() {
		return measures;
	}
}
