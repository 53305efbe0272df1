/*
 * Drives the topic wizard web flow of the started program through ProgramFlows. A flow launched
 * with "realm" starts a new topic on that domain, and one launched with "uri" opens a saved topic.
 * The steps filters, display, topic and save are then resumed in that order. The program is
 * started once for the class, and the user "designer" is stored in the in-memory user service and
 * signed in. Cases then check the saved topic in the shared repository, the staged data in the ad
 * hoc engine's cache, flow and session state, the action's existence check, and the staging job as
 * seen by a scheduler listener. Saved topics land in /public under their label with spaces turned
 * into underscores.
 */
package com.brirenex.ji.semantic.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brirenex.commons.datarator.CachedData;
import com.brirenex.commons.datarator.DataSetCache;
import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceBundleImpl;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceImpl;
import com.brirenex.commons.semantic.impl.DataDefinerUnitImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.rule.DateValue;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.JdbcReportDataSourceImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.service.impl.InMemoryUserAuthorityService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.war.ProgramFlows;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.webflow.test.MockExternalContext;
import org.springframework.webflow.test.MockRequestContext;

/**
 * The topic wizard flow of the started program: a staged topic on the sample domain, saved with its JRXML, then
 * opened again and saved in place, which stages its data; a domain over a data source of each user's own offers no
 * staging; a topic on a domain with a bundle, opened again, shows the bundle's labels; a saved topic is found by the
 * page's check under the name of its stored label; topics of two users, each saved in place before the staging job runs,
 * are each staged for their user.
 */
public class QueryBuilderFlowTest {

    /**
     * One item group over the SampleJoin island with two string items. Each resourceId is
     * island.table.column. In the saved JRXML the fields are named group.item, such as
     * customers.customer_city.
     */
    private static final String MODEL = "[{\"type\":\"ItemGroupType\",\"id\":\"customers\",\"label\":\"Customers\","
            + "\"resourceId\":\"SampleJoin\",\"children\":["
            + "{\"type\":\"ItemType\",\"id\":\"customer_name\",\"label\":\"Customer\",\"dataType\":\"String\","
            + "\"resourceId\":\"SampleJoin.CUSTOMERS.NAME\"},"
            + "{\"type\":\"ItemType\",\"id\":\"customer_city\",\"label\":\"City\",\"dataType\":\"String\","
            + "\"resourceId\":\"SampleJoin.CUSTOMERS.CITY\"}]}]";

