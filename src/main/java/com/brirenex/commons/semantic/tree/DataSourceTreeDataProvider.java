/*
 * Builds, once and on first use, a repository tree of the data-source resources whose classes are
 * listed in supportedClasses, placing each under its parent folder nodes. getChildren and getNode
 * are then served from that tree through BaseTreeDataProvider. Custom data sources join the tree
 * only when their definition or created service implements CustomDomainMetaDataProvider; other
 * resources join as found. The repository service, class list and service factory must be set
 * before the first tree call, since init reads them.
 */
package com.brirenex.commons.semantic.tree;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.CustomReportDataSourceServiceFactory;
import com.brirenex.jasperserver.api.engine.jasperreports.util.CustomDataSourceDefinition;
import com.brirenex.jasperserver.api.engine.jasperreports.util.DataSourceServiceFactory;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomDomainMetaDataProvider;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;
import com.brirenex.ji.tree.BaseTreeDataProvider;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class DataSourceTreeDataProvider extends BaseTreeDataProvider {
	   	
	private RepositoryService repositoryService;
	/**
	 * Fully qualified class names loaded with Class.forName in init; an unknown name is logged and
	 * rethrown as IllegalArgumentException, leaving the tree unbuilt.
	 */
	private List<String> supportedClasses;
	private DataSourceServiceFactory dataSourceServiceFactories;
	/**
	 * Matched against each lookup's resource type to pick out custom data sources, which need the
	 * extra provider check.
	 */
	private final String customReportDataSourceClass = "com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource";
	
	public final static Logger log = Logger.getLogger(DataSourceTreeDataProvider.class);

	
	/**
	 * Synchronized so that concurrent first calls build the tree only once; later callers wait,
	 * then find root set and return.
	 */
	public synchronized void init(ExecutionContext executionContext){
        // the tree is built only once, on first use
        if (super.root != null) return;
        
        // A set, so a resource found under more than one supported class is placed once, as far as
        // ResourceLookup's equals and hashCode tell duplicates apart.
        Set<ResourceLookup> lookups = new HashSet<ResourceLookup>();
        for (String clazz:supportedClasses){
        	ResourceLookup[] lookupsArray = null;
			try {
				lookupsArray = repositoryService.findResource(null, FilterCriteria.createFilter(Class.forName(clazz)));
			} catch (ClassNotFoundException e) {
				log.error("unable to load resources for class "+clazz, e);
				throw new IllegalArgumentException("unable to load resources for class "+clazz, e);
			}
        	if(lookupsArray!=null){
        		for (ResourceLookup resourceLookup : lookupsArray) {
                     if(resourceLookup.getResourceType().equals(customReportDataSourceClass)){
                	  // The full resource is fetched with the caller's context, since the factory
                	  // is chosen by the resource's runtime class.
                	  CustomReportDataSource customReportDataSource = (CustomReportDataSource)getRepositoryService().getResource(executionContext, resourceLookup.getURI());
                      CustomReportDataSourceServiceFactory factory = (CustomReportDataSourceServiceFactory)getDataSourceServiceFactories().getBean(customReportDataSource.getClass());
                      CustomDataSourceDefinition dataSourceDefinition = factory.getDefinition(customReportDataSource);
  						// The definition is checked first; only when it is not a provider is a
  						// service created and checked, and a failure there logs a warning and
  						// leaves the resource out.
  						if(dataSourceDefinition instanceof CustomDomainMetaDataProvider){
  							lookups.add(resourceLookup);
  						}else {
                            try {
                                ReportDataSourceService customReportDataSourceService = factory.createService(customReportDataSource);
                                 if(customReportDataSourceService instanceof CustomDomainMetaDataProvider){
                                    lookups.add(resourceLookup);
                                 }
                             } catch (Exception ex) {
                                 log.warn("No Report Data Source Service found for " + customReportDataSource.getDataSourceName());
                            }
                        }
                    } else {
                        lookups.add(resourceLookup);
                    }
				}
			}
        }
        //create root
        Folder rootFolder = repositoryService.getFolder(null, "/");
        super.root = new TreeNodeImpl(this, rootFolder.getName(), rootFolder.getLabel(), rootFolder.getResourceType(), rootFolder.getURIString(),
                                                            1);

        ResourceLookup realm;
        String uri;
        Iterator iter = lookups.iterator();
        // If placing any child throws, the finally block clears root so the next call rebuilds
        // from scratch instead of serving a half-filled tree.
        boolean built = false;
        try {
        while (iter.hasNext()) {
        	realm = (ResourceLookup) iter.next();
            uri =  realm.getURIString();
            // create folders structure
            TreeNode parent = getParentFolderNode(repositoryService, uri);
            //place child there
            parent.getChildren().add(new TreeNodeImpl(this, realm.getName(), realm.getLabel(), realm.getResourceType(), realm.getURIString()));
        }
        built = true;
        } finally {
            if (!built) super.root = null;
        }
		
	}
	

	@Override
    public List getChildren(ExecutionContext executionContext, String parentUri, int depth) {
		// Every call goes through init first; after a successful build it returns at once.
		init(executionContext);
        return super.getChildren(executionContext, parentUri, depth);
    }
       
    @Override
    public TreeNode getNode(ExecutionContext executionContext, String uri, int depth) {
    	init(executionContext);
        return super.getNode(executionContext, uri, depth);
    }


	public RepositoryService getRepositoryService() {
		return repositoryService;
	}


	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}


	public List<String> getSupportedClasses() {
		return supportedClasses;
	}


	public void setSupportedClasses(List<String> supportedClasses) {
		this.supportedClasses = supportedClasses;
	}


	public DataSourceServiceFactory getDataSourceServiceFactories() {
		return dataSourceServiceFactories;
	}


	public void setDataSourceServiceFactories(
			DataSourceServiceFactory dataSourceServiceFactories) {
		this.dataSourceServiceFactories = dataSourceServiceFactories;
	}
}
