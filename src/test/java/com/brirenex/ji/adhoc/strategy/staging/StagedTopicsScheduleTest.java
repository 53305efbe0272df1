/*
 * Starts the whole program, saves a staged topic on the sample domain through the query builder
 * flow, and then fires the scheduler's staging job by hand. The cache of the ad hoc engine is
 * empty right after the save. The test then polls it until a data set shows up and is complete,
 * and checks that set's single column.
 */
package com.brirenex.ji.adhoc.strategy.staging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.commons.datarator.CachedData;
import com.brirenex.commons.datarator.DataSetCache;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.semantic.action.QueryBuilderFlowTest;
import com.brirenex.ji.war.ProgramFlows;

import java.util.Collection;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;

/**
 * The scheduled staging job of the started program: a staged topic saved by the topic wizard, not yet staged, gets its
 * data loaded when the scheduler runs the job.
 */
public class StagedTopicsScheduleTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts and stops the program through QueryBuilderFlowTest's static methods, once for the
        // whole class.
        QueryBuilderFlowTest.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        QueryBuilderFlowTest.stop();
    }

    @Test
    public void scheduledRunLoadsTheDataOfAStagedTopic() throws Exception {
        ProgramFlows flows = new ProgramFlows();
        // The realm is the domain path in URL-encoded form.
        flows.launch("queryBuilderFlow", Collections.<String, Object>emptyMap(), "realm", "%2Fdomains%2FSampleDomain");
        // The selected model is one item group holding the City item.
        flows.resume("filters", "selectedModel", "[{\"type\":\"ItemGroupType\",\"id\":\"customers\",\"label\":\"Customers\","
                + "\"resourceId\":\"SampleJoin\",\"children\":[{\"type\":\"ItemType\",\"id\":\"customer_city\","
                + "\"label\":\"City\",\"dataType\":\"String\",\"resourceId\":\"SampleJoin.CUSTOMERS.CITY\"}]}]");
        flows.resume("display");
        flows.resume("topic");
        // Saves the topic as staged, capped at 1000 rows, with data that lives 15 minutes.
        flows.resume("save", "slTopicLabel", "Staged Cities", "slTopicLocation", "/public", "slTopicDesc", "cities",
                "dataStrategy_staged", "true", "dataStrategy_maxRows", "1000", "dataStrategy_dataLifetimeMinutes", "15");
        DataSetCache cache = ProgramFlows.root.getBean("adhocEngineService", AdhocEngineServiceImpl.class).getDataSetCache();
        Collection<CachedData> staged = cache.getDataSets();
        // Nothing is staged right after the save; only the job loads the data.
        assertTrue(staged.isEmpty());

        ProgramFlows.dispatcher.getBean("scheduler", Scheduler.class).triggerJob(new JobKey("stagedDatasetsJob"));
        // Polls up to 100 times with 100 ms pauses, about ten seconds, until the first cached set
        // exists and is complete.
        for (int i = 0; i < 100 && (staged.isEmpty() || !staged.iterator().next().isComplete()); i++) {
            Thread.sleep(100);
            staged = cache.getDataSets();
        }
        assertEquals("[CUSTOMERS.CITY:java.lang.String]", staged.iterator().next().getColumnInfoList().toString());
    }
}
