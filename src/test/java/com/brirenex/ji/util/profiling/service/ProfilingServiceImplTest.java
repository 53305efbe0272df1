/*
 * Checks the profiling service that the Spring bean "globalProfilingState" hands out by counting
 * and reading rows of the JIProfilingRecord table through a JdbcTemplate on the same context's
 * "dataSource". One application context is started before all tests and closed after them. Each
 * test takes a row count before it acts and compares against that baseline, so rows left by
 * earlier tests or runs do not matter. The tests cover nested regions being written on the
 * outermost exit, long descriptions being cut to 1000 characters, and the aspect around Mondrian
 * property loading writing a row only while profiling is enabled.
 */
package com.brirenex.ji.util.profiling.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.ji.ja.profiling.ProfilingAspect;
import com.brirenex.ji.util.profiling.api.GlobalProfilingState;
import com.brirenex.ji.util.profiling.api.ProfilingResult;
import com.brirenex.ji.util.profiling.api.ProfilingService;
import com.brirenex.ji.util.profiling.api.ProfilingType;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.sql.DataSource;

import mondrian.olap.MondrianProperties;

import org.aspectj.lang.ProceedingJoinPoint;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Profiling as the program wires it (bean "globalProfilingState"): nested regions are saved, linked to their
 * enclosing region, when the outermost one ends.
 */
public class ProfilingServiceImplTest {

    static FileSystemXmlApplicationContext context;
    static GlobalProfilingState state;
    static JdbcTemplate jdbc;

    @BeforeClass
    public static void start() {
        // The path is relative to the working directory, so the tests must run from the project
        // root to find the web application's context file.
        context = new FileSystemXmlApplicationContext("file:src/main/webapp/WEB-INF/applicationContext.xml");
        state = context.getBean("globalProfilingState", GlobalProfilingState.class);
        // The template uses the same data source the profiling service writes through, so the
        // counts below see the service's rows.
        jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void nestedRegionsAreSavedWhenTheOutermostEnds() {
        ProfilingService service = state.getProfilingService();
        // The baseline count, because the table may already hold rows that no test here wrote.
        int before = jdbc.queryForObject("select count(*) from JIProfilingRecord", Integer.class);

        service.enterProfilingRegion(ProfilingType.MDX, "select {[Measures].[Sales]} on columns from [Sales]");
        service.enterProfilingRegion(ProfilingType.SQL, "select sum(amount) from sales");
        // Leaving the inner SQL region with a CACHE result writes nothing yet; the next assertion
        // checks that the row count is still unchanged while the MDX region stays open.
        service.exitProfilingRegion(ProfilingResult.CACHE);
        assertEquals(before, (int) jdbc.queryForObject("select count(*) from JIProfilingRecord", Integer.class));
        // Leaving the outermost region is what writes both records, the outer one and the nested
        // one.
        service.exitProfilingRegion(ProfilingResult.NONE);

        assertEquals(before + 2, (int) jdbc.queryForObject("select count(*) from JIProfilingRecord", Integer.class));
        // queryForMap needs exactly one matching row, so the SQL description must be unique in the
        // table.
        Map<String, Object> sql = jdbc.queryForMap("select * from JIProfilingRecord where description = 'select sum(amount) from sales'");
        // The nested record's PARENT_ID is used to find the enclosing MDX record, which shows the
        // nested row is linked to it.
        Map<String, Object> mdx = jdbc.queryForMap("select * from JIProfilingRecord where mdx_query = true and id = ?", sql.get("PARENT_ID"));
        assertEquals(Boolean.TRUE, sql.get("SQL_QUERY"));
        // The CACHE result given on exit is stored as a true CACHE_HIT flag.
        assertEquals(Boolean.TRUE, sql.get("CACHE_HIT"));
        assertTrue(((String) mdx.get("DESCRIPTION")).startsWith("select {[Measures]"));
    }

    @Test
    public void longDescriptionsAreCutTo1000Characters() {
        ProfilingService service = state.getProfilingService();
        // Builds "long" followed by x's up to exactly 1500 characters, which is longer than the
        // stored limit.
        StringBuilder text = new StringBuilder("long");
        while (text.length() < 1500) {
            text.append('x');
        }
        service.enterProfilingRegion(ProfilingType.CODE, text.toString());
        service.exitProfilingRegion(ProfilingResult.NONE);

        // The 'long%' pattern must match a single row for queryForObject to return it.
        String stored = jdbc.queryForObject("select description from JIProfilingRecord where description like 'long%'", String.class);
        assertEquals(1000, stored.length());
        // A length of exactly 1000 that ends in "xx..." shows the text was cut and finished with
        // three dots inside the 1000-character limit.
        assertTrue(stored.endsWith("xx..."));
    }

    @Test
    public void loadingMondrianPropertiesIsProfiledByTheConfiguredAspect() throws Throwable {
        // the call the woven MondrianProperties.populate() hands the aspect
        ProceedingJoinPoint populate = (ProceedingJoinPoint) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProceedingJoinPoint.class}, (proxy, method, args) -> {
                    // Whatever method the aspect calls on this proxy, such as proceed(), runs the
                    // real populate() and returns null.
                    MondrianProperties.instance().populate();
                    return null;
                });
        // Counting only rows with this description keeps the check apart from rows that other
        // profiled work writes.
        String countQuery = "select count(*) from JIProfilingRecord where description = 'load mondrian properties'";
        int before = jdbc.queryForObject(countQuery, Integer.class);
        // the profiling switch, set through the properties service that hands it back to the state
        state.disableProfiling();
        // With profiling disabled, the advice still runs populate but must write no record.
        ProfilingAspect.aspectOf().aroundPopulate(populate);
        assertEquals(before, (int) jdbc.queryForObject(countQuery, Integer.class));

        state.enableProfiling();
        try {
            ProfilingAspect.aspectOf().aroundPopulate(populate);
        } finally {
            // Disabling again in finally keeps profiling off for later tests that share the state,
            // even when the advice throws.
            state.disableProfiling();
        }
        // One run with profiling enabled adds exactly one row.
        assertEquals(before + 1, (int) jdbc.queryForObject(countQuery, Integer.class));
    }
}
