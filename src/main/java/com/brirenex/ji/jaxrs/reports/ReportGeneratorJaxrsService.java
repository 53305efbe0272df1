/*
 * Serves a REST resource at /reportGenerators that lists report generators, describes one
 * generator by id, and builds or reuses a report unit from an ad hoc data view with a chosen
 * generator. An id is known when it equals the engine service's default generator id or the
 * factory returns a generator for it. Report creation runs in this order: convert the client
 * details, check the mandatory fields, check the data view, check whether the report exists, then
 * take one of three creation paths. Failures from the data view service are mapped to parameter
 * errors or to a generic error. Report units go back to the client through the converter chosen by
 * the converter provider.
 */
package com.brirenex.ji.jaxrs.reports;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.util.ImportRunMonitor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceNotFoundException;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.TenantAwareGrantedAuthority;
import com.brirenex.jasperserver.api.security.internalAuth.InternalAuthenticationTokenImpl;
import com.brirenex.jasperserver.dto.common.ClientReportDetails;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientResource;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.exception.NoResultException;
import com.brirenex.jasperserver.remote.exception.ResourceAlreadyExistsException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.resources.converters.ResourceConverterProvider;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.report.ReportDetails;
import com.brirenex.ji.adhoc.report.ReportGeneratorInfo;
import com.brirenex.ji.adhoc.service.AdhocDataViewRepositoryService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.AdhocReportGenerator;
import com.brirenex.ji.adhoc.service.ReportGeneratorFactory;
import com.brirenex.ji.remote.report.converter.ReportGeneratorConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a fresh instance. Every field is an injected collaborator, so
 * no per-request state is kept on the instance.
 */
@Component
@Scope("prototype")
@Path("/reportGenerators")
public class ReportGeneratorJaxrsService {
    static private Logger log = LogManager.getLogger(ReportGeneratorJaxrsService.class);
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

    @Resource(name = "reportGeneratorFactory")
    private ReportGeneratorFactory reportGeneratorFactory;

    /**
     * Replaces the converter that generateReport uses to turn client details into server details.
     */
    public void setReportDetailsConverter(ReportDetailsConverter reportDetailsConverter) {
        this.reportDetailsConverter = reportDetailsConverter;
    }

    /**
     * The context carries the locale that Spring's LocaleContextHolder holds for the current
     * request. generateReport passes this one context to every repository and data view call.
     */
    private ExecutionContext getContext() {
        Locale locale = LocaleContextHolder.getLocale();
        return ExecutionContextImpl.getRuntimeExecutionContext(new ExecutionContextImpl(locale));
    }


    /**
     * equals is called on the default generator's id, so a null generatorId gives false instead of
     * throwing.
     */
    private boolean isDefaultGenerator(String generatorId) {
        return engineService.getReportGenerator().getId().equals(generatorId);
    }

    /**
     * True only when the factory returns a non-null generator for this id.
     */
    private boolean isCustomGenerator(String generatorId) {
        return reportGeneratorFactory.getGenerator(generatorId) != null;
    }

