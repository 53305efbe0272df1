package com.brirenex.commons.query;

import java.util.List;
import java.util.Set;

/**
 * An axis of a multi-axis query: its visible levels, expanded nodes and transformation.
 */
public interface QueryAxis {

    AxisName getAxisName();

    List<QueryLevel> getVisibleLevels();

    Set<String> getToggledNodes();

    AxisTransformation getTransformation();
}
