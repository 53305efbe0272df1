/*
 * Serves the report generator endpoints: listing the default generator followed by any custom
 * ones, describing one generator by id, and creating a report unit from an ad hoc data view with a
 * chosen generator. Report creation validates the generator id, converts and checks the client
 * details, and loads the data view. It then either reuses an existing report, generates one
 * locally or generates one at a requested location, and returns the unit converted to a client
 * resource. Exceptions from the data view service are translated into remote exceptions by
 * convertUnknownExceptions. Local generation temporarily adds a privileged authority to the
 * current security context.
 */
package com.brirenex.ji.jaxrs.reports;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.util.ImportRunMonitor;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceNotFoundException;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.TenantAwareGrantedAuthority;
import com.brirenex.jasperserver.api.security.internalAuth.InternalAuthenticationTokenImpl;
import com.brirenex.jasperserver.dto.common.ClientReportDetails;
import com.brirenex.jasperserver.dto.resources.ClientResource;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.exception.NoResultException;
import com.brirenex.jasperserver.remote.exception.RemoteException;
import com.brirenex.jasperserver.remote.exception.ResourceAlreadyExistsException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.exception.xml.ErrorDescriptor;
import com.brirenex.jasperserver.remote.resources.converters.ResourceConverterProvider;
import com.brirenex.jasperserver.remote.resources.converters.ToClientConverter;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.action.vo.ReportDetails;
import com.brirenex.ji.adhoc.action.vo.ReportGeneratorInfo;
import com.brirenex.ji.adhoc.converter.ReportGeneratorConverter;
import com.brirenex.ji.adhoc.service.AdhocDataViewRepositoryService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.AdhocReportGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Path("/reportGenerators")
public class ReportGeneratorJaxrsService {

    private static final String DOMAIN_QUERY_XML = "application/domainQuery-xml";

    @Resource(name = "concreteRepository")
    private RepositoryService repository;

    @Resource(name = "adhocDataViewService")
    private AdhocDataViewRepositoryService dataViewService;

    @Resource(name = "adhocEngineService")
    private AdhocEngineServiceImpl engineService;

    @Resource
    private MessageSource messageSource;

    @Resource
    private ResourceConverterProvider resourceConverterProvider;

    @Resource
    private ReportDetailsConverter reportDetailsConverter;

    @Context
    private HttpServletRequest servletRequest;

    public void setServletRequest(HttpServletRequest servletRequest) {
        this.servletRequest = servletRequest;
    }

    public void setReportDetailsConverter(ReportDetailsConverter reportDetailsConverter) {
        this.reportDetailsConverter = reportDetailsConverter;
    }

    /**
     * Builds a runtime execution context from the locale of the injected servlet request, so it
     * needs that request to be set before any endpoint runs.
     */
    private ExecutionContext getContext(){
        Locale locale = servletRequest.getLocale();
        return ExecutionContextImpl.getRuntimeExecutionContext(new ExecutionContextImpl(locale));
    }

    /**
     * True only when the id equals the engine's default generator id; a null id gives false.
     */
    private boolean isDefaultGenerator(String generatorId){
        return engineService.getReportGenerator().getId().equals(generatorId);
    }

    /**
     * True when the generator factory knows the id, i.e. returns a non-null generator for it.
     */
    private boolean isCustomGenerator(String generatorId){
        return engineService.getReportGeneratorFactory().getGenerator(generatorId) != null;
    }

