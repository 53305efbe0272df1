/*
 * Builds a repository folder tree: a root node for "/" and one node for each distinct subfolder
 * returned for the given pattern URIs. Folders are de-duplicated by URI across all patterns. A
 * folder whose node creation raises AccessDeniedException is skipped. Each folder node is appended
 * under the node returned by the inherited getParentFolderNode.
 */
package com.brirenex.commons.semantic.tree;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;
import com.brirenex.ji.tree.BaseTreeDataProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.security.access.AccessDeniedException;

public class SaveSemanticLayerTreeDataProvider extends BaseTreeDataProvider {

    public SaveSemanticLayerTreeDataProvider(RepositoryService repositoryService, List patternURIList) {

        // create root node
        Folder rootFolder = repositoryService.getFolder(null, "/");
        // root is the inherited field for the tree's top node, built from the repository's "/"
        // folder.
        root = new TreeNodeImpl(this, rootFolder.getName(), rootFolder.getLabel(), rootFolder.getResourceType(), rootFolder.getURIString(), 1);

        // URIs already handled, so a folder returned by several patterns yields only one node.
        Set<String> uis = new HashSet<String>();

        // loop over pattern uri's and create the tree data
        for (int i = 0; i < patternURIList.size(); i++) {

            String patternURI = (String) patternURIList.get(i);
            List folders = repositoryService.getAllSubfolders(null, patternURI);

            for (Object fo : folders) {
                Folder folder = (Folder) fo;
                if (!uis.contains(folder.getURI())) {
                    uis.add(folder.getURI());
                    try {
                        createTreeForFolder(repositoryService, folder);
                    } catch (AccessDeniedException e) {
                        //if the resource is not accessible, skip it.
                    }
                }
            }
        }
    }

    private void createTreeForFolder(RepositoryService repositoryService, Folder folder) {

        // create TreeNode's of the folders
        String uri = folder.getURIString();
        // The parent node comes from the inherited getParentFolderNode, using this folder's URI;
        // the new node is appended to that parent's children.
        TreeNode parentFolderNode = getParentFolderNode(repositoryService, uri);
        TreeNode folderNode = new TreeNodeImpl(this, folder.getName(), folder.getLabel(), folder.getResourceType(), folder.getURIString(), 1);
        parentFolderNode.getChildren().add(folderNode);
    }
}
