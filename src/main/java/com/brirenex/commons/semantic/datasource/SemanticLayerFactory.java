/*
 * Central factory for the semantic layer. It converts schemas, security definitions, queries and
 * data sets to and from XML through an EasyXML instance. It also looks up semantic layer data
 * sources and child file resources in the repository, and creates data sets from template beans.
 * afterPropertiesSet registers each configured data set type's XML mapping, so it must run after
 * setEasyXML and setDataSetTypes. The constructor publishes each new instance through the static
 * getInstance accessor.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.Query;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SecurityDefinition;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DataSetType;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;

/**
 * 
 * bean factory for schemas, queries and data sets
 * of the semantic layer
 *
 */
public abstract class SemanticLayerFactory implements BeanFactoryAware, InitializingBean {

	/**
	 * Assigned by the constructor, so it holds the most recently constructed factory.
	 */
	private static SemanticLayerFactory instance;
	private EasyXML easy;
	private EngineService engineService;
	private RepositoryService repository;
	private Map operatorMap;
	private List<DataSetType> dataSetTypes;
	private BeanFactory beanFactory;
	private ConfigurationObject config;
	private SemanticLayerSecurityResolverFactory securityResolverFactory;
	
	public static SemanticLayerFactory getInstance() {
		return instance;
	}
	
	public SemanticLayerFactory() {
		instance = this;
	}
		
	public EasyXML getEasyXML() {
		return easy;
	}
	
	public void setEasyXML(EasyXML easy) {
		this.easy = easy;
	}
		
	public String getXMLFromSchema(Schema schema) {
		return getEasyXML().toString(schema);
	}

	public String getXMLFromDataSet(
			AbstractSemanticLayerDataSet ds) {
		return getEasyXML().toString(ds);
	}
	
	public Schema getSchemaFromXML(String xml) throws Exception {
		return (Schema) getEasyXML().toObject(xml);
	}
	
	public SecurityDefinition getSecurityDefinitionFromXML(String xml) throws Exception
	{
		return (SecurityDefinition) getEasyXML().toObject(xml);
	}
	
	public Query getQueryFromXML(String xml, SchemaImpl schema) throws Exception
	{
		QueryImpl query = new QueryImpl();
		query.setBaseSchema(schema);
		return (Query) getEasyXML().toObject(xml, query);
	}
	
	/**
	 * Uncompresses a string from a byte array
	 * 
	 * @param compressed gzip bytes to uncompress
	 * @return the uncompressed string
	 * @throws IOException
	 */
	public static String uncompress(byte[] compressed) throws IOException {
        //Decompress
        ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
        // Lines are decoded with the platform default charset, and each is re-ended with a
        // newline, so "a\r\nb" comes back as "a\nb\n".
        GZIPInputStream gzis = new GZIPInputStream(bais);
        BufferedReader br =
          new BufferedReader(new InputStreamReader(gzis));

        String line;
        StringBuffer sb = new StringBuffer();
        try {
        while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }
        } finally {
            br.close();
        }

