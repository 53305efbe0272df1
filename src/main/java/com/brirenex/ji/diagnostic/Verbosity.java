/*
 * Ordered capture levels ranked by index; isMoreVerbose compares ranks, so HIGH beats MEDIUM and
 * any level beats null.
 */
package com.brirenex.ji.diagnostic;

public enum Verbosity {
    LOW(1),
    MEDIUM(2),
    HIGH(3);

    private int index;

    Verbosity(int index) {
        this.index = index;
    }

    public boolean isMoreVerbose(Verbosity other) {
        return (other == null || index > other.index);
    }
}
