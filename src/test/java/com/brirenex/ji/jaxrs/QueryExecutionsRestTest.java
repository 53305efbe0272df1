package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.TimeZone;

import org.junit.Test;

/**
 * /queryExecutions served by the program's Jersey application: a multi-level query over the sample domain, its all
 * group (the grand total) above the countries, is created, its status and its data read as multi-level and as flat
 * pages, and once cancelled it is not found; a query without groups answers its detail rows; a multi-axis query
 * answers its crosstab, its levels and members opened as its expansions say, a collapsed member's measures on their
 * own level; a time balance measure
 * (TimeBalanceFirst) takes its first date's value on the group above the dates and sums those higher, a month group
 * (its categorizer) putting the dates into months; a distinct count under order year > order month counts each
 * group's own rows; a query runs in
 * the time zone its request asks for (Accept-Timezone).
 */
public class QueryExecutionsRestTest {

    private static final String QUANTITY_BY_COUNTRY = "{\"dataSource\":{\"uri\":\"/domains/SampleDomain\"},\"query\":{"
            + "\"select\":{\"fields\":[{\"id\":\"country\",\"fieldName\":\"customer_country\"}],"
            + "\"aggregations\":[{\"id\":\"quantity\",\"fieldReference\":\"order_quantity\"}]},"
            + "\"groupBy\":{\"groups\":[{\"id\":\"__allGroup__\"},{\"id\":\"byCountry\",\"fieldName\":\"customer_country\"}]}}}";

    @Test
    public void multiLevelQueryIsCreatedReadAsDataPagesAndCancelled() throws Exception {
        InProcessRest.signInRootAdmin();
        InProcessRest.Answer created = InProcessRest.call("POST", "queryExecutions", QUANTITY_BY_COUNTRY,
                "Content-Type", "application/execution.multiLevelQuery+json",
                "Accept", "application/execution.multiLevelQuery+json");
        assertEquals(created.body, 201, created.status);
        String execution = "queryExecutions/" + created.json().get("id").asText();

        // The grand total, and under it the first country's group with its total quantity.
        JsonNode levels = data(execution + "/data?pageSize=2", "application/multiLevelData+json").get("dataset");
        assertEquals("Denmark", levels.get("levels").get(1).get("members").get(0).asText());
        JsonNode all = levels.get("levelDataNodes").get(0);
        assertEquals("86 > 13", all.get("data").get(0).asText() + " > " + all.get("children").get(0).get("data").get(0).asText());
        // The same rows flattened: group, grand total, group total and detail on each row.
        JsonNode rows = data(execution + "/data?offset=1&pageSize=3", "application/flatData+json").get("dataset").get("rows");
        assertEquals("[\"Denmark\",\"86\",\"13\",\"Denmark\"]", rows.get(2).toString());
        // A multi-level query has no multi-axis data.
        assertEquals(406, InProcessRest.call("GET", execution + "/data", null, "Accept", "application/multiAxisData+json").status);
        assertEquals("ready", InProcessRest.call("GET", execution + "/status").json().get("value").asText());

        assertEquals(204, InProcessRest.call("DELETE", execution).status);
        InProcessRest.Answer gone = InProcessRest.call("GET", execution + "/status");
        assertEquals(404, gone.status);
        assertEquals("query.execution.not.found", gone.json().get("errorCode").asText());
    }

    @Test
    public void queryWithoutGroupsAnswersItsDetailRows() throws Exception {
        InProcessRest.signInRootAdmin();
        InProcessRest.Answer page = InProcessRest.call("POST", "queryExecutions", "{\"dataSource\":{\"uri\":"
                + "\"/domains/SampleDomain\"},\"query\":{\"select\":{\"fields\":[{\"fieldName\":\"customer_country\"}]}}}",
                "Content-Type", "application/execution.multiLevelQuery+json");
        assertEquals(page.body, 200, page.status);
        // One country per customer.
        assertEquals(10, page.json().get("totalCounts").asInt());
    }