        return sb.toString();
    }

	/**
	 * Same as getXMLFromQuery(Query query, boolean compress)
	 * but without the compress option.
	 * 
	 * @param query query to turn into xml
	 * @return the xmlified query
	 * @throws Exception
	 */
	public String getXMLFromQuery(Query query) throws Exception {
		return getXMLFromQuery(query, false);
	}
	
	/**
	 * Get an xml representation of the query.  The compress option is
	 * currently ignored.
	 * 
	 * @param query a com.brirenex.commons.semantic.Query instance to serialize
	 * @param compress ignored
	 * @return a string with the xml
	 * @throws Exception
	 */
	public String getXMLFromQuery(Query query, boolean compress) throws Exception
	{
		return getEasyXML().toString(query);
	}
	
	/**
	 * compresses a string and returns a byte array
	 * 
	 * @param string to compress
	 * @return the compressed byte array
	 * @throws IOException
	 */
	public static byte[] compress(String string) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzos = new GZIPOutputStream(baos);
        // Uses the platform default charset, as uncompress does. Closing the writer finishes the
        // gzip stream and writes its trailer, and the bytes are taken only after that.
        OutputStreamWriter osw = new OutputStreamWriter(gzos);
        osw.write(string);
        osw.flush();
        osw.close();

        return baos.toByteArray();
    }

	public Query newQueryFromPresentationObjects(List itemList, Expression filter)
	{
		QueryImpl query = new QueryImpl();
		query.setFromPresentationObjects(itemList);
		// The filter expression is stored in its string form.
		if (filter != null) query.setQueryFilterString(filter.toString());
		
		return query;
	}
	
	
	public SchemaImpl newSchema()
	{
		return createSchema();
	}
	
	/**
	 * Subclasses choose the concrete schema class that newSchema returns.
	 */
	protected abstract SchemaImpl createSchema();
	
	/**
	 * The XML may hold a whole schema, which is linked to the base schema. It may instead hold a
	 * single data set, which is added to a new schema derived from the base. Anything else is
	 * rejected.
	 */
	public SchemaImpl getSchemaFromSLQuery(SchemaImpl baseSchema, String query) throws Exception
	{
		SchemaImpl schema;
		Object dsOrSchema = getEasyXML().toObject(query);
		if(dsOrSchema instanceof SchemaImpl) {
			schema = (SchemaImpl) dsOrSchema;
			schema.setBaseSchema(baseSchema);
		} else if (dsOrSchema instanceof AbstractSemanticLayerDataSet) {
			AbstractSemanticLayerDataSet ds = (AbstractSemanticLayerDataSet) dsOrSchema;
			schema = baseSchema.createDerivedSchema();
			schema.addResource(ds);
		} else {
			throw new IllegalArgumentException("unknown object found when deserializing " + query);
		}
		return schema;
	}
	
	/**
	 * Returns the URI of every repository resource that matches the SemanticLayerDataSource
	 * filter, or an empty list when none match.
	 */
	public List getSemanticLayerURIList()
	{
		List allSLs = new ArrayList();
		ResourceLookup[] newSLs = repository.findResource(null, 
                FilterCriteria.createFilter(SemanticLayerDataSource.class));
		
		if(newSLs == null || newSLs.length == 0) return allSLs;
		
		for(int i =0; i < newSLs.length; i++) {
			allSLs.add(newSLs[i].getURIString());
		}
		
		return allSLs;
	}
	
	/**
	 * The resource must exist and must be a SemanticLayerDataSource. The engine service then
	 * builds its data source service, which is cast to this class.
	 */
	public SemanticLayerDataSourceService getSLDSServiceByURI(String semanticLayerURI) throws Exception
	{
		Resource r = getRepository().getResource(null, semanticLayerURI);
		if(r == null) throw new Exception ("uri isn't a resource");
		if(!(r instanceof SemanticLayerDataSource)) throw new Exception("uri isn't a semantic layer");
		return (SemanticLayerDataSourceService) 
					getEngineService().createDataSourceService(
							(SemanticLayerDataSource) r);
	}
	
	/**
	 * The type argument is used only for the unchecked cast, and the XML content decides the
	 * actual object. Returns null when no child has that name.
	 */
	public <T> T getObjectFromXMLResource(ResourceContainer container, String childName, Class<T> type) throws Exception
	{
		FileResource res = getChildResource(container, childName, true);
		if(res == null) return null;
		return (T) getEasyXML().toObject(new java.io.ByteArrayInputStream(res.getData()));		
	}

	/**
	 * Each child reference is resolved to its final file resource, and the first with a matching
	 * name wins. When withData is set, content not yet loaded is read from the repository and
	 * stored on that resource.
	 */
	public FileResource getChildResource(ResourceContainer container, String name, boolean withData)
	{
		ExecutionContext ctx = engineService.getRuntimeExecutionContext();
		FileResource res;
		// A container without a resource list yields null.
		if(container.getResources() == null) return null;
		for(ResourceReference ref : container.getResources())
		{
			res = getFinalFileResource(ref);
			if(res.getName().equals(name))
			{
				if(withData && !res.hasData())
					res.setData(getRepository().getResourceData(ctx, res.getURI()).getData());
				return res;
			}
		}
		
		return null;
	}
	
	/**
	 * Local references are unwrapped directly, and repository references are fetched as
	 * FileResource. The loop then follows each file that is itself a reference until it reaches
	 * one that is not.
	 */
	protected FileResource getFinalFileResource(ResourceReference resRef)
	{
		FileResource res;
		ExecutionContext runtimeContext = engineService.getRuntimeExecutionContext();
		if(resRef.isLocal()) res = (FileResource) resRef.getLocalResource();
		else res = (FileResource) repository.getResource(runtimeContext, resRef.getReferenceURI(), FileResource.class);
		
		while(res.isReference())
		{
			res = (FileResource) repository.getResource(runtimeContext, res.getReferenceURI(), FileResource.class);
		}
	
		return res;
	}
	
	/**
	 * Returns an empty list when the staged topic does not exist. Name and parent folder go into
	 * quoted literals.
	 */
	public List<ResourceLookup> getViewsForStagedTopic(String stagedTopicURI)
	{
		// The query pairs each ad hoc data view with a data definer unit that shares one of its
		// resources. It matches the unit by the topic's name and by the topic's parent folder.
		Resource stagedTopic = repository.getResource(engineService.getRuntimeExecutionContext(), stagedTopicURI);
		if(stagedTopic == null) return new ArrayList<ResourceLookup>();
		List<? extends Object> vlist = repository.getResources(engineService.getRuntimeExecutionContext(), true, 
				"select av from RepoAdhocDataView av, RepoDataDefinerUnit ddu join av.resources as avres join ddu.resources as ddures "+ 
			"where avres = ddures and ddu.name = '" + escapeQueryLiteral(stagedTopic.getName()) + "' and ddu.parent.URI = '"+escapeQueryLiteral(stagedTopic.getParentFolder())+"'");
		return (List<ResourceLookup>) vlist;
	}
	
	// doubles single quotes so a value cannot end the quoted literal in the query
	private static String escapeQueryLiteral(Object value)
	{
		// For example, it's becomes it''s, and a null value becomes the text null.
		return String.valueOf(value).replace("'", "''");
	}
	
	public Schema getSchemaByURI(String semanticLayerURI) throws Exception {
		// Goes through getSLDSServiceByURI, so the same existence and type checks apply.
		return getSLDSServiceByURI(semanticLayerURI).getSchema();
	}
	
	public RepositoryService getRepository() {
		return repository;
	}

	public void setRepository(RepositoryService repository) {
		this.repository = repository;
	}

	public EngineService getEngineService() {
		return engineService;
	}

	public void setEngineService(EngineService engineService) {
		this.engineService = engineService;
	}

	public Map getOperatorMap() {
		return operatorMap;
	}

	public void setOperatorMap(Map operatorMap) {
		this.operatorMap = operatorMap;
	}

	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}
	
	/**
	 * The first data set type whose name equals type supplies the template bean name, and the bean
	 * factory returns the instance. An unknown name throws.
	 */
	public AbstractSemanticLayerDataSet createDataSet(String type)
	{
		for (DataSetType dsType: dataSetTypes)
		{
			if (dsType.getTypeName().equals(type))
			{
				return (AbstractSemanticLayerDataSet) beanFactory.getBean(dsType.getTemplateBeanName());
			}
		}
		throw new IllegalArgumentException("no data set type called " + type);
	}

	/**
	 * Registers the XML class mapping of every configured data set type so that serialized data
	 * sets can be read back.
	 */
	public void afterPropertiesSet() throws Exception {
		for (DataSetType dsType: dataSetTypes)
		{
			getEasyXML().addMapping(dsType.getEasyXMLClassMapping());
			
		}
		
	}

	public SemanticLayerSecurityResolverFactory getSecurityResolverFactory() {
		return securityResolverFactory;
	}

	public void setSecurityResolverFactory(
			SemanticLayerSecurityResolverFactory securityResolverFactory) {
		this.securityResolverFactory = securityResolverFactory;
	}

	public List<DataSetType> getDataSetTypes() {
		return dataSetTypes;
	}

	public void setDataSetTypes(List<DataSetType> dataSetTypes) {
		this.dataSetTypes = dataSetTypes;
	}

	public ConfigurationObject getConfig()
	{
		return config;
	}
	
	public void setConfig(ConfigurationObject config)
	{
		this.config = config;
	}



}
