/*
 * Picks a SQL generator by the connection's database product name, falling back to the entry under
 * "default", and returns a clone of it carrying the connection's dialect.
 */
package com.brirenex.commons.semantic.dsimpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class SQLGeneratorFactoryImpl implements SQLGeneratorFactory {
	private final static Object DEFAULT = "default";
	
	private Map<String, SQLGenerator> generatorMap;

	public Map<String, SQLGenerator> getGeneratorMap() {
		return generatorMap;
	}

	@SuppressWarnings("unchecked")
	public void setGeneratorMap(Map<String, SQLGenerator> generatorMap) {
		// Keys are lower-cased on copy to match the lower-cased product name in getGenerator, e.g.
		// a key "MySQL" serves the product name "MySQL"; keys that differ only in case overwrite
		// each other.
		this.generatorMap = new HashMap<String, SQLGenerator>();
		for(Map.Entry<String, SQLGenerator> e: generatorMap.entrySet()){
			this.generatorMap.put(e.getKey().toLowerCase(), e.getValue());
		}
	}
	
	public SQLGenerator getGenerator(Connection conn)
		throws SQLException
	{
		Dialect dialect = new Dialect(conn);
		SQLGenerator gen = generatorMap.get(dialect.getProductName().toLowerCase());
		if (gen == null){
			gen = generatorMap.get(DEFAULT);
		}
		if (gen == null){
			throw new IllegalArgumentException("no default SQLGenerator");
		}
		gen = (SQLGenerator)gen.clone();
		gen.setSqlDialect(dialect);
		return gen;
	}

	public SQLGenerator getGenerator(Connection conn, TimeZone tz)
			throws SQLException {
		return getGenerator(conn);
	}
	 

	
}