    @POST
    @Path("/{generatorId}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ClientResource generateReport(@PathParam("generatorId") String generatorId, ClientReportDetails clientDetails)
            throws ErrorDescriptorException {
        // An unknown generator is rejected before the client details are converted or validated.
        if (!isDefaultGenerator(generatorId) && !isCustomGenerator(generatorId)) {
            throw new ResourceNotFoundException("Generator not found", generatorId);
        }

        // Conversion runs before checkMandatoryParameters, so that method's null check also covers
        // a null result from toServer.
        ReportDetails reportDetails = reportDetailsConverter.toServer(clientDetails, null);

        checkMandatoryParameters(reportDetails);

        // The path id is set as the details' generator, replacing any generator the conversion
        // set.
        reportDetails.setGenerator(new ReportGeneratorInfo(generatorId));

        ExecutionContext ctx = getContext();

        String dataViewUri = reportDetails.getSourceURI();

        // checks data view uri is valid repository resource
        AdhocDataView adv = (AdhocDataView) repository.getResource(ctx, dataViewUri, AdhocDataView.class);
        // A null lookup is reported under the client-facing name dataSourceUri, the same name
        // checkMandatoryParameters uses for this field.
        if (adv == null) {
            throw new IllegalParameterValueException("dataSourceUri", dataViewUri);
        }

        // This also throws ResourceAlreadyExistsException when a location was given and the report
        // exists. So the location branch below only ever creates a new report.
        boolean reportExists = checkIsResourceExist(ctx, reportDetails);

        ReportUnit reportUnit = null;
        try {
            // No location and the report exists: the unit at the generated URI is loaded and
            // reused. No location and no report: generateLocalReport creates it with elevated
            // authority. Location given: the data view service generates it there.
            if (reportDetails.getLocation() == null) {
                if (reportExists) {
                    reportUnit = (ReportUnit) repository.getResource(ctx, dataViewService.generateReportUri(reportDetails) );
                } else {
                    reportUnit = generateLocalReport(ctx, reportDetails);
                }
            } else {
                reportUnit = dataViewService.generateReport(ctx, reportDetails);
            }
        } catch (Exception e) {
            // Any exception from the three paths, runtime ones included, is replaced by the mapped
            // ErrorDescriptorException.
            throw convertUnknownExceptions(e, reportDetails);
        }

        // Guards against a null result from any of the three paths, including a missing resource
        // at the generated URI.
        if (reportUnit == null) {
            throw new NoResultException("Generator returned empty report.");
        }

        // The converter is picked from the runtime type of the report unit. Conversion is called
        // with null options.
        ToClientConverter<? super com.brirenex.jasperserver.api.metadata.common.domain.Resource, ? extends ClientResource, ToClientConversionOptions> toClientConverter =
                resourceConverterProvider.getToClientConverter(reportUnit);
        return toClientConverter.toClient(reportUnit, null);
    }

    /**
     * The URI from generateReportUri is discarded here, but any failure it raises is still mapped
     * through convertUnknownExceptions, like failures from reportExists.
     */
    private boolean checkIsResourceExist(ExecutionContext ctx, ReportDetails reportDetails) throws ErrorDescriptorException {
        boolean isReportExist;
        try {
            dataViewService.generateReportUri(reportDetails);
            isReportExist = dataViewService.reportExists(ctx, reportDetails);
        } catch (Exception e) {
            throw convertUnknownExceptions(e, reportDetails);
        }
        // An existing report is an error only when the caller named a location. Without a
        // location, generateReport reuses the existing report.
        if (isReportExist && reportDetails.getLocation() != null) {
            throw new ResourceAlreadyExistsException(reportDetails.getName());
        }
        return isReportExist;
    }

    /**
     * Maps by message key. If the exception itself is a JSResourceNotFoundException with the
     * template key, it becomes an illegal "template" parameter, carrying a localized message built
     * from the exception's args. If its cause carries the folder key and names the requested
     * location, it becomes an illegal "location" parameter. Every other case becomes a generic
     * "unexpected.error" descriptor.
     */
    private ErrorDescriptorException convertUnknownExceptions(Exception e, ReportDetails reportDetails) {
        // The original message and stack trace are written only to the debug log. The client
        // receives only the mapped error.
        log.debug(e.getMessage(), e);
        String message;
        if ((e instanceof JSResourceNotFoundException) && "jsexception.report.template.not.found".equals(e.getMessage())) {
            message = messageSource.getMessage("jsexception.report.template.not.found", ((JSResourceNotFoundException) e).getArgs(), LocaleContextHolder.getLocale());
            return new IllegalParameterValueException(message, new String[] {"template", reportDetails.getTemplate()});
        } else if ((e.getCause() instanceof JSResourceNotFoundException) && "jsexception.folder.not.found.at".equals(e.getCause().getMessage())) {
            JSResourceNotFoundException cause = ((JSResourceNotFoundException) e.getCause());
            // An empty args array or a missing location falls through to the generic error.
            if (cause.getArgs().length > 0 && reportDetails.getLocation() != null) {
                String arg = cause.getArgs()[0].toString();
                // This is a substring test, so a location of "/reports" matches both an arg of
                // "/reports" and an arg of "/public/reports".
                if (arg.contains(reportDetails.getLocation())) {
                    return new IllegalParameterValueException("location", reportDetails.getLocation());
                }
            }
        }

        return new ErrorDescriptorException(new ErrorDescriptor().setErrorCode("unexpected.error"));
    }

    /**
     * Checks run in order and the first failure wins: null details, then label, then source URI.
     * StringUtils.isEmpty rejects null and "" but accepts whitespace such as " ".
     */
    private void checkMandatoryParameters(ReportDetails reportDetails) throws ErrorDescriptorException {
        if (reportDetails == null) {
            throw new MandatoryParameterNotFoundException("");
        } else if (StringUtils.isEmpty(reportDetails.getLabel())) {
            throw new MandatoryParameterNotFoundException("label");
        } else if (StringUtils.isEmpty(reportDetails.getSourceURI())) {
            throw new MandatoryParameterNotFoundException("dataSourceUri");
        }
    }

    /**
     * Temporarily swaps the current authentication for an internal token. The token keeps the
     * caller's principal and credentials, and its authorities add PRIVILEGED_OPERATION to the
     * caller's own.
     */
    private ReportUnit generateLocalReport(ExecutionContext ctx, ReportDetails reportDetails) throws Exception {
        Authentication authentication =
                SecurityContextHolder.getContext().getAuthentication();

        // we create list with TenantAwareGrantedAuthority and add to the current granted authorities
        List<GrantedAuthority> currentAuthorities = new ArrayList<GrantedAuthority>();
        // The authorities are copied into a new list, so the caller's token is not modified.
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            currentAuthorities.add(authority);
        }
        currentAuthorities.add(new TenantAwareGrantedAuthority("PRIVILEGED_OPERATION"));
        SecurityContextHolder.getContext().setAuthentication(new InternalAuthenticationTokenImpl(authentication.getPrincipal(),
                authentication.getCredentials(), currentAuthorities));

        // we should indicate ImportRunMonitor that we are doing import to allow reports creation
        ImportRunMonitor.start();
        // The finally block stops the monitor and restores the caller's authentication even when
        // generation throws. Without it, the elevated token would stay in the security context for
        // later work.
        try {
            return dataViewService.generateLocalReport(ctx, reportDetails);
        } finally {
            ImportRunMonitor.stop();
            // we return original authentication
            SecurityContextHolder.getContext().setAuthentication(authentication);
        }
    }

