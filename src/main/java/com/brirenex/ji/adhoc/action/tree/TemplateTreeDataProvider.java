/*
 * Shows the JRXML template files found under a set of folders, grouped under their repository
 * folders. The constructor turns the folder list into an ancestor-folder filter on FileResource
 * and sets up an empty root for the repository root folder. getNode rebuilds the whole tree from
 * that filter when the root is requested, or when nothing is loaded yet, before handing the lookup
 * to the base class. A rebuild loads each matched resource to check its file type and skips those
 * the user cannot reach.
 */
package com.brirenex.ji.adhoc.action.tree;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterElementOr;
import com.brirenex.jasperserver.multipleTenancy.MTResourceNotVisibleException;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;
import com.brirenex.ji.tree.BaseTreeDataProvider;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.access.AccessDeniedException;

public class TemplateTreeDataProvider extends BaseTreeDataProvider {
   
    private RepositoryService repositoryService;
    /**
     * Built once in the constructor and reused by every rebuild in getNode.
     */
    private FilterCriteria searchCriteria;
    
    public TemplateTreeDataProvider(RepositoryService repositoryService, List<String> realmsURIPatternList) {
      super();

      this.repositoryService = repositoryService;
    
      /* build search criteria */
      searchCriteria = FilterCriteria.createFilter(FileResource.class);
      // A null or empty list means no folder restriction. Two or more paths become a right-nested OR chain,
      // so [a, b, c] gives a OR (b OR c). Exactly one path becomes a single ancestor filter.
      if(realmsURIPatternList != null && !realmsURIPatternList.isEmpty()) {
          if(realmsURIPatternList.size() > 1) {
              FilterElementOr or = searchCriteria.addOr();
              Iterator<String> iter = realmsURIPatternList.iterator();
              String path = iter.next();  
              or.setLeftHandSide(FilterCriteria.createAncestorFolderFilter(path));
              while(iter.hasNext()){
                  path = iter.next();
                  // Trace for [a, b, c]: a is the top OR's left side; b has a successor, so a new
                  // OR becomes the right side and takes b on its left; c is last, so it fills the
                  // right side of that new OR.
                  if(!iter.hasNext()) {
                      or.setRightHandSide(FilterCriteria.createAncestorFolderFilter(path));                
                  }else {
                      FilterElementOr newOr = new FilterElementOr();       
                      or.setRightHandSide(newOr);
                      newOr.setLeftHandSide(FilterCriteria.createAncestorFolderFilter(path));
                      or = newOr;
                  }
              }
          }else {
              String path = realmsURIPatternList.get(0);
              // A single path needs no OR and is added directly to the criteria.
              searchCriteria.addFilterElement(FilterCriteria.createAncestorFolderFilter(path));         
          }
      }

      setupRoot();
    }

    /**
     * Replaces root with a fresh node for the repository root folder, with order 1, dropping any
     * children built before.
     */
    private void setupRoot() {
        /* root node */
    	Folder rootFolder = repositoryService.getFolder(null, "/");
        root = createNode(rootFolder);
        root.setOrder(1);        
    }
    
    private TreeNode createNode(Resource file) {
      return new TreeNodeImpl(this, file.getName(), file.getLabel(), file.getResourceType(), file.getURIString());
    }      
    
    public TreeNode getNode(ExecutionContext executionContext, String uri, int depth) {
        /* rebuild the tree when the root is requested or nothing is loaded yet */
        if ("/".equals(uri) || root.getChildren().isEmpty() && StringUtils.isNotEmpty(uri)) {
            setupRoot();            
            /* find all files that match criteria */
            List<ResourceLookup> files = (List<ResourceLookup>)repositoryService.loadResourcesList(searchCriteria);           
            /* prepare resources tree */
            for(ResourceLookup fileLookup: files) {
                // Files the current user may not read, or that are not visible to the tenant, are
                // skipped silently.
                try {
                    // The full resource is loaded because the file type is read from it; the cast
                    // relies on the FileResource filter.
                    FileResource file = (FileResource)repositoryService.getResource(null, fileLookup.getURIString());
                    TreeNode parent = getParentFolderNode(repositoryService, file.getURIString());
                    /* keep only jrxml templates */
                    if(file.getFileType().equals("jrxml")){
                        parent.getChildren().add(createNode(file));
                    }
                } catch (AccessDeniedException e) {
                    // do nothing    
                } catch (MTResourceNotVisibleException e) {
                    // do nothing                    
                }
            }            
        }
        // The base class then serves the requested subtree from the rebuilt or existing tree.
        return super.getNode(executionContext, uri, depth);        
    }
}
