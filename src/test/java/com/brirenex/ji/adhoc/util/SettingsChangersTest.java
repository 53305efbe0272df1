/*
 * Writes settings through the properties management service and checks that they reach where they
 * are read: the semantic layer's configuration for a general setting, and the row limit on the
 * query a designer converter builds from a new view's state. Both tests share the single
 * application context, so a saved value stays in place after its test ends.
 */
package com.brirenex.ji.adhoc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.jasperserver.api.common.properties.PropertiesManagementService;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.service.AdhocDataViewServiceTest;
import com.brirenex.ji.adhoc_engine.migration.converter.AdhocStateToQueryConverterFactory;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * Settings saved through the program's properties service reach their changers: the general settings kept in the
 * semantic layer's configuration, and the ad hoc designer options a view's query is compiled with.
 */
public class SettingsChangersTest {

    @Test
    public void generalSettingSavedThroughThePropertiesServiceIsKeptBySemanticLayer() throws Exception {
        ApplicationContext context = AdhocContext.get();
        PropertiesManagementService properties = context.getBean("propertiesManagementService", PropertiesManagementService.class);
        properties.setProperty("general.allowJarFileUpload", "true");
        // The semantic layer's configuration reflects the setting right after it is saved.
        assertTrue(context.getBean("semanticLayerFactory", SemanticLayerFactory.class).getConfig().isAllowJarFileUpload());
        assertEquals("true", properties.getProperty("general.allowJarFileUpload"));
    }

    @Test
    public void designerRowLimitSavedThroughThePropertiesServiceLimitsAFullDataViewQuery() throws Exception {
        ApplicationContext context = AdhocContext.get();
        PropertiesManagementService properties = context.getBean("propertiesManagementService", PropertiesManagementService.class);
        // Before the change, the limit is 200000.
        assertEquals("200000", properties.getProperty("adhoc.maxResultSetRows"));
        properties.setProperty("adhoc.maxResultSetRows", "50");
        AdhocUnifiedState state = (AdhocUnifiedState) AdhocDataViewServiceTest.newView(context, "Limited").getAdhocState();
        // Ignoring max rows and asking for up to row 999 still leaves the converted query capped
        // at the saved 50.
        state.setIgnoreMaxRows(true);
        state.setEndDataRow(999);
        assertEquals(Integer.valueOf(50), context.getBean(AdhocStateToQueryConverterFactory.class)
                .getDesignerQueryConverter(state, false, Locale.US, TimeZone.getTimeZone("UTC")).convert(state).getLimit());
    }
}
