/*
 * Serves two domain operations as a servlet-hosted web-service endpoint: fetching a domain's
 * metadata and running a query against a domain. Each operation resolves the locale string, calls
 * the domain service through a call template, then hands the raw result to one of two assemblers.
 * The assemblers turn that result into the flat transport types. The domain service bean is looked
 * up again from the application context on every call, so the endpoint holds no per-request state
 * beyond its two assembler instances.
 */
package com.brirenex.ji.ws.axis2.domain;

import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.jasperserver.api.common.util.LocaleHelper;
import com.brirenex.jasperserver.remote.common.RemoteServiceInTemplateCaller;
import com.brirenex.jasperserver.remote.exception.RemoteException;
import com.brirenex.jasperserver.war.util.CalendarFormatProvider;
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
import org.apache.commons.lang3.StringUtils;
import org.springframework.remoting.jaxrpc.ServletEndpointSupport;

public class DomainServices extends ServletEndpointSupport {
    
    public static final String SERVICE_NAME = "domainServicesService";
    public static final String METADATA_ASSEMBLER = "metadataAssembler";
    public static final String RESULT_SET_DATA_METADATA_ASSEMBLER = "resultSetDataAssembler";
    
    /**
     * The assemblers are shared across requests; their convert methods keep no fields between
     * calls.
     */
    private SimpleMetaAssembler metadataAssembler = new SimpleMetaAssembler();
    private ResultSetDataAssembler resultSetDataAssembler = new ResultSetDataAssembler();
    
    public SimpleMetaData getDomainMetaData(final String domainUri, String localeStr) throws AxisFault, LicenseException {
        final Locale locale = LocaleHelper.getInstance().getLocale(localeStr);
        // The lambda-style caller captures domainUri and the resolved locale, which is why both
        // are final; the template supplies the service passed in by getService().
        MetaData metaData = (MetaData) new RemoteServiceFromWsCallTemplate().callRemoteService(new RemoteServiceInTemplateCaller<MetaData, DomainService>() {
            public MetaData call(DomainService service) throws RemoteException {
                return service.getDomainMetaData(domainUri, locale);
            }
        } , getService());

        return metadataAssembler.convert(metaData);
    }

    /**
     * dateFormatStr is used only to render Date cells of the result; every other value is sent as
     * its toString().
     */
    public ResultSetData executeDomainQuery(final String domainUri,
            final String queryStr, String localeStr, String dateFormatStr) throws AxisFault, LicenseException {
        final Locale locale = LocaleHelper.getInstance().getLocale(localeStr);
        // An absent pattern, null or empty, falls back to the ISO datetime pattern of the
        // isoCalendarFormatProvider bean, so callers may omit it.
        if(StringUtils.isEmpty(dateFormatStr)) {
            CalendarFormatProvider calendarFormatProvider = (CalendarFormatProvider) getApplicationContext().getBean("isoCalendarFormatProvider");
            dateFormatStr = calendarFormatProvider.getDatetimePattern();
        }
        
        // The format is built before the query runs, so an invalid pattern makes SimpleDateFormat
        // throw IllegalArgumentException without querying the domain.
        Format dateFormat = new SimpleDateFormat(dateFormatStr);
        
        Map result = (Map) new RemoteServiceFromWsCallTemplate().callRemoteService(new RemoteServiceInTemplateCaller<Map, DomainService>() {
            public Map call(DomainService service) throws RemoteException {
                return service.executeDomainQuery(domainUri, queryStr, locale);
            }
        } , getService());
        
        return resultSetDataAssembler.convert(result, dateFormat);
    }

    /**
     * Looks up the bean named by SERVICE_NAME and casts it to the implementation class, so that
     * bean must be a DomainServiceImpl.
     */
    protected DomainServiceImpl getService() {
        return (DomainServiceImpl) getApplicationContext().getBean(SERVICE_NAME);
    }

}
