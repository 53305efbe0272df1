/*
 * Contract for a metadata item defined by an expression string. Implementations are given an
 * evaluator and metadata through initEvaluator, parse the expression against metadata, report
 * which fields and which other calculated fields it uses, carry cross-table and constant flags,
 * and return rewritten expression text with expression ids replaced.
 */
package com.brirenex.commons.semantic.metaapi;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CalculatedField extends MetaItem {

    String getExpressionString();

    void setExpression(String expression);

    void initEvaluator(ExpressionEvaluator expressionEvaluator, MetaData metaData);

    /**
     * Declares a checked Exception, so callers must catch or pass on parse failures.
     */
    void parseExpression(MetaData metaData) throws Exception;

    String findUsedFields();

    String findUsedFields(MetaData metaData);

    Set<CalculatedField> getInvolvedFields();

    /**
     * Overload taking the concrete MetaDataImpl rather than the MetaData interface.
     */
    Set<CalculatedField> getInvolvedFields(MetaDataImpl metaData);

    boolean isCrossTableField();

    void setIsCrossTableField(boolean isCrossTableField);

    boolean isConstant();

    void setIsConstant(boolean isConstant);

    String getExpressionId();

    boolean contains(String otherExpressionId);

    boolean contains(CalculatedField otherCalculatedField);

    String getReplacedExpression(String fromExpressionId, String toExpressionId);

    String replaceExpressionIdOfUsedField(String fieldId, String newExpressionId);

    List<MetaItem> getUsedFields();

    MetaData getMetaData();

    ExpressionEvaluator getEvaluator();

    Map<String, String> getIdToEvalIdMap();

    void setIdToEvalIdMap(Map<String, String> map);

    String getJavaType();

    Expression getExpression();
}
