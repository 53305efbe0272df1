package com.brirenex.commons.dimengine;

import com.brirenex.commons.dimengine.formatting.Formatter;

import org.olap4j.Position;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;

/**
 * A member of an OLAP cube dimension on a crosstab axis.
 */
public class Olap4jDimensionMember implements DimensionMember {

    private final transient Member member;
    private final String name;
    private final String rawName;
    private final String actualName;
    private transient Position position;
    private Olap4jDimension dimension;

    public Olap4jDimensionMember(Member member) {
        this.member = member;
        this.name = member.getName();
        this.rawName = member.getUniqueName();
        this.actualName = member.getCaption();
    }

    protected Olap4jDimensionMember(String name, String rawName, String actualName) {
        this.member = null;
        this.name = name;
        this.rawName = rawName;
        this.actualName = actualName;
    }

    public Member getOlapMember() {
        return member;
    }

    /**
     * @return the axis position of the cell set the member's node was made from
     */
    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public DimensionMemberType getDimensionMemberType() {
        return DimensionMemberType.SINGLE_VALUE;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the unique name of the member in the cube
     */
    public String getRawName() {
        return rawName;
    }

    /**
     * @return the caption of the member, e.g. "(All)" for the all member
     */
    public String getActualName() {
        return actualName;
    }

    public Object getValue() {
        return name;
    }

    public String getLabel(Formatter formatter) {
        return actualName != null ? actualName : name;
    }

    public boolean isAll() {
        return member != null && member.isAll();
    }

    public boolean isMeasure() {
        return member != null && member.getMemberType() == Member.Type.MEASURE;
    }

    public Categorizer getCategorizer() {
        return null;
    }

    /**
     * @return the cube dimension (the hierarchy of it on the axis) of the member
     */
    public Olap4jDimension getDimension() {
        return dimension;
    }

    public void setDimension(Olap4jDimension dimension) {
        this.dimension = dimension;
    }

    /**
     * @return true when the member's level is the lowest level of its hierarchy
     */
    public boolean isLastLevel() {
        if (member == null) {
            return true;
        }
        Level level = member.getLevel();
        return level.getDepth() >= level.getHierarchy().getLevels().size() - 1;
    }

    @Override
    public String toString() {
        return name;
    }
}
