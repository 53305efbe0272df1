/*
 * Adapts an AdhocMetadata object to the metadata interface used by queries. Calculated fields are
 * parsed and checked with the metadata's own expression evaluator, then written into the wrapped
 * metadata. This class therefore changes in place and returns itself, unlike the shallow variant.
 * Levels are looked up inside their dimension, and other fields by plain name.
 */
package com.brirenex.ji.adhoc_engine.model.datasource;

import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.FieldException;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldResolver;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.CalculatedField;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper for <code>AdhocMetadata</code>
 * that provides an execution context for query expressions
 */
public class DataSourceMetadata implements ImmutableDataSourceMetadata {

    private static final Log log = LogFactory.getLog(DataSourceMetadata.class);
    private AdhocMetadata adhocMetadata;

    public DataSourceMetadata(AdhocMetadata adhocMetadata) {
        this.adhocMetadata = adhocMetadata;
    }

    public AdhocMetadata getAdhocMetadata() {
        return adhocMetadata;
    }

    public List<DataSourceField> getFields() {
        //TODO: implements
        return null;
    }

    public DataSourceField getField(String name) {
        adhocMetadata.findField(name);
        //TODO: implements
        return null;
    }

    @Override
    public ImmutableDataSourceMetadata addField(CalculatedField field) {
        //TODO: define returned value
        addFieldIfValid(field);
        return this;
    }

    /**
     * A level with a dimension name is searched inside that dimension. A level without one is
     * treated as a measure, and that case and any other field are looked up by name. A runtime
     * exception, such as a ClassCastException when the found field is of another kind, is logged
     * at debug level and gives an empty Optional.
     */
    @Override
    public Optional<AdhocField> findMetadataField(AppField field) {
        if (field == null) {
            return Optional.empty();
        }
        AdhocField adhocField = null;
        try {
            if (field instanceof DataSourceLevel) {
                DataSourceLevel level = (DataSourceLevel) field;
                String dimensionName = ((DataSourceLevel) field).getDimensionName();
                if (dimensionName != null) {
                    AdhocDimension adhocDimension = (AdhocDimension) adhocMetadata
                            .findField(dimensionName, Field.Kind.DIMENSION);
                    if (adhocDimension != null) {
                        //level
                        adhocField = findLevelInDimension(adhocDimension, level.getName(), level.getHierarchyName());
                    }
                } else {
                    //measure
                    adhocField = (AdhocField) adhocMetadata.findField(field.getName());
                }
            } else {
                //calculated field or parameter
                adhocField = (AdhocField) adhocMetadata.findField(field.getName());
            }
        } catch (RuntimeException ex) {
            log.debug(String.format("Cannot find field with name %s", field.getName()));
        }
        return Optional.ofNullable(adhocField);
    }

    /**
     * Returns the first level with the given name whose hierarchy is unset or equal to the one
     * requested, or null. Example: a level Year with no hierarchy matches any hierarchyName, while
     * Year in hierarchy Fiscal matches only Fiscal.
     */
    private AdhocLevel findLevelInDimension(AdhocDimension dimension, final String levelName, final String hierarchyName) {
        return dimension.getLevels().stream()
                .filter(adhocLevel -> {
                    boolean levelNamesEquals = adhocLevel.getName().equals(levelName);
                    return levelNamesEquals && (adhocLevel.getHierarchyName() == null ||
                            adhocLevel.getHierarchyName().equals(hierarchyName));
                })
                .findFirst().orElse(null);
    }

    /**
     * The stored field takes its type from the parsed expression's Java type, its mask from the
     * field format, its aggregate flag from the expression, and the expression as a string. A
     * FieldException is rethrown as a RuntimeException naming the field.
     */
    private void addFieldIfValid(CalculatedField field) {
        try {
            Expression expression = validateField(field);
            AdhocField adhocField = new AdhocField(field.getName(), expression.getJavaType());
            adhocField.setMask(field.getFormat());
            adhocField.setAggregate(ExpressionEvaluator.isAggregate(expression));
            adhocField.setExpression(expression.toString());

            adhocMetadata.setField(adhocField);
        } catch (FieldException e) {
            //param expression is invalid
            throw new RuntimeException(String.format("Cannot set metadata field %s", field.getName()), e);
        }
    }

    @Override
    public ImmutableDataSourceMetadata addFields(List<CalculatedField> calculatedFields) {
        // Fields are added in list order; if one fails, those before it stay in the metadata.
        for (CalculatedField calcField : calculatedFields) {
            addFieldIfValid(calcField);
        }
        //TODO: define returned value
        return this;
    }

    /**
     * The expression is parsed again from its string form, and its functions and arguments are
     * checked. The circular reference check is skipped for unnamed fields.
     */
    private Expression validateField(CalculatedField field) throws FieldException {
        ExpressionEvaluator eval = adhocMetadata.getFieldExpressionEvaluator();
        Expression expr = eval.parseExpression(field.getExpression().toString());
        eval.getExpressionValidator().checkFunctionsAndArguments(eval, expr);
        if (field.getName() != null) {
            eval.getExpressionValidator().checkCircularReferences(eval, field.getName(), expr);
        }
        return expr;
    }


    /**
     * Each entry is set as a parameter on the shared evaluator. The first failure is wrapped in a
     * RuntimeException, and earlier parameters stay set. A null map does nothing.
     */
    public ImmutableDataSourceMetadata addParameters(Map<String, Object> parameters) {
        if (parameters != null) {
            for (Map.Entry<String, Object> param : parameters.entrySet()) {
                String name = param.getKey();
                try {
                    getExpressionEvaluator().setParameter(name, param.getValue());
                } catch (Exception e) {
                    throw new RuntimeException("Failed parameter processing.", e);
                }
            }
        }
        //TODO: define returned value
        return this;
    }

    @Override
    public ExpressionEvaluator getExpressionEvaluator() {
        return adhocMetadata.getFieldExpressionEvaluator();
    }

    @Override
    public FieldResolver getFieldResolver() {
        return adhocMetadata;
    }
}
