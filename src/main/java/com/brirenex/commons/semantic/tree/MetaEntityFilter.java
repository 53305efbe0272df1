package com.brirenex.commons.semantic.tree;

import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;

import java.util.Iterator;
import java.util.List;

/**
 * This filter implementation filters out MetaItems whose ids exist
 * in usedMetaEntityIdList. A level is filtered out when all of its supported
 * items and all of its sublevels are filtered out.
 * 
 */
public class MetaEntityFilter implements NodeFilter<MetaEntity>{
	
	private List<String> usedMetaEntityIdList;
	
	public MetaEntityFilter(List<String> usedMetaEntityIdList) {
		this.usedMetaEntityIdList = usedMetaEntityIdList;
	}
	
	/**
	 * With no id list or no entity, nothing is filtered. Any entity that is not a MetaItem is
	 * treated as a MetaLevel.
	 */
	public boolean isFiltered(MetaEntity entity) {
		if( usedMetaEntityIdList == null || entity == null){
			//without an id list nothing is filtered
			return false;
		}
		if(entity instanceof MetaItem){
			return usedMetaEntityIdList.contains(entity.getId());
		}
		else{
			// in case of levels we need to check all its items and sublevels 
			return isLevelItemsAndSubLevelsFiltered((MetaLevel)entity);
		}
	}
	
	/**
	 * A level counts as filtered only when every supported item is in the list and every sublevel
	 * is filtered too. A level with no items and no sublevels therefore counts as filtered.
	 * Unsupported items are ignored, just as the tree builder never shows them.
	 */
	protected boolean isLevelItemsAndSubLevelsFiltered(MetaLevel entity) {
		
		List items = entity.getItems();
		Iterator iter;
		if (items != null) {
			for (iter = items.iterator(); iter.hasNext();) {
				MetaItem item  = (MetaItem)iter.next();	
				if (!usedMetaEntityIdList.contains(item.getId()) && !ObjectType.NOT_SUPPORTED.equals(item.getType())) {
					return false;
				} 
			}
		}
		List subLevels = entity.getSubLevels();
		if (subLevels != null) {
			for (iter = subLevels.iterator(); iter.hasNext();) {
				MetaLevel subLevel  = (MetaLevel)iter.next();
				if (!isLevelItemsAndSubLevelsFiltered(subLevel)){
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Checks if entity exists in used entity id list.
	 */	
	public boolean isEntityPresentedInFilteredList(MetaEntity entity){
		// Unlike isFiltered, this needs a non-null id list.
		return usedMetaEntityIdList.contains(entity.getId());
	}
}
