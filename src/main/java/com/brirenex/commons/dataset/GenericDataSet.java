package com.brirenex.commons.dataset;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.JoinInfo;

import java.util.List;

/**
 * A data set defined by its source, alias, joins, filter, groups and sorts.
 */
public interface GenericDataSet extends DataSet, CacheableDataSet {

    String getAlias();

    JoinInfo getJoinInfo();

    GenericDataSet getSource();

    ExpressionEvaluator getExpressionEvaluator();

    List<GroupDefinition> getGroupList();

    List<SortColumn> getSortList();

    String getFilterString();

    String getDatasetKey();
}
