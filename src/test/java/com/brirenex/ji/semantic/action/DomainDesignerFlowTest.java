/*
 * Drives the domain designer web flow of the started program through ProgramFlows. A flow is
 * launched with an input map and then resumed with an event id and request parameter pairs.
 * Results are read from flow scope, session, the rendered model and the written bytes. The program
 * is started once for the class, and each case signs in a "designer" user first. One case checks
 * that a query before choosing a data source is refused and that picking SampleDB loads its table
 * metadata. The other designs a domain step by step, exports it, saves it in the repository and
 * relaunches the flow in edit mode from what was saved.
 */
package com.brirenex.ji.semantic.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceImpl;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.ji.war.ProgramFlows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The domain designer flow of the started program: a new domain over the sample data source, designed, validated,
 * exported, saved and opened again to edit.
 */
public class DomainDesignerFlowTest {

    /**
     * A JSON array with one data source descriptor. It is reused as both the offered and the
     * selected data sources.
     */
    private static final String SAMPLE = "[{\"id\":\"SampleDB\",\"name\":\"SampleDB\",\"uri\":\"/datasources/SampleDB\"}]";

    @BeforeClass
    public static void start() throws Exception {
        ProgramFlows.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The security context is cleared before stopping, so the designer login does not leak
        // into classes that run later in the same JVM.
        SecurityContextHolder.clearContext();
        ProgramFlows.stop();
    }

    @Before
    public void signIn() {
        UserImpl user = new UserImpl();
        user.setUsername("designer");
        // The principal wraps a bare UserImpl, and the credentials are null.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new MetadataUserDetails(user), null));
    }

    @Test
    public void openingTheSampleDataSourceListsItsTables() {
        ProgramFlows flows = new ProgramFlows();
        // An empty input map, with no schema or data sources, makes the flow start in create mode.
        flows.launch("domainDesignerFlow", Collections.<String, Object>emptyMap());
        assertEquals("createMode", flows.flowScope().get("designerMode"));
        // The query is refused with an error model even though selectedDatasource is passed,
        // because no data source has yet been set and picked through the flow.
        flows.resume("runJDBCQuery", "createdQuerySql", "select 1", "selectedDatasource", "SampleDB");
        assertEquals("{\"error\":\"Choose a data source before running a query.\"}", flows.rendered.get("ajaxResponseModel"));
        // Data sources must be set, checked for schemas and then picked with added=true, in that
        // order. After the pick, the session's dataSourceMetaDataMap holds the MetaData under the
        // data source id.
        flows.resume("setDatasources", "datasources", SAMPLE, "datasourcesProperties", "{\"SampleDB\":{\"schemas\":[]}}");
        flows.resume("checkForSchemas", "selectedDatasources", SAMPLE);
        flows.resume("pickDatasource", "selectedDatasource", "SampleDB", "added", "true");

        MetaData metaData = (MetaData) ((Map<?, ?>) flows.session().get("dataSourceMetaDataMap")).get("SampleDB");
        List<String> tables = new ArrayList<String>();
        // The tables are the direct sub levels of the metadata root level.
        for (MetaLevel table : metaData.getRootLevel().getSubLevels()) {
            tables.add(table.getId());
        }
        // containsAll allows extra tables. The message prints the list found if one of the three
        // is missing.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("CUSTOMERS", "ORDERS", "PRODUCTS")));
    }

    /**
     * Builds one column entry of the selected model. For example, field("ORDERS", "ID", "Integer")
     * gives itemId ID, originalId ORDERS.ID, table ORDERS and JavaType java.lang.Integer.
     */
    private static String field(String table, String id, String type) {
        return "{\"itemId\":\"" + id + "\",\"label\":\"" + id + "\",\"originalId\":\"" + table + "." + id
                + "\",\"dataSource\":\"SampleDB\",\"table\":\"" + table + "\",\"JavaType\":\"java.lang." + type + "\"}";
    }

    /**
     * Builds one table entry with its columns as children. extra is raw JSON spliced in after the
     * table key, so it must be empty or start with a comma.
     */
    private static String table(String id, String extra, String... fields) {
        return "{\"id\":\"" + id + "\",\"itemId\":\"" + id + "\",\"datasourceId\":\"SampleDB\",\"repoId\":\"SampleDB\","
                + "\"dataSource\":\"SampleDB\",\"originalId\":\"" + id + "\",\"label\":\"" + id + "\",\"table\":\"" + id + "\""
                + extra + ",\"children\":[" + String.join(",", fields) + "]}";
    }

    /**
     * Builds one presentation item whose resourceId points at a column, written as
     * island.table.column or table.column.
     */
    private static String item(String id, String resourceId) {
        return "{\"type\":\"ItemType\",\"itemId\":\"" + id + "\",\"label\":\"" + id + "\",\"resourceId\":\"" + resourceId + "\"}";
    }

