/*
 * Builds a table name by prefixing the source name with a non-empty schema name, e.g. "orders" and
 * "sales" give "sales.orders"; otherwise the source name is returned unchanged.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import org.springframework.stereotype.Service;

@Service("namesBuilder")
public class LegacySchemaNamesBuilder {

	public String buildTableName(String clientSourceName, String schemaName) {
		String result = clientSourceName;
		if (clientSourceName != null && schemaName != null && !schemaName.isEmpty()) {
			result = schemaName + "." + clientSourceName;
		}
		return result;
	}
}
