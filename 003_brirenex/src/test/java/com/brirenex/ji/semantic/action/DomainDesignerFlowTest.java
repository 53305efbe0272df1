package com.brirenex.ji.semantic.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.ji.war.ProgramFlows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The domain designer flow of the started program: a new domain over the sample data source.
 */
public class DomainDesignerFlowTest {

    private static final String SAMPLE = "[{\"id\":\"SampleDB\",\"name\":\"SampleDB\",\"uri\":\"/datasources/SampleDB\"}]";

    @BeforeClass
    public static void start() throws Exception {
        ProgramFlows.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        SecurityContextHolder.clearContext();
        ProgramFlows.stop();
    }

    @Test
    public void openingTheSampleDataSourceListsItsTables() {
        UserImpl user = new UserImpl();
        user.setUsername("designer");
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new MetadataUserDetails(user), null));

        ProgramFlows flows = new ProgramFlows();
        flows.launch("domainDesignerFlow", Collections.<String, Object>emptyMap());
        assertEquals("createMode", flows.flowScope().get("designerMode"));
        flows.resume("setDatasources", "datasources", SAMPLE, "datasourcesProperties", "{\"SampleDB\":{\"schemas\":[]}}");
        flows.resume("checkForSchemas", "selectedDatasources", SAMPLE);
        flows.resume("pickDatasource", "selectedDatasource", "SampleDB", "added", "true");

        MetaData metaData = (MetaData) ((Map<?, ?>) flows.session().get("dataSourceMetaDataMap")).get("SampleDB");
        List<String> tables = new ArrayList<String>();
        for (MetaLevel table : metaData.getRootLevel().getSubLevels()) {
            tables.add(table.getId());
        }
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("CUSTOMERS", "ORDERS", "PRODUCTS")));
    }
}
