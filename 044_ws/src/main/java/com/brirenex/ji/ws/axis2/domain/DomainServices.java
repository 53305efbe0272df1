/*
 * Serves two domain operations at a web-service endpoint: reading a domain's metadata and running
 * a query against a domain. Each method turns the locale string into a Locale through
 * LocaleHelper. It then passes an anonymous caller and the service bean to
 * RemoteServiceFromWsCallTemplate, and converts the returned object into a generated transport
 * type with one of the assembler fields. The service bean is looked up by name in the Spring
 * application context on every call, so the endpoint holds no reference to it between requests.
 */
package com.brirenex.ji.ws.axis2.domain;

import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.jasperserver.api.common.util.LocaleHelper;
import com.brirenex.jasperserver.remote.common.RemoteServiceInTemplateCaller;
import com.brirenex.jasperserver.remote.exception.RemoteException;
import com.brirenex.jasperserver.ws.axis2.util.RemoteServiceFromWsCallTemplate;
import com.brirenex.ji.license.LicenseException;
import com.brirenex.ji.remote.services.DomainService;
import com.brirenex.ji.remote.services.impl.DomainServiceImpl;
import com.brirenex.ji.ws.axis2.domain.generate.ResultSetData;
import com.brirenex.ji.ws.axis2.domain.generate.SimpleMetaData;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.axis.AxisFault;
import org.springframework.remoting.jaxrpc.ServletEndpointSupport;

public class DomainServices extends ServletEndpointSupport {

    public static final String SERVICE_NAME = "domainServicesService";
    public static final String METADATA_ASSEMBLER = "metadataAssembler";
    public static final String RESULT_SET_DATA_METADATA_ASSEMBLER = "resultSetDataAssembler";

    /**
     * Both assemblers are created once per endpoint instance and reused by every call to the two
     * methods.
     */
    private SimpleMetaAssembler metadataAssembler = new SimpleMetaAssembler();
    private ResultSetDataAssembler resultSetDataAssembler = new ResultSetDataAssembler();

    public SimpleMetaData getDomainMetaData(String domainUri, String localeStr) throws AxisFault, LicenseException {
        final Locale locale = LocaleHelper.getInstance().getLocale(localeStr);
        // The anonymous caller gets a DomainService and forwards the domain URI and the resolved
        // locale to it; getService() supplies the bean given to the template.
        MetaData metaData = (MetaData) new RemoteServiceFromWsCallTemplate<DomainService>().
                callRemoteService(new RemoteServiceInTemplateCaller<MetaData, DomainService>() {
                    @Override
                    public MetaData call(DomainService service) throws RemoteException {
                        return service.getDomainMetaData(domainUri, locale);
                    }
        }, getService());
        return metadataAssembler.convert(metaData);
    }

    public ResultSetData executeDomainQuery(String domainUri, String queryStr, String localeStr, String dateFormatStr) throws AxisFault, LicenseException {
        final Locale locale = LocaleHelper.getInstance().getLocale(localeStr);
        // The pattern is compiled before the remote call, so a malformed pattern raises
        // IllegalArgumentException and a null one NullPointerException, both before any query
        // runs.
        final Format dateFormat = new SimpleDateFormat(dateFormatStr);
        // These final copies are what the anonymous caller below captures.
        final String domainUri0 = domainUri;
        final String queryStr0 = queryStr;

        Map result = (Map) new RemoteServiceFromWsCallTemplate<DomainService>().
                callRemoteService(new RemoteServiceInTemplateCaller<Map, DomainService>() {
                    @Override
                    public Map call(DomainService service) throws RemoteException {
                        return service.executeDomainQuery(domainUri0, queryStr0, locale);
                    }
                }, getService());
        // The date format reaches only the assembler; the query call itself never sees it.
        return resultSetDataAssembler.convert(result, dateFormat);
    }


    /**
     * The bean registered as domainServicesService must be a DomainServiceImpl, otherwise the cast
     * throws ClassCastException.
     */
    protected DomainServiceImpl getService(){
        return (DomainServiceImpl) getApplicationContext().getBean(SERVICE_NAME);
    }
}
