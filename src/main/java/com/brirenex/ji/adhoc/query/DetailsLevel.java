/*
 * Represents the detail level of a multi-level query: a DetailsLevel-typed level whose fields sit
 * in a plain list and whose name is the field name of the DETAIL query level type.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.MultiLevelLevel;
import com.brirenex.commons.query.QueryLevel;

import java.util.ArrayList;
import java.util.List;

public class DetailsLevel extends AbstractMultiLevel implements MultiLevelLevel {

  private List<Field> detailsFields = new ArrayList<Field>();

    public DetailsLevel() {
        super(MultiLevelLevel.MultiLevelType.DetailsLevel);        
    }

    public List<Field> getFieldsOnLevel() {
        return detailsFields;
    }

    /**
     * Replaces the list reference, and getFieldsOnLevel hands back that same list object, so
     * changes a caller makes to it show through.
     */
    public void setFieldsOnLevel(List<Field> fields) {
        detailsFields=fields;
    }

    public String getName() {
        return QueryLevel.Type.DETAIL.getFieldName();
    }

  public String toString() {
    final StringBuilder sb = new StringBuilder("DetailsLevel{");
    sb.append("detailsFields=").append(getFieldsOnLevel());
    sb.append(", name=").append(getName());
    sb.append(", type=").append(getType());
    sb.append('}');
    return sb.toString();
  }
}
