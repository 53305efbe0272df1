package com.brirenex.ji.ws.axis2.handlers;

import static org.junit.Assert.assertEquals;

import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceProperty;
import com.brirenex.jasperserver.ws.axis2.ManagementServiceImpl;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.report.options.metadata.ReportOptionsImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.aop.framework.Advised;

/**
 * The SOAP repository service (managementServiceImpl, behind the web services' licence check) describes this
 * program's resources through the handler registered for their type, in the running program.
 */
public class RepositoryHandlersTest {

    @Test
    public void reportOptionsAreDescribedWithTheirReportAndTheirSavedValues() throws Exception {
        Object bean = AdhocContext.get().getBean("managementServiceImpl");
        ManagementServiceImpl service = (ManagementServiceImpl) (bean instanceof Advised ? ((Advised) bean).getTargetSource().getTarget() : bean);
        ReportOptionsImpl options = new ReportOptionsImpl();
        options.setParentFolder("/reports");
        options.setName("Regions_Andes");
        options.setLabel("Andes");
        options.setReport("/reports/Regions");
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("country", Arrays.asList("Chile", "Peru"));
        values.put("top", 10);
        options.setInputValues(values);

        ResourceDescriptor descriptor = service.describe(options, Collections.emptyMap());
        assertEquals("ReportOptionsResource", descriptor.getWsType());
        assertEquals("/reports/Regions_Andes", descriptor.getUriString());
        assertEquals("/reports/Regions", descriptor.getProperty("PROP_RU_URI").getValue());
        List<ResourceProperty> saved = descriptor.getProperty("PROP_VALUES").getProperties();
        assertEquals("country", saved.get(0).getName());
        assertEquals("Peru", saved.get(0).getProperties().get(1).getValue());
        assertEquals("2", saved.get(0).getProperties().get(1).getName());
        assertEquals("10", saved.get(1).getValue());
    }
}
