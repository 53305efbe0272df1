package com.brirenex.commons.dimengine;

/**
 * Stands in an OLAP axis tree where a dimension has no member at a node (a hidden level).
 */
public class Olap4jPlaceHolderDimensionMember extends Olap4jDimensionMember {

    public Olap4jPlaceHolderDimensionMember(String name) {
        super(name, name, name);
    }

    @Override
    public DimensionMemberType getDimensionMemberType() {
        return DimensionMemberType.EMPTY_PLACEHOLDER;
    }

    @Override
    public boolean isAll() {
        return true;
    }
}
