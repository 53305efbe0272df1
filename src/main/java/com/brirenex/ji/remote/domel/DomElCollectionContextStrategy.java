/*
 * Validates a batch of expression contexts by running each one through the single-expression
 * strategy, and reports every failure at once instead of stopping at the first. createContext
 * checks the collection bean first. It then calls DomElContextStrategy.createContext on each
 * element with no context data, which fills in each element's string, parsed object, aggregate
 * flag and result type in place. Errors are collected per index and thrown together; on success
 * the same description object is returned. Deletion and client retrieval keep no state, so they do
 * nothing and return the description as given.
 */
package com.brirenex.ji.remote.domel;

import com.brirenex.jasperserver.api.ExceptionListWrapper;
import com.brirenex.jasperserver.dto.domain.DomElExpressionCollectionContext;
import com.brirenex.jasperserver.dto.domain.DomElExpressionContext;
import com.brirenex.jasperserver.remote.common.JrsBeanValidator;
import com.brirenex.jasperserver.remote.connection.ContextManagementStrategy;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class DomElCollectionContextStrategy implements ContextManagementStrategy<DomElExpressionCollectionContext, DomElExpressionCollectionContext> {
    @Resource
    private DomElContextStrategy domElContextStrategy;

    @Resource
    private JrsBeanValidator jrsBeanValidator;

    @Override
    public DomElExpressionCollectionContext createContext(DomElExpressionCollectionContext contextDescription, Map<String, Object> contextData) throws IllegalParameterValueException {
        // Bean validation runs before the loop, so a malformed collection is rejected before any
        // element is parsed.
        jrsBeanValidator.validate(contextDescription);
        List<DomElExpressionContext> expressionContexts = contextDescription.getExpressionContexts();
        List<Exception> exceptionList = new ArrayList<Exception>();
        for (int i = 0; i < expressionContexts.size(); i++) {
            DomElExpressionContext context = expressionContexts.get(i);
            try {
                domElContextStrategy.createContext(context, null);
            } catch (Exception e) {
                // The index in the parameter name lets the client match each error to its element;
                // for example, a failure in the third element is reported as
                // expressionContexts[2].
                exceptionList.add(new IllegalParameterValueException("expressionContexts[" + i + "]", context.toString(), e));
            }
        }
        if (!exceptionList.isEmpty()) {
            throw new ExceptionListWrapper(exceptionList);
        }

        return contextDescription;
    }


    @Override
    public void deleteContext(DomElExpressionCollectionContext contextDescription, Map<String, Object> contextData) {
        // nothing to do
    }

    @Override
    public DomElExpressionCollectionContext getContextForClient(DomElExpressionCollectionContext contextDescription, Map<String, Object> contextData, Map<String, String[]> additionalProperties) {
        return contextDescription;
    }
}
