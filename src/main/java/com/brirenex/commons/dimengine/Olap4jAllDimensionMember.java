/*
 * Marks the all member of an OLAP hierarchy as type ALL with isAll true; everything else is
 * inherited from its base class.
 */
package com.brirenex.commons.dimengine;

import org.olap4j.metadata.Member;

/**
 * The all member of an OLAP dimension.
 */
public class Olap4jAllDimensionMember extends Olap4jDimensionMember {

    public Olap4jAllDimensionMember(Member member) {
        super(member);
    }

    @Override
    public DimensionMemberType getDimensionMemberType() {
        // Olap4jDimensionDataSet counts nodes of this class as totals when it walks down to find a
        // cell's position.
        return DimensionMemberType.ALL;
    }

    @Override
    public boolean isAll() {
        return true;
    }
}
