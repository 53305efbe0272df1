package com.brirenex.commons.semantic;

import java.util.Map;

/**
 * A data source of a domain schema: its id and the database schemas it uses, by the names the
 * domain knows them ("defaultSchema" naming the one used when none is given).
 */
public interface DataSourceElement {

	public String getId();

	public Map<String, String> getSchemaMap();
}
