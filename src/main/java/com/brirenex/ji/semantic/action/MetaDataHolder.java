package com.brirenex.ji.semantic.action;

import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.tree.MetaDataTreeDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds one MetaData per PresentationDataSource. Lookup by object uses the map's keys, while
 * lookup by id scans the entries.
 */
public class MetaDataHolder {

	// Presentation datasources as keys, mapped to their MetaData
	private Map dsMap = new HashMap();

	public void addMetaData(PresentationDataSource ds, MetaData md) {
		this.dsMap.put(ds, md);
	}

	/**
	 * Linear scan that returns the first datasource whose id matches, or null. id must be
	 * non-null.
	 */
	public PresentationDataSource getDatasourceById(String id) {
		for (Iterator iter = dsMap.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry entry = (Map.Entry)iter.next();
			PresentationDataSource ds = (PresentationDataSource)entry.getKey();
			if (id.equals( ds.getId() ))
				return ds;
		}
		return null;
	}

	public MetaData getMetaDataByDatasourceId(String id) {
		for (Iterator iter = dsMap.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry entry = (Map.Entry)iter.next();
			PresentationDataSource ds = (PresentationDataSource)entry.getKey();
			if (id.equals( ds.getId() ))
				return (MetaData)entry.getValue();
		}
		return null;
	}

	public boolean isLoaded(PresentationDataSource ds) {
		return dsMap.containsKey(ds);
	}

	public void removeDatasource(PresentationDataSource ds) {
		this.dsMap.remove(ds);
	}

	/**
	 * Stops right after removing, since continuing to iterate after changing the map directly
	 * would throw ConcurrentModificationException. Only the first datasource with a matching id is
	 * removed.
	 */
	public void removeDatasource(String id) {
		for (Iterator iter = dsMap.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry entry = (Map.Entry)iter.next();
			PresentationDataSource ds = (PresentationDataSource)entry.getKey();
			if (id.equals( ds.getId() )) {
				this.dsMap.remove(ds);
				break;
			}
		}
	}

	public void clear() {
		this.dsMap.clear();
	}

	/**
	 * Get the MetaDataTreeDataProvider containing loaded MetaData formed as a tree.
	 * In case when there are more than 1 datasource loaded the tree will be built having Datasources as branches and
	 * MetaData elements as children of the datasources. Otherwise the only MetaData would be an root of the tree.
	 *
	 * @return MetaDataTreeDataProvider with loaded MetaData
	 */
	public MetaDataTreeDataProvider getTreeDataProvider() {
		MetaDataImpl metaData = null;
		MetaLevelImpl rootLevel = new MetaLevelImpl();
		rootLevel.setSubLevels(new ArrayList());
		metaData = new MetaDataImpl();
		metaData.setRootLevel(rootLevel);

		for (Iterator iter = dsMap.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry entry = (Map.Entry)iter.next();
			PresentationDataSource pds = (PresentationDataSource)entry.getKey();
			MetaDataImpl md = (MetaDataImpl)entry.getValue();
			// With exactly one datasource, its own MetaData replaces the synthetic root, so the
			// datasource level is skipped. With none, an empty root is returned. Datasource
			// branches follow HashMap order.
			if (dsMap.size() > 1) {
				MetaLevelImpl dsLevel = new MetaLevelImpl();
				dsLevel.setId( pds.getId() );
				dsLevel.setLabel( pds.getDesignId() );
				dsLevel.setParentLevel(rootLevel);
				dsLevel.setSubLevels( md.getRootLevel().getSubLevels() );
				rootLevel.getSubLevels().add(dsLevel);
			} else
				metaData = md;
		}
		return new MetaDataTreeDataProvider(metaData, null);
	}

}
