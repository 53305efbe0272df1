package com.brirenex.ji.jaxrs.query;

import com.brirenex.jasperserver.dto.executions.AbstractClientExecution;
import com.brirenex.jasperserver.dto.executions.ClientFlatQueryResultData;
import com.brirenex.jasperserver.dto.executions.ClientMultiAxisQueryExecution;
import com.brirenex.jasperserver.dto.executions.ClientMultiAxisQueryResultData;
import com.brirenex.jasperserver.dto.executions.ClientMultiLevelQueryExecution;
import com.brirenex.jasperserver.dto.executions.ClientMultiLevelQueryResultData;
import com.brirenex.jasperserver.dto.executions.ClientProvidedQueryExecution;
import com.brirenex.jasperserver.dto.executions.ClientQueryResultData;
import com.brirenex.ji.adhoc_engine.execution.request.AbstractExecution;
import com.brirenex.ji.adhoc_engine.execution.request.QueryExecution;
import com.brirenex.ji.adhoc_engine.query.AppQuery;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.springframework.stereotype.Component;

/**
 * Picks what a query execution answers with, from the Accept header: result data of one of the
 * three shapes, or the description of the execution itself. Flat data can be made from flat and
 * multi-level queries, multi-level data from multi-level queries, multi-axis data from multi-axis
 * queries. A wildcard or plain JSON asks for the natural shape of the query.
 */
@Component("queryResultDataTypeResolver")
public class QueryResultDataTypeResolver {
    public static final MediaType FLAT_DATA = MediaType.valueOf("application/flatData+json");
    public static final MediaType MULTI_LEVEL_DATA = MediaType.valueOf("application/multiLevelData+json");
    public static final MediaType MULTI_AXIS_DATA = MediaType.valueOf("application/multiAxisData+json");

    public static final MediaType PROVIDED_QUERY_EXECUTION = MediaType.valueOf("application/execution.providedQuery+json");
    public static final MediaType MULTI_LEVEL_QUERY_EXECUTION = MediaType.valueOf("application/execution.multiLevelQuery+json");
    public static final MediaType MULTI_AXIS_QUERY_EXECUTION = MediaType.valueOf("application/execution.multiAxisQuery+json");

    /**
     * The result data class for a data media type; parameters such as charset are ignored. Null
     * for any other media type.
     */
    public static Class<? extends ClientQueryResultData> getResultDataType(MediaType mediaType) {
        if (mediaType == null) {
            return null;
        }
        if (sameType(mediaType, FLAT_DATA)) {
            return ClientFlatQueryResultData.class;
        }
        if (sameType(mediaType, MULTI_LEVEL_DATA)) {
            return ClientMultiLevelQueryResultData.class;
        }
        if (sameType(mediaType, MULTI_AXIS_DATA)) {
            return ClientMultiAxisQueryResultData.class;
        }
        return null;
    }

    /**
     * The media type a client execution is described with; plain JSON for other classes.
     */
    public MediaType getExecutionMediaType(AbstractClientExecution execution) {
        if (execution instanceof ClientProvidedQueryExecution) {
            return PROVIDED_QUERY_EXECUTION;
        }
        if (execution instanceof ClientMultiAxisQueryExecution) {
            return MULTI_AXIS_QUERY_EXECUTION;
        }
        if (execution instanceof ClientMultiLevelQueryExecution) {
            return MULTI_LEVEL_QUERY_EXECUTION;
        }
        return MediaType.APPLICATION_JSON_TYPE;
    }

    /**
     * The first acceptable data media type the execution can give, in the client's order; null
     * when there is none.
     */
    public MediaType getActualMediaType(AbstractExecution execution, List<MediaType> acceptableMediaTypes) {
        AppQuery.QueryType queryType = getQueryType(execution);
        for (MediaType acceptable : acceptableMediaTypes) {
            MediaType dataType = resolveDataMediaType(acceptable, queryType);
            if (dataType != null) {
                return dataType;
            }
        }
        return null;
    }

