package com.brirenex.ji.ja.properties.war.action;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.test.MockRequestContext;

/**
 * The OLAP cache flush action as the program wires it (bean "olapManagementAction" over "olapManagementService").
 */
public class OlapManagementActionTest {

    static FileSystemXmlApplicationContext context;

    @BeforeClass
    public static void start() {
        context = new FileSystemXmlApplicationContext("file:042_war/src/main/webapp/WEB-INF/applicationContext.xml");
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void flushingTheCacheAnswersDone() {
        OlapManagementAction action = context.getBean("olapManagementAction", OlapManagementAction.class);
        MockRequestContext requestContext = new MockRequestContext();

        Event event = action.flushCache(requestContext);

        assertEquals("success", event.getId());
        assertEquals("{\"result\":\"JAM_057_DONE\"}", requestContext.getRequestScope().get("ajaxResponseModel"));
    }
}
