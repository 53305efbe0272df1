/*
 * Holds a metadata tree together with the factory and repository data source it was built from, so
 * lazily loaded parts can call back into that factory later. setRelationsScope asks the factory to
 * work out primary and foreign key relationships among the given tables, then stores the result in
 * this tree.
 */
package com.brirenex.commons.semantic.metaapi.impl.jdbc;

import com.brirenex.commons.semantic.metaapi.MetaDataException;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JDBC Implementation of metaData
 * 
 */
public class JdbcMetaDataImpl extends MetaDataImpl implements JdbcMetaData {

	protected BaseJdbcMetaDataFactoryImpl metaDataFactory;
	protected DataSource dataSource;
	
	protected static final Log log = LogFactory.getLog(JdbcMetaDataImpl.class);
	
	public JdbcMetaDataImpl(BaseJdbcMetaDataFactoryImpl metaDataFactory, DataSource dataSource) {
		this.metaDataFactory = metaDataFactory;
		this.dataSource = dataSource;
	}
	
	public BaseJdbcMetaDataFactoryImpl getMetaDataFactory() {
		return metaDataFactory;
	}

	public DataSource getDataSource() {
		return dataSource;
	}


	public void setRelationsScope(List<MetaLevel> tables) {

		try {
			// If building the relations throws MetaDataException, the error is only logged at info
			// level and setRelations is skipped. Any relations set earlier stay in place, and the
			// caller is not told.
			setRelations(metaDataFactory.buildRelations(tables, this));
		} catch (MetaDataException mde) {
			log.info("caught MetaDataException trying to setRelations, ignoring");
			log.info(mde);
		}
	}
	
}
