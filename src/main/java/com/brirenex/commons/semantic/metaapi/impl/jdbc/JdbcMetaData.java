package com.brirenex.commons.semantic.metaapi.impl.jdbc;

import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaLevel;

import java.util.List;

/**
 * JDBC form of MetaData, adding only a way to limit which tables the PK/FK relations are built
 * from.
 */
public interface JdbcMetaData extends MetaData {

	/**
	 * Set the Scope of the relations.  ie, set the tables to figure out PK/FK relationships.
	 * @param tables
	 */
	public void setRelationsScope(List<MetaLevel> tables);
	
}
