/*
 * Defines the metadata contract queries use: listing and looking up fields, adding calculated
 * fields and parameters, and reaching the field resolver and expression evaluator. Callers should
 * use the returned metadata afterwards, because the shallow implementation returns a new instance
 * while the wrapping one returns itself.
 */
package com.brirenex.ji.adhoc_engine.model.datasource;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.formula.FieldResolver;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.CalculatedField;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Immutable wrapper for <code>AdhocMetadata</code>
 * that provides an execution context for query expressions
 */
public interface ImmutableDataSourceMetadata {

    List<DataSourceField> getFields();

    DataSourceField getField(String name);

    ImmutableDataSourceMetadata addField(CalculatedField field);

    ImmutableDataSourceMetadata addFields(List<CalculatedField> fields);

    Optional<AdhocField> findMetadataField(AppField field);

    ImmutableDataSourceMetadata addParameters(Map<String, Object> parameters);

    FieldResolver getFieldResolver();

    AdhocMetadata getAdhocMetadata();

    ExpressionEvaluator getExpressionEvaluator();
}
