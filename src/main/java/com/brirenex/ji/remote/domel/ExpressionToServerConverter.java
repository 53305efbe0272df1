/*
 * Parses expression text into a server expression and validates it against a context. toServer
 * takes the evaluator from the options, or prepares one from the context's variables. It parses
 * with an undefined-variable check unless the context skips that check, then runs an
 * ExpressionValidator that throws on any collected error. Preparation looks up the evaluator bean
 * named by the adhoc engine service and registers each context variable by name. For
 * field-resolving evaluators, it also resolves names to fields typed from the variables' type
 * aliases.
 */
package com.brirenex.ji.remote.domel;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldResolvingExpressionEvaluator;
import com.brirenex.commons.formula.GenericFieldResolver;
import com.brirenex.jasperserver.dto.common.JavaAliasConverter;
import com.brirenex.jasperserver.dto.domain.DomElContext;
import com.brirenex.jasperserver.dto.domain.DomElVariable;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConverter;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class ExpressionToServerConverter implements ToServerConverter<String, Expression, ExpressionToServerConversionOptions> {
    @Autowired
    private ApplicationContext applicationContext;

    @Resource(name = "adhocEngineService")
    private AdhocEngineServiceImpl adhocEngineService;

    @Override
    public Expression toServer(String clientObject, ExpressionToServerConversionOptions options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        // The options must carry a context, because it is read without a null check here and again
        // below.
        DomElContext domElContext = options.getDomElContext();
        ExpressionEvaluator expressionEvaluator = options.getExpressionEvaluator() != null
                ? options.getExpressionEvaluator()
                : prepareExpressionEvaluator(domElContext);

        // Only an explicit TRUE skips the check, so a null flag keeps it on.
        boolean checkUndefinedVars = !Boolean.TRUE.equals(domElContext.getSkipUndefinedVariablesCheck());
        Expression result = expressionEvaluator.parseExpression(clientObject, checkUndefinedVars);
        // Validation runs after parsing, so parse failures come from parseExpression before any
        // context rule is checked.
        prepareExpressionValidator(expressionEvaluator).validate(result, domElContext);
        return result;
    }

    protected ExpressionValidator prepareExpressionValidator(ExpressionEvaluator expressionEvaluator) {
        return new ExpressionValidator(expressionEvaluator);
    }

    protected ExpressionEvaluator prepareExpressionEvaluator(final DomElContext options) {
        // The evaluator is fetched from the Spring context by a bean name supplied by the adhoc
        // engine service, so its concrete type depends on that configuration.
        final ExpressionEvaluator expressionEvaluator = applicationContext.getBean(adhocEngineService.getExpressionEvaluatorBeanName(), ExpressionEvaluator.class);
        if (expressionEvaluator instanceof FieldResolvingExpressionEvaluator){
            // Each variable name maps to its type alias, and a duplicate name keeps the last type.
            // The anonymous HashMap subclass fills itself in its instance initializer.
            final Map<String, String> namesTypesMap = options.getVariables() != null ? new HashMap<String, String>() {{
                for (DomElVariable variable : options.getVariables()){
                    this.put(variable.getName(), variable.getType());
                }
            }} : new HashMap<String, String>();
            ((FieldResolvingExpressionEvaluator)expressionEvaluator).setFieldResolver(new GenericFieldResolver<Field>() {
                @Override
                public Field findField(String name) {
                    AdhocField field = null;
                    String type = namesTypesMap.get(name);
                    if (type != null){
                        field = new AdhocField(name, JavaAliasConverter.toJavaType(type), true);
                    }
                    return field;
                }
            });
        }
        List<DomElVariable> variables = options.getVariables();
        if (variables != null){
            for(DomElVariable variable : variables){
                // Each variable is registered with a null value, because here only the name
                // matters for parsing and checking.
                expressionEvaluator.setVariable(variable.getName(), null);
            }
        }

        return expressionEvaluator;
    }

    @Override
    public Expression toServer(String clientObject, Expression resultToUpdate, ExpressionToServerConversionOptions options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        // The expression passed in for updating is ignored; a new one is always parsed.
        return toServer(clientObject, options);
    }

    @Override
    public String getServerResourceType() {
        return Expression.class.getName();
    }
}
