/*
 * Represents one crosstab query axis as a list of AdhocQueryDimension objects built from the given
 * groups, along with the set of toggled nodes and a shared crosstab state. Groups that already are
 * dimensions are kept by reference. Other groups are copied into new dimensions through copyTo, so
 * later changes to those groups do not reach the axis. Visible levels and the olap4j axis constant
 * are derived on each call.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.QueryAxis;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.olap4j.Axis;

public class AdhocQueryAxis implements QueryAxis {
	private CrosstabStateDelegate xtabState;
	private List<AdhocQueryDimension> dimensions;
	private Set<String> toggledNodes;
	private AxisName axisName;

	public AdhocQueryAxis(CrosstabStateDelegate xtabState, AxisName axisName, List<AdhocGroup> groups, Set<String> toggledNodes) {
        this.xtabState = xtabState;
        dimensions = new ArrayList<AdhocQueryDimension>();
		for (AdhocGroup g : groups) {
			// Existing dimensions are reused as is, so changes made through the axis reach the
			// caller's objects.
			if (g instanceof AdhocQueryDimension) {
				dimensions.add((AdhocQueryDimension) g);
			} else {
				AdhocQueryDimension qd = new AdhocQueryDimension();
				g.copyTo(qd);
				dimensions.add(qd);
			}
		}
		// Stored as the given reference, not copied.
		this.toggledNodes = toggledNodes;
		this.axisName = axisName;
	}

	public List<AdhocQueryDimension> getDimensions() {
		return dimensions;
	}

	public Set<String> getToggledNodes() {
		return toggledNodes;
	}

	public AxisName getAxisName() {
		return axisName;
	}

	/**
	 * Keeps dimension order first, then level order within each dimension, and skips hidden
	 * levels.
	 */
	public List<AdhocQueryLevel> getVisibleLevels() {
		List<AdhocQueryLevel> levels = new ArrayList<AdhocQueryLevel>();
		for (AdhocQueryDimension d : dimensions) {
			for (AdhocQueryLevel l : d.getLevels()) {
				if (l.isVisible()) {
					levels.add(l);
				}
			}
		}

		return levels;
	}

	public CrosstabStateDelegate getCrosstabState() {
		return xtabState;
	}

	public Axis getOrdinal() {
		switch (this.axisName) {
		case COLUMNS:
			return Axis.COLUMNS;
		case ROWS:
			return Axis.ROWS;
		}
		// Any axis name other than COLUMNS or ROWS ends here.
		throw new IllegalArgumentException("unknown axis '" + axisName + "'");
	}
}
