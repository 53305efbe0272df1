/*
 * Keeps query metadata as a plain list of data source fields and acts as its own field resolver,
 * so its evaluator resolves names against that list. Adding calculated fields leaves this instance
 * unchanged and returns a new one with a fresh evaluator clone and the longer list. Parameters, by
 * contrast, become variables on the current evaluator. There is no backing AdhocMetadata.
 */
package com.brirenex.ji.adhoc_engine.model.datasource;

import com.google.common.collect.ImmutableList;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldResolver;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.CalculatedField;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ShallowDataSourceMetadata implements ImmutableDataSourceMetadata, FieldResolver {

    private AppExpressionEvaluator evaluator;
    private List<DataSourceField> fields;

    public ShallowDataSourceMetadata(AppExpressionEvaluator evaluator) {
        // The clone keeps the caller's evaluator bound to its own resolver while this copy
        // resolves through this instance.
        this.evaluator = (AppExpressionEvaluator) evaluator.clone();
        this.evaluator.setFieldResolver(this);
        this.fields = new ArrayList<>();
    }

    public ShallowDataSourceMetadata(AppExpressionEvaluator evaluator, List<DataSourceField> fields) {
        // This constructor keeps the evaluator as given, without rebinding its resolver. It copies
        // the list, so the caller's later changes to that list don't reach this instance.
        this.evaluator = evaluator;
        setFields(fields != null ? new ArrayList<>(fields) : new ArrayList<DataSourceField>());
    }

    private void setFields(List<DataSourceField> fields) {
        this.fields = fields;
    }

    @Override
    public List<DataSourceField> getFields() {
        return ImmutableList.copyOf(fields);
    }

    /**
     * Scans in insertion order and returns the first match. A level matches by its unique name or
     * its plain name; any other field matches by name only. If two fields share a name, the
     * earlier one wins.
     */
    @Override
    public DataSourceField getField(String fieldName) {
        if (fieldName == null || fields == null) {
            return null;
        }
        for (DataSourceField field : fields) {
            //Level
            if (field instanceof DataSourceLevel &&
                    fieldName.equals(((DataSourceLevel) field).getUniqueName())) {
                return field;
            }
            //Any other field
            if (fieldName.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }

    @Override
    public ImmutableDataSourceMetadata addField(CalculatedField field) {
        // The new instance gets its own clone of the evaluator, and this one is not changed.
        ShallowDataSourceMetadata metadata = new ShallowDataSourceMetadata(evaluator);
        List<DataSourceField> newFields = new ArrayList<DataSourceField>(this.fields);
        newFields.add(new DataSourceCalculatedField(field));
        metadata.setFields(newFields);
        return metadata;
    }

    @Override
    public ImmutableDataSourceMetadata addFields(List<CalculatedField> fields) {
        ShallowDataSourceMetadata metadata = new ShallowDataSourceMetadata(evaluator);
        List<DataSourceField> newFields = new ArrayList<>(this.fields);
        for (CalculatedField field : fields) {
            newFields.add(new DataSourceCalculatedField(field));
        }
        metadata.setFields(newFields);
        return metadata;
    }

    @Override
    public Optional<AdhocField> findMetadataField(AppField field) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ImmutableDataSourceMetadata addParameters(Map<String, Object> parameters) {
        if (parameters != null) {
            for (Map.Entry<String, Object> param : parameters.entrySet()) {
                String name = param.getKey();
                Expression valueExpression = null;
                try {
                    // Each value becomes a literal expression registered as a named variable. A
                    // failure is wrapped in a RuntimeException, and earlier variables stay set.
                    valueExpression = getExpressionEvaluator().getLiteral(param.getValue());
                    getExpressionEvaluator().setVariable(new Variable(name, valueExpression));
                } catch (Exception e) {
                    throw new RuntimeException("Failed parameter processing.", e);
                }
            }
        }
        //TODO: define returned value
        return this;
    }

    @Override
    public AdhocMetadata getAdhocMetadata() {
        return null;
    }

    @Override
    public AppExpressionEvaluator getExpressionEvaluator() {
        return evaluator;
    }

    @Override
    public FieldResolver getFieldResolver() {
        return this;
    }

    /**
     * Answers resolver lookups with a BaseField holding only name and type, or null when nothing
     * matches; the overload below ignores the kind.
     */
    @Override
    public Field findField(String name) {
        DataSourceField field = getField(name);
        if (field == null) {
            return null;
        }
        return new BaseField(field.getName(), field.getType());
    }

    public Field findField(String name, Field.Kind kind) {
        return findField(name);
    }
}
