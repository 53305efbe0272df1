/*
 * Chooses and builds the dataset generator for a query result, according to the requested client
 * result class. Each call converts the engine paging parameters to their client form and pairs the
 * matching pager mode of the result with a formatter for the client time zone. Flat and
 * multi-level generators receive an ISO format factory wrapped in a CacheableFormatFactory created
 * per call. Any other class gets a multi-axis generator with a categorization formatter.
 */
package com.brirenex.ji.remote.converter.dataset;

import com.brirenex.commons.dimengine.formatting.CacheableFormatFactory;
import com.brirenex.commons.dimengine.formatting.CategorizationFormatFactory;
import com.brirenex.commons.dimengine.formatting.FormatFactory;
import com.brirenex.commons.dimengine.formatting.IsoFormatFactory;
import com.brirenex.jasperserver.api.common.timezone.ClientTimezoneFormattingRulesResolver;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.dto.executions.ClientFlatQueryResultData;
import com.brirenex.jasperserver.dto.executions.ClientMultiLevelQueryResultData;
import com.brirenex.jasperserver.dto.executions.ClientQueryParams;
import com.brirenex.jasperserver.dto.executions.ClientQueryResultData;
import com.brirenex.ji.adhoc_engine.execution.AppQueryResult;
import com.brirenex.ji.adhoc_engine.execution.AppQueryResult.ResultMode;
import com.brirenex.ji.adhoc_engine.execution.request.QueryParams;
import com.brirenex.ji.remote.converter.QueryParamsConverter;

import java.util.TimeZone;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class DatasetGeneratorFactory {
    @Resource
    private QueryParamsConverter queryParamsConverter;
    @Resource
    private CategorizationFormatFactory categorizationFormatFactory;
    @Resource
    private ClientTimezoneFormattingRulesResolver clientTimezoneFormattingRulesResolver;

    public DatasetGenerator getGenerator(AppQueryResult result, QueryParams queryParams,
                                         Class<? extends ClientQueryResultData> queryExecResultData) {
        // Passes a null client time zone on to the formatters.
        return getGenerator(result, queryParams, queryExecResultData, null);
    }
    public DatasetGenerator getGenerator(AppQueryResult result, QueryParams queryParams,
                                         Class<? extends ClientQueryResultData> queryExecResultData,TimeZone clientTZ) {
        // A null queryParams still gives a non-null ClientQueryParams, because toClient returns an
        // empty object for null.
        ClientQueryParams clientQueryParams = queryParamsConverter.toClient(queryParams, ToClientConversionOptions.getDefault());
        FormatFactory cacheableFormatFactory = new CacheableFormatFactory(
                new IsoFormatFactory(clientTimezoneFormattingRulesResolver, clientTZ, true));
        // The match is by class identity, so a subclass of the flat or multi-level type falls
        // through to the multi-axis branch.
        if(queryExecResultData == ClientFlatQueryResultData.class){
            return new FlatDatasetGenerator(result.getPager(ResultMode.FLAT), clientQueryParams, cacheableFormatFactory);
        } else if(queryExecResultData == ClientMultiLevelQueryResultData.class) {
            return new MultiLevelDatasetGenerator(result.getPager(ResultMode.MULTI_LEVEL), clientQueryParams, cacheableFormatFactory);
        } else{
            return new MultiAxisDatasetGenerator(result.getPager(ResultMode.MULTI_AXIS), clientQueryParams,
                    categorizationFormatFactory.getIsoCategorizationFormatter(clientTZ));
        }
    }
}
