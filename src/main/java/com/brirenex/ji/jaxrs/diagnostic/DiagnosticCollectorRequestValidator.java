/*
 * Checks diagnostic collector requests before the REST layer acts on them. It checks that a
 * collector id exists, that a name is well-formed and unused, that settings carry valid enum
 * values, and that any filtered user, session and resource exist. Failures are thrown either as
 * WebApplicationException, which carries an HTTP status and an error entity, or as domain
 * exceptions such as IllegalParameterValueException, ErrorDescriptorException and
 * IllegalStateException. validate() checks verbosity and status first, then checks references only
 * when the status is not STOPPED. Name checking reuses the folder name validator by wrapping the
 * name in a throwaway folder.
 */
package com.brirenex.ji.jaxrs.diagnostic;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.logcapture.CollectorSettings;
import com.brirenex.jasperserver.dto.logcapture.LogFilterParameters;
import com.brirenex.jasperserver.dto.logcapture.ResourceAndSnapshotFilter;
import com.brirenex.jasperserver.remote.common.UserSearchCriteria;
import com.brirenex.jasperserver.remote.exception.AccessDeniedException;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.exception.ResourceAlreadyExistsException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.services.ReportExecutor;
import com.brirenex.jasperserver.remote.services.UserAndRoleService;
import com.brirenex.jasperserver.war.dto.FolderWrapper;
import com.brirenex.jasperserver.war.validation.FolderValidator;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.diagnostic.DiagnosticCollectorService;
import com.brirenex.ji.diagnostic.Status;
import com.brirenex.ji.diagnostic.Verbosity;

import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.stereotype.Component;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;

@Component
public class DiagnosticCollectorRequestValidator {

    private static final Logger LOG = LoggerFactory.getLogger(DiagnosticCollectorRequestValidator.class);

    @Resource
    private DiagnosticCollectorService diagnosticCollectorService;

    /**
     * This is the repository bean named concreteRepository. It is used only to look up the
     * resource URI given in a resource filter.
     */
    @Resource(name="concreteRepository")
    private RepositoryService repositoryService;

    @Resource
    private ReportExecutor reportExecutor;

    @Resource
    private UserAndRoleService userAndRoleService;

    @Resource
    private SessionRegistry sessionRegistry;

    @Resource
    private AdhocEngineServiceImpl adhocEngineService;

    /**
     * Collector names are checked by this folder validator, so they must follow the same rules as
     * folder names.
     */
    @Resource(name = "folderValidatorForCollectorName")
    private FolderValidator folderValidator;

    @Resource
    private MessageSource messageSource;

    /**
     * @throws WebApplicationException if there is no Collector with specified id
     */
    public void validateExists(String id) {
        // A blank id is reported as 404 with MandatoryParameterNotFoundException, not as 400, so a
        // missing id and an unknown id both give NOT_FOUND.
        if (StringUtils.isBlank(id)) {
            throw new WebApplicationException(
                Response.status(Response.Status.NOT_FOUND)
                    .entity(new MandatoryParameterNotFoundException("id")).build()
            );
        }
        if (!diagnosticCollectorService.contains(id)) {
            throw new WebApplicationException(
                    Response.status(Response.Status.NOT_FOUND)
                            .entity(new ResourceNotFoundException(String.format("collector id=%s", id))).build()
            );
        }
    }

