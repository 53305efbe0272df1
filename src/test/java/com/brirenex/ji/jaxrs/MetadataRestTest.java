/*
 * Drives the ad hoc metadata resource in-process with a session made from a map behind a proxy
 * HttpSession, which is bound to the thread through Spring's RequestContextHolder. openView builds
 * an InteractiveTableEngine over the context's ad hoc state and puts it into that map under
 * "engine_" plus a client key. The tests then address that view as metadata/_temp/{key}. They
 * create keys, list functions, validate expressions, and add, change and remove calculated fields
 * in JSON and XML, and they send live metadata. A key with no engine in the session answers 204.
 */
package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.AdhocMetadataFactory;
import com.brirenex.ji.adhoc.presenter.InteractiveTableEngine;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * /metadata served by the program's Jersey application, for the ad hoc view a session holds under a client key:
 * the key and the metadata of a new view, the functions of the view's fields, the check of calculated fields,
 * adding and removing a field, and live metadata over a data set the client sends.
 */
public class MetadataRestTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty session map;
     * keys look like "engine_44" or "adhocData_<key>".
     */
    private final Map<String, Object> session = new HashMap<>();

    @Before
    public void openSession() {
        // Builds the shared web context on first use; later tests reuse the same instance.
        InProcessRest.program();
        // Only the four session methods below are answered; any other returns null, which the
        // proxy turns into a NullPointerException for a method with a primitive return type.
        HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpSession.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAttribute": return session.get(args[0]);
                        case "setAttribute": session.put((String) args[0], args[1]); return null;
                        case "removeAttribute": session.remove(args[0]); return null;
                        case "getAttributeNames": return Collections.enumeration(session.keySet());
                        default: return null;
                    }
                });
        // Every getSession overload returns the fake session; all other request methods answer
        // null, with the same primitive-return caveat.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getSession") ? httpSession : null);
        // Binding to the current thread works because InProcessRest.call runs Jersey on the
        // calling thread.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @After
    public void closeSession() {
        // Unbinds the fake request so it does not leak into later tests run on the same thread.
        RequestContextHolder.resetRequestAttributes();
    }

    /** The view the designer keeps in the session under a client key, with the metadata of a new view. */
    private String openView(long clientKey) {
        AdhocUnifiedState state = (AdhocUnifiedState) InProcessRest.program().getBean("adhocUnifiedState");
        state.setFieldManager(InProcessRest.program().getBean("adhocMetadataFactory", AdhocMetadataFactory.class)
                .getTopicMetadata());
        InteractiveTableEngine engine = new InteractiveTableEngine();
        engine.setState(state);
        // The resource finds the view by this attribute name; the returned path carries the same
        // key.
        session.put("engine_" + clientKey, engine);
        return "metadata/_temp/" + clientKey;
    }

    @Test
    public void newMetadataGetsAKeyAndNothingIsServedUntilAViewIsOpenUnderIt() throws Exception {
        // Creating metadata answers 201 with a Location whose last path segment is the new client
        // key.
        InProcessRest.Answer created = InProcessRest.call("POST", "metadata/_temp/", "{}");
        assertEquals(created.body, 201, created.status);
        String location = created.header("Location");
        assertTrue(location, location.startsWith("http://localhost/rest_v2/metadata/_temp/"));
        String key = location.substring(location.lastIndexOf('/') + 1);
        // Only "adhocData_" plus the key is stored, with no engine under the key, so the functions
        // request below answers 204.
        assertNotNull(session.get("adhocData_" + key));
        assertEquals(204, InProcessRest.call("GET", "metadata/_temp/" + key + "/functions").status);
        assertEquals(204, InProcessRest.call("GET", "metadata/domains/SampleDomain/fields").status);
    }

    @Test
    public void fieldsAreTakenAndAnsweredInXmlAsInJson() throws Exception {
        String uri = openView(44);
        // Giving Content-Type and Accept makes both the body and the answer XML; the next POST
        // falls back to call's JSON default.
        InProcessRest.Answer added = InProcessRest.call("POST", uri + "/fields", "<field><label>Two</label><expression>1 + 1</expression></field>",
                "Content-Type", "application/xml", "Accept", "application/xml");
        assertEquals(added.body, 200, added.status);
        assertEquals(200, InProcessRest.call("POST", uri + "/fields", "{\"label\":\"Three\",\"expression\":\"1 + 2\"}").status);

        InProcessRest.Answer xml = InProcessRest.call("GET", uri + "/fields", null, "Accept", "application/xml");
        assertEquals(xml.body, 200, xml.status);
        // The label becomes the field id, and a calculated field is kept as a MEASURE.
        assertTrue(xml.body, xml.body.contains("<id>Two</id><kind>MEASURE</kind>") && xml.body.contains("<expression>1 + 2</expression>"));
        JsonNode json = InProcessRest.call("GET", uri + "/fields").json();
        // Fields are listed in the order they were added: Two, then Three.
        assertEquals("Two", json.get(0).get("id").asText());
        assertEquals("1 + 2", json.get(1).get("expression").asText());
    }

    @Test
    public void functionsOfTheOpenView() throws Exception {
        InProcessRest.Answer functions = InProcessRest.call("GET", openView(41) + "/functions");
        assertEquals(functions.body, 200, functions.status);
        assertTrue(functions.body, functions.json().size() > 0);
    }

    @Test
    public void functionsAreAnsweredInXmlWithTheNamesOfJson() throws Exception {
        InProcessRest.Answer xml = InProcessRest.call("GET", openView(45) + "/functions", null, "Accept", "application/xml");
        assertEquals(xml.body, 200, xml.status);
        StringBuilder names = new StringBuilder();
        // Each JSON function becomes "<name>X</name>". After the <function> wrappers are stripped,
        // the XML contains that run only if the order is the same and each function element holds
        // nothing but its name.
        for (JsonNode function : InProcessRest.call("GET", openView(46) + "/functions").json()) {
            names.append("<name>").append(function.get("name").asText()).append("</name>");
        }
        assertTrue(xml.body, names.length() > 0 && xml.body.replaceAll("</?function>", "").contains(names));
        // Key 47 was never opened, so even an XML request answers 204.
        assertEquals(204, InProcessRest.call("GET", "metadata/_temp/47/functions", null, "Accept", "application/xml").status);
    }

    @Test
    public void calculatedFieldsAreCheckedAndABadExpressionIsRefusedWithItsDomElCode() throws Exception {
        String uri = openView(42);
        InProcessRest.Answer good = InProcessRest.call("POST", uri + "/action/validate", "{\"expression\":\"1 + 2\"}");
        assertEquals(good.body, 200, good.status);
        // "1 + 2" is typed as an Integer, and its summary wraps the expression in Sum(...).
        assertEquals("java.lang.Integer", good.json().get("type").asText());
        assertEquals("Sum(1 + 2)", good.json().get("summaryExpression").asText());

        // An expression cut short after the operator is refused with 400, an error code and the
        // offending parameter name.
        InProcessRest.Answer bad = InProcessRest.call("POST", uri + "/action/validate", "{\"expression\":\"1 +\"}");
        assertEquals(bad.body, 400, bad.status);
        assertEquals("domel.missing", bad.json().get("errorCode").asText());
        assertEquals("expression", bad.json().get("parameters").get(0).asText());
    }

    @Test
    public void aCalculatedFieldIsAddedUnderAFreeLabelChangedAndRemoved() throws Exception {
        String uri = openView(43);
        InProcessRest.Answer added = InProcessRest.call("POST", uri + "/fields", "{\"label\":\"Two\",\"expression\":\"1 + 1\"}");
        assertEquals(added.body, 200, added.status);
        InProcessRest.Answer fields = InProcessRest.call("GET", uri + "/fields");
        assertEquals(1, fields.json().size());
        assertEquals("Two", fields.json().get(0).get("id").asText());
        assertEquals("MEASURE", fields.json().get(0).get("kind").asText());

        // Reusing a label already taken by a field is refused with 400 and its own error code.
        InProcessRest.Answer taken = InProcessRest.call("POST", uri + "/fields", "{\"label\":\"Two\",\"expression\":\"2\"}");
        assertEquals(taken.body, 400, taken.status);
        assertEquals("domel.label.already.used.by.field", taken.json().get("errorCode").asText());

        // A PUT addresses the field by id; the new expression is read back by the GET below.
        InProcessRest.Answer changed = InProcessRest.call("PUT", uri + "/fields/Two", "{\"id\":\"Two\",\"label\":\"Two\",\"expression\":\"1 + 1.5\"}");
        assertEquals(changed.body, 200, changed.status);
        InProcessRest.Answer field = InProcessRest.call("GET", uri + "/fields/Two");
        assertEquals(field.body, 200, field.status);
        assertEquals("1 + 1.5", field.json().get("expression").asText());

        assertEquals(200, InProcessRest.call("DELETE", uri + "/fields/Two").status);
        // After the delete, both a GET and a second DELETE of the same id answer 204, so removing
        // a missing field is no error.
        assertEquals(204, InProcessRest.call("GET", uri + "/fields/Two").status);
        assertEquals(204, InProcessRest.call("DELETE", uri + "/fields/Two").status);
    }

    @Test
    public void liveMetadataTakesADimensionAndAMeasure() throws Exception {
        // The field list declares a String dimension and an Integer measure; each data row gives
        // their values in that order.
        InProcessRest.Answer live = InProcessRest.call("PUT", "metadata/liveOrders", "{\"fieldList\":[{\"id\":\"country\",\"type\":\"java.lang.String\","
                + "\"kind\":\"DIMENSION\"},{\"id\":\"quantity\",\"type\":\"java.lang.Integer\",\"kind\":\"MEASURE\"}],\"data\":[[\"Denmark\",13]]}");
        assertEquals(live.body, 200, live.status);
    }
}
