/*
 * Builds, at construction time, a tree of every report data source found in the repository. A
 * single repository query supplies the resources, and each one becomes a leaf under the folder
 * node that the inherited getParentFolderNode returns for its URI, all below a new root node at
 * "/".
 */
package com.brirenex.commons.semantic.tree;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;
import com.brirenex.ji.tree.BaseTreeDataProvider;

import org.apache.log4j.Logger;

public class ReportDataSourceTreeDataProvider extends BaseTreeDataProvider {
	
	public final static Logger log =  Logger.getLogger(ReportDataSourceTreeDataProvider.class);

	/**
	 * Builds a tree of all report data sources in the repository,
	 * each placed under its parent folder node.
	 */
	public ReportDataSourceTreeDataProvider(RepositoryService repositoryService) {
		ResourceLookup[] lookups = repositoryService.findResource(null, FilterCriteria.createFilter(ReportDataSource.class));
		
		// Assigns the root field inherited from BaseTreeDataProvider; it must be set before the
		// loop, which attaches nodes beneath it.
		root = new TreeNodeImpl(this,"root", "root", "root", "/", 1);
		
		for (int i = 0; i < lookups.length; ++i) {
			ResourceLookup realm = lookups[i];
	
			String uri = realm.getURIString();

			TreeNode parent = getParentFolderNode(repositoryService, uri);
			// The leaf node's id is the resource name, and its node type is the repository
			// resource type.
			parent.getChildren().add(new TreeNodeImpl(this, realm.getName(), realm.getLabel(), 
					realm.getResourceType(), realm.getURIString()));
	
		} 
		
		
	}

}
