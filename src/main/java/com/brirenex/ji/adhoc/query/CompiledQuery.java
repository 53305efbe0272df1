/*
 * Declares what a compiled ad hoc query exposes: the Query to run and its data strategy, the
 * working, runtime, dimension and unrolled data sets built from it, its query text, and lookups
 * from columns and names to fields and aggregate names. It also holds report and query parameter
 * maps, a wrap flag, and sub-filter setup and merging against an AdhocUnifiedState. Half of its
 * methods declare throws Exception, so callers must handle checked failures. The declarations
 * themselves fix no order of calls.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.query.Query;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.strategy.AdhocDDSField;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.util.List;
import java.util.Map;

public interface CompiledQuery {

  Query getExecutionQuery();

  AdhocDataStrategy getDataStrategy();

  WorkingDataSet getWorkingDataSet() throws Exception;

  DataSet getRuntimeDataSet() throws Exception;

  DimensionDataSet getDimensionDataSet(WorkingDataSet wds, boolean doput) throws Exception;

  DimensionDataSet getDimensionDataSet(WorkingDataSet wds, boolean doRecord, boolean putInCache) throws Exception;

  String getQueryText() throws Exception;

  String getQueryText(boolean formatted) throws Exception;

  List<AdhocField> getFieldList() throws Exception;

  String getQueryNativeString();

  DataSet getUnrolledDataset() throws Exception;

  Map<String, AdhocDDSField> getDimensionDataSetMapping() throws Exception;

  AdhocField getAggregatedField(AdhocColumn col) throws Exception;

  String getAggregateFunction(AdhocColumn col);

  String[] getAggregateFieldNames(AdhocColumn col) throws Exception;

  String getAggregateFieldName(AdhocColumn col) throws Exception;

  AdhocField getFieldForName(String name) throws Exception;

  List<AdhocField> getUnrolledFieldList() throws Exception;

  Map<String, Object> getReportParameters();

  Map<String, Object> getQueryParameters();

  boolean doWrap();

  void setWrap(boolean b);

  boolean isRuntime();

  void initSubFilterList(AdhocUnifiedState state);

  void resetSubFilters(AdhocUnifiedState state);

  void mergeFilters(SubFilter filter, boolean b) throws Exception;

  ExpressionEvaluator getExpressionEvaluator() throws Exception;

  boolean isDoGroupQuery();

  void beginInitialize();

  void endInitialize();

  void compile() throws Exception;

  void putReportParameter(String name, Object value);

  void putReportParameters(Map<String, Object> parameters);

  void putQueryParameter(String name, Object value);

  void putQueryParameters(Map<String, Object> parameters);
}
