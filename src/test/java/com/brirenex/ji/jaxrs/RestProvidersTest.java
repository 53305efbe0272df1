/*
 * Calls the nested Failures resource at failures/..., whose methods throw the exceptions the
 * providers map, and checks the status and error body each one becomes. The Accept-Timezone test
 * uses the organizations resource instead, with a query that matches nothing. The XML test and the
 * JSON test call the same method to show both forms carry the same errorCode and parameters.
 */
package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.FieldException;
import com.brirenex.jasperserver.api.ExceptionListWrapper;
import com.brirenex.jasperserver.dto.domain.DomElContext;
import com.brirenex.jasperserver.multipleTenancy.MTResourceNotVisibleException;
import com.brirenex.ji.adhoc_engine.appquery.converter.FilterProcessingException;
import com.brirenex.ji.adhoc_engine.execution.QueryExecutionNotFoundException;
import com.brirenex.ji.jaxrs.InProcessRest.Answer;
import com.brirenex.ji.remote.domel.ExpressionValidator;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.junit.Test;

/**
 * The providers of com.brirenex.ji.jaxrs as Jersey applies them to requests: the Accept-Timezone check before
 * any resource, and the mappers of DomEL and query-execution errors, and of any error that holds a descriptor,
 * thrown while a resource works.
 */
public class RestProvidersTest {

    /**
     * Works with the program's expression language and query executions the way the ad hoc resources do.
     */
    @Path("/failures")
    public static class Failures {

        @GET
        @Path("expression")
        @Produces(MediaType.APPLICATION_JSON)
        public String parse(@QueryParam("text") String text) throws Exception {
            // amount is declared as a variable so the parser accepts it in the expressions the
            // tests send.
            ExpressionEvaluator evaluator = new ExpressionEvaluator();
            evaluator.setVariables("amount");
            // Validation errors come wrapped in a list. The first one is rethrown as a
            // FieldException so that the DomEL mapper, not a wrapper mapping, shapes the answer.
            try {
                new ExpressionValidator(evaluator).validate(evaluator.parseExpression(text), new DomElContext());
            } catch (ExceptionListWrapper e) {
                throw (FieldException) e.getExceptions().get(0);
            }
            // The answer is a quoted JSON string literal, since the method produces JSON.
            return "\"valid\"";
        }

        @GET
        @Path("executions/{id}")
        @Produces(MediaType.APPLICATION_JSON)
        public String execution(@PathParam("id") String id) {
            // This method always throws. The id ends up as the first entry of parameters in the
            // 404 body.
            throw new QueryExecutionNotFoundException(id);
        }

        @GET
        @Path("filters")
        @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
        public String filter(@QueryParam("text") String text) {
            // The filter text is carried into the error's parameters, which the XML answer
            // escapes, for example > as &gt;.
            throw new FilterProcessingException("The filter expression is not valid", text, null);
        }

        @GET
        @Path("organizations/{id}")
        @Produces(MediaType.APPLICATION_JSON)
        public String organization(@PathParam("id") String id) {
            throw new MTResourceNotVisibleException(id);
        }
    }

    @Test
    public void badAcceptTimezoneIsRefusedBeforeTheResource() throws Exception {
        // The query matches no organization, so a valid timezone is answered with 204. A 400 can
        // therefore only come from the header check, not from the resource.
        Answer refused = InProcessRest.call("GET", "organizations?q=nothing-like-this", null, "Accept-Timezone", "Mars/Base");
        assertEquals(400, refused.status);
        assertEquals("timezone.is.not.valid", refused.json().get("errorCode").asText());
        // Both a region id and the plain zone name GMT are accepted.
        assertEquals(204, InProcessRest.call("GET", "organizations?q=nothing-like-this", null, "Accept-Timezone", "Europe/Paris").status);
        assertEquals(204, InProcessRest.call("GET", "organizations?q=nothing-like-this", null, "Accept-Timezone", "GMT").status);
    }

    @Test
    public void expressionErrorsAre400sWithTheirDomelCodes() throws Exception {
        // The text decodes to "amount + 1", which parses and validates.
        assertEquals(200, InProcessRest.call("GET", "failures/expression?text=amount%20%2B%201").status);
        // "amount +" has no right operand and fails in parsing.
        Answer unparsable = InProcessRest.call("GET", "failures/expression?text=amount%20%2B");
        assertEquals(400, unparsable.status);
        assertEquals("domel.expression.invalid.missing", unparsable.json().get("errorCode").asText());
        // "round(amount, 1, 2)" parses but fails validation on its argument count.
        Answer badArguments = InProcessRest.call("GET", "failures/expression?text=round(amount%2C%201%2C%202)");
        assertEquals(400, badArguments.status);
        assertEquals("domel.incorrect.arguments.count", badArguments.json().get("errorCode").asText());
    }

    @Test
    public void unknownQueryExecutionIsA404() throws Exception {
        // The id is arbitrary; the assertions only check that it is echoed back.
        Answer missing = InProcessRest.call("GET", "failures/executions/e-17");
        assertEquals(404, missing.status);
        assertEquals("e-17", missing.json().get("parameters").get(0).asText());
    }

    @Test
    public void anErrorThatHoldsADescriptorIsA400WithItInXmlAsInJson() throws Exception {
        Answer xml = InProcessRest.call("GET", "failures/filters?text=price%20%3E", null, "Accept", "application/xml");
        assertEquals(xml.body, 400, xml.status);
        assertTrue(xml.body, xml.body.contains("<errorCode>query.filter.is.not.valid</errorCode>")
                && xml.body.contains("<parameters>price &gt;</parameters>"));
        Answer json = InProcessRest.call("GET", "failures/filters?text=price%20%3E");
        // The code and the parameter are joined into one string so that a single assertion covers
        // both.
        assertEquals("query.filter.is.not.valid price >", json.json().get("errorCode").asText() + " " + json.json().get("parameters").get(0).asText());
    }

    @Test
    public void aResourceHiddenByItsOrganizationIsA403() throws Exception {
        // MTResourceNotVisibleException is answered with 403 access.denied, not 404.
        Answer hidden = InProcessRest.call("GET", "failures/organizations/org_2");
        assertEquals(hidden.body, 403, hidden.status);
        assertEquals("access.denied", hidden.json().get("errorCode").asText());
    }
}
