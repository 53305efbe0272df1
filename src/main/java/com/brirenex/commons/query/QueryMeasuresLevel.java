package com.brirenex.commons.query;

import com.brirenex.commons.formula.Field;

import java.util.List;

/**
 * The level of an axis that holds the measures.
 */
public interface QueryMeasuresLevel extends QueryLevel {

    List<Field> getMeasures();

    void setMeasures(List<Field> measures);
}
