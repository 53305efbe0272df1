package com.brirenex.commons.query;

import java.util.List;
import java.util.Set;

/**
 * An axis of a multi-axis query: its visible levels, expanded nodes and transformation.
 */
public interface QueryAxis {

    AxisName getAxisName();

    List<QueryLevel> getVisibleLevels();

    void setVisibleLevels(List<QueryLevel> visibleLevels);

    Set<String> getToggledNodes();

    AxisTransformation getTransformation();

    /**
     * @return true when the transformation of the axis (or one of a chain) keeps the top or
     * bottom N members
     */
    boolean hasTopNBottomNTransform();
}
