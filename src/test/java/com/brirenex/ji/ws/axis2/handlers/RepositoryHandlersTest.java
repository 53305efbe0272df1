/*
 * Tests the repository SOAP service in two ways: by calling the Spring bean's target object
 * directly, which skips the advice around the bean, and over HTTP through Axis with hand-built
 * Call objects. Those calls send and receive XML documents as strings, which dom4j parses.
 * Resources are saved straight into the repository bean so that the SOAP reads find them. The
 * direct path shows what the service would answer, and the HTTP path shows that get passes while
 * list is refused with the licence manager's message.
 */
package com.brirenex.ji.ws.axis2.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceProperty;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.ws.axis2.ManagementServiceImpl;
import com.brirenex.ji.adhoc.AdhocReportUnitImpl;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.report.options.metadata.ReportOptionsImpl;
import com.brirenex.ji.ws.axis2.InProcessSoap;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.Advised;

/**
 * The SOAP repository service (managementServiceImpl, behind the web services' licence check) describes this
 * program's resources through the handler registered for their type (the most specific one, its own or the remote
 * service's), in the running program;
 * Axis serves it under /services/repository, where a resource is read, and a folder's listing is refused by the
 * licence check, behind which it lists the folder.
 */
public class RepositoryHandlersTest {

    @BeforeClass
    public static void start() throws Exception {
        InProcessSoap.start();
    }

    /**
     * When the bean is a Spring AOP proxy, its target is fetched so calls skip the advice wrapped
     * around it; otherwise the bean itself is used. The cast fails if the object is not a
     * ManagementServiceImpl.
     */
    private static ManagementServiceImpl behindTheLicence() throws Exception {
        Object bean = InProcessSoap.program.getBean("managementServiceImpl");
        return (ManagementServiceImpl) (bean instanceof Advised ? ((Advised) bean).getTargetSource().getTarget() : bean);
    }

    @Test
    public void reportOptionsAreDescribedWithTheirReportAndTheirSavedValues() throws Exception {
        ManagementServiceImpl service = behindTheLicence();
        ReportOptionsImpl options = new ReportOptionsImpl();
        options.setParentFolder("/reports");
        options.setName("Regions_Andes");
        options.setLabel("Andes");
        options.setReport("/reports/Regions");
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("country", Arrays.asList("Chile", "Peru"));
        values.put("top", 10);
        options.setInputValues(values);

        // describe is given an empty map. The descriptor's URI is the parent folder plus the name,
        // and the referenced report lands in PROP_RU_URI.
        ResourceDescriptor descriptor = service.describe(options, Collections.emptyMap());
        assertEquals("ReportOptionsResource", descriptor.getWsType());
        assertEquals("/reports/Regions_Andes", descriptor.getUriString());
        assertEquals("/reports/Regions", descriptor.getProperty("PROP_RU_URI").getValue());
        // Saved values come back as nested properties in the LinkedHashMap's insertion order. A
        // list value becomes a property whose children are named by 1-based position, so Peru,
        // second in its list, is named 2. A scalar such as 10 becomes its string value.
        List<ResourceProperty> saved = descriptor.getProperty("PROP_VALUES").getProperties();
        assertEquals("country", saved.get(0).getName());
        assertEquals("Peru", saved.get(0).getProperties().get(1).getValue());
        assertEquals("2", saved.get(0).getProperties().get(1).getName());
        assertEquals("10", saved.get(1).getValue());
    }

    @Test
    public void anOptionsResourceAndAnAdhocReportUnitAreReadAndListedOverSoap() throws Exception {
        RepositoryService repository = InProcessSoap.program.getBean("concreteRepository", RepositoryService.class);
        ReportOptionsImpl options = new ReportOptionsImpl();
        options.setParentFolder("/reports/soap");
        options.setName("Sales_East");
        options.setLabel("East");
        options.setReport("/reports/soap/Sales");
        options.setInputValues(Collections.<String, Object>singletonMap("country", "USA"));
        // Saved with a null context straight into the concrete repository, so the SOAP reads below
        // find them without going through the service.
        repository.saveResource(null, options);
        AdhocReportUnitImpl legacy = new AdhocReportUnitImpl();
        legacy.setParentFolder("/reports/soap");
        legacy.setName("Legacy");
        legacy.setLabel("Legacy");
        repository.saveResource(null, legacy);

        // Each call returns the whole response document. Its resourceDescriptor child carries
        // wsType and, as its first resourceProperty, the report the options point to.
        Element read = call("get", "/reports/soap/Sales_East").element("resourceDescriptor");
        assertEquals("ReportOptionsResource", read.attributeValue("wsType"));
        assertEquals("/reports/soap/Sales", ((Element) read.elements("resourceProperty").get(0)).elementText("value"));
        assertEquals("reportUnit", call("get", "/reports/soap/Legacy").element("resourceDescriptor").attributeValue("wsType"));
        // A missing resource is not a SOAP fault: the response carries returnCode 1 and a message
        // that names the URI.
        Element missing = call("get", "/reports/soap/None");
        assertEquals("1", missing.elementText("returnCode"));
        assertTrue(missing.elementText("returnMessage").contains("/reports/soap/None"));
        // Unlike get, list is refused. Axis turns the licence exception into an AxisFault whose
        // fault string contains the message the licence manager gives now.
        try {
            call("list", "/reports/soap");
            fail("repository listed over SOAP without a licence");
        } catch (AxisFault refused) {
            assertTrue(refused.getFaultString(), refused.getFaultString().contains(LicenseManager.getInstance().checkLicense().getMessage()));
        }

        // The same list request on the unwrapped bean succeeds, which shows the refusal comes from
        // the advice; it returns two descriptors, matching the two resources saved above.
        assertEquals(2, answer(behindTheLicence().list(request("/reports/soap"))).elements("resourceDescriptor").size());
        // A domain has no handler of the service's own: the remote service's handler (030) describes it.
        assertEquals("domain", call("get", "/domains/SampleDomain").element("resourceDescriptor").attributeValue("wsType"));
    }

    /**
     * The URI must hold no character that needs XML escaping, because it is placed in the
     * attribute as is.
     */
    private static String request(String uri) {
        return "<request><resourceDescriptor uriString=\"" + uri + "\"/></request>";
    }

    /**
     * Builds a fresh untyped Axis call for each request: one string parameter, requestXmlString,
     * in the service's namespace, and a string result that answer parses. A fault from the service
     * comes out of invoke as an AxisFault.
     */
    private static Element call(String operation, String uri) throws Exception {
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(InProcessSoap.base + "/services/repository");
        call.setOperationName(new QName("http://axis2.ws.jasperserver.brirenex.com", operation));
        call.addParameter("requestXmlString", XMLType.XSD_STRING, ParameterMode.IN);
        call.setReturnType(XMLType.XSD_STRING);
        return answer((String) call.invoke(new Object[] {request(uri)}));
    }

    /**
     * Throws a dom4j DocumentException if the text is not well-formed XML.
     */
    private static Element answer(String xml) throws Exception {
        return DocumentHelper.parseText(xml).getRootElement();
    }
}
