/*
 * The top level of a multi-level query. It holds the fields aggregated over all rows and reports
 * its name as the field name of the TOP level type.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.MultiLevelLevel;
import com.brirenex.commons.query.QueryLevel;

import java.util.ArrayList;
import java.util.List;

public class AllLevel extends AbstractMultiLevel implements MultiLevelLevel {
    /**
     * Starts empty rather than null, so callers can check isEmpty() on a new level without a null
     * test.
     */
    private List<Field> measures = new ArrayList<Field>();

    public AllLevel() {
        super(MultiLevelType.AllLevel);
    }

    @Override
    public List<Field> getFieldsOnLevel() {
        return measures;
    }

    /**
     * Replaces the list without copying it, so later changes to the caller's list show up in this
     * level.
     */
    public void setFieldsOnLevel(List<Field> fieldsOnLevel) {
        this.measures = fieldsOnLevel;
    }

    @Override
    public String getName() {
        return QueryLevel.Type.TOP.getFieldName();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AllLevel{");
        sb.append("measures=").append(getFieldsOnLevel());
        sb.append(", type=").append(getType());
        sb.append('}');
        return sb.toString();
    }
}
