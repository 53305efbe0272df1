/*
 * Builds a tree of every semantic layer data source the repository returns, tagging each node with
 * SL_DS and the DD creator. Each resource is hung under the folder node for its URI. Resources
 * denied at that step are skipped. If nothing is added, one localized placeholder node is added
 * instead, so the root always has at least one child.
 */
package com.brirenex.ji.adhoc.action.tree;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;
import com.brirenex.ji.tree.BaseTreeDataProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.access.AccessDeniedException;

public class SemanticDataSourceTreeDataProvider extends BaseTreeDataProvider {

	public static final String SL_DS = "SLDS";
	public static final String NO_SL_DATA_KEY = "sl.no.ds";
	public static final String NO_SL_DATA_DESCRIPTION_KEY  = "sl.no.ds.desc";
	public static final String DD = "DomainDesigner";

	public SemanticDataSourceTreeDataProvider(RepositoryService repositoryService, MessageSource messageSource) {
		super();
		// get a list of the first level resources
		List realms = new ArrayList();
		ResourceLookup[] lookups = repositoryService.findResource(null, FilterCriteria.createFilter(SemanticLayerDataSource.class));
		// A null or empty lookup array leaves realms empty, which leads to the placeholder node
		// below.
		if (lookups != null && lookups.length!=0) {
			for(int i=0; i<lookups.length; i++) {
				ResourceLookup rl = lookups[i];
				realms.add(rl);
			}
		}
		// create a model and initialize it with tree root
		root = new TreeNodeImpl(this, "root", "root", "root", "/", 1);
        // look up parent by uri and adds child
        Iterator iter = realms.iterator();
        while (iter.hasNext()) {
			ResourceLookup realm = (ResourceLookup) iter.next();

			String uri = realm.getURIString();
			try {
				// Resources whose parent lookup throws AccessDeniedException are reported on
				// standard output and skipped.
				TreeNode parent = getParentFolderNode(repositoryService, uri);

				// add node and description if any
				parent.getChildren().add(
				    new TreeNodeImpl(this, realm.getName(), realm.getLabel(),
				                             realm.getResourceType(), realm.getURIString(), newExtra(realm.getDescription(), SL_DS, DD)));

			} catch (AccessDeniedException e) {
				 System.out.println("[AccessDenied]: You do not have access to this resource!");
			}
		}
        // NO_SL_DATA_KEY serves as message key, node id, type and URI segment, giving a single
        // placeholder at "/sl.no.ds".
        if(root.getChildren().isEmpty()) {
    		String label = messageSource.getMessage(NO_SL_DATA_KEY, null, LocaleContextHolder.getLocale());
    		String desc = messageSource.getMessage(NO_SL_DATA_DESCRIPTION_KEY, null, LocaleContextHolder.getLocale());
        	TreeNode nd = new TreeNodeImpl(this, NO_SL_DATA_KEY, label, NO_SL_DATA_KEY, "/"+NO_SL_DATA_KEY,
                    newExtra(desc,NO_SL_DATA_KEY,""));
        	root.getChildren().add(nd);
        }
	}
}
