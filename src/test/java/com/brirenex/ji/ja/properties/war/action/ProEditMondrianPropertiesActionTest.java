/*
 * Starts the program's flows once for the class. It saves a property through the Mondrian
 * properties page and checks that the value is stored, that only mondrian-prefixed stored
 * properties reach MondrianProperties, and that the page shows the saved value.
 */
package com.brirenex.ji.ja.properties.war.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brirenex.jasperserver.api.common.properties.PropertiesManagementService;
import com.brirenex.ji.war.ProgramFlows;

import java.util.Collections;
import java.util.Map;

import mondrian.olap.MondrianProperties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Mondrian properties page of the started program (mondrianPropertiesFlow over the action
 * "editMondrianPropertiesAction"): a saved property is stored through the properties service, every stored mondrian*
 * property reaches Mondrian, and the page shows the properties in force.
 */
public class ProEditMondrianPropertiesActionTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramFlows.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        ProgramFlows.stop();
    }

    @Test
    public void savedPropertyIsStoredAndStoredMondrianPropertiesReachMondrian() {
        ProgramFlows flows = new ProgramFlows();
        flows.launch("mondrianPropertiesFlow", Collections.<String, Object>emptyMap());
        // Two properties are stored straight through the service before the save: one with the
        // mondrian prefix and one without.
        PropertiesManagementService service = ProgramFlows.root.getBean("propertiesManagementService", PropertiesManagementService.class);
        service.setProperty("mondrian.test.earlier", "7");
        service.setProperty("other.test.setting", "x");

        // The event name is followed by alternating names and values: key, then value.
        flows.resume("save", "key", "mondrian.test.queryLimit", "value", "30");

        // The service reloads before the stored value is read back.
        service.reloadProperties();
        assertEquals("30", service.getProperty("mondrian.test.queryLimit"));
        assertEquals("30", MondrianProperties.instance().getProperty("mondrian.test.queryLimit"));
        assertEquals("7", MondrianProperties.instance().getProperty("mondrian.test.earlier"));
        // The non-mondrian key must not reach Mondrian.
        assertNull(MondrianProperties.instance().getProperty("other.test.setting"));
        // The page's rendered "properties" map must show the newly saved value.
        assertEquals("30", ((Map<?, ?>) flows.rendered.get("properties")).get("mondrian.test.queryLimit"));
    }
}