    @BeforeClass
    public static void start() throws Exception {
        ProgramFlows.start();
        // The signed-in user is also stored in the in-memory user service under the same name.
        InMemoryUserAuthorityService users = ProgramFlows.root.getBean("mtUserAuthorityService", InMemoryUserAuthorityService.class);
        UserImpl user = new UserImpl();
        user.setUsername("designer");
        users.putUser(null, user);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new MetadataUserDetails(user), null));
    }

    @AfterClass
    public static void stop() throws Exception {
        SecurityContextHolder.clearContext();
        ProgramFlows.stop();
    }

    @Test
    public void savedTopicHoldsItsJrxmlAndIsStagedWhenSavedInPlace() throws Exception {
        ProgramFlows flows = new ProgramFlows();
        // The realm is passed URL-encoded, and the flow accepts it in that form.
        flows.launch("queryBuilderFlow", Collections.<String, Object>emptyMap(), "realm", "%2Fdomains%2FSampleDomain");
        assertEquals("createMode", flows.flowScope().get("wizardMode"));
        flows.resume("filters", "selectedModel", MODEL);
        flows.resume("display");
        flows.resume("topic");
        // a new topic is offered under the default name of the topic wizard's messages
        assertEquals("New Topic", flows.flowScope().get("slReportUnitLabel"));
        // Besides label, folder and description, the save asks for staged data with at most 1000
        // rows kept for 15 minutes.
        flows.resume("save", "slTopicLabel", "Customer Cities", "slTopicLocation", "/public", "slTopicDesc", "cities",
                "dataStrategy_staged", "true", "dataStrategy_maxRows", "1000", "dataStrategy_dataLifetimeMinutes", "15");

        RepositoryService repository = ProgramFlows.root.getBean("concreteRepository", RepositoryService.class);
        // The label "Customer Cities" becomes the resource name Customer_Cities.
        DataDefinerUnit topic = (DataDefinerUnit) repository.getResource(null, "/public/Customer_Cities");
        assertEquals("/domains/SampleDomain", topic.getDataSource().getReferenceURI());
        // The main report's local resource is the JRXML file. It uses the domain query language
        // and names fields group.item.
        String jrxml = new String(((FileResource) topic.getMainReport().getLocalResource()).getData(), "UTF-8");
        assertTrue(jrxml, jrxml.contains("language=\"domain\"") && jrxml.contains("name=\"customers.customer_city\""));
        // The saved topic also carries a domainQuery.xml resource of its own.
        assertNotNull(topic.getResourceLocal("domainQuery.xml"));

        ProgramFlows edit = new ProgramFlows();
        // Opening by uri puts the flow in edit mode and restores the staging choices as strings.
        edit.launch("queryBuilderFlow", Collections.<String, Object>emptyMap(), "uri", "/public/Customer_Cities");
        assertEquals("editMode", edit.flowScope().get("wizardMode"));
        assertEquals("true", edit.flowScope().get("dataStrategy_staged"));
        assertEquals("15", edit.flowScope().get("dataStrategy_dataLifetimeMinutes"));
        edit.resume("topic");
        // A save with no parameters saves the opened topic in place under its stored label and
        // folder, and this save stages its data.
        edit.resume("save");

        DataSetCache cache = ProgramFlows.root.getBean("adhocEngineService", AdhocEngineServiceImpl.class).getDataSetCache();
        Collection<CachedData> staged = cache.getDataSets();
        // Staging runs in the background, so the cache is polled up to 100 times at 100 ms
        // intervals, about 10 seconds, until a data set exists and the first one is complete.
        for (int i = 0; i < 100 && (staged.isEmpty() || !staged.iterator().next().isComplete()); i++) {
            Thread.sleep(100);
            staged = cache.getDataSets();
        }
        // The staged columns are the two CUSTOMERS columns, in model order, each with its Java
        // type.
        assertEquals("[CUSTOMERS.NAME:java.lang.String, CUSTOMERS.CITY:java.lang.String]",
                staged.iterator().next().getColumnInfoList().toString());
    }

    @Test
    public void topicsServiceGivesTheSchemaOfItsDomain() {
        // The topic exists only in memory and points at the sample domain.
        DataDefinerUnitImpl topic = new DataDefinerUnitImpl();
        topic.setDataSource(new ResourceReference("/domains/SampleDomain"));
        Map<String, Object> values = new HashMap<String, Object>();
        // The data source service created for the topic fills the value map, and "slSchema" then
        // holds the domain's schema with its presentation items.
        ProgramFlows.root.getBean("engineService", EngineService.class).createDataSourceService(topic).setReportParameterValues(values);
        assertNotNull(((SchemaImpl) values.get("slSchema")).getPresentationObjectById("customer_city"));
    }

    @Test
    public void stagingIsHiddenForADomainOverAUsersOwnDataSource() {
        RepositoryService repository = ProgramFlows.root.getBean("concreteRepository", RepositoryService.class);
        JdbcReportDataSourceImpl perUser = new JdbcReportDataSourceImpl();
        perUser.setParentFolder("/datasources");
        perUser.setName("PerUserDB");
        // The connection URL carries an attribute expression, which is what this case relies on to
        // make the data source vary by user.
        perUser.setConnectionUrl("jdbc:h2:mem:{attribute('database')}");
        repository.saveResource(null, perUser);
        SemanticLayerDataSourceImpl domain = new SemanticLayerDataSourceImpl();
        domain.setParentFolder("/domains");
        domain.setName("PerUserDomain");
        // The sample domain's schema is reused, but its SampleDB data source is mapped to the new
        // per-user data source.
        domain.setSchemaReference("/domains/SampleDomain_files/schema.xml");
        domain.setDataSources(Collections.singletonMap("SampleDB", new ResourceReference("/datasources/PerUserDB")));
        repository.saveResource(null, domain);

        ProgramFlows flows = new ProgramFlows();
        flows.launch("queryBuilderFlow", Collections.<String, Object>emptyMap(), "realm", "/domains/PerUserDomain");
        // Staging is still offered at launch and is only withdrawn once the filters step has run
        // against the domain.
        assertEquals(Boolean.TRUE, flows.flowScope().get("stagingEnabled"));
        flows.resume("filters", "selectedModel", MODEL);
        assertEquals(Boolean.FALSE, flows.flowScope().get("stagingEnabled"));
    }

    @Test
    public void aTopicOnADomainWithABundleShowsItsLabelsWhenOpenedAgain() throws Exception {
        RepositoryService repository = ProgramFlows.root.getBean("concreteRepository", RepositoryService.class);
        String schema = new String(repository.getResourceData(null, "/domains/SampleDomain_files/schema.xml").getData(), "UTF-8");
        // A copy of the sample schema gives the Country item labelId "country", and a bundle maps
        // that key to "Land".
        for (String[] file : new String[][] {{"schema.xml", schema.replace("label=\"Country\"", "label=\"Country\" labelId=\"country\"")},
                {"names.properties", "country=Land\n"}}) {
            FileResourceImpl resource = new FileResourceImpl();
            resource.setParentFolder("/domains/Named_files");
            resource.setName(file[0]);
            resource.setData(file[1].getBytes("UTF-8"));
            repository.saveResource(null, resource);
        }
        SemanticLayerDataSourceImpl domain = new SemanticLayerDataSourceImpl();
        domain.setParentFolder("/domains");
        domain.setName("Named");
        domain.setSchemaReference("/domains/Named_files/schema.xml");
        domain.setDataSources(Collections.singletonMap("SampleDB", new ResourceReference("/datasources/SampleDB")));
        SemanticLayerDataSourceBundleImpl bundle = new SemanticLayerDataSourceBundleImpl();
        bundle.setBundleReference("/domains/Named_files/names.properties");
        // The bundle is attached through addBoundle, and is then saved with the domain.
        domain.addBoundle(bundle);
        repository.saveResource(null, domain);

        ProgramFlows flows = new ProgramFlows();
        flows.launch("queryBuilderFlow", Collections.<String, Object>emptyMap(), "realm", "/domains/Named");
        flows.resume("filters", "selectedModel", MODEL);
        flows.resume("topic");
        flows.resume("save", "slTopicLabel", "Named", "slTopicLocation", "/public", "slTopicDesc", "named");
        // the topic, which carries the bundle, opened again: the country under the bundle's label
        ProgramFlows edit = new ProgramFlows();
        edit.launch("queryBuilderFlow", Collections.<String, Object>emptyMap(), "uri", "/public/Named");
        // The schema tree kept in the session is rendered as a string. Its customer_country node,
        // which comes from the domain schema rather than from MODEL, must show the bundle's label.
        String tree = String.valueOf(edit.session().get("slSchemaTreeModel"));
        assertTrue(tree, tree.contains("\"id\":\"customer_country\",\"label\":\"Land\""));
    }
    @Test
    public void aTopicWithATimeRangeFilterOpensAgainWithItsTimes() throws Exception {
        RepositoryService repository = ProgramFlows.root.getBean("concreteRepository", RepositoryService.class);
        String schema = new String(repository.getResourceData(null, "/domains/SampleDomain_files/schema.xml").getData(), "UTF-8");
        FileResourceImpl file = new FileResourceImpl();
        file.setParentFolder("/domains/Timed_files");
        file.setName("schema.xml");
        // Every java.sql.Date type in the copied schema becomes java.sql.Time, so the order date
        // field is a time field in this domain.
        file.setData(schema.replace("java.sql.Date", "java.sql.Time").getBytes("UTF-8"));
        repository.saveResource(null, file);
        SemanticLayerDataSourceImpl domain = new SemanticLayerDataSourceImpl();
        domain.setParentFolder("/domains");
        domain.setName("Timed");
        domain.setSchemaReference("/domains/Timed_files/schema.xml");
        domain.setDataSources(Collections.singletonMap("SampleDB", new ResourceReference("/datasources/SampleDB")));
        repository.saveResource(null, domain);

        ProgramFlows flows = new ProgramFlows();
        flows.launch("queryBuilderFlow", Collections.<String, Object>emptyMap(), "realm", "/domains/Timed");
        // "]}]" occurs only at the end of MODEL, so the replacement closes the customers group and
        // appends an orders group with one Time item, order_date.
        flows.resume("filters", "selectedModel", MODEL.replace("]}]", "]},{\"type\":\"ItemGroupType\",\"id\":\"orders\",\"label\":\"Orders\","
                + "\"resourceId\":\"SampleJoin\",\"children\":[{\"type\":\"ItemType\",\"id\":\"order_date\",\"label\":\"Order Date\","
                + "\"dataType\":\"Time\",\"resourceId\":\"SampleJoin.ORDERS.ORDER_DATE\"}]}]"));
        // The rule is a time range from 10:00:00 to 12:00:00 and is sent along with the display
        // step.
        flows.resume("display", "slRules", "[{\"fieldId\":\"order_date\",\"fieldName\":\"Order Date\",\"ruleTypeId\":\"date\","
                + "\"comparisonId\":\"isBetween\",\"isParameter\":false,\"dataType\":\"Time\",\"value\":[\"10:00:00\",\"12:00:00\"]}]");
        flows.resume("topic");
        flows.resume("save", "slTopicLabel", "Timed", "slTopicLocation", "/public", "slTopicDesc", "timed");

        ProgramFlows edit = new ProgramFlows();
        edit.launch("queryBuilderFlow", Collections.<String, Object>emptyMap(), "uri", "/public/Timed");
        // The restored rules are read from the session list slRulesProvider, and the first one is
        // the saved time range.
        PresentationRule rule = ((List<PresentationRule>) edit.session().get("slRulesProvider")).get(0);
        assertEquals("Time", rule.getDataType());
        // The value at index 1 is a DateValue whose other date is restored as java.sql.Time rather
        // than as a date.
        assertTrue(((DateValue) rule.getValues().get(1)).getOtherDate() instanceof java.sql.Time);
    }

    @Test
    public void aSavedTopicIsFoundByTheStoredLabelWhenTheSaveAsFormIsNotSent() throws Exception {
        ProgramFlows flows = new ProgramFlows();
        flows.launch("queryBuilderFlow", Collections.<String, Object>emptyMap(), "realm", "%2Fdomains%2FSampleDomain");
        flows.resume("filters", "selectedModel", MODEL);
        flows.resume("topic");
        flows.resume("save", "slTopicLabel", "Customer Names", "slTopicLocation", "/public", "slTopicDesc", "names");
        // the page's check with the save-as form not sent: the stored label and location name the topic
        MockExternalContext request = new MockExternalContext();
        request.setSessionMap(flows.session());
        MockRequestContext check = new MockRequestContext();
        check.setExternalContext(request);
        check.getFlowScope().putAll(flows.flowScope());
        // The action bean is taken from the dispatcher context and called directly, outside the
        // flow. It writes its answer to request scope.
        ProgramFlows.dispatcher.getBean("queryBuilderAction", QueryBuilderAction.class).checkIfExists(check);
        String answer = (String) check.getRequestScope().get("ajaxResponseModel");
        assertTrue(answer, answer.contains("\"topicExists\":\"yes\""));
    }

    @Test
    public void topicsOfTwoUsersSavedInPlaceBeforeTheStagingJobRunsAreEachStagedForTheirUser() throws Exception {
        // Each pair holds a user name and that user's topic label. The first loop saves both
        // topics as "designer", before anyone else signs in.
        String[][] saves = {{"ann", "Ann Names"}, {"bob", "Bob Cities"}};
        for (String[] save : saves) {
            ProgramFlows flows = new ProgramFlows();
            flows.launch("queryBuilderFlow", Collections.<String, Object>emptyMap(), "realm", "%2Fdomains%2FSampleDomain");
            flows.resume("filters", "selectedModel", MODEL);
            flows.resume("topic");
            flows.resume("save", "slTopicLabel", save[1], "slTopicLocation", "/public", "slTopicDesc", "staged");
        }
        // The scheduler comes from the dispatcher context. A listener keyed to the
        // breakoutStagingJob job records "uri username" from the merged job data each time that
        // job is about to run.
        Scheduler scheduler = ProgramFlows.dispatcher.getBean("scheduler", Scheduler.class);
        // A copy-on-write list is used because the scheduler's threads add to it while the test
        // thread reads its size.
        final List<String> fired = new CopyOnWriteArrayList<String>();
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            public String getName() {
                return "stagedBySave";
            }

            public void jobToBeExecuted(JobExecutionContext context) {
                fired.add(context.getMergedJobDataMap().get("uri") + " " + ((User) context.getMergedJobDataMap().get("userinfo")).getUsername());
            }
        }, KeyMatcher.keyEquals(new JobKey("breakoutStagingJob")));
        // both users save their topic in place before the staging job gets to run
        scheduler.standby();
        // The finally block restores the designer sign-in and restarts the scheduler even if one
        // of the saves fails.
        try {
            for (String[] save : saves) {
                // Each in-place save runs as the topic's own user, so the staging job must carry
                // that user and not the one who signed in last.
                ProgramFlows.signIn(save[0]);
                ProgramFlows edit = new ProgramFlows();
                // The saved uri is derived from the label: "Ann Names" becomes /public/Ann_Names.
                edit.launch("queryBuilderFlow", Collections.<String, Object>emptyMap(), "uri", "/public/" + save[1].replace(' ', '_'));
                edit.resume("topic");
                edit.resume("save");
            }
        } finally {
            ProgramFlows.signIn("designer");
            // Starting from standby lets the jobs queued during both saves run.
            scheduler.start();
        }
        // Waits up to 300 times 100 ms, about 30 seconds, for two firings of the staging job.
        for (int i = 0; i < 300 && fired.size() < 2; i++) {
            Thread.sleep(100);
        }
        // The listener is removed by name so it records nothing for cases that run later.
        scheduler.getListenerManager().removeJobListener("stagedBySave");
        // Comparing sets ignores the firing order but still requires each uri to be paired with
        // its own user.
        assertEquals(new HashSet<String>(Arrays.asList("/public/Ann_Names ann", "/public/Bob_Cities bob")), new HashSet<String>(fired));
    }
}
