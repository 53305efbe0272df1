/*
 * Checks a parsed expression against the rules carried by a context and reports all failures
 * together. In order, it runs function and argument checks unless non-strict mode is on, then a
 * circular reference check for each forbidden variable name. It then compares the expression's
 * aggregate kind with the context and compares result types. Each failure is added to one list,
 * which is thrown as a single ExceptionListWrapper.
 */
package com.brirenex.ji.remote.domel;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.FieldException;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.ExceptionListWrapper;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.JavaAliasConverter;
import com.brirenex.jasperserver.dto.domain.DomElContext;
import com.brirenex.jasperserver.dto.resources.ClientProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExpressionValidator {
    final ExpressionEvaluator expressionEvaluator;

    public ExpressionValidator(ExpressionEvaluator expressionEvaluator) {
        this.expressionEvaluator = expressionEvaluator;
    }

    public void validate(Expression expression, DomElContext context) {
        List<Exception> errors = new ArrayList<Exception>();
        com.brirenex.commons.dataset.expr.ExpressionValidator expressionValidator = expressionEvaluator.getExpressionValidator();
        // Only an explicit TRUE turns off function checks; null means strict.
        Boolean isNonStrictMode = Boolean.TRUE.equals(context.getNonStrictMode());
        if (!isNonStrictMode) {
            try {
                expressionValidator.checkFunctionsAndArguments(expressionEvaluator, expression);
            } catch (FieldException e) {
                errors.add(e);
            }
        }

        if (context.getForbiddenVariableNames() != null) {
            // Each forbidden name is checked on its own, so several circular references all appear
            // among the errors.
            for (String forbiddenName : context.getForbiddenVariableNames()) {
                try {
                    expressionValidator.checkCircularReferences(expressionEvaluator, forbiddenName, expression);
                } catch (FieldException e) {
                    errors.add(e);
                }
            }
        }

        // A null aggregate flag allows either kind; TRUE requires an aggregate expression and
        // FALSE forbids one.
        if (context.getAggregate() != null) {
            boolean isExpressionAggregate = ExpressionEvaluator.isAggregate(expression);
            if (context.getAggregate() && !isExpressionAggregate) {
                errors.add(new FieldException(FieldException.Type.NOT_AGGREGATE, new Object[]{expression}));
            } else if (!(context.getAggregate()) && isExpressionAggregate) {
                errors.add(new FieldException(FieldException.Type.AGGREGATE_NOT_ALLOWED_FOR_FIELD, new Object[0]));
            }
        }

        String currentResultType = null;
        try {
            // getJavaType can throw when no type can be determined; that case is handled below
            // instead of being reported directly.
            currentResultType = expression.getJavaType();
        } catch (IllegalArgumentException e) {
            // If earlier checks already failed, the type failure is dropped. Otherwise an operator
            // gets its definition's own validation, whose FieldException is recorded, and any
            // other node rethrows the original exception. If the operator validation passes,
            // currentResultType stays null and the type comparison below is skipped.
            if ((expression instanceof Operator) && errors.isEmpty()) {
                Operator operator = (Operator) expression;
                try {
                    operator.getDefinition().validate(expressionEvaluator, operator);
                } catch (FieldException fieldException) {
                    errors.add(fieldException);
                }
            } else if (errors.isEmpty()) {
                throw e;
            }
        }

        String expectedResultType = context.getResultType();
        // The expected alias is converted to a Java type before comparing, and the check is
        // skipped if either side is null. The message and properties use aliases, so the client
        // sees type names in the same form it sent.
        if (expectedResultType != null && currentResultType != null && !JavaAliasConverter.toJavaType(expectedResultType).equals(currentResultType)) {
            String aliasCurrentResultType = JavaAliasConverter.toAlias(currentResultType);
            errors.add(new ErrorDescriptorException(new ErrorDescriptor()
                    .setErrorCode("domel.result.type.do.not.match")
                    .setMessage("Expression result type " + aliasCurrentResultType + " doesn't match to expected " + expectedResultType)
                    .setProperties(Arrays.asList(
                            new ClientProperty().setKey("currentResultType").setValue(aliasCurrentResultType),
                            new ClientProperty().setKey("expectedResultType").setValue(expectedResultType)
                    ))));
        }

        if (!errors.isEmpty()) {
            throw new ExceptionListWrapper(errors);
        }

    }

}
