/*
 * Exposes a REST resource for running client query executions and reading back their state and
 * paged data. A POST body of one of three execution kinds is checked, audited, and converted to a
 * server execution stamped with the user's time zone. It is then handed to the query execution
 * manager and answered with either the execution descriptor or the result data, depending on the
 * media type the resolver picks from the Accept header. Later calls look the execution up by id:
 * GET returns its descriptor, status or a data page, and DELETE cancels it. Conversions in both
 * directions use converters looked up by the runtime class name, and each client descriptor built
 * here gets its status error descriptor filled from the server exception.
 */
package com.brirenex.ji.jaxrs.query;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.dto.adhoc.query.ClientQuery;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.executions.AbstractClientExecution;
import com.brirenex.jasperserver.dto.executions.ClientExecutionListWrapper;
import com.brirenex.jasperserver.dto.executions.ClientMultiAxisQueryExecution;
import com.brirenex.jasperserver.dto.executions.ClientMultiLevelQueryExecution;
import com.brirenex.jasperserver.dto.executions.ClientProvidedQueryExecution;
import com.brirenex.jasperserver.dto.executions.ClientQueryExecution;
import com.brirenex.jasperserver.dto.executions.ClientQueryParams;
import com.brirenex.jasperserver.dto.executions.ClientQueryResultData;
import com.brirenex.jasperserver.dto.executions.ExecutionStatus;
import com.brirenex.jasperserver.dto.executions.ExecutionStatusObject;
import com.brirenex.jasperserver.jaxrs.common.JSExceptionWrapperMapper;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConverter;
import com.brirenex.jasperserver.remote.utils.AuditHelper;
import com.brirenex.ji.adhoc_engine.execution.AppQueryResult;
import com.brirenex.ji.adhoc_engine.execution.QueryExecutionManager;
import com.brirenex.ji.adhoc_engine.execution.request.AbstractExecution;
import com.brirenex.ji.adhoc_engine.execution.request.QueryParams;
import com.brirenex.ji.remote.converter.QueryExecutionConverterProvider;
import com.brirenex.ji.remote.converter.dataset.DatasetGeneratorFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Providers;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Responses that carry an execution or its data add a Timezone header holding the execution's time
 * zone id.
 */
@Service
@Scope("prototype")
@Path("/queryExecutions")
public class QueryExecutionsJaxrsService {

    /**
     * Query parameter names used by getData for paging; each may repeat, and the repeated values
     * are collected in order into the offset and page size arrays.
     */
    public static final String PAGE_SIZE = "pageSize";
    public static final String PAGE_OFFSET = "offset";
    /**
     * Last path segment of the Content-Location sent with immediate results, matching the data
     * path served by getData.
     */
    public static final String DATA = "data";
    /**
     * Code and message of the top-level error descriptor built for failed executions; the mapped
     * exception details are placed beneath it.
     */
    public static final String QUERY_EXECUTION_ERROR_CODE = "query.execution.error";
    public static final String QUERY_EXECUTION_ERROR_MESSAGE = "Query execution error";


    @Context
    private Providers providers;
    @Context
    private HttpHeaders httpHeaders;

    @Resource
    private QueryExecutionManager queryExecutionManager;
    @Resource
    private DatasetGeneratorFactory datasetConverterFactory;
    @Resource(name = "beanValidator")
    private Validator validator;
    @Resource
    private JSExceptionWrapperMapper jsExceptionWrapperMapper;
    @Resource(name="${bean.auditContext}")
    private AuditContext auditContext;
    @Resource(name = "executionRequestConverterProvider")
    private QueryExecutionConverterProvider queryExecutionConverterProvider;
    @Resource(name = "queryResultDataTypeResolver")
    private QueryResultDataTypeResolver queryResultDataTypeResolver;


    /**
     * The three executeQuery overloads differ only in the request body media type they accept and
     * the response types they offer, and all delegate to handleQueryExecution.
     */
    @POST
    @Consumes("application/execution.providedQuery+json")
    @Produces(value = {
            "application/flatData+json", "application/multiLevelData+json", "application/multiAxisData+json",
            "application/execution.providedQuery+json", MediaType.APPLICATION_JSON})
    public Response executeQuery(@Context HttpHeaders headers,
                                 @Context UriInfo uriInfo,
                                 ClientProvidedQueryExecution request) throws Exception {

        return handleQueryExecution(headers, uriInfo, request);
    }