    @Test
    public void whereFiltersOnATextAndANumberKeepTheirRows() throws Exception {
        InProcessRest.signInRootAdmin();
        StringBuilder totals = new StringBuilder();
        for (String filter : new String[] {"customer_country == 'Spain'", "product_price > 100"}) {
            InProcessRest.Answer page = InProcessRest.call("POST", "queryExecutions", "{\"dataSource\":{\"uri\":"
                    + "\"/domains/SampleDomain\"},\"query\":{\"select\":{\"aggregations\":[{\"id\":\"quantity\","
                    + "\"fieldReference\":\"order_quantity\"}]},\"groupBy\":{\"groups\":[{\"id\":\"byCountry\","
                    + "\"fieldName\":\"customer_country\"}]},\"where\":{\"filterExpression\":{\"string\":\"" + filter + "\"}}}}",
                    "Content-Type", "application/execution.multiLevelQuery+json", "Accept", "application/flatData+json");
            assertEquals(page.body, 200, page.status);
            totals.append(page.json().get("dataset").get("rows")).append(' ');
        }
        // Spain's orders; the orders of chairs and desks (over 100) by country.
        assertEquals("[[\"Spain\",\"17\"]] [[\"Denmark\",\"3\"],[\"Germany\",\"5\"],[\"Norway\",\"5\"],[\"Spain\",\"3\"],"
                + "[\"UK\",\"5\"]] ", totals.toString());
    }

    @Test
    public void aWhereFilterThatDoesNotParseIsA400WithItsDescriptor() throws Exception {
        InProcessRest.signInRootAdmin();
        InProcessRest.Answer refused = InProcessRest.call("POST", "queryExecutions", "{\"dataSource\":{\"uri\":"
                + "\"/domains/SampleDomain\"},\"query\":{\"select\":{\"fields\":[{\"fieldName\":\"customer_country\"}]},"
                + "\"where\":{\"filterExpression\":{\"string\":\"product_price >\"}}}}",
                "Content-Type", "application/execution.multiLevelQuery+json", "Accept", "application/flatData+json");
        assertEquals(refused.body, 400, refused.status);
        assertEquals("query.filter.is.not.valid", refused.json().get("errorCode").asText());
        assertEquals("product_price >", refused.json().get("parameters").get(0).asText());
        // The refused query leaves no query audit event open.
        AuditContext audit = InProcessRest.program().getBean("auditContext", AuditContext.class);
        for (AuditEvent event : audit.getOpenedAuditEvents()) {
            assertFalse(event.getEventType(), "queryExecuting".equals(event.getEventType()));
        }
    }

    @Test
    public void multiAxisQueryAnswersItsCrosstab() throws Exception {
        InProcessRest.signInRootAdmin();
        InProcessRest.Answer page = postQuantityBy("{\"rows\":{\"items\":[{\"id\":\"country\",\"fieldName\":\"customer_country\"}]},"
                + "\"columns\":{\"items\":[{\"id\":\"__levelAggregations__\",\"fieldName\":\"Measures\"}]}}");
        assertEquals(page.body, 200, page.status);
        JsonNode dataset = page.json().get("dataset");
        // The countries down the rows; in the measure's one column, the total quantity of each.
        assertEquals("Denmark", dataset.get("axes").get(1).get("levels").get(0).get("members").get(0).asText());
        assertEquals("[\"13\",\"9\",\"16\",\"6\",\"17\",\"25\"]", dataset.get("data").get(0).toString());

        // Rows country > category (with the country totals), the country level expanded but the UK member collapsed:
        // the expansions are told apart by their own fields.
        page = postQuantityBy("{\"rows\":{\"items\":[{\"id\":\"country\",\"fieldName\":\"customer_country\"},{\"id\":\"category\","
                + "\"fieldName\":\"product_category\",\"includeAll\":true}],\"expansions\":[{\"levelReference\":\"country\",\"expanded\":true},"
                + "{\"path\":[\"UK\"],\"expanded\":false}]},\"columns\":{\"items\":[{\"id\":\"__levelAggregations__\",\"fieldName\":\"Measures\"}]}}");
        assertEquals(page.body, 200, page.status);
        assertEquals("[\"4\",\"3\",\"6\",\"13\",\"3\",\"2\",\"4\",\"9\",\"5\",\"9\",\"2\",\"16\",\"6\",\"6\",\"3\",\"10\",\"4\",\"17\","
                + "\"25\"]", page.json().get("dataset").get("data").get(0).toString());

        // Columns year > quarter > measures, the year collapsed: its quantity on the measures' own level, no quarter shown.
        page = postQuantityBy("{\"columns\":{\"items\":[{\"id\":\"year\",\"fieldName\":\"order_date\",\"categorizer\":\"year\"},"
                + "{\"id\":\"quarter\",\"fieldName\":\"order_date\",\"categorizer\":\"quarter\"},{\"id\":\"__levelAggregations__\","
                + "\"fieldName\":\"Measures\"}]}}");
        JsonNode levels = page.json().get("dataset").get("axes").get(0).get("levels");
        assertEquals("[\"2023\"] [] [\"quantity\"] [[\"86\"]]", levels.get(0).get("members") + " " + levels.get(1).get("members") + " "
                + levels.get(2).get("members") + " " + page.json().get("dataset").get("data"));
    }

