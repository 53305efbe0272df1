/*
 * Chooses a DBServerConfig for a JDBC connection by matching the database product name, then hands
 * out a copy of that config's SQL generator fitted with a Dialect for the connection. Configs
 * registered through setServerTypes get a back-reference to this factory so their property lookups
 * can fall back to the default config. The timestamp-filter flag comes from the shared
 * ConfigurationObject, which must be set before a generator is requested.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.semantic.ConfigurationObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class DBServerConfigFactory implements SQLGeneratorFactory {
	private DBServerConfig defaultConfig;
	/**
	 * Searched in list order, so the first config whose name matches wins.
	 */
	private List<DBServerConfig> serverTypes;
	private ConfigurationObject configuration;
	public DBServerConfigFactory() {
	}
	public void setDefaultConfig(DBServerConfig defaultConfig) {
		this.defaultConfig = defaultConfig;
	}
	public DBServerConfig getDefaultConfig() throws SQLException {
		return defaultConfig;
	}
	public List<DBServerConfig> getServerTypes() {
		return serverTypes;
	}
	/**
	 * Copies the given list and points each config back at this factory; a null list throws
	 * NullPointerException.
	 */
	public void setServerTypes(List<DBServerConfig> serverTypes) {
		this.serverTypes = new ArrayList<DBServerConfig>();
		for(DBServerConfig serverType : serverTypes) {
			serverType.setFactory(this);
			this.serverTypes.add(serverType);
		}
	}
	public boolean isIgnoreTimeInTimestampFilter() {
		return configuration.isIgnoreTimeInTimestampFilter();
	}
	public void setConfiguration(ConfigurationObject configuration) {
		this.configuration = configuration;
	}
	/**
	 * The generator is cloned so the per-connection dialect is set on the copy and never on the
	 * prototype shared by every caller of this config.
	 */
	public SQLGenerator getGenerator(Connection conn) throws SQLException {
		SQLGenerator gen = getConfig(conn).getSqlGenerator();
		gen = (SQLGenerator) gen.clone();
		Dialect dialect = new Dialect(conn);
		dialect.setIgnoreTimeInTimestampFilter(isIgnoreTimeInTimestampFilter());
		gen.setSqlDialect(dialect);
		return gen;
	}
	/**
	 * Same as the one-argument form, except the Dialect is built with the given time zone.
	 */
	public SQLGenerator getGenerator(Connection conn, TimeZone tz) throws SQLException {
		SQLGenerator gen = getConfig(conn).getSqlGenerator();
		gen = (SQLGenerator) gen.clone();
			Dialect dialect = new Dialect(conn, tz);
			dialect.setIgnoreTimeInTimestampFilter(isIgnoreTimeInTimestampFilter());
			gen.setSqlDialect(dialect);
		return gen;
	}
	/**
	 * Case-insensitive substring match: a driver reporting "Microsoft SQL Server" matches a config
	 * named "sql server". With no match, the default config is returned, which may be null.
	 */
	public DBServerConfig getConfig(Connection conn) throws SQLException {
		Dialect dialect = new Dialect(conn);
		String productName = dialect.getProductName().toLowerCase();
		for(DBServerConfig config : serverTypes) {
			if(productName.indexOf(config.getProductName().toLowerCase()) >= 0) {
				return config;
			}
		}
		return getDefaultConfig();
	}

}
