/*
 * A one-level details query over order_id is compiled by the sample domain's data strategy, and
 * its working data set is fetched. This happens while a monitor that collects query ids is set on
 * the current thread. The engine's data set cache is cleared first, and the monitor is removed in
 * a finally block. The test expects exactly one id to be heard, and the cache entry under that id
 * to be in the Complete state.
 */
package com.brirenex.ji.adhoc.strategy;

import static org.junit.Assert.assertEquals;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.CachedData;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.MultiLevelLevel;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.metadata.IAdhocMetadataFactory;
import com.brirenex.ji.adhoc.query.AdhocMultiLevelQuery;
import com.brirenex.ji.adhoc.query.AdhocQueryField;
import com.brirenex.ji.adhoc.query.DetailsLevel;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.QueryMonitorHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * The domain strategy's cache listener in the program: the query monitor on the thread (as a monitored request or a
 * report fill puts it there) hears the id of the query the strategy fetches into the engine's data set cache.
 */
public class CommonDomainDataStrategyCacheListenerTest {

    @Test
    public void theThreadsQueryMonitorHearsTheFetchedQuery() throws Exception {
        ApplicationContext context = AdhocContext.get();
        AdhocMetadata metadata = context.getBean("adhocMetadataFactory", IAdhocMetadataFactory.class)
                .getDatasourceMetadata("/domains/SampleDomain", null, Locale.US, TimeZone.getTimeZone("UTC"));
        DetailsLevel details = new DetailsLevel();
        // The details level holds a single field, order_id, looked up in the domain metadata.
        details.setFieldsOnLevel(new ArrayList<Field>(Arrays.asList(new AdhocQueryField((AdhocField) metadata.findField("order_id")))));
        AdhocMultiLevelQuery query = new AdhocMultiLevelQuery();
        // The query has only this one level.
        query.setLevels(new ArrayList<MultiLevelLevel>(Arrays.<MultiLevelLevel>asList(details)));
        AdhocEngineServiceImpl engine = context.getBean("adhocEngineService", AdhocEngineServiceImpl.class);
        // Because the cache is emptied first, any entry found under the heard id must come from
        // this compile.
        engine.getDataSetCache().clear();

        List<String> heard = new ArrayList<String>();
        // The monitor takes each query id, and heard::add collects the ids in order.
        QueryMonitorHolder.setMonitor(heard::add);
        try {
            context.getBean("dataStrategyService", DataStrategyService.class).getDataStrategy(metadata, (String) null)
                    .compile(query, new HashMap<String, Object>()).getWorkingDataSet();
        } finally {
            // Clearing in finally means the monitor does not stay on the thread even if compiling
            // throws.
            QueryMonitorHolder.clearMonitor();
        }
        // The one fetch gives exactly one id, and that id is then the cache key.
        assertEquals(1, heard.size());
        assertEquals(CachedData.State.Complete, engine.getDataSetCache().getDataSet(heard.get(0)).getState());
    }
}
