/*
 * Holds one grouping level of a multi-level query: the groups it groups by, the field of each
 * group, and a separate list of measure fields, which is what getFieldsOnLevel returns. The group
 * fields are filled once, in the constructor, from the group list.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.MultiLevelLevel;
import com.brirenex.ji.adhoc.AdhocGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupsLevel extends AbstractMultiLevel implements MultiLevelLevel {

    private List<Field> measures;

    private List<AdhocGroup> groupByList = new ArrayList<AdhocGroup>();

    private List<Field> groupFields = new ArrayList<Field>();

    private String name;


    /**
     * Used alone, this leaves name and measures null, so getFieldsOnLevel returns null until
     * setFieldsOnLevel is called.
     */
    public GroupsLevel() {
        super(MultiLevelLevel.MultiLevelType.GroupLevel);
    }

    public GroupsLevel(List<AdhocGroup> groupList) {
        // Names the level after the first group; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        this(groupList.get(0).getName(), groupList);
    }

    public GroupsLevel(String name, List<AdhocGroup> groupList) {
        this();
        this.name = name;
        measures = new ArrayList<Field>();
        // Keeps the caller's list itself, while groupFields is a new list filled with each group's
        // field in the same order.
        groupByList = groupList;
        for(AdhocGroup g: groupList){
            groupFields.add(g.getField());
        }
    }

    public GroupsLevel(AdhocGroup group) {
        // The singleton list cannot be modified, so this level's group list stays fixed to that
        // one group.
        this(Collections.singletonList(group));


    }

    public List<Field> getFieldsOnLevel() {
        return measures;
    }

    public void setFieldsOnLevel(List<Field> fields) {
        measures = fields;
    }

    public List<AdhocGroup> getGroupByList() {
        return groupByList;
    }

    public List<String> getGroupByNames() {
        List<String> gfns = new ArrayList<String>();
        for(AdhocGroup f : groupByList){
            gfns.add(f.getName());
        }
        return gfns;
    }    
    
    
    public List<Field> getGroupFields() {
        return groupFields;
    }


    public String getName() {
        return name;
    }

  public String toString() {
    final StringBuilder sb = new StringBuilder("GroupsLevel{");
    sb.append("measures=").append(getFieldsOnLevel());
    sb.append(", groupBy=").append(getGroupByList());
    sb.append(", name='").append(getName()).append('\'');
    sb.append(", type=").append(getType());
    sb.append('}');
    return sb.toString();
  }
}