    /** A multi-axis query of the sum of quantity over the sample domain, grouped by {@code groupBy}, posted for its data. */
    private static InProcessRest.Answer postQuantityBy(String groupBy) throws Exception {
        return InProcessRest.call("POST", "queryExecutions", "{\"dataSource\":{\"uri\":\"/domains/SampleDomain\"},\"query\":{\"select\":{"
                + "\"aggregations\":[{\"id\":\"quantity\",\"fieldReference\":\"order_quantity\"}]},\"groupBy\":" + groupBy + "}}",
                "Content-Type", "application/execution.multiAxisQuery+json", "Accept", "application/multiAxisData+json");
    }

    @Test
    public void aTimeBalanceMeasureTakesTheFirstDateOfEachGroupAboveTheDatesAndSumsHigher() throws Exception {
        InProcessRest.signInRootAdmin();
        String query = "{\"dataSource\":{\"uri\":\"/domains/SampleDomain\"},\"query\":{\"select\":{\"aggregations\":[{\"id\":"
                + "\"quantity\",\"fieldReference\":\"order_quantity\",\"aggregateFirstLevelFunction\":\"TimeBalanceFirst\"}]},"
                + "\"groupBy\":{\"groups\":[";
        InProcessRest.Answer page = InProcessRest.call("POST", "queryExecutions", query + "{\"id\":\"category\",\"fieldName\":"
                + "\"product_category\"},{\"id\":\"country\",\"fieldName\":\"customer_country\"},{\"id\":\"day\",\"fieldName\":\"order_date\"}]}}}",
                "Content-Type", "application/execution.multiLevelQuery+json", "Accept", "application/multiLevelData+json");
        assertEquals(page.body, 200, page.status);
        JsonNode furniture = page.json().get("dataset").get("levelDataNodes").get(0);
        // Furniture's countries each take their first day's quantity (Denmark's days keep theirs: 1, then 3), summed.
        assertEquals("[\"1\"] [\"3\"]", furniture.get("children").get(0).get("children").get(0).get("data") + " "
                + furniture.get("children").get(0).get("children").get(1).get("data"));
        StringBuilder countries = new StringBuilder();
        for (JsonNode country : furniture.get("children")) countries.append(country.get("data").get(0).asText()).append(' ');
        assertEquals("1 2 4 1 2 2 = 12", countries + "= " + furniture.get("data").get(0).asText());

        // Grouped by order month (the group's categorizer): each country takes its first month's quantity, and a month
        // keeps the sum of its days (UK's February: 2 + 5 + 5).
        page = InProcessRest.call("POST", "queryExecutions", query + "{\"id\":\"country\",\"fieldName\":\"customer_country\"},"
                + "{\"id\":\"month\",\"fieldName\":\"order_date\",\"categorizer\":\"month\"}]}}}",
                "Content-Type", "application/execution.multiLevelQuery+json", "Accept", "application/multiLevelData+json");
        assertEquals(page.body, 200, page.status);
        countries.setLength(0);
        for (JsonNode country : page.json().get("dataset").get("levelDataNodes")) countries.append(country.get("data").get(0).asText()).append(' ');
        JsonNode ukFebruary = page.json().get("dataset").get("levelDataNodes").get(5).get("children").get(0);
        assertEquals("1 2 4 1 3 12 | 2023-02-01 12", countries + "| " + page.json().get("dataset").get("levels").get(1).get("members")
                .get(ukFebruary.get("memberIdx").asInt()).asText() + " " + ukFebruary.get("data").get(0).asText());
    }