    @POST
    @Path("/{generatorId}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ClientResource generateReport(@PathParam("generatorId")String generatorId, ClientReportDetails clientDetails) throws RemoteException {
        // An id must match either the default or a custom generator; otherwise the request fails
        // before the body is converted.
        if(!isDefaultGenerator(generatorId) && !isCustomGenerator(generatorId)){
            throw new ResourceNotFoundException("Generator not found", generatorId);
        }

        ReportDetails reportDetails = reportDetailsConverter.toServer(clientDetails, null);
        // Mandatory fields are checked before the generator is attached, so a missing label or
        // source URI is reported first.
        checkMandatoryParameters(reportDetails);
        // The generator id is stored on the details so the data view service generates with the
        // requested generator.
        reportDetails.setGenerator(new ReportGeneratorInfo(generatorId));

        ExecutionContext ctx = getContext();

        String dataViewUri = reportDetails.getSourceURI();
        // The source URI must name an ad hoc data view; if none is found it is reported as an
        // illegal dataSourceUri value.
        AdhocDataView adv = (AdhocDataView) repository.getResource(ctx, dataViewUri, AdhocDataView.class);
        if(adv == null){
            throw new IllegalParameterValueException("dataSourceUri", dataViewUri);
        }

        ReportUnit reportUnit;
        // checkIsResourceExist throws when the report exists and a location was given, so past
        // this point an existing report never comes with an explicit location.
        boolean reportExists = checkIsResourceExist(ctx, reportDetails);
        try{
            // Three cases: no location and an existing report loads it from the derived URI; no
            // location and no report generates a local one with elevated authority; an explicit
            // location generates through the data view service at that location.
            if(reportDetails.getLocation() == null){
                if(reportExists){
                    reportUnit =  (ReportUnit) repository.getResource(ctx,
                            dataViewService.generateReportUri(reportDetails));
                }else{
                    reportUnit = generateLocalReport(ctx, reportDetails);
                }
            }else{
                reportUnit = dataViewService.generateReport(ctx, reportDetails);
            }
        }catch(Exception e){
            // Any failure during lookup or generation goes through the same translation as the
            // existence check.
            throw convertUnknownExceptions(e, reportDetails);
        }

        if(reportUnit == null){
            throw new NoResultException("Generator returned empty report.");
        }else{
            // The converter is chosen from the runtime type of the report unit, and its result is
            // what the endpoint returns.
            ToClientConverter<? super com.brirenex.jasperserver.api.metadata.common.domain.Resource, ? extends ClientResource> toClientConverter= resourceConverterProvider.getToClientConverter(reportUnit);
            return toClientConverter.toClient(reportUnit, null);
        }
    }

    /**
     * Both the URI derivation and the existence query sit inside the try, so a failure in either
     * is translated by convertUnknownExceptions; the derived URI itself is discarded here.
     */
    private boolean checkIsResourceExist(ExecutionContext ctx, ReportDetails reportDetails) throws RemoteException {
        boolean isReportExist;
        try{
            dataViewService.generateReportUri(reportDetails);
            isReportExist = dataViewService.reportExists(ctx, reportDetails);
        }catch(Exception e){
            throw convertUnknownExceptions(e, reportDetails);
        }
        // When a target location is given, an existing report with the same derived identity is a
        // conflict and is reported by report name.
        if(isReportExist && reportDetails.getLocation() != null){
            throw new ResourceAlreadyExistsException(reportDetails.getName());
        }
        return isReportExist;
    }

    /**
     * Returns, rather than throws, the translated exception so callers write "throw
     * convertUnknownExceptions(...)". A template-not-found error becomes an illegal template value
     * with a localized message. A folder-not-found cause whose first argument contains the
     * requested location becomes an illegal location; e.g. location "/reports/new" and folder
     * argument "/reports/new" match, while an unrelated folder falls through. Every other case
     * becomes a generic unexpected error.
     */
    private RemoteException convertUnknownExceptions(Exception e, ReportDetails reportDetails){
        if(e instanceof JSResourceNotFoundException && "jsexception.report.template.not.found".equals(e.getMessage())){
            // The message is localized with the thread's locale from LocaleContextHolder, not the
            // servlet request locale.
            String message = messageSource.getMessage("jsexception.report.template.not.found", ((JSResourceNotFoundException) e).getArgs(), LocaleContextHolder.getLocale());
            return new IllegalParameterValueException(message, new String[]{"template", reportDetails.getTemplate()});
        }else if(e.getCause() instanceof JSResourceNotFoundException && "jsexception.folder.not.found.at".equals(e.getCause().getMessage())){
            JSResourceNotFoundException cause = (JSResourceNotFoundException) e.getCause();
            // Guards against an empty argument array and a null location before the containment
            // test.
            if(cause.getArgs().length > 0 && reportDetails.getLocation() != null){
                String arg = cause.getArgs()[0].toString();
                if(arg.contains(reportDetails.getLocation())){
                    return new IllegalParameterValueException("location", reportDetails.getLocation());
                }
            }
        }

        return new RemoteException(new ErrorDescriptor.Builder().setErrorCode("unexpected.error").getErrorDescriptor());
    }

