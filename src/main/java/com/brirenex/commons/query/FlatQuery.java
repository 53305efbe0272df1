package com.brirenex.commons.query;

import com.brirenex.commons.formula.Field;

import java.util.List;

/**
 * A query returning rows of fields, optionally grouped.
 */
public interface FlatQuery extends Query {

    List<Field> getResultFieldList();

    List<Field> getGroupList();
}