    @Test
    public void aDistinctCountUnderTheYearAndTheMonthOfOneDateCountsEachGroupsOwnRows() throws Exception {
        InProcessRest.signInRootAdmin();
        InProcessRest.Answer page = InProcessRest.call("POST", "queryExecutions", "{\"dataSource\":{\"uri\":\"/domains/SampleDomain\"},"
                + "\"query\":{\"select\":{\"aggregations\":[{\"id\":\"customers\",\"fieldReference\":\"customer_name\",\"aggregateFunction\":"
                + "\"CountDistinct\"},{\"id\":\"products\",\"fieldReference\":\"product_name\",\"aggregateFunction\":\"CountDistinct\"}]},"
                + "\"groupBy\":{\"groups\":[{\"id\":\"year\",\"fieldName\":\"order_date\",\"categorizer\":\"year\"},"
                + "{\"id\":\"month\",\"fieldName\":\"order_date\",\"categorizer\":\"month\"}]}}}",
                "Content-Type", "application/execution.multiLevelQuery+json", "Accept", "application/multiLevelData+json");
        assertEquals(page.body, 200, page.status);
        JsonNode year = page.json().get("dataset").get("levelDataNodes").get(0);
        // 2023's customers and products, then February's and December's (not the sums of their days' counts).
        assertEquals("[\"9\",\"8\"] [\"4\",\"4\"] [\"3\",\"2\"]", year.get("data") + " " + year.get("children").get(1).get("data")
                + " " + year.get("children").get(10).get("data"));
    }

    @Test
    public void aQueryRunsInTheTimeZoneItsRequestAsksForAndAnUnknownZoneIsRefused() throws Exception {
        InProcessRest.signInRootAdmin();
        String orderDate = "{\"dataSource\":{\"uri\":\"/domains/SampleDomain\"},\"query\":{\"select\":{\"fields\":"
                + "[{\"fieldName\":\"order_date\"}]},\"where\":{\"filterExpression\":{\"string\":\"order_id == 7\"}}}}";
        InProcessRest.Answer tokyo = InProcessRest.call("POST", "queryExecutions", orderDate, "Content-Type",
                "application/execution.multiLevelQuery+json", "Accept", "application/flatData+json", "Accept-Timezone", "Asia/Tokyo");
        assertEquals(tokyo.body, 200, tokyo.status);
        assertEquals("Asia/Tokyo", tokyo.header("Timezone"));
        assertEquals("[[\"2023-09-28\"]]", tokyo.json().get("dataset").get("rows").toString());
        // The zone holds for that request only.
        assertEquals(TimeZone.getDefault(), TimeZoneContextHolder.getTimeZone());

        InProcessRest.Answer mars = InProcessRest.call("POST", "queryExecutions", orderDate, "Content-Type",
                "application/execution.multiLevelQuery+json", "Accept-Timezone", "Mars/Base");
        assertEquals(400, mars.status);
        assertEquals("timezone.is.not.valid", mars.json().get("errorCode").asText());
    }

    private static JsonNode data(String path, String mediaType) throws Exception {
        InProcessRest.Answer page = InProcessRest.call("GET", path, null, "Accept", mediaType);
        assertEquals(page.body, 200, page.status);
        return page.json();
    }
}