    /**
     * The default generator is always first, followed by the factory's generators in the order the
     * factory returns them.
     */
    @GET
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ReportGeneratorList getReportGenerators() throws ErrorDescriptorException {
        AdhocReportGenerator defaultGenerator = engineService.getReportGenerator();
        List<AdhocReportGenerator> customGenerators = reportGeneratorFactory.getGenerators();
        List<AdhocReportGenerator> result = new ArrayList<AdhocReportGenerator>();
        result.add(defaultGenerator);
        result.addAll(customGenerators);

        return new ReportGeneratorList(ReportGeneratorConverter.toViewModel(result, messageSource));
    }

    @GET
    @Path("/{generatorId}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public GeneratorWrapper getReportGenerator(@PathParam("generatorId") String generatorId)
            throws ErrorDescriptorException {
        if (generatorId == null) {
            throw new IllegalParameterValueException(new ErrorDescriptor().setErrorCode("mandatory.generator.id"));
        }

        AdhocReportGenerator generator;
        // The default id is checked first, so for that id the factory is never consulted.
        if (isDefaultGenerator(generatorId)) {
            generator = engineService.getReportGenerator();
        } else {
            generator = reportGeneratorFactory.getGenerator(generatorId);
        }
        // A null here means the factory knows no generator with this id.
        if (generator == null) {
            throw new ResourceNotFoundException(new ErrorDescriptor().setErrorCode("generator.not.found"));
        }

        return new GeneratorWrapper(ReportGeneratorConverter.toViewModel(generator, messageSource));
    }

}
