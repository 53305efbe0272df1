package com.brirenex.commons.datarator;

import java.io.Serializable;

/**
 * Stands for a cell that has no value at all (as opposed to a null value).
 */
public class NoData implements Serializable {

    public static final NoData NO_DATA = new NoData();

    @Override
    public String toString() {
        return "";
    }
}
