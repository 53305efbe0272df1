/*
 * Supplies reports with a semantic layer schema loaded from the repository for one data source
 * definition. getSchema dereferences the schema file and parses its UTF-8 XML through the factory.
 * It then stamps item types and attaches a security resolver, the current authentication and the
 * JDBC data sources, and caches the result. closeConnection and setReportParameterValues both
 * reach the schema through getSchema, so either call can trigger the first load. The bundle
 * methods build a Spring message source whose class loader serves properties files from the
 * repository.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.PresentationObjects;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.expr.AuthenticationVariable;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryResourceClassLoader;
import com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryResourceKey;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.ji.semantic.action.LocaleHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SemanticLayerDataSourceService implements ReportDataSourceService, Serializable {
	private static final Log log = LogFactory.getLog(SemanticLayerDataSourceService.class);
	
	/**
	 * Cached parsed schema. It is null until getSchema succeeds, and it is reset to null when a
	 * step after parsing fails.
	 */
	private Schema schema;
	private SemanticLayerDataSource slds;
	private SemanticLayerFactory semanticLayerFactory;
	
	public SemanticLayerDataSourceService (SemanticLayerDataSource slds, SemanticLayerFactory semanticLayerFactory) {
		super();
		this.slds = slds;
		this.semanticLayerFactory = semanticLayerFactory;
	}
	
	/**
	 * Loads the schema if it has not been loaded yet, then closes its data source services. Any
	 * load failure is rethrown as an IllegalArgumentException.
	 */
	public void closeConnection() {
		SchemaImpl schema = null;
		try {
			schema = (SchemaImpl) getSchema();
		} catch (Exception e) {
			throw new IllegalArgumentException("unexpected exception geting schema", e);
		}
		if (schema != null) {
			schema.closeDataSourceServices();
		}
	}

	/**
	 * Publishes the schema under slSchema, the factory under slFactory and
	 * LEAVE_ORIGINAL_CASE_FOR_IDS as true. A schema failure throws before the factory or the flag
	 * is added.
	 */
	public void setReportParameterValues(Map parameterValues) {
		try {
			SchemaImpl schema = (SchemaImpl) getSchema();
			parameterValues.put("slSchema", schema);
		} catch (Exception e) {
			throw new RuntimeException("error getting schema", e);
		}
		parameterValues.put("slFactory", getSemanticLayerFactory());
		parameterValues.put("LEAVE_ORIGINAL_CASE_FOR_IDS", true);
	}

	/**
	 * A null reference gives null, and a local reference gives its embedded resource. Only a
	 * repository reference is looked up by URI, using the given context.
	 */
	public Resource dereference(ExecutionContext context,
			ResourceReference ref) {
		if (ref == null) return null;
		if (ref.isLocal()) return ref.getLocalResource();
		RepositoryService rep = getSemanticLayerFactory().getRepository();
		return rep.getResource(context, ref.getReferenceURI());
	}

	/**
	 * The steps up to and including parsing run outside the try. A missing schema file or
	 * unparsable XML therefore never assigns the cache and needs no reset.
	 */
	public Schema getSchema() throws Exception {
		if (schema ==  null) {
			FileResource schemaFile =  (FileResource) 
				dereference(null, getSemanticLayerDataSource().getSchema());
			if (schemaFile == null) throw new JSException("no schema file for " + 
					getSemanticLayerDataSource().getName());
			FileResourceData data =
				getSemanticLayerFactory().getRepository().getResourceData(
						null, schemaFile.getURIString());
			schema = getSemanticLayerFactory().getSchemaFromXML(new String(data.getData(), "UTF-8"));
			try {
			resolveObjectsTypes();
			FileResource securityFile = (FileResource) 
				dereference(null, getSemanticLayerDataSource().getSecurityFile());
			if (securityFile != null) {
				data = getSemanticLayerFactory().getRepository().getResourceData(null, securityFile.getURIString());
				// The security file is parsed as a security definition and wrapped by the
				// factory's resolver factory. Without a security file, no resolver is set on the
				// schema here.
				SemanticLayerSecurityResolver resolver = getSemanticLayerFactory().getSecurityResolverFactory()
					.newSecurityResolver(getSemanticLayerFactory().getSecurityDefinitionFromXML(new String(data.getData(), "UTF-8")));
				schema.setSecurityResolver(resolver);
			} else {
			    log.debug("No security file for " + getSemanticLayerDataSource().getName());
			}

			// The authentication is read from the calling thread's security context once, at first
			// load. It then stays in the cached schema's evaluator for every later call.
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			((SchemaImpl) schema).getEvaluator().setVariable(new AuthenticationVariable("authentication", auth));
			schema.setDatasources(getSemanticLayerDataSource().getDataSources());
			((SchemaImpl) schema).setName(getSemanticLayerDataSource().getName());
			} catch (Exception e) {
				// Clearing the cache makes the next call parse the file again instead of returning
				// a half-configured schema.
				schema = null;
				throw e;
			}
			
		}
		return schema;
	}

	/**
	 * Flattens the top-level items and every item nested in groups, then sets each item's object
	 * type from the holder's lookup by id. An id with no type, or any entry that is not an Item,
	 * aborts loading.
	 */
	private void resolveObjectsTypes() {
        if (schema == null) {
            return;
        }

		List itemsList = new ArrayList();       

		PresentationObjects poHolder = schema.getPresentationObjectsHolder();
		if (poHolder != null) {
			if(poHolder.getItems() != null)
				itemsList.addAll(poHolder.getItems());
			if(poHolder.getItemGroups() != null)
				itemsList.addAll(getGroupsItems(poHolder.getItemGroups()));
			
			Iterator items = itemsList.iterator();
			while(items.hasNext())
			{
				Object o = items.next();
				if(o instanceof Item)
				{
					Item item = (Item) o;
					String id = item.getId();
					String type = schema.getPresentationObjectsHolder().getPresentationObjectTypeById(id);
					if(type == null)
						throw new JSException("no ObjectType for " + item.getId());
						
					item.setObjectType(type);
				}
				else throw new IllegalArgumentException("unknown object in items list " + 
										o.getClass());
			}
		}
		
	}
	
	/**
	 * Walks the groups depth-first. For group A holding item x and subgroup B holding item y, the
	 * result is [x, y]. Entries that are not ItemGroup are skipped.
	 */
	private List getGroupsItems(List groupsList) 
	{
		List items = new ArrayList();
		Iterator groups = groupsList.iterator();
		while(groups.hasNext())
		{
			PresentationObject po = (PresentationObject) groups.next();
			if(po instanceof ItemGroup)
			{
				ItemGroup group = (ItemGroup) po;
				if(group.getItems() != null)
					items.addAll(group.getItems());
				if(group.getItemGroups() != null)
					items.addAll(getGroupsItems(group.getItemGroups()));
			}
		}
		return items;
	}

	/**
	 * Maps each bundle's file name to a repository key so the class loader can serve it, and takes
	 * the base name from the first bundle only. Returns null when no bundles are set.
	 */
	public MessageSource getBundles() throws Exception {
		if (slds.getBundles() == null || slds.getBundles().size() <= 0) {
			return null;
		} 
		Map map = new HashMap();
		String baseName = null;
		Iterator iter = slds.getBundles().iterator();
		while (iter.hasNext()) {
			SemanticLayerDataSourceBundle bundle = (SemanticLayerDataSourceBundle) iter.next();
			ResourceReference rr = bundle.getBundle();
			FileResource fr = (FileResource) dereference(null, rr);
			String fileName = fr.getName();
			map.put(fileName, new RepositoryResourceKey(fr));
			if (baseName == null) {
				baseName = LocaleHelper.getBaseName(fileName);
			}
		}
		RepositoryResourceClassLoader classLoader = new RepositoryResourceClassLoader(
				Thread.currentThread().getContextClassLoader(),
				map, false);
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		messageSource.setBundleClassLoader(classLoader);
		messageSource.setBasename(baseName);
		return messageSource;
	}

	/**
	 * Builds the same message source as getBundles, but from file resources the caller already
	 * holds, so nothing is dereferenced.
	 */
	public MessageSource createMessageSource(List bundles) throws Exception {
		if (bundles == null || bundles.size() <= 0) {
			return null;
		} 
		Map map = new HashMap();
		String baseName = null;
		Iterator iter = bundles.iterator();
		while (iter.hasNext()) {
			FileResource fr = (FileResource) iter.next();
			String fileName = fr.getName();
			map.put(fileName, new RepositoryResourceKey(fr));
			if (baseName == null) {
				baseName = LocaleHelper.getBaseName(fileName);
			}
		}
		RepositoryResourceClassLoader classLoader = new RepositoryResourceClassLoader(
				Thread.currentThread().getContextClassLoader(),
				map, false);
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		messageSource.setBundleClassLoader(classLoader);
		messageSource.setBasename(baseName);
		return messageSource;
	}
	
	public SemanticLayerFactory getSemanticLayerFactory() {
		return semanticLayerFactory;
	}
	
	public SemanticLayerDataSource getSemanticLayerDataSource() {
		return slds;
	}

	public void setSemanticLayerDataSource(SemanticLayerDataSource slds) {
		this.slds = slds;
	}

}
