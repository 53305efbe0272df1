package com.brirenex.commons.semantic.metaapi.impl.jdbc;

import com.brirenex.commons.semantic.metaapi.MetaLazyLevel;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;

import java.util.List;

/**
 * Lazy implementation of MetaTable.  Lazy meaning we dont have to load all 
 * the columns, but can load them later.  This is done to conserve memory in
 * cases where the user dont always want the whole table structure.
 * 
 */
public class JdbcMetaTableImpl extends MetaLevelImpl implements
		MetaLazyLevel {


    private JdbcMetaDataImpl metaData;
    private boolean isLoaded = false;
	
    public JdbcMetaTableImpl(JdbcMetaDataImpl metaData) {
    	this.metaData = metaData;
    }
    
    
	@Override
	public List getSubLevels() {
		// A table has no sub-levels here, so this always returns null, never an empty list.
		return null;
	}

	@Override
	public void setSubLevels(List subLevels) {
		// Null or an empty list is accepted as a no-op; only a non-empty list is rejected.
		if ((subLevels != null) && (!subLevels.isEmpty())) {
			throw new IllegalArgumentException("JdbcMetaTableImpl does not support subLevels");
		}
	}
	
	
	public JdbcMetaDataImpl getMetaData() {
		return metaData;
	}

	public void setMetaData(JdbcMetaDataImpl metaData) {
		this.metaData = metaData;
	}

	@Override
	public boolean isLoaded() {
		return isLoaded;
	}

	@Override
	public void load() {
		// Columns are filled at most once. The flag is set only after fillMetaTable returns, so if
		// it throws, the table stays unloaded and the next load() tries again.
		if (!isLoaded) {
			metaData.getMetaDataFactory().fillMetaTable(this);
			isLoaded = true;
		}
		
	}

}