    @POST
    @Consumes("application/execution.multiLevelQuery+json")
    @Produces(value = {
            "application/flatData+json", "application/multiLevelData+json",
            "application/execution.multiLevelQuery+json", MediaType.APPLICATION_JSON})
    public Response executeQuery(@Context HttpHeaders headers,
                                 @Context UriInfo uriInfo,
                                 ClientMultiLevelQueryExecution request) throws Exception {

        return handleQueryExecution(headers, uriInfo, request);
    }

    /**
     * Unlike the other two overloads, this one offers neither flat nor multi-level data among its
     * response types.
     */
    @POST
    @Consumes("application/execution.multiAxisQuery+json")
    @Produces(value = {
            "application/multiAxisData+json", "application/execution.multiLevelQuery+json",
            "application/execution.multiAxisQuery+json",MediaType.APPLICATION_JSON})
    public Response executeQuery(@Context HttpHeaders headers,
                                 @Context UriInfo uriInfo,
                                 ClientMultiAxisQueryExecution request) throws Exception {

        return handleQueryExecution(headers, uriInfo, request);
    }

    /**
     * The media type is resolved again against this request's Accept header, and paging values
     * from the query string override those stored with the execution.
     */
    @GET
    @Path("/{executionId}/data")
    @Produces({
            "application/flatData+json", "application/multiLevelData+json",
            "application/multiAxisData+json"})
    public Response getData(@Context HttpHeaders headers,
                            @PathParam("executionId") String executionId,
                            @QueryParam(PAGE_OFFSET) List<Integer> offset,
                            @QueryParam(PAGE_SIZE) List<Integer> pageSize) throws Exception {

        // find execution
        AbstractExecution execution = queryExecutionManager.getExecution(executionId);
        MediaType mediaType = queryResultDataTypeResolver.getActualMediaType(execution, headers.getAcceptableMediaTypes());
        // No result type fits both the execution and the Accept header, so 406 is returned before
        // any data is read.
        if (mediaType == null) {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }

        AppQueryResult resultPager = execution.getResult();

        // process errors
        if(execution.getStatus().equals(ExecutionStatus.failed)) {
            // Keeps the headers and entity of the mapped error response but forces status 400,
            // whatever status the mapper chose.
            return Response.fromResponse(findRelatedErrorResponse(execution.getException())).status(Response.Status.BAD_REQUEST).build();
        }

        // get params and validate them
        QueryParams params = buildQueryParams(offset, pageSize, execution);
        // validateValue checks the new params against the constraints declared on the execution
        // class's params property, without a populated object; any violation aborts with
        // ConstraintViolationException.
        Set<? extends ConstraintViolation<?>> violations = validator.validateValue(execution.getClass(), "params", params);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException("Failed to validate paging params.", violations);
        }
        // The data class is derived from the media type chosen above, so the entity matches the
        // Content-Type sent.
        ClientQueryResultData queryResultData = getResultData(resultPager, params, QueryResultDataTypeResolver.getResultDataType(mediaType), execution.getTimeZone());
        // The Timezone header carries the same zone that was given to the data generator.
        return Response.ok(queryResultData, mediaType).header("Timezone", execution.getTimeZone().getID()).build();
    }


    @DELETE
    @Path("/{executionId}")
    public Response removeExecution(@PathParam("executionId") String executionId) {

        // Cancellation is left to the manager; 204 is returned once cancel returns without
        // throwing.
        queryExecutionManager.cancel(executionId);

        return Response.noContent().build();
    }



    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getExecutions() throws Exception {
        List<AbstractClientExecution> clientExecutions = new ArrayList<AbstractClientExecution>();

        List<AbstractExecution> executions = queryExecutionManager.getExecutions();
        // A null or empty list from the manager yields 204 with no body rather than an empty
        // wrapper.
        if(org.apache.commons.collections.CollectionUtils.isNotEmpty(executions)) {
            for(AbstractExecution execution : executions) {
                // Each execution is converted separately, so each entry carries its own time zone
                // and error descriptor.
                clientExecutions.add(convertToClient(execution));
            }
            return Response.ok(new ClientExecutionListWrapper().setExecutions(clientExecutions)).build();
        }




        return Response.noContent().build();
    }

    @GET
    @Path("/{executionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getExecution(@PathParam("executionId") String executionId) throws Exception {

        // An id for which the manager returns null yields 204 rather than 404.
        AbstractExecution serverExecution = queryExecutionManager.getExecution(executionId);
        if(serverExecution != null) {
            AbstractClientExecution resultExecution = convertToClient(serverExecution);

            // The Content-Type follows the concrete kind of the converted descriptor instead of
            // plain JSON.
            MediaType contentType = queryResultDataTypeResolver.getExecutionMediaType(resultExecution);

            return Response.ok(resultExecution, contentType).header("Timezone", serverExecution.getTimeZone().getID()).build();
        }

        return Response.noContent().build();
    }

    @GET
    @Path("/{executionId}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatus(@PathParam("executionId") String executionId) throws Exception {

        AbstractExecution serverExecution = queryExecutionManager.getExecution(executionId);

        if(serverExecution != null) {
            AbstractClientExecution clientExecution = convertToClient(serverExecution);

            // Only the status object is returned; for failed executions it already holds the error
            // descriptor set in convertToClient.
            return Response.ok(clientExecution.getStatus()).build();
        }

        return Response.noContent().build();
    }

    /* -------------------------------- Response generation  --------------------------------*/

    private Response handleQueryExecution(HttpHeaders headers, UriInfo uriInfo, AbstractClientExecution request) throws Exception {

        // A missing body is rejected before any audit event is opened.
        checkMandatoryParameters(request);
        // The event opened here is closed by closeAuditEvent once the execution ends.
        createAuditEvent(request, request.getParams());

        Map.Entry<MediaType, Class<?>> mediaTypeWithResponseClazz;
        AbstractExecution execution;
        try {
            AbstractExecution queryExecution = convertToServer(request);
            // get actual time zone for current user
            queryExecution.setTimeZone(TimeZoneContextHolder.getTimeZone());

            // The media type is resolved before execute, but 406 is only returned after the
            // finally block, so an unacceptable Accept header still runs the query.
            mediaTypeWithResponseClazz = queryResultDataTypeResolver.getActualMediaTypeWithResponseClazz(queryExecution, request, headers.getAcceptableMediaTypes());

            execution = queryExecutionManager.execute(queryExecution);
        } finally {
            // Running in finally closes the event even when conversion, resolution or execution
            // throws.
            closeAuditEvent();
        }
        if (mediaTypeWithResponseClazz == null) {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }

        return generateExecutionResponse(execution, mediaTypeWithResponseClazz, uriInfo);
    }

    /**
     * Picks the body by the resolved class: an execution descriptor subclass gives 201 with the
     * converted descriptor, and any other class is treated as a result data class whose data is
     * returned at once.
     */
    protected Response generateExecutionResponse(AbstractExecution execution, Map.Entry<MediaType, Class<?>> mediaTypeWithResponseClazz, UriInfo uriInfo) throws Exception {

        MediaType resultMediaType = mediaTypeWithResponseClazz.getKey();
        Class<?> resultClass = mediaTypeWithResponseClazz.getValue();
        if(AbstractClientExecution.class.isAssignableFrom(resultClass)) {
            AbstractClientExecution resultExecution = convertToClient(execution);
            return Response.status(Response.Status.CREATED).entity(resultExecution)
                    .header("Timezone", execution.getTimeZone().getID()).type(resultMediaType).build();
        }
        else {
            AppQueryResult result = execution.getResult();
            QueryParams params = execution.getParams();

            // process errors
            if(execution.getStatus().equals(ExecutionStatus.failed)) {
                // Unlike getData, the mapper's response is returned as it is, status included.
                return findRelatedErrorResponse(execution.getException());
            }

            // The raw cast satisfies getResultData's bounded parameter; the class is a data class
            // here because the descriptor case was handled above.
            ClientQueryResultData queryResultData = getResultData(result, params, (Class) resultClass, execution.getTimeZone());
            // Content-Location points at this execution's data endpoint, where further pages can
            // be fetched.
            return Response.ok(queryResultData, resultMediaType).contentLocation(getContentLocation(uriInfo, execution.getId()))
                    .header("Timezone", execution.getTimeZone().getID()).build();
        }
    }

    /* -------------------------------- Common functionality --------------------------------*/

    QueryParams buildQueryParams(List<Integer> offset, List<Integer> pageSize, AbstractExecution execution) {
        // Nulls inside the repeated parameters are dropped, so offset=[null,10] becomes [10]; a
        // null list stays null instead of becoming empty.
        List<Integer> offsetSkipNulls = skipNullParams(offset);
        List<Integer> pageSizeSkipNulls = skipNullParams(pageSize);
        int[] offsetParam = offsetSkipNulls != null ? ArrayUtils.toPrimitive(offsetSkipNulls.toArray(new Integer[offsetSkipNulls.size()]))
                : null;
        // The null test here is on the raw list, which is null exactly when the filtered one is.
        int[] pageSizeParam = pageSize != null ? ArrayUtils.toPrimitive(pageSizeSkipNulls.toArray(new Integer[pageSizeSkipNulls.size()]))
                : null;

        // Request values win, and the stored params fill in only where the request gave no values
        // or only nulls. Example: no offset in the query, stored offset {0} and pageSize=50 give
        // offset {0} and pageSize {50}.
        if (execution.getParams() != null) {
            QueryParams params = execution.getParams();
            if (ArrayUtils.isEmpty(offsetParam) && !ArrayUtils.isEmpty(params.getOffset())) {
                offsetParam = params.getOffset();
            }
            if (ArrayUtils.isEmpty(pageSizeParam) && !ArrayUtils.isEmpty(params.getPageSize())) {
                pageSizeParam = params.getPageSize();
            }
        }
        // Either array may still be null or empty when neither source supplies it; getData passes
        // them to the validator as they are.
        return new QueryParams().setOffset(offsetParam).setPageSize(pageSizeParam);
    }

    private List<Integer> skipNullParams(List<Integer> params) {
        if (params == null) {
            return null;
        }
        // Returns a new list, leaving the list passed in unchanged.
        return Lists.newArrayList(Iterables.filter(params, Predicates.notNull()));
    }


    /**
     * Builds a relative URI from the last base path segment, the request path, the id and DATA;
     * for example base path "/ctx/api", path "queryExecutions" and id "42" give
     * "api/queryExecutions/42/data".
     */
    URI getContentLocation(UriInfo uriInfo, String id) {
        String restVersion = extractRestVersion(uriInfo.getBaseUri().getPath());
        return UriBuilder.fromPath(restVersion).path(uriInfo.getPath()).path(id).path(DATA).build();
    }

    String extractRestVersion(String baseUri) {
        if (baseUri != null) {
            // String.split drops trailing empty strings, so "/ctx/api/" still yields "api", while
            // "/" yields an empty array and falls through to the empty string.
            String[] uriElements = baseUri.split("/");
            if (uriElements.length > 0) {
                return uriElements[uriElements.length - 1];
            }
        }
        return "";
    }

    /**
     * The same exception-to-response mapping serves both data-returning paths and the error
     * descriptor builder, so all three report the same details.
     */
    protected Response findRelatedErrorResponse(Exception ex) throws Exception {
        return jsExceptionWrapperMapper.toResponse(new JSExceptionWrapper(ex));
    }

    protected ClientQueryResultData getResultData(AppQueryResult result, QueryParams queryParams, Class<? extends ClientQueryResultData> resClass, TimeZone timeZone) {
        // The factory picks the generator by result, paging, target class and time zone; this only
        // asks it for the finished dataset.
        return datasetConverterFactory.getGenerator(result, queryParams, resClass, timeZone).getDataset();
    }

    private void createAuditEvent(final AbstractClientExecution request, final ClientQueryParams queryParams) {
        // Only ClientQueryExecution requests carry a query; other kinds are audited with their
        // params alone.
        ClientQuery query = request instanceof ClientQueryExecution ? ((ClientQueryExecution)request).getQuery() : null;

        auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
            public void execute() throws Exception {

                // The event is created inside the audit context callback and stays open, with
                // params and query attached as JSON properties.
                AuditEvent auditEvent = auditContext.createAuditEvent(AuditEventType.QUERY_EXECUTING.toString());
                if (queryParams != null) {
                    auditContext.addPropertyToAuditEvent("queryParams", AuditHelper.convertObjectToJSON(queryParams), auditEvent);
                }
                if(query != null) {
                    auditContext.addPropertyToAuditEvent("clientQuery", AuditHelper.convertObjectToJSON(query), auditEvent);
                }
            }
        });
    }

    private void closeAuditEvent() {
        // Looks up the open event of the query-executing type and closes it.
        auditContext.doInAuditContext(AuditEventType.QUERY_EXECUTING.toString(), new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                auditContext.closeAuditEvent(auditEvent);
            }
        });
    }

    private void checkMandatoryParameters(AbstractClientExecution clientExecution) throws ErrorDescriptorException {
        if (clientExecution == null) {
            throw new MandatoryParameterNotFoundException("body");
        }
    }

    private <Client extends AbstractClientExecution, Server extends AbstractExecution>
        Server convertToServer(Client clientExecution) {

        // The converter is found by the request's runtime class name, so each execution kind needs
        // a registered converter; the generic cast is unchecked.
        ToServerConverter<Client, Server, ToServerConversionOptions> converter = (ToServerConverter<Client, Server, ToServerConversionOptions>) queryExecutionConverterProvider.getToServerConverter(clientExecution.getClass().getName());
        return converter.toServer(clientExecution, ToServerConversionOptions.getDefault());
    }

    private <Client extends AbstractClientExecution, Server extends AbstractExecution>
        Client convertToClient(Server execution) throws Exception {

        ToClientConverter<Server, Client, ToClientConversionOptions> converter  = (ToClientConverter<Server, Client, ToClientConversionOptions>) queryExecutionConverterProvider.getToClientConverter(execution.getClass().getName());

        // Converts in memory with the execution's time zone, so dates in the descriptor use the
        // same zone as the Timezone header.
        ToClientConversionOptions options = ToClientConversionOptions.getDefault().setInMemoryResource(true).setTimeZone(execution.getTimeZone());
        Client result = converter.toClient(execution, options);
        // Runs after conversion so the status object matches the server exception state.
        updateExecutionStatusObjectWithErrorDescriptor(result.getStatus(), execution.getException());
        return result;
    }

    private void updateExecutionStatusObjectWithErrorDescriptor(ExecutionStatusObject executionStatusObject, Exception serverException) throws Exception {
        ErrorDescriptor baseErrorDescriptor = null;
        // Any status other than failed sets the descriptor to null, so no descriptor left by the
        // converter remains.
        if(executionStatusObject.getValue().equals(ExecutionStatus.failed)) {
            baseErrorDescriptor = buildExecutionErrorDescriptor(serverException);
        }

        executionStatusObject.setErrorDescriptor(baseErrorDescriptor);
    }

    /**
     * Builds base Error Descriptor for Execution. processing cases when Response entity has different type.
     * @return ErrorDescriptor
     */
    ErrorDescriptor buildExecutionErrorDescriptor(Exception ex) throws Exception {
        // The exception goes through the same mapper used for HTTP errors, and its entity is
        // unpacked into details under the fixed top-level code.
        Response relatedResponse = findRelatedErrorResponse(ex);
        ErrorDescriptor baseErrorDescriptor = new ErrorDescriptor().setErrorCode(QUERY_EXECUTION_ERROR_CODE).setMessage(QUERY_EXECUTION_ERROR_MESSAGE);
        List<ErrorDescriptor> details = new ArrayList<ErrorDescriptor>();
        Object entity = relatedResponse.getEntity();
        // Three entity shapes are handled: a single descriptor, a GenericEntity wrapping a
        // collection, or a bare collection; anything else leaves details empty.
        if(entity instanceof ErrorDescriptor) {
            details.add((ErrorDescriptor) entity);
        } else if (entity instanceof GenericEntity) {
            Object genericEntity = ((GenericEntity)entity).getEntity();
            if(isObjOfCollectionOfErrorDescriptors(genericEntity)) {
                details.addAll((Collection<ErrorDescriptor>) genericEntity);
            }
        } else if(isObjOfCollectionOfErrorDescriptors(entity)) {
            details.addAll((Collection<ErrorDescriptor>) entity);
        }

        // Details are set only when at least one was found; otherwise the field is left untouched
        // rather than given an empty list.
        if( org.apache.commons.collections.CollectionUtils.isNotEmpty(details)) {
            baseErrorDescriptor.setDetails(details);
        }

        return baseErrorDescriptor;
    }

    private boolean isObjOfCollectionOfErrorDescriptors(Object obj) {
        // Only the first element is checked, and an empty collection yields false.
        return obj instanceof Collection
                && ((Collection)obj).size() > 0
                && ((Collection)obj).iterator().next() instanceof ErrorDescriptor;
    }
}
