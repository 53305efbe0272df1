package com.brirenex.ji.ja.properties.war.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brirenex.jasperserver.api.common.properties.PropertiesManagementService;

import mondrian.olap.MondrianProperties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.webflow.test.MockRequestContext;

/**
 * The Mondrian properties screen's action as the program wires it (bean "editMondrianPropertiesAction"): a saved
 * property is stored through the properties service and every stored mondrian* property reaches Mondrian.
 */
public class ProEditMondrianPropertiesActionTest {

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
    public void savedPropertyIsStoredAndStoredMondrianPropertiesReachMondrian() {
        ProEditMondrianPropertiesAction action = context.getBean("editMondrianPropertiesAction", ProEditMondrianPropertiesAction.class);
        action.init(new MockRequestContext());
        PropertiesManagementService service = action.getPropertiesService();
        assertEquals(context.getBean("propertiesManagementService"), service);
        service.setProperty("mondrian.test.earlier", "7");
        service.setProperty("other.test.setting", "x");

        action.saveSingleProperty("mondrian.test.queryLimit", "30");

        service.reloadProperties();
        assertEquals("30", service.getProperty("mondrian.test.queryLimit"));
        assertEquals("30", MondrianProperties.instance().getProperty("mondrian.test.queryLimit"));
        assertEquals("7", MondrianProperties.instance().getProperty("mondrian.test.earlier"));
        assertNull(MondrianProperties.instance().getProperty("other.test.setting"));
    }
}
