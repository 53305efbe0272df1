/*
 * Drives the host's REST resources that delegate to remote services through InProcessRest, each
 * call giving back an Answer with its status, body, headers and parsed JSON. The settings test
 * binds a servlet request and a French locale to Spring's thread-bound holders before calling, and
 * the After method clears both so a later test on the same thread does not inherit them. The
 * resource test saves a topic into the concrete repository and then reads it with the domain and
 * its schema. The connections test posts references and expression collections, following each
 * created connection's Location header to its metadata.
 */
package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.commons.semantic.impl.DataDefinerUnitImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.jaxrs.InProcessRest.Answer;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Locale;

import org.eclipse.jetty.server.Request;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The host's REST resources that hand their calls to 030's remote services: /settings, /resources, /connections.
 */
public class RemoteServicesRestTest {

    /**
     * Runs after each test; the settings test leaves request attributes and a locale on the
     * thread, and resetting them here keeps them from leaking into the next test.
     */
    @After
    public void reset() {
        RequestContextHolder.resetRequestAttributes();
        LocaleContextHolder.resetLocaleContext();
    }

    @Test
    public void settingsOfAGroupComeFromTheProgramsProvider() throws Exception {
        // The settings resource reads the current request and locale from these holders; a bare
        // Jetty request is enough to bind request attributes to the thread.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new Request(null, null)));
        LocaleContextHolder.setLocale(Locale.FRANCE);

        Answer settings = InProcessRest.call("GET", "settings/visualize");
        assertEquals(settings.body, 200, settings.status);
        // The locale bound above comes back as the user's locale, e.g. Locale.FRANCE answers
        // "fr_FR".
        assertEquals("fr_FR", settings.json().get("userLocale").asText());
        assertEquals("themes/default", settings.json().get("themePrefix").asText());
        // France's decimal separator is a comma, so this checks that the locale reaches the
        // provider's locale settings and not only the locale name.
        assertEquals(",", settings.json().get("localeSettings").get("decimalSeparator").asText());
        // A group name that differs by one letter is unknown to the provider and answers 404, not
        // an empty set of settings.
        assertEquals(404, InProcessRest.call("GET", "settings/visualise").status);
    }

    @Test
    public void theSampleDomainItsSchemaAndATopicAreReadAsTheirClientDescriptions() throws Exception {
        // The topic must be in the repository before the read below; it points at the sample
        // domain, and the read checks that reference.
        DataDefinerUnitImpl topic = new DataDefinerUnitImpl();
        topic.setParentFolder("/adhoc/topics");
        topic.setName("Orders");
        topic.setLabel("Orders topic");
        topic.setDataSourceReference("/domains/SampleDomain");
        InProcessRest.program().getBean("concreteRepository", RepositoryService.class).saveResource(null, topic);

        // The Accept type picks the client form of the domain, and the same type is echoed back as
        // the answer's Content-Type.
        Answer domain = InProcessRest.call("GET", "resources/domains/SampleDomain", null, "Accept", "application/repository.domain+json");
        assertEquals(domain.body, 200, domain.status);
        assertEquals("application/repository.domain+json", domain.header("Content-Type"));
        assertEquals("Sample Domain", domain.json().get("label").asText());
        assertEquals("/datasources/SampleDB", domain.json().get("dataSource").get("uri").asText());
        // The schema is a file resource in the domain's own _files folder, read in its own client
        // type.
        Answer schema = InProcessRest.call("GET", "resources/domains/SampleDomain_files/schema.xml", null, "Accept", "application/repository.domainSchema+json");
        assertEquals(schema.body, 200, schema.status);
        assertEquals("SampleJoin", schema.json().get("schema").get("presentation").get(0).get("group").get("name").asText());
        // Without a client type: the domain in its default form.
        assertEquals("application/repository.semanticLayerDataSource+json",
                InProcessRest.call("GET", "resources/domains/SampleDomain").header("Content-Type"));
        Answer read = InProcessRest.call("GET", "resources/adhoc/topics/Orders");
        assertEquals(read.body, 200, read.status);
        assertEquals("application/repository.domainTopic+json", read.header("Content-Type"));
        assertEquals("/domains/SampleDomain", read.json().get("dataSource").get("uri").asText());
        assertEquals(404, InProcessRest.call("GET", "resources/domains/NoSuchDomain").status);
    }

