/*
 * Passes DomEL expression contexts to the strategy bean from the program's configuration and
 * checks what createContext fills in or refuses. The helper builds each context from an expression
 * string over two variables, price as decimal and quantity as integer. createContext then sets the
 * aggregate flag, the parsed object form and the result type on that same context. An unknown
 * variable raises DomELParsingException, and a row-level expression in a context marked aggregate
 * raises ExceptionListWrapper.
 */
package com.brirenex.ji.remote.domel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.jasperserver.api.ExceptionListWrapper;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpressionContainer;
import com.brirenex.jasperserver.dto.domain.DomElExpressionContext;
import com.brirenex.jasperserver.dto.domain.DomElVariable;

import java.util.Arrays;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * DomEL expression contexts through the program's domElContextStrategy: the expression is parsed by the engine's
 * expression evaluator (expressionToServerConverter) against the context's variables.
 */
public class DomElContextStrategyTest {

    private static XmlWebApplicationContext program;
    private static DomElContextStrategy strategy;

    @BeforeClass
    public static void start() {
        program = new XmlWebApplicationContext();
        program.setServletContext(new ServletContextHandler().getServletContext());
        program.setConfigLocation("file:src/main/webapp/WEB-INF/applicationContext.xml");
        program.refresh();
        strategy = program.getBean("domElContextStrategy", DomElContextStrategy.class);
    }

    @AfterClass
    public static void stop() {
        program.close();
    }

    @Test
    public void anExpressionOverTheContextVariablesGetsItsTypeAndObjectForm() throws Exception {
        DomElExpressionContext context = context("price * quantity");
        // createContext changes the passed context in place, and the checks read it afterwards.
        strategy.createContext(context, null);
        assertEquals(Boolean.FALSE, context.getAggregate());
        // The parsed object prints back as the original text, and the string form is kept
        // unchanged.
        assertEquals("price * quantity", context.getExpression().getObject().toString());
        assertEquals("price * quantity", context.getExpression().getString());

        DomElExpressionContext constant = context("2 + 3");
        strategy.createContext(constant, null);
        // A constant expression with no variables resolves to "integer".
        assertEquals("integer", constant.getResultType());
    }

    @Test
    public void variablesTakeTheTypesTheContextGivesThem() throws Exception {
        StringBuilder types = new StringBuilder();
        for (String expression : new String[] {"weight", "weight * 2 + bonus", "Sum(bonus)"}) {
            DomElExpressionContext context = context(expression);
            // This list replaces the helper's price and quantity, so only weight and bonus are
            // defined.
            context.setVariables(Arrays.asList(new DomElVariable().setName("weight").setType("decimal"),
                    new DomElVariable().setName("bonus").setType("integer")));
            strategy.createContext(context, null);
            types.append(context.getResultType()).append(' ');
        }
        // weight gives decimal, and weight * 2 + bonus mixes decimal and integer and also gives
        // decimal. Sum(bonus) keeps the integer type.
        assertEquals("decimal decimal integer ", types.toString());
    }

    @Test
    public void expressionsOutsideTheContextAreRefused() throws Exception {
        try {
            strategy.createContext(context("price * discount"), null);
            fail("undefined variable");
        } catch (DomELParsingException expected) {
            // The parse error names the undefined variable, here "discount".
            assertTrue(expected.getMessage(), expected.getMessage().contains("discount"));
        }
        // A context that asks for an aggregate takes no row-level expression.
        DomElExpressionContext aggregate = context("price * quantity");
        aggregate.setAggregate(true);
        try {
            strategy.createContext(aggregate, null);
            fail("not an aggregate");
        } catch (ExceptionListWrapper expected) {
            // The refusal carries the message key domel.not.aggregate.
            assertTrue(expected.getMessage(), expected.getMessage().contains("domel.not.aggregate"));
        }
    }

    private static DomElExpressionContext context(String expression) {
        DomElExpressionContext context = new DomElExpressionContext();
        context.setVariables(Arrays.asList(new DomElVariable().setName("price").setType("decimal"),
                new DomElVariable().setName("quantity").setType("integer")));
        // Only the string form is set; the object form is filled in by createContext.
        context.setExpression(new ClientExpressionContainer().setString(expression));
        return context;
    }
}
