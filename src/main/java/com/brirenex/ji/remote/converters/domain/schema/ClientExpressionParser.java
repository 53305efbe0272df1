/*
 * Parses expression strings into client expression objects and registers itself at startup in
 * BridgeRegistry as the ExpressionParsingBridge. Each parse works on a clone of the injected
 * evaluator, so the variables given for one call are not set on the shared evaluator instance.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.bridge.BridgeRegistry;
import com.brirenex.jasperserver.dto.bridge.ExpressionParsingBridge;
import com.brirenex.ji.remote.domel.ExpressionToClientConverter;

import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class ClientExpressionParser implements ExpressionParsingBridge {
    @Resource
    private ExpressionToClientConverter expressionToClientConverter;
    @Resource
    private ExpressionEvaluator expressionEvaluator;

    public ClientExpression parseExpression(String expressionString, Set<String> variables) {
        ExpressionEvaluator effectiveEvaluator = (ExpressionEvaluator) expressionEvaluator.clone();
        // Variables are set only when the set is non-empty; a null or empty set leaves the clone's
        // variable settings as cloned.
        if (variables != null && !variables.isEmpty()) {
            effectiveEvaluator.setVariables(variables.toArray(new String[variables.size()]));
        }
        Expression expression = effectiveEvaluator.parseExpression(expressionString, true);
        // Converts in OBJECT mode and returns only the object form of the conversion result.
        return expressionToClientConverter.toClient(expression, ExpressionToClientConverter.Mode.OBJECT).getObject();
    }

    @PostConstruct
    public void registerBridge(){
        // Runs once after injection, so the bridge is available only once this bean has been
        // created.
        BridgeRegistry.registerBridge(ExpressionParsingBridge.class, this);
    }
}
