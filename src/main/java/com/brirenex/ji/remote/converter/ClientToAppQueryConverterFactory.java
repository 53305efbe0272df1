package com.brirenex.ji.remote.converter;

import com.brirenex.jasperserver.dto.adhoc.query.ClientQuery;
import com.brirenex.ji.adhoc_engine.converter.ToAppQueryConverter;
import com.brirenex.ji.adhoc_engine.query.AppQuery;

/**
 * 
 * Creates adapters to convert client {@link ClientQuery} to application
 * {@link AppQuery}
 * 
 */
public interface ClientToAppQueryConverterFactory<T extends AppQuery> {
	/**
	 * query is the client query's simple class name, as QueryExecutionRequestConverter passes it.
	 */
	public ToAppQueryConverter<ClientQuery, T> getConverter(String query);
}