    /**
     * Checks if specified name passes the folder name validator and
     * no collector with such name exists.
     *
     * @throws WebApplicationException (HTTP 400) if the name is not valid or already used
     */
    public void validateName(final String collectorName) {

        // Only the name comes from the request. Label and description are fixed non-empty
        // placeholders, so the collector name is the only variable input to the folder validator.
        Folder dummyFolder = new FolderImpl();
        dummyFolder.setName(collectorName);
        dummyFolder.setLabel("Label");
        dummyFolder.setDescription("Description");

        FolderWrapper folderWrapper = new FolderWrapper(dummyFolder);
        folderWrapper.setEdit(true);

        // The Errors object is made through the package-private newErrorsObject instead of
        // directly, so a subclass in the same package can supply a different one.
        Errors errors = newErrorsObject(folderWrapper, "folderWrapper");

        folderValidator.validate(folderWrapper, errors);         // NOSONAR

        // Each error is resolved against messageSource in the current locale, and the messages are
        // joined with newlines. For example, two errors give "msgA\nmsgB\n" inside a single 400
        // response whose entity is the error descriptor.
        if (errors.hasErrors()) {
            StrBuilder messages = new StrBuilder();
            for (ObjectError error : errors.getAllErrors()) {
                MessageSourceResolvable messageSourceResolvable = getMessageSourceResolvable(error);
                String msg = messageSource.getMessage(messageSourceResolvable, getLocale());
                messages.append(msg).append('\n');
            }
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST)
                            .entity(new IllegalParameterValueException("Name", messages.toString()).getErrorDescriptor())
                            .build()
            );

        } else { // validating uniqueness
            // Uniqueness is only checked once the name passes the folder rules, so a malformed
            // name never reaches the collector service.
            if(diagnosticCollectorService.isNameExists(collectorName)) {
                throw new WebApplicationException(
                        Response.status(Response.Status.BAD_REQUEST)
                                .entity(new ResourceAlreadyExistsException(collectorName)).build()
                );
            }
        }
    }

    /**
     * Checks if specified <code>collectorSettings</code> satisfies the following rules:
     * <ol>
     *   <li>Settings must be specified</li>
     *   <li>Parameter <code>verbosity</code> must be not blank and a valid value</li>
     *   <li>Parameter <code>status</code>, if given, must be a valid value and not {@link Status#SHUTTING_DOWN}</li>
     *   <li>
     *     Unless the collector is stopped, the filtered user, session and resource must exist
     *   </li>
     * </ol>
     *
     * @throws WebApplicationException (HTTP 404) if settings are missing, (HTTP 400) if they are not valid
     */
    public void validate(CollectorSettings collectorSettings) {
        // Missing settings give a bare 404 with no entity.
        if (collectorSettings == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
        }

        // verbosity is mandatory, status is optional
        validateEnumValue(collectorSettings.getVerbosity(), Verbosity.class, true);
        // Status is optional. Blank passes, but a non-blank value must match a Status constant,
        // ignoring case.
        validateEnumValue(collectorSettings.getStatus(), Status.class, false);
        // SHUTTING_DOWN is a real constant, but it may not be requested. For example,
        // "shutting_down" passes the enum check here and is then rejected with 400.
        if (Status.SHUTTING_DOWN.name().equalsIgnoreCase(collectorSettings.getStatus())) {
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST)
                            .entity(new IllegalParameterValueException(Status.class.getName())).build());
        }


        final LogFilterParameters logFilterParameters = collectorSettings.getLogFilterParameters();
        // Without log filter parameters there is no user, session or resource to check.
        if (logFilterParameters == null) {
            return;
        }

        // Filter by resource can be null
        final ResourceAndSnapshotFilter resourceAndSnapshotFilter = logFilterParameters.getResourceAndSnapshotFilter();
        // This changes the passed settings in place. A resource filter with a blank URI is
        // replaced by null, so the filter is removed before the settings go on to the caller.
        if (resourceAndSnapshotFilter != null && StringUtils.isBlank(resourceAndSnapshotFilter.getResourceUri())) {
            logFilterParameters.setResourceAndSnapshotFilter(null);
        }

        // A null or blank status does not equal STOPPED, so it also triggers the reference checks.
        // Only settings that are explicitly stopped skip them.
        if (!Status.STOPPED.name().equalsIgnoreCase(collectorSettings.getStatus())) {
            // Check filtered User, Session and Resource.
            String userId = logFilterParameters.getUserId();
            validateUserExists(userId);

            String sessionId = logFilterParameters.getSessionId();
            validateSessionExists(sessionId);

            validateResource(logFilterParameters);
        }
    }


    /**
     * @throws IllegalStateException if collector is not stopped
     * */
    public void validateIsStopped(final String id) {
        // The comparison ignores case. A null status counts as not stopped and throws.
        final CollectorSettings cs = diagnosticCollectorService.collectorSettings(id);
        if (!Status.STOPPED.name().equalsIgnoreCase(cs.getStatus())) {
            final String errorMessage = String.format("Collector is not stopped. Collector id=%s", id);
            throw new IllegalStateException(errorMessage);
        }
    }

    /**
     * Checks if specified <code>enumValue</code> is filled and if it possible to create the value of specified <code>enumClass</code> from it.
     * Implementation is case-insensitive.
     *
     * @param enumValue value to be checked
     * @param enumClass class, having name the same as available in the <code>enumValue</code>
     * @param mandatoryNotNull flag indicating if enumValue is not null and not blank
     * @param <E> type of the enumClass
     *
     * @throws WebApplicationException if it is not possible to create enum value of the specified <code>enumClass</code> from given <code>enumValue</code>
     */
    public <E extends Enum<E>> void validateEnumValue(String enumValue, Class<E> enumClass, boolean mandatoryNotNull) {
        // A blank value either fails with 400 when it is mandatory or is accepted silently when it
        // is not. A non-blank value must always name a constant.
        if (StringUtils.isBlank(enumValue)) {
            if (mandatoryNotNull) {
                throw new WebApplicationException(
                        Response.status(Response.Status.BAD_REQUEST)
                                .entity(new MandatoryParameterNotFoundException(enumClass.getName())).build());
            }
        } else if (!isInEnum(enumValue, enumClass)) {
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST)
                            .entity(new IllegalParameterValueException(enumClass.getName())).build()
            );
        }
    }

    public <E extends Enum<E>> boolean isInEnum(String enumValue, Class<E> enumClass) {
        // This is a linear scan comparing constant names while ignoring case, so "running" matches
        // RUNNING. It returns false instead of throwing, unlike Enum.valueOf, which is
        // case-sensitive.
        for (E e : enumClass.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(enumValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * These setters let the injected message source and folder validator be replaced after
     * construction.
     */
    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public void setFolderValidator(FolderValidator folderValidator) {
        this.folderValidator = folderValidator;
    }

    /**
     * This is the factory used by validateName. It binds errors to the target under the given
     * object name.
     */
    Errors newErrorsObject(Object target, String objectName) {
        return new BeanPropertyBindingResult(target, objectName);
    }

    /**
     * This is the locale of the current thread, taken from Spring's LocaleContextHolder. It is
     * used to resolve validation messages.
     */
    Locale getLocale() {
        return LocaleContextHolder.getLocale();
    }

    /**
     * Copies the error's codes, arguments and default message, so messageSource tries the codes in
     * order and falls back to the default message.
     */
    MessageSourceResolvable getMessageSourceResolvable(ObjectError error) {
        return new DefaultMessageSourceResolvable(error.getCodes(), error.getArguments(), error.getDefaultMessage());
    }


    /**
     * A null filter means the collector is not limited to a resource. Blank URIs were already
     * nulled in validate(), so in practice only filters with a URI reach validateResourceExists.
     */
    private void validateResource(LogFilterParameters logFilterParameters) {
        final ResourceAndSnapshotFilter resourceAndSnapshotFilter = logFilterParameters.getResourceAndSnapshotFilter();
        if (resourceAndSnapshotFilter == null) {
            return;
        }
        if (StringUtils.isNotBlank(resourceAndSnapshotFilter.getResourceUri())) {
            validateResourceExists(resourceAndSnapshotFilter);
        }
    }

    private void validateResourceExists(ResourceAndSnapshotFilter filterBy) {
        final String resourceUri = filterBy.getResourceUri();
        if (StringUtils.isNotBlank(resourceUri)) {
            com.brirenex.jasperserver.api.metadata.common.domain.Resource resource;
            try {
                // Any exception from the repository lookup is reported as
                // ResourceNotFoundException naming the URI.
                resource = repositoryService.getResource(ExecutionContextImpl.getRuntimeExecutionContext(), resourceUri);
            } catch (Exception e) {
                throw new ResourceNotFoundException(resourceUri);
            }
            // A lookup that returns null without throwing is reported as an unsupported resource
            // type, not as not found.
            if (resource == null) {
                throw new ErrorDescriptorException(
                        new ErrorDescriptor().setErrorCode("unsupported.resource.type").setMessage("Only Reports and Ad Hoc Views are supported"));
            }
            // Resources that the report executor can run are accepted at once. Among resources it
            // cannot run, only AdhocDataView is accepted, and it is read again through the ad hoc
            // engine's own repository service and execution context.
            if (!reportExecutor.isRunnableResource(resource)) {
                if (resource instanceof AdhocDataView) {
                    com.brirenex.jasperserver.api.metadata.common.domain.Resource adhocResource = adhocEngineService.getRepositoryService().getResource(adhocEngineService.getRuntimeExecutionContext(), resourceUri);

                    if (adhocResource instanceof AdhocDataView) {
                        AdhocDataView dataView = (AdhocDataView) adhocResource;
                        String mode = dataView.getAdhocState() == null ? null : dataView.getAdhocState().getMode();
                        // OLAP crosstab and chart views may be filtered, but not with data
                        // snapshots. Boolean.TRUE.equals treats a null includeDataSnapshots flag
                        // as false.
                        if ("olap_crosstab".equals(mode) || "olap_ichart".equals(mode)) {
                            if (Boolean.TRUE.equals(filterBy.getIncludeDataSnapshots())) {
                                throw new ErrorDescriptorException(
                                        new ErrorDescriptor().setErrorCode("unsupported.olap.based.resource.type").setMessage("Data snapshots for OLAP-based Ad Hoc Views not supported"));
                            }
                        }
                    }
                } else {
                    // Any other resource the executor cannot run is rejected.
                    throw new ErrorDescriptorException(
                            new ErrorDescriptor().setErrorCode("unsupported.resource.type").setMessage("Only Reports and Ad Hoc Views are supported"));
                }
            }
        }
    }

    private void validateUserExists(final String userId) {
        if (StringUtils.isNotBlank(userId)) {
            // userId has the form "name" or "name|tenant". A trailing "|" is rejected before
            // splitting because String.split drops trailing empty strings, so "bob|" would
            // otherwise become ["bob"] and look tenantless.
            if (userId.endsWith("|")) {
                throw new IllegalParameterValueException("userId", userId);
            }
            // "a|b|c" gives three tokens and is rejected. "bob" gives name "bob" and tenant "",
            // and "bob|org1" gives name "bob" and tenant "org1".
            String[] tokens = userId.split("\\|");
            if (tokens.length > 2) {
                LOG.error(String.format("Invalid user or organization name: \"%s\"", userId));
                throw new IllegalParameterValueException("userId", userId);
            }
            String name = tokens[0];
            String tenantId = tokens.length > 1 ? tokens[1] : "";

            // A user who cannot be found gives IllegalParameterValueException with the full userId
            // as its value.
            final User user = findUser(name, tenantId);
            if (user == null) {
                LOG.error(String.format("Unable to create collector. User not found: name=%s, tenantId=%s", name, tenantId));
                throw new IllegalParameterValueException("userId", userId);
            }
        }
    }


    /**
     * Finds the user with specified name and tenantId. Returns the first matching user or null if it isn't found.
     */
    private User findUser(String name, String tenantId) {
        final UserSearchCriteria criteria = new UserSearchCriteria();
        criteria.setName(name);
        // An empty tenant is sent as null in the search criteria. The exact tenant match is then
        // done by requestedUser on the results.
        criteria.setTenantId("".equals(tenantId) ? null : tenantId);
        try {
            List<User> found = userAndRoleService.findUsers(criteria);

            // The search may return several users, so each one is checked and the first that
            // matches in name and tenant is returned.
            for (User user : found) {
                if (requestedUser(user, name, tenantId)) {
                    return user;
                }
            }
        } catch (IllegalStateException e) {
            throw new IllegalParameterValueException("userId", "null");
        } catch (AccessDeniedException e) {
            throw new IllegalParameterValueException("userId", tenantId);
        }
        return null;
    }

    private boolean requestedUser(User user, String name, String tenantId) {
        // The name must match ignoring case, and the tenant must satisfy one of three rules: both
        // tenants are blank, the tenants are exactly equal, or the name is superuser with tenant
        // "organizations". For example, "superuser|organizations" matches a superuser whose
        // tenantId is null.
        return (user.getUsername().equalsIgnoreCase(name)
                && ((StringUtils.isBlank(user.getTenantId()) && StringUtils.isBlank(tenantId)) // both are blank
                || (user.getTenantId() != null && user.getTenantId().equals(tenantId)) // tenantId equal
                || ("superuser".equalsIgnoreCase(name) && "organizations".equalsIgnoreCase(tenantId)) // might be tenant for tenantless superuser
                )
        );
    }

    private void validateSessionExists(final String sessionId) {
        if (StringUtils.isNotBlank(sessionId)) {
            // The session id must be known to Spring Security's SessionRegistry. An unknown id is
            // logged and rejected with 400.
            SessionInformation sessionInformation = sessionRegistry.getSessionInformation(sessionId);
            if (sessionInformation == null) {
                LOG.error(String.format("Unable to create collector. Session not found. SessionId = %s", sessionId));
                throw new IllegalParameterValueException("sessionId", sessionId);
            }
        }
    }
}
