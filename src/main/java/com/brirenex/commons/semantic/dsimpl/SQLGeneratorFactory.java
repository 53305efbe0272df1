/*
 * Supplies a SQLGenerator suited to a JDBC connection, optionally given a time zone.
 */
package com.brirenex.commons.semantic.dsimpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.TimeZone;

public interface SQLGeneratorFactory {
	public SQLGenerator getGenerator(Connection conn)
		throws SQLException;
	
	public SQLGenerator getGenerator(Connection conn, TimeZone tz)
		throws SQLException;
	
}
