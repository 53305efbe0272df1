/*
 * Parses one expression description and writes derived facts about it back into the description.
 * createContext makes sure the container carries a string form and converts that string to a
 * server expression using the description's variables and flags. It then records whether the
 * expression is aggregate, its result type alias, and a rebuilt client object tree. The
 * description is changed in place and returned; delete and client retrieval keep no state.
 */
package com.brirenex.ji.remote.domel;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpressionContainer;
import com.brirenex.jasperserver.dto.common.JavaAliasConverter;
import com.brirenex.jasperserver.dto.domain.DomElContext;
import com.brirenex.jasperserver.dto.domain.DomElExpressionContext;
import com.brirenex.jasperserver.remote.common.JrsBeanValidator;
import com.brirenex.jasperserver.remote.connection.ContextManagementStrategy;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;

import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service
    public class DomElContextStrategy implements ContextManagementStrategy<DomElExpressionContext, DomElExpressionContext> {
    private static final Log log = LogFactory.getLog(DomElContextStrategy.class);

    @Resource
    private ExpressionToClientConverter expressionToClientConverter;

    @Resource
    private JrsBeanValidator jrsBeanValidator;

    @Resource
    private ExpressionToServerConverter expressionToServerConverter;

    @Override
    public DomElExpressionContext createContext(DomElExpressionContext contextDescription, Map<String, Object> contextData) throws IllegalParameterValueException {
        ClientExpressionContainer expression = contextDescription.getExpression();
        String expressionString = expression.getString();
        ClientExpression expressionObject = expression.getObject();
        // When only an object tree is sent, its toString form becomes the string to parse and is
        // stored back. When both are sent, the string is what gets parsed, and the object is
        // replaced by the result.
        if (expressionObject != null && expressionString == null) {
            expressionString = expressionObject.toString();
            expression.setString(expressionString);
        }
        // With neither a string nor an object, nothing is parsed and the description is returned
        // unchanged.
        if (expressionString != null) {
            Expression serverExpression = expressionToServerConverter.toServer(expressionString,
                    new ExpressionToServerConversionOptions().setDomElContext(DomElContext.valueOf(contextDescription)));

            contextDescription.setAggregate(ExpressionEvaluator.isAggregate(serverExpression));

            // A Java type with no known alias is not treated as an error: the result type is
            // cleared and the cause is only logged at debug level.
            try {
                contextDescription.setResultType(JavaAliasConverter.toAlias(serverExpression.getJavaType()));
            } catch (Exception e) {
                log.debug("Unknown result type for expression " + expressionString, e);
                contextDescription.setResultType(null);
            }

            // OBJECT mode produces only the tree, so the string already set on the container is
            // kept as it was given.
            ClientExpression clientExpression = expressionToClientConverter.toClient(serverExpression, ExpressionToClientConverter.Mode.OBJECT).getObject();
            expression.setObject(clientExpression);
        }
        return contextDescription;
    }


    @Override
    public void deleteContext(DomElExpressionContext contextDescription, Map<String, Object> contextData) {
        // nothing to do
    }

    @Override
    public DomElExpressionContext getContextForClient(DomElExpressionContext contextDescription, Map<String, Object> contextData, Map<String, String[]> additionalProperties) {
        return contextDescription;
    }
}
