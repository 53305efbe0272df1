/*
 * Converts query paging parameters, the offset and page size arrays, between the client object and
 * the engine's request object, in both directions. Each direction copies the two arrays with
 * Arrays.copyOf, so the result never shares an array instance with its source. A field is left
 * unset when the source field is null. The two directions treat null input differently: toServer
 * returns null, while toClient returns an empty client object.
 */
package com.brirenex.ji.remote.converter;

import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.dto.executions.ClientQueryParams;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConverter;
import com.brirenex.ji.adhoc_engine.execution.request.QueryParams;

import java.util.Arrays;

import org.springframework.stereotype.Service;

@Service
public class QueryParamsConverter implements
        ToServerConverter<ClientQueryParams, QueryParams, ToServerConversionOptions>,
        ToClientConverter<QueryParams, ClientQueryParams, ToClientConversionOptions> {
    @Override
    public QueryParams toServer(ClientQueryParams clientObject, ToServerConversionOptions options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        // Delegates to the three-argument overload, which builds and returns the result.
        return toServer(clientObject, new QueryParams(), options);
    }

    @Override
    public QueryParams toServer(ClientQueryParams clientObject, QueryParams resultToUpdate, ToServerConversionOptions options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        // Stays null when clientObject is null, so a null client object converts to null rather
        // than to an empty QueryParams.
        QueryParams queryParams = null;
        if (clientObject != null) {
            queryParams = new QueryParams();
            if (clientObject.getOffset() != null) {
                // The copy keeps later changes to the client array from reaching the server
                // object; an offset of {20, 0}, for example, becomes an equal but separate array.
                queryParams.setOffset(Arrays.copyOf(clientObject.getOffset(), clientObject.getOffset().length));
            }
            if (clientObject.getPageSize() != null) {
                queryParams.setPageSize(Arrays.copyOf(clientObject.getPageSize(), clientObject.getPageSize().length));
            }
        }
        return queryParams;
    }

    @Override
    public String getServerResourceType() {
        return null;
    }

    @Override
    public ClientQueryParams toClient(QueryParams serverObject, ToClientConversionOptions options) {
        // Created before the null check, so a null serverObject yields an empty ClientQueryParams
        // with both arrays unset.
        ClientQueryParams clientQueryParams = new ClientQueryParams();
        if (serverObject != null) {
            if (serverObject.getOffset() != null) {
                clientQueryParams.setOffset(Arrays.copyOf(serverObject.getOffset(), serverObject.getOffset().length));
            }
            if (serverObject.getPageSize() != null) {
                clientQueryParams.setPageSize(Arrays.copyOf(serverObject.getPageSize(), serverObject.getPageSize().length));
            }
        }
        return clientQueryParams;
    }

    @Override
    public String getClientResourceType() {
        return null;
    }
}