    @Test
    public void aNewDomainIsDesignedValidatedExportedAndOpenedAgainToEdit() throws Exception {
        SemanticLayerDataSourceImpl domain = new SemanticLayerDataSourceImpl();
        domain.setParentFolder("/public");
        domain.setName("Designed");
        // The holder carries the new, unsaved domain into the flow as its sessionHolder input.
        SLDatasourceSessionHolder holder = new SLDatasourceSessionHolder();
        holder.setSlds(domain);
        ProgramFlows flows = new ProgramFlows();
        flows.launch("domainDesignerFlow", Collections.<String, Object>singletonMap("sessionHolder", holder));
        flows.resume("setDatasources", "datasources", SAMPLE, "datasourcesProperties", "{\"SampleDB\":{\"schemas\":[]}}");
        flows.resume("checkForSchemas", "selectedDatasources", SAMPLE);
        flows.resume("pickDatasource", "selectedDatasource", "SampleDB", "added", "true");

        String query = "select ID, NAME from CUSTOMERS where COUNTRY = 'Norway'";
        flows.resume("runJDBCQuery", "createdQuerySql", query, "selectedDatasource", "SampleDB");
        // A successful query renders its result columns with their database names and Java types,
        // in select order.
        assertEquals("{\"success\":[{\"itemId\":\"ID\",\"fieldDbName\":\"ID\",\"type\":\"java.lang.Integer\"},"
                + "{\"itemId\":\"NAME\",\"fieldDbName\":\"NAME\",\"type\":\"java.lang.String\"}]}", flows.rendered.get("ajaxResponseModel"));
        // The model holds two physical tables plus NORWAY, a query data set built from the same
        // SQL. autoGenerateJoins is false, so the only join is the one sent next.
        flows.resume("processParameters", "page", "tables", "autoGenerateJoins", "false", "selectedModel", "["
                + table("ORDERS", "", field("ORDERS", "ID", "Integer"), field("ORDERS", "CUSTOMER_ID", "Integer"), field("ORDERS", "QUANTITY", "Integer")) + ","
                + table("CUSTOMERS", "", field("CUSTOMERS", "ID", "Integer"), field("CUSTOMERS", "NAME", "String")) + ","
                + table("NORWAY", ",\"query\":\"" + query + "\",\"dataSetType\":\"JdbcQueryDataSet\"",
                        field("NORWAY", "ID", "Integer"), field("NORWAY", "NAME", "String")) + "]");
        // Join ends are named datasource.table.column.
        flows.resume("processJoins", "joinsInput", "[{\"left\":\"SampleDB.ORDERS.CUSTOMER_ID\",\"right\":\"SampleDB.CUSTOMERS.ID\",\"type\":\"inner\"}]");

        // An expression that ends in an operator fails validation, and the response is an HTML
        // fragment that starts with the validationFailed div.
        flows.resume("validateCalcField", "calculateField", "{\"name\":\"BAD\",\"type\":\"java.lang.Integer\",\"expression\":\"ORDERS.QUANTITY *\"}");
        assertTrue((String) flows.rendered.get("ajaxResponseModel"), ((String) flows.rendered.get("ajaxResponseModel")).startsWith("<div id='validationFailed'"));
        // The new field's id is parentId plus "." plus name: SampleDB.ORDERS and DOUBLE_QTY give
        // SampleDB.ORDERS.DOUBLE_QTY.
        flows.resume("createCalcField", "parentId", "SampleDB.ORDERS",
                "calculateField", "{\"name\":\"DOUBLE_QTY\",\"type\":\"java.lang.Integer\",\"expression\":\"ORDERS.QUANTITY * 2\"}");
        assertEquals("[{\"id\":\"SampleDB.ORDERS.DOUBLE_QTY\"}]", flows.rendered.get("ajaxResponseModel").toString());
        flows.resume("prepareFilters");
        assertEquals("yyyy-MM-dd HH:mm:ss", flows.flowScope().get("calendarDateTimeFormat"));
        // A single non-parameter rule, QUANTITY greater than 1, which later appears escaped in the
        // exported filter string.
        flows.resume("processFilters", "slRules", "[{\"fieldId\":\"SampleDB.ORDERS.QUANTITY\",\"fieldName\":\"QUANTITY\",\"ruleTypeId\":\"number\","
                + "\"comparisonId\":\"isGreaterThan\",\"isParameter\":false,\"dataType\":\"Integer\",\"value\":[\"1\"]}]");
        // Empty limitType and searchWord ask for the values of CUSTOMERS.NAME without narrowing
        // them. The first value depends on the sample data.
        flows.resume("getAvailableValues", "itemId", "SampleDB.CUSTOMERS.NAME", "limitType", "", "searchWord", "");
        assertTrue(flows.rendered.get("ajaxResponseModel").toString().startsWith("[\"Anna Berg\""));

        // The view refers to the joined ORDERS and CUSTOMERS tables through this join tree id, and
        // the query table through its own id NORWAY.
        String island = "JoinTree_1";
        // Three sets are sent: one over the join tree, one over the query table and one with no
        // resource and no children.
        flows.resume("processDesign", "selectedView", "[{\"type\":\"ItemGroupType\",\"itemId\":\"sales\",\"resourceId\":\"" + island + "\",\"children\":["
                + item("customer", island + ".CUSTOMERS.NAME") + "," + item("double_qty", island + ".ORDERS.DOUBLE_QTY") + "]},"
                + "{\"type\":\"ItemGroupType\",\"itemId\":\"norway\",\"resourceId\":\"NORWAY\",\"children\":[" + item("name", "NORWAY.NAME") + "]},"
                + "{\"type\":\"ItemGroupType\",\"itemId\":\"empty\",\"resourceId\":\"\",\"children\":[]}]");
        flows.resume("checkForEmptySets");
        // Only the childless set is reported, by its path /empty.
        assertEquals("[\"/empty\"]", flows.rendered.get("ajaxResponseModel"));
        flows.resume("deleteEmptySets", "emptySets", "[\"/empty\"]");
        // Renaming CUSTOMERS to CLIENTS means the join must be sent again using the new alias.
        flows.resume("changeTableAlias", "aliasChangesMap", "{\"CUSTOMERS\":\"CLIENTS\"}");
        flows.resume("processJoins", "joinsInput", "[{\"left\":\"SampleDB.ORDERS.CUSTOMER_ID\",\"right\":\"SampleDB.CLIENTS.ID\",\"type\":\"inner\"}]");
        flows.resume("validateSchema");
        assertEquals("\"success\"", flows.rendered.get("ajaxResponseModel"));
        flows.resume("exportToXML");
        // written collects the bytes of the export. They are decoded as UTF-8 to match the charset
        // used when decoding them.
        String xml = flows.written.toString("UTF-8");
        // Resource ids follow the alias, the SQL and the calculated expression are kept, the join
        // uses CLIENTS, the filter's > is escaped as &gt; and the deleted empty set is absent.
        assertTrue(xml, xml.contains("resourceId=\"" + island + ".CLIENTS.NAME\"") && xml.contains("<query>" + query + "</query>")
                && xml.contains("dataSetExpression=\"ORDERS.QUANTITY * 2\"") && xml.contains("inner CLIENTS CLIENTS on ORDERS.CUSTOMER_ID == CLIENTS.ID")
                && xml.contains("(ORDERS.QUANTITY &gt; 1)</filterString>") && !xml.contains("id=\"empty\""));

        // The buffer is reset so the bundle stub output can be checked on its own.
        flows.written.reset();
        flows.resume("generateBundleStubs", "generateLabelKey", "true");
        flows.resume("downloadBundleStubs");
        // Label keys come from the set ids in upper case, so set "sales" gives SALES.LABEL.
        assertTrue(flows.written.toString("UTF-8"), flows.written.toString("UTF-8").contains("SALES.LABEL="));

        // Saved as the domain's pages save it, then opened again.
        RepositoryService repository = ProgramFlows.root.getBean("concreteRepository", RepositoryService.class);
        // The exported XML is stored under the domain's Designed_files folder, and the domain then
        // references it.
        FileResourceImpl schema = new FileResourceImpl();
        schema.setParentFolder("/public/Designed_files");
        schema.setName("schema.xml");
        schema.setFileType("xml");
        schema.setData(xml.getBytes("UTF-8"));
        repository.saveResource(null, schema);
        domain.setSchemaReference("/public/Designed_files/schema.xml");
        domain.setDataSources(Collections.singletonMap("SampleDB", new ResourceReference("/datasources/SampleDB")));
        repository.saveResource(null, domain);
        // The domain is read back from the repository, so the edit run starts from the stored
        // schema reference and data source map.
        SemanticLayerDataSource saved = (SemanticLayerDataSource) repository.getResource(null, "/public/Designed");

        // A schema string and data source map in the input switch the flow to edit mode. The same
        // holder is passed again.
        Map<String, Object> input = new HashMap<String, Object>();
        input.put("ddSchema", new String(repository.getResourceData(null, saved.getSchema().getReferenceURI()).getData(), "UTF-8"));
        input.put("ddDatasources", saved.getDataSources());
        input.put("sessionHolder", holder);
        ProgramFlows edit = new ProgramFlows();
        edit.launch("domainDesignerFlow", input);
        assertEquals("editMode", edit.flowScope().get("designerMode"));
        // The data source list is rebuilt from the saved references.
        assertEquals("[{\"name\":\"SampleDB\",\"id\":\"SampleDB\",\"uri\":\"/datasources/SampleDB\"}]", edit.flowScope().get("dataSourcesJson"));
        // The join comes back with the CLIENTS alias, as it was exported.
        assertEquals("[{\"left\":\"SampleDB.ORDERS.CUSTOMER_ID\",\"right\":\"SampleDB.CLIENTS.ID\",\"type\":\"inner\"}]", edit.flowScope().get("joinsJSON"));
        // The one filter rule survives the export and reload.
        assertEquals(1, ((DomainDesignerData) edit.session().get("designerData")).getRules().size());
        // The reloaded design validates again without further changes.
        edit.resume("validateSchema");
        assertEquals("\"success\"", edit.rendered.get("ajaxResponseModel"));
    }
}
