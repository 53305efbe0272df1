/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.group.axis.ClientGroupAxisEnum,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.group.axis;

public enum ClientGroupAxisEnum {
    COLUMNS("columns", 0),
    ROWS("rows", 1);

    private final String name;
    private final int index;

    ClientGroupAxisEnum(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static ClientGroupAxisEnum fromIndex(int index) {
        for (ClientGroupAxisEnum axis : values()) {
            if (axis.index == index) {
                return axis;
            }
        }
        throw new IllegalArgumentException("Unknown axis index " + index);
    }

    @Override
    public String toString() {
        return name;
    }
}
