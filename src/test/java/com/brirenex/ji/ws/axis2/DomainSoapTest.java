package com.brirenex.ji.ws.axis2;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.ws.axis2.domain.generate.DataRow;
import com.brirenex.ji.ws.axis2.domain.generate.ResultSetData;
import com.brirenex.ji.ws.axis2.domain.generate.SimpleMetaData;
import com.brirenex.ji.ws.axis2.domain.generate.SimpleMetaItem;
import com.brirenex.ji.ws.axis2.domain.generate.SimpleMetaLevel;
import com.brirenex.ji.ws.axis2.domain.generate.SimpleProperty;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Domain metadata over SOAP: 043's DomainServices as Axis serves it under /services, on the sample domain the start
 * registers. The domain work behind the licence check is tested in DomainServiceImplTest.
 */
public class DomainSoapTest {

    private static final String NAMESPACE = "http://domain.axis2.ws.ji.brirenex.com";
    private static final String BEANS = "http://generate.domain.axis2.ws.ji.brirenex.com";
    private static final String DOMAIN = "/domains/SampleDomain";

    @BeforeClass
    public static void start() throws Exception {
        InProcessSoap.start();
    }

    /**
     * The domain service checks the licence itself; without a licence the SOAP answer is its refusal.
     */
    @Test
    public void domainCallsAreRefusedWithoutALicence() throws Exception {
        try {
            call("getDomainMetaData", SimpleMetaData.class, DOMAIN, "en");
            fail("domain metadata without a licence");
        } catch (AxisFault expected) {
            assertTrue(expected.getFaultString(),
                    expected.getFaultString().contains(LicenseManager.getInstance().checkLicense().getMessage()));
        }
    }

    /**
     * Calls the service as a SOAP client does: RPC/encoded, with the beans' package-derived names.
     */
    @SuppressWarnings("unchecked")
    private static <T> T call(String operation, Class<T> answer, String... arguments) throws Exception {
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(InProcessSoap.base + "/services/DomainServices");
        call.setOperationName(new QName(NAMESPACE, operation));
        for (Class<?> bean : new Class<?>[] {SimpleMetaData.class, SimpleMetaLevel.class, SimpleMetaItem.class,
                SimpleProperty.class, ResultSetData.class, DataRow.class}) {
            call.registerTypeMapping(bean, new QName(BEANS, bean.getSimpleName()),
                    BeanSerializerFactory.class, BeanDeserializerFactory.class);
        }
        for (int i = 0; i < arguments.length; i++) {
            call.addParameter("arg" + i, XMLType.XSD_STRING, ParameterMode.IN);
        }
        call.setReturnType(new QName(BEANS, answer.getSimpleName()), answer);
        return (T) call.invoke(arguments);
    }
}
