/*
 * Builds a MetaData tree from a semantic layer schema. The schema's presentation item groups
 * become nested levels, and its items become leaf entries carrying a resource id, a Java type and
 * optional display hints. getMetaData gets the schema and message bundles from the data source
 * service the engine creates and resolves labels through a SchemaLabelResolver. It then hands the
 * top-level lists to createMetaLevel, which recurses through nested groups. Every group level and
 * item is also registered in the MetaData entity map. The engine and repository services are set
 * through setters and must be present before getMetaData is called.
 */
package com.brirenex.commons.semantic.metaapi.impl.domain;

import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaLabelResolver;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataFactory;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.context.MessageSource;

public class DomainMetaDataFactoryImpl implements MetaDataFactory 
{
	public static final String JASPER_SOFT = "JasperSoft";
	public static final String VERSION = "1.0";	
	private EngineService engineService;
	private RepositoryService repository;
	
	/**
	 * Creates a MetaData object from a semantic layer DataSource
	 * 
	 * @param dataSource semantic layer data source
	 * @param properties properties of the MetaData
	 * @return MetaData 
	 */
	@Override
	public MetaData getMetaData(DataSource dataSource, Map properties) 
	{
		// The type check runs outside the try block, so this rejection is not rewrapped with the
		// URI message below.
		if(!(dataSource instanceof SemanticLayerDataSource))
		{
			throw new JSException(dataSource.getClass().getName() + " is not supported by " + this.getClass().getName());
		}
		
		//get the schema, label resolver		
		SemanticLayerDataSourceService sldss = null;
		// Any failure from here on, including exceptions raised while building the tree, is
		// rethrown as one JSException naming the data source URI.
		try {
			sldss = (SemanticLayerDataSourceService)this.engineService.createDataSourceService((ReportDataSource)dataSource);
			Schema schema = sldss.getSchema();
			MessageSource ms = sldss.getBundles();		
			SchemaLabelResolver labelResolver = new SchemaLabelResolver(ms, this.repository);		
			MetaDataImpl metaData = new MetaDataImpl();		
			List groups = schema.getPresentationObjectsHolder().getItemGroups();
			List items = schema.getPresentationObjectsHolder().getItems();
			MetaLevelImpl root = createMetaLevel(groups, items, labelResolver, schema, metaData);
			root.setId("root");
			metaData.setRootLevel(root);		
			return metaData;
		} catch (Exception ex) {
			throw new JSException("Cannot get MetaData for DataSource : " + dataSource.getURIString(), ex); 
		}
	}

	/**
	 * Builds one level depth-first: each child group is built completely by a recursive call
	 * before its id, label and parent are set and it is registered, so map registrations go
	 * deepest first. A null groups or items list yields an empty list rather than null. The
	 * returned level gets no id or parent here, because the caller sets them.
	 */
	public MetaLevelImpl createMetaLevel(List groups, List items, SchemaLabelResolver labelResolver, Schema schema, MetaDataImpl metaData) 
	{		
		MetaLevelImpl level = new MetaLevelImpl();		
		List subLevels = new ArrayList();	

		if( groups != null ) 
		{
			Iterator iter = groups.iterator();
			while( iter.hasNext() )
			{
				ItemGroup group = (ItemGroup)iter.next();
				MetaLevelImpl subLevel = createMetaLevel( group.getItemGroups(), group.getItems(), labelResolver, schema, metaData );
				subLevel.setId(group.getId());
				subLevel.setLabel(labelResolver.getPresentationObjectLabel(group));
				subLevel.addProperty("resourceId", group.getResourceId());
				subLevel.setParentLevel(level);
				subLevels.add(subLevel);
				metaData.addMetaEntityToMap(subLevel);
			}
		}
		
		level.setSubLevels( subLevels );
		List subItems = new ArrayList();
		if( items != null ) 
		{
			Iterator iter = items.iterator();
			while( iter.hasNext() )
			{
				Item item = (Item)iter.next();
				MetaItemImpl subItem = new MetaItemImpl();
				subItem.setId(item.getId());
				subItem.setLabel(labelResolver.getPresentationObjectLabel(item));
				subItem.addProperty("resourceId", item.getResourceId());
				subItem.setParentLevel(level);
				// The item's resourceId must resolve to a Field among the schema's resource
				// objects, and that field's type supplies JavaType.
				Field field = (Field)schema.getResourceObjectsHolder().getResourceObjectById(item.getResourceId());
				subItem.addProperty("JavaType", field.getType());
				// Optional attributes are added only when non-null and non-empty, so consumers see
				// a missing key rather than an empty string.
				if(item.getDimensionOrMeasure() != null && item.getDimensionOrMeasure().length() > 0)
				{
					subItem.addProperty("dimensionOrMeasure", item.getDimensionOrMeasure());
				}
				if(item.getDefaultMask() != null && item.getDefaultMask().length() > 0)
				{
					subItem.addProperty("defaultMask", item.getDefaultMask());
				}
				if(item.getDefaultAgg() != null && item.getDefaultAgg().length() > 0)
				{
					subItem.addProperty("defaultAggregationFunction", item.getDefaultAgg());
				}
				subItems.add(subItem);
				metaData.addMetaEntityToMap(subItem);
			}
		}
		
		level.setItems( subItems );
		return level;
	}
	public EngineService getEngineService() {
		return engineService;
	}

	public void setEngineService(EngineService engineService) {
		this.engineService = engineService;
	}

	public RepositoryService getRepository() {
		return repository;
	}

	public void setRepository(RepositoryService repository) {
		this.repository = repository;
	}

	@Override
	public Properties getDatasourceProperties(DataSource dataSource) {
		// This is the same support check as getMetaData, and accepted sources always report the
		// fixed vendor and version pair.
		if(!(dataSource instanceof SemanticLayerDataSource))
		{
			throw new JSException(dataSource.getClass().getName() + " is not supported by " + this.getClass().getName());
		}
		Properties props = new Properties();
		props.setProperty("DSVendor", JASPER_SOFT);
		props.setProperty("DSVersion", VERSION);		
		return props;
	}


}
