/*
 * Shared base for query-bearing execution requests. Toward the server, it gets data-source
 * metadata for the client query and hands the query to a converter chosen by the query's simple
 * class name, which produces the AppQuery. Toward the client, it asks a second factory for a
 * converter matching the server's AppQuery and stores the result on the client object. Subclasses
 * supply only the concrete execution objects, type names and validation groups.
 */
package com.brirenex.ji.remote.converter;

import com.google.common.base.Optional;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.dto.adhoc.query.ClientQuery;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.executions.ClientQueryExecution;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.ji.adhoc_engine.converter.ToAppQueryConverter;
import com.brirenex.ji.adhoc_engine.execution.request.QueryExecution;
import com.brirenex.ji.adhoc_engine.model.datasource.ImmutableDataSourceMetadata;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.remote.query.analyzer.DataSourceMetadataCollector;

import javax.annotation.Resource;
import javax.inject.Provider;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Converts client query execution request to server query execution request and
 * vice versa.
 */
public abstract class QueryExecutionRequestConverter<Client extends ClientQueryExecution, Server extends QueryExecution>
		extends BaseExecutionRequestConverter<Client, Server> {
		
	@Resource
	private ClientToAppQueryConverterFactory<AppQuery> clientToAppQueryConverterFactory;
	
	@Resource
	private AppQueryToClientQueryConverterFactory serverQueryToClientQueryConverterFactory;
	
	@Autowired
	private Provider<AppExpressionEvaluator> appExpressionEvaluatorPrototype;
	
	@Override
	protected void executionSpecificFieldsToServer(Client clientObject, Server resultToUpdate, ToServerConversionOptions options)
			throws IllegalParameterValueException, MandatoryParameterNotFoundException{
		// The whole client query is converted here. Any failure, such as missing metadata,
		// propagates out of the server conversion.
		resultToUpdate.setAppQuery(convertToAppQuery(clientObject.getQuery()));
	}

	@Override
	protected void executionSpecificFieldsToClient(Client client, Server serverObject, ToClientConversionOptions options) {
		// The same AppQuery is passed twice, first to choose a converter and then to be converted,
		// along with the caller's options.
		client.setQuery(serverQueryToClientQueryConverterFactory.getConverter(serverObject.getAppQuery()).toClient(serverObject.getAppQuery(), options));
	}

	@SuppressWarnings("unchecked")
	protected AppQuery convertToAppQuery(ClientQuery clientQuery) {	
		// An evaluator is obtained from the provider on every conversion and handed to a new
		// collector, so no collector is reused across requests.
		DataSourceMetadataCollector collector = createDataSourceMetadataCollector(appExpressionEvaluatorPrototype.get());
		Optional<ImmutableDataSourceMetadata> dataSource = collector.getMetadata(clientQuery);
		// Without metadata no converter is looked up. The request fails with an
		// ErrorDescriptorException carrying the code "datasource.metadata.missing".
		if (dataSource.isPresent()) {

			// Looked up by simple class name, for example "ClientMultiAxisQuery", the component
			// name of the multi-axis converter.
			ToAppQueryConverter<ClientQuery, AppQuery> converter =
					clientToAppQueryConverterFactory.getConverter(clientQuery.getClass().getSimpleName());
			// The converter receives metadata already confirmed present, which satisfies that
			// converter's non-null checks on its arguments.
			return converter.convert(clientQuery, dataSource.get());
		} else {
			throw new ErrorDescriptorException( new ErrorDescriptor()
					.setErrorCode("datasource.metadata.missing")
					.setMessage("DataSource metadata is missing")
			);
		}
	}

    /**
     * This is a protected factory method, so a subclass can override it to supply a different
     * collector for the given evaluator.
     */
    protected DataSourceMetadataCollector createDataSourceMetadataCollector(AppExpressionEvaluator evaluator){
        return new DataSourceMetadataCollector(evaluator);
    }

}