    @Test
    public void metadataOfADomainAJdbcDataSourceAndATopicAndADomElCollectionContextThroughConnections() throws Exception {
        // A reference body creates a connection: 201, with the new connection's address in the
        // Location header, which the metadata read follows.
        Answer domain = InProcessRest.call("POST", "connections", "{\"uri\":\"/domains/SampleDomain\"}",
                "Content-Type", "application/reference+json");
        assertEquals(domain.body, 201, domain.status);
        // The metadata tree's root group holds the domain's data islands; its first element is the
        // island named after the sample join.
        JsonNode island = InProcessRest.call("GET", domain.header("Location") + "/metadata").json().get("group").get("elements").get(0).get("group");
        assertEquals("SampleJoin", island.get("name").asText());
        assertEquals("dataIsland", island.get("kind").asText());

        Answer jdbc = InProcessRest.call("POST", "connections", "{\"uri\":\"/datasources/SampleDB\"}",
                "Content-Type", "application/reference+json");
        // The connection as the client gave it, not the stored data source with its password.
        assertEquals("{\"uri\":\"/datasources/SampleDB\"}", jdbc.body);
        // The JDBC metadata is checked as text by substring, so the order of tables and columns in
        // the listing does not matter.
        String tables = InProcessRest.call("GET", jdbc.header("Location") + "/metadata").body;
        assertTrue(tables, tables.contains("{\"group\":{\"name\":\"ORDERS\""));
        assertTrue(tables, tables.contains("\"name\":\"CUSTOMER_ID\""));

        RepositoryService repository = InProcessRest.program().getBean("concreteRepository", RepositoryService.class);
        // The topic is built from the repository's orders report and saved before its connection
        // is made; its second element is the quantity measure.
        repository.saveResource(null, AdhocContext.ordersReport(repository, "/adhoc/topics", "OrdersFields"));
        Answer topic = InProcessRest.call("POST", "connections", "{\"uri\":\"/adhoc/topics/OrdersFields\"}",
                "Content-Type", "application/reference+json");
        JsonNode quantity = InProcessRest.call("GET", topic.header("Location") + "/metadata").json().get("group").get("elements").get(1).get("element");
        assertEquals("QUANTITY", quantity.get("name").asText());
        assertEquals("measure", quantity.get("kind").asText());

        // Both expressions share these declared variables, which give each name a type the
        // evaluator checks against.
        String variables = "\"variables\":[{\"name\":\"price\",\"type\":\"decimal\"},{\"name\":\"quantity\",\"type\":\"integer\"}]";
        Answer evaluated = InProcessRest.call("POST", "connections", "{\"expressionContexts\":["
                + "{\"expression\":{\"string\":\"price * quantity\"}," + variables + "},"
                + "{\"expression\":{\"string\":\"Sum(quantity)\"}," + variables + "}]}",
                "Content-Type", "application/domElExpressionCollectionContext+json");
        assertEquals(evaluated.body, 201, evaluated.status);
        JsonNode contexts = evaluated.json().get("expressionContexts");
        // A product of two row values is not an aggregate, while Sum(quantity) is, so the two
        // contexts differ only in this flag.
        assertEquals(false, contexts.get(0).get("aggregate").asBoolean());
        assertEquals("MULTIPLY", contexts.get(0).get("expression").get("object").get("operator").asText());
        assertEquals(true, contexts.get(1).get("aggregate").asBoolean());

        // discount is not among the declared variables, so the collection is refused, and the
        // error's parameter names the failing entry by its index.
        Answer mistaken = InProcessRest.call("POST", "connections", "{\"expressionContexts\":["
                + "{\"expression\":{\"string\":\"price * discount\"}," + variables + "}]}",
                "Content-Type", "application/domElExpressionCollectionContext+json");
        assertEquals(mistaken.body, 400, mistaken.status);
        assertEquals("expressionContexts[0]", mistaken.json().get("parameters").get(0).asText());
        // A media type the connections resource does not know is refused as a bad request.
        assertEquals(400, InProcessRest.call("POST", "connections", "{}", "Content-Type", "application/nothing+json").status);
        // A reference to a resource that is not in the repository is refused with its own error
        // code.
        Answer missing = InProcessRest.call("POST", "connections", "{\"uri\":\"/domains/None\"}", "Content-Type", "application/reference+json");
        assertEquals("referenced.resource.not.found", missing.json().get("errorCode").asText());
    }
}