    @GET
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ReportGeneratorList getReportGenerators() throws RemoteException {
        // The default generator is always listed first, followed by the factory's custom
        // generators in the order the factory returns them.
        AdhocReportGenerator defaultGenerator = engineService.getReportGenerator();
        List<AdhocReportGenerator> customGenerators = engineService.getReportGeneratorFactory().getGenerators();
        List<AdhocReportGenerator> result = new ArrayList<AdhocReportGenerator>();
        result.add(defaultGenerator);
        result.addAll(customGenerators);
        return new ReportGeneratorList(ReportGeneratorConverter.toViewModel(result, messageSource));
    }

    @GET
    @Path("/{generatorId}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public GeneratorWrapper getReportGenerator(@PathParam("generatorId") String generatorId) throws RemoteException {
        if(generatorId == null){
            throw new IllegalParameterValueException(new ErrorDescriptor.Builder()
                    .setErrorCode("mandatory.generator.id").getErrorDescriptor());
        }
        AdhocReportGenerator generator;
        // The default generator is checked first, so an id matching it is served from the engine
        // even if the factory also knows that id.
        if(isDefaultGenerator(generatorId)){
            generator = engineService.getReportGenerator();
        }else{
            generator = engineService.getReportGeneratorFactory().getGenerator(generatorId);
        }

        // The factory returns null for an unknown id, which is reported as not found.
        if(generator == null){
            throw new ResourceNotFoundException(new ErrorDescriptor.Builder()
                .setErrorCode("generator.not.found")
                .getErrorDescriptor());
        }
        return new GeneratorWrapper(ReportGeneratorConverter.toViewModel(generator, messageSource));
    }


    /**
     * Checks run in order (details, label, source URI) and only the first missing one is reported.
     */
    private void checkMandatoryParameters(ReportDetails reportDetails) throws RemoteException{
        if(reportDetails == null){
            throw new MandatoryParameterNotFoundException("");
        }else if(StringUtils.isEmpty(reportDetails.getLabel())){
            throw new MandatoryParameterNotFoundException("label");
        }else if(StringUtils.isEmpty(reportDetails.getSourceURI())){
            throw new MandatoryParameterNotFoundException("dataSourceUri");
        }
    }

    /**
     * Copies the caller's authorities into a new list, adds a PRIVILEGED_OPERATION authority, and
     * installs an internal token with the same principal and credentials. Generation then runs
     * inside ImportRunMonitor start and stop. The finally block stops the monitor and puts the
     * original authentication back even when generation throws, so the extra authority does not
     * outlive this call.
     */
    private ReportUnit generateLocalReport(ExecutionContext ctx, ReportDetails reportDetails) throws Exception{
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        List<GrantedAuthority> currentAuthorities = new ArrayList<GrantedAuthority>();

        // A new list is built so the original authentication's authority collection is left
        // unchanged.
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            currentAuthorities.add(authority);
        }
        currentAuthorities.add(new TenantAwareGrantedAuthority("PRIVILEGED_OPERATION"));

        // Run the local generation with a temporarily elevated authentication, restored afterwards
        SecurityContextHolder.getContext().setAuthentication(new InternalAuthenticationTokenImpl(
                authentication.getPrincipal(),
                authentication.getCredentials(),
                currentAuthorities)
        );
        ImportRunMonitor.start();
        try{
            return dataViewService.generateLocalReport(ctx, reportDetails);
        }finally {
            ImportRunMonitor.stop();
            SecurityContextHolder.getContext().setAuthentication(authentication);
        }
    }
}