    /**
     * The media type to answer a new execution with and the class of the entity: the client
     * execution class when the client asks for the execution's own media type, else a result data
     * class. Null when nothing acceptable fits. A provided query shows its type only once it has
     * run, so for it a wildcard or plain JSON gives the execution description.
     */
    public Map.Entry<MediaType, Class<?>> getActualMediaTypeWithResponseClazz(AbstractExecution execution,
            AbstractClientExecution request, List<MediaType> acceptableMediaTypes) {
        MediaType executionMediaType = getExecutionMediaType(request);
        AppQuery.QueryType queryType = getQueryType(execution);
        for (MediaType acceptable : acceptableMediaTypes) {
            if (sameType(acceptable, executionMediaType)
                    || (queryType == null && isWildcardOrJson(acceptable))) {
                return entry(executionMediaType, request.getClass());
            }
            MediaType dataType = resolveDataMediaType(acceptable, queryType);
            if (dataType != null) {
                return entry(dataType, getResultDataType(dataType));
            }
        }
        return null;
    }

    /**
     * The data media type an acceptable media type stands for, if the query type allows it. An
     * unknown query type allows every data media type, but has no natural one.
     */
    private MediaType resolveDataMediaType(MediaType acceptable, AppQuery.QueryType queryType) {
        if (isWildcardOrJson(acceptable)) {
            return getNaturalDataMediaType(queryType);
        }
        for (MediaType dataType : new MediaType[] {FLAT_DATA, MULTI_LEVEL_DATA, MULTI_AXIS_DATA}) {
            if (sameType(acceptable, dataType) && (queryType == null || supports(queryType, dataType))) {
                return dataType;
            }
        }
        return null;
    }

    private boolean supports(AppQuery.QueryType queryType, MediaType dataType) {
        switch (queryType) {
            case FLAT_QUERY:
                return dataType == FLAT_DATA;
            case MULTI_LEVEL_QUERY:
                return dataType == FLAT_DATA || dataType == MULTI_LEVEL_DATA;
            case MULTI_AXIS_QUERY:
                return dataType == MULTI_AXIS_DATA;
            default:
                return false;
        }
    }

    private MediaType getNaturalDataMediaType(AppQuery.QueryType queryType) {
        if (queryType == null) {
            return null;
        }
        switch (queryType) {
            case FLAT_QUERY:
                return FLAT_DATA;
            case MULTI_LEVEL_QUERY:
                return MULTI_LEVEL_DATA;
            case MULTI_AXIS_QUERY:
                return MULTI_AXIS_DATA;
            default:
                return null;
        }
    }

    /**
     * The type of the query of the execution: from the query itself, or for a provided query from
     * its result once it has run. Null while unknown.
     */
    private AppQuery.QueryType getQueryType(AbstractExecution execution) {
        if (execution instanceof QueryExecution && ((QueryExecution) execution).getAppQuery() != null) {
            return ((QueryExecution) execution).getAppQuery().getType();
        }
        if (execution != null && execution.getResult() != null && execution.getResult().getLinkedQuery() != null) {
            return execution.getResult().getLinkedQuery().getType();
        }
        return null;
    }

    private static boolean isWildcardOrJson(MediaType mediaType) {
        return mediaType.isWildcardType()
                || (MediaType.APPLICATION_JSON_TYPE.getType().equalsIgnoreCase(mediaType.getType())
                    && (mediaType.isWildcardSubtype() || sameType(mediaType, MediaType.APPLICATION_JSON_TYPE)));
    }

    private static boolean sameType(MediaType one, MediaType other) {
        return one.getType().equalsIgnoreCase(other.getType()) && one.getSubtype().equalsIgnoreCase(other.getSubtype());
    }

    private static Map.Entry<MediaType, Class<?>> entry(MediaType mediaType, Class<?> clazz) {
        return new AbstractMap.SimpleImmutableEntry<MediaType, Class<?>>(mediaType, clazz);
    }
}
