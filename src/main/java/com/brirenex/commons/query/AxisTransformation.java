package com.brirenex.commons.query;

import com.brirenex.commons.formula.FieldUser;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;

import java.util.Set;

/**
 * A change applied to the members of an axis once the axis tree is built: sorting, top/bottom N.
 * As a reference of a view, its sources are those of the levels it refers to.
 */
public interface AxisTransformation extends FieldUser, ReferenceDescriptor {

    /**
     * @return names of the fields the transformation reads
     */
    Set<String> getFieldNamesUsed();

    /**
     * Combines this transformation with another one applied after it.
     */
    AxisTransformation merge(AxisTransformation other);

    /**
     * @return the axis the transformation was set up for, or null before that
     */
    QueryAxis getAxis();

    /**
     * Sets up the transformation for an axis.
     */
    void setAxis(QueryAxis axis);

    /**
     * Renames a measure in the paths the transformation refers to.
     */
    default void updateTransformationPath(String oldMeasureName, String newMeasureName) {
    }
}
