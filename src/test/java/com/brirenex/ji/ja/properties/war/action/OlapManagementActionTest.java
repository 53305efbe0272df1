package com.brirenex.ji.ja.properties.war.action;

import static org.junit.Assert.assertEquals;

import com.brirenex.ji.war.ProgramFlows;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The OLAP cache flush as the started program offers it: the OLAP management page's flow (olapManagementFlow) over
 * the action "olapManagementAction" and its "olapManagementService".
 */
public class OlapManagementActionTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramFlows.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        ProgramFlows.stop();
    }

    @Test
    public void flushingTheCacheFromItsPageAnswersDone() {
        ProgramFlows flows = new ProgramFlows();
        flows.launch("olapManagementFlow", Collections.<String, Object>emptyMap());

        flows.resume("flush");

        assertEquals("{\"result\":\"JAM_057_DONE\"}", flows.rendered.get("ajaxResponseModel"));
    }
}
