/*
 * Runs multi-level query executions over the sample domain through the queryExecutionManager bean,
 * with users signed in by hand through Spring Security's context holder. One execution of a
 * grouped query is read back by id, paged, shown to be listed only for the user who owns it, and
 * then cancelled. A second test executes a distinct select that holds only a total. The context is
 * cleared after every test so a sign-in does not carry over.
 */
package com.brirenex.ji.adhoc_engine.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.commons.datarator.PagedWorkingDataSet;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.dto.executions.ExecutionStatus;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc_engine.execution.request.AbstractExecution;
import com.brirenex.ji.adhoc_engine.execution.request.MultilevelQueryExecution;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.AppMultiLevelQueryBuilder;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Multi-level query executions over the sample domain through the program's queryExecutionManager: run on the
 * executor's thread, kept for the signed-in user, paged, listed and cancelled.
 */
public class QueryExecutionManagerTest {

    /**
     * Fields of the sample domain, by name and Java type, used to build the queries.
     */
    private static final DataSourceField COUNTRY = new DataSourceField("customer_country", "java.lang.String", null);
    private static final DataSourceField QUANTITY = new DataSourceField("order_quantity", "java.lang.Integer", null);

    private static QueryExecutionManager manager;

    @BeforeClass
    public static void setUp() throws Exception {
        manager = AdhocContext.get().getBean("queryExecutionManager", QueryExecutionManager.class);
    }

    @After
    public void signOut() {
        // Clears the signed-in user so the next test starts without one.
        SecurityContextHolder.clearContext();
    }

    @Test
    public void quantitiesByCountryAreExecutedPagedListedAndCancelled() throws Exception {
        signIn("superuser");
        MultilevelQueryExecution execution = execution("byCountry");
        manager.execute(execution);

        // Looks the execution up by its id for the user who is signed in.
        AbstractExecution stored = manager.getExecution("byCountry");
        AppQueryResult result = stored.getResult();
        // The exception itself serves as the message, so a failure shows the cause.
        assertNull(String.valueOf(stored.getException()), stored.getException());
        assertEquals(ExecutionStatus.ready, stored.getStatus());
        PagedWorkingDataSet page = (PagedWorkingDataSet) result.getDefaultPager().getPage(new int[]{2}, new int[]{3});
        // Rows 2 to 4 of the flattened result: the orders of the first country, under their group.
        List<String> orders = new ArrayList<String>();
        // The page's top level holds the first country's group row, and its sub-iterator holds the
        // orders.
        DataSetIterator group = page.getTopLevelIterator();
        group.next();
        DataSetIterator detail = group.getSubIterator();
        while (detail.next()) {
            orders.add(detail.getObject("country") + "=" + detail.getObject("quantity"));
        }
        assertEquals(Arrays.asList("Denmark=3", "Denmark=3", "Denmark=2"), orders);
        // The user's list of executions holds exactly this one.
        assertEquals(Collections.singletonList(stored), manager.getExecutions());

        // Another user neither sees nor reaches it.
        signIn("joeuser");
        assertTrue(manager.getExecutions().isEmpty());
        // The lookup under another user must throw the not-found exception.
        assertNotFound("byCountry");

        signIn("superuser");
        manager.cancel("byCountry");
        // Once cancelled, the execution is neither found nor listed, even for the user who owns
        // it.
        assertNotFound("byCountry");
        assertTrue(manager.getExecutions().isEmpty());
    }

    @Test
    public void aDistinctSelectOfATotalAloneIsExecuted() throws Exception {
        signIn("superuser");
        MultilevelQueryExecution execution = new MultilevelQueryExecution();
        // The select has no plain field and no group level, only the aggregate.
        execution.setAppQuery(AppMultiLevelQueryBuilder.selectDistinct()
                .aggregate(new QueryAggregatedField("quantity", QUANTITY))
                .from("/domains/SampleDomain").build());
        execution.setDataSource(new ResourceReference("/domains/SampleDomain"));
        execution.setTimeZone(TimeZone.getTimeZone("UTC"));
        execution.setId("distinctTotal");
        manager.execute(execution);
        try {
            AbstractExecution stored = manager.getExecution("distinctTotal");
            stored.getResult();
            assertNull(String.valueOf(stored.getException()), stored.getException());
            assertEquals(ExecutionStatus.ready, stored.getStatus());
        } finally {
            // Cancelled in all cases, so the execution does not stay in the shared manager.
            manager.cancel("distinctTotal");
        }
    }

    private static MultilevelQueryExecution execution(String id) {
        MultilevelQueryExecution execution = new MultilevelQueryExecution();
        // Selects country, groups by country, and sums quantity over the sample domain.
        execution.setAppQuery(AppMultiLevelQueryBuilder.select(new QueryField("country", COUNTRY))
                .groupBy(new QueryLevel("byCountry", COUNTRY))
                .aggregate(new QueryAggregatedField("quantity", QUANTITY))
                .from("/domains/SampleDomain").build());
        execution.setDataSource(new ResourceReference("/domains/SampleDomain"));
        execution.setTimeZone(TimeZone.getTimeZone("UTC"));
        execution.setId(id);
        return execution;
    }

    private static void assertNotFound(String id) {
        // Passes only when getExecution throws QueryExecutionNotFoundException.
        try {
            manager.getExecution(id);
            fail("execution " + id + " found");
        } catch (QueryExecutionNotFoundException expected) {
        }
    }

    private static void signIn(String username) {
        // A user with only a username, authenticated with no credentials and no authorities; the
        // manager keeps executions apart by this user.
        UserImpl user = new UserImpl();
        user.setUsername(username);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new MetadataUserDetails(user), null, Collections.emptyList()));
    }
}
