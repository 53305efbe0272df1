package com.brirenex.commons.semantic.tree;

import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.JdbcMetaTableImpl;

import java.util.List;

/**
 * Metadata filter that never hides a JDBC table that is not yet loaded and not in the used list.
 */
public class JdbcMetaEntityFilter extends MetaEntityFilter {

	public JdbcMetaEntityFilter(List<String> usedMetaEntityIdList) {
		super(usedMetaEntityIdList);
	}
	
	@Override
	protected boolean isLevelItemsAndSubLevelsFiltered(MetaLevel level){
		if (level instanceof JdbcMetaTableImpl) {
			// for not loaded jdbc tables we should always display them in the filter
			// so check is it loaded or have any filter items, if not - show it to the user
			JdbcMetaTableImpl table = (JdbcMetaTableImpl) level;
			if (!table.isLoaded() && !super.isEntityPresentedInFilteredList(table)) {
				return false;
			}
		}
		// Loaded tables and other levels use the base filter rule.
		return super.isLevelItemsAndSubLevelsFiltered(level);
	}
}
