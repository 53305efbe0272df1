package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.metaapi.MetaDataFactoryFactory;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.dto.domain.DomainMetaData;
import com.brirenex.jasperserver.dto.query.QueryResult;
import com.brirenex.ji.jaxrs.InProcessRest.Answer;
import com.brirenex.ji.jaxrs.query.DomainQueryResultConverter;
import com.brirenex.ji.license.LicenseException;
import com.brirenex.ji.remote.converters.DomainMetaDataConverter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.junit.Test;

/**
 * /domains/{domainUri}/metadata served by the program's Jersey application: with no valid licence, the domain
 * service refuses before it reads the domain (in the server, the licence filter answers first; the work behind
 * the check is tested in 030). The answers of /domains and /queryExecutor, as the program makes them behind the
 * check, in XML as in JSON.
 */
public class DomainsRestTest {

    /**
     * Answers what the domain and query executor resources answer once the licence check is passed: the sample
     * domain's metadata, and a query result of two columns and two rows as the result converter makes it.
     */
    @Path("/behindTheLicence")
    public static class BehindTheLicence {

        @GET
        @Path("metadata")
        @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
        public DomainMetaData metadata() throws Exception {
            SemanticLayerDataSource domain = (SemanticLayerDataSource) InProcessRest.program()
                    .getBean("concreteRepository", RepositoryService.class).getResource(null, "/domains/SampleDomain");
            return InProcessRest.program().getBean(DomainMetaDataConverter.class).toClient(
                    InProcessRest.program().getBean(MetaDataFactoryFactory.class).getMetaData(domain, new HashMap()), null);
        }

        @GET
        @Path("queryResult")
        @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
        public QueryResult queryResult(@Context HttpHeaders headers) {
            Map<String, List<Object>> columns = new LinkedHashMap<String, List<Object>>();
            columns.put("customer_name", Arrays.<Object>asList("Anna Berg", "Ole Hansen"));
            columns.put("order_date", Arrays.<Object>asList(new Date(0), new Date(86400000L)));
            return InProcessRest.program().getBean(DomainQueryResultConverter.class).toQueryResult(columns,
                    headers.getAcceptableMediaTypes().get(0));
        }
    }

    @Test
    public void metadataOfTheSampleDomainIsRefusedWithoutALicence() throws Exception {
        try {
            InProcessRest.call("GET", "domains/domains/SampleDomain/metadata");
            fail("domain metadata without a licence");
        } catch (ExecutionException refused) {
            assertTrue(String.valueOf(refused.getCause()), refused.getCause() instanceof LicenseException);
        }
    }

    @Test
    public void domainMetadataAndQueryResultsAnswerInXmlAsInJson() throws Exception {
        Answer xml = InProcessRest.call("GET", "behindTheLicence/metadata", null, "Accept", "application/xml");
        assertEquals(xml.body, 200, xml.status);
        assertTrue(xml.body, xml.body.contains("<subLevels><id>customers</id><label>Customers</label>")
                && xml.body.contains("<items><id>product_price</id><label>Price</label>"));
        JsonNode levels = InProcessRest.call("GET", "behindTheLicence/metadata").json().get("rootLevel").get("subLevels");
        assertEquals("Customers Price", levels.get(0).get("label").asText() + " " + levels.get(1).get("items").get(2).get("label").asText());

        Answer rows = InProcessRest.call("GET", "behindTheLicence/queryResult", null, "Accept", "application/xml");
        assertEquals(rows.body, 200, rows.status);
        assertTrue(rows.body, rows.body.contains("<names>customer_name</names><names>order_date</names>")
                && rows.body.contains("\">Ole Hansen</values>"));
        JsonNode json = InProcessRest.call("GET", "behindTheLicence/queryResult").json();
        assertEquals("Ole Hansen", json.get("rows").get(1).get("values").get(0).asText());
    }
}
