/*
 * Builds, once at construction, a tree of report units found under the given folders. Each unit is
 * tagged as a TOPIC whose creator depends on its resource type. The folder list becomes an
 * ancestor-folder filter in the same right-nested OR form used for templates. Report units whose
 * data source resolves to an AdhocDataView are left out, as are those the user cannot reach. The
 * remaining units hang under the folder node for their URI, below a root built from the repository
 * root folder.
 */
package com.brirenex.ji.adhoc.action.tree;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterElementOr;
import com.brirenex.jasperserver.multipleTenancy.MTResourceNotVisibleException;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.tree.BaseTreeDataProvider;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.security.access.AccessDeniedException;

public class TopicTreeDataProvider extends BaseTreeDataProvider implements Serializable{
       
        public static final String TOPIC = "Topic";
        /**
         * Report units of exactly this resource type get creator QB; every other type gets ADHOC.
         */
        public static final String QB_UNIT_TYPE = "com.brirenex.commons.semantic.DataDefinerUnit";
        public static final String QB = "QueryBuilder";
        public static final String ADHOC = "AdHoc";
       
       
        public TopicTreeDataProvider(RepositoryService repositoryService, List<String> realmsURIPatternList) {
                super();
                        // get a list of the first level resources
                List<ResourceLookup> realms = Collections.emptyList();
               
                FilterCriteria reportUnitCriteria = FilterCriteria.createFilter(ReportUnit.class);
                // A null or empty list means no folder restriction. Several paths form a right-nested OR
                // chain, so [a, b, c] gives a OR (b OR c), and a single path gives one ancestor
                // filter.
                if(realmsURIPatternList != null && !realmsURIPatternList.isEmpty()) {
                    if(realmsURIPatternList.size() > 1) {
                        // Trace for [a, b, c]: a goes on the left of the top OR, b on the left of
                        // a nested OR placed on its right, and c, being last, on that nested OR's
                        // right side.
                        FilterElementOr or = reportUnitCriteria.addOr();
                        Iterator<String> iter = realmsURIPatternList.iterator();
                        String path = iter.next();  
                        or.setLeftHandSide(FilterCriteria.createAncestorFolderFilter(path));
                        while(iter.hasNext()){
                            path = iter.next();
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
                        // A single path is added directly as one ancestor filter.
                        reportUnitCriteria.addFilterElement(FilterCriteria.createAncestorFolderFilter(path));         
                    }
                }          
                // The filtered query runs only here, so the tree shows the repository as it was at
                // construction.
                realms = (List<ResourceLookup>)repositoryService.loadResourcesList(reportUnitCriteria);
               
                // create a model and initialize it with tree root
                Folder rootFolder = repositoryService.getFolder(null, "/");
                // Order 1 is given to the root; child nodes are added under folder nodes beneath
                // it.
                root = new TreeNodeImpl(this, rootFolder.getName(), rootFolder.getLabel(), rootFolder.getResourceType(), rootFolder.getURIString(), 1);
               
                for (ResourceLookup realm : realms){
                        String uri = realm.getURIString();
                        try {
                                // This check sits inside the try, so access or visibility errors
                                // raised while loading the report unit also drop it silently.
                                if(isReportCreatedFromDataView(repositoryService, realm.getURIString())) {
                                        continue;
                                }
                                String creator = "";
                                if(realm.getResourceType().equals(QB_UNIT_TYPE)) {
                                        creator = QB;
                                }else {
                                        creator = ADHOC;
                                }
                                TreeNode parent = getParentFolderNode(repositoryService, uri);

                                // add node and description if any
                                parent.getChildren().add(
                                        new TreeNodeImpl(this, realm.getName(), realm.getLabel(), realm.getResourceType(), realm.getURIString(),newExtra(realm.getDescription(), TOPIC, creator)));
                        } catch (AccessDeniedException e) {
                                // do nothing
                        }catch (MTResourceNotVisibleException e) {
                            // do nothing                    
                        }
                }
        }

        /**
         * Loads the report unit with the runtime execution context and takes its data source from
         * the local resource or by loading the referenced URI. A unit with no data source
         * reference gives false, since null is never an instance of AdhocDataView.
         */
        protected boolean isReportCreatedFromDataView(RepositoryService repositoryService, String uri) {
                ExecutionContext exContext = ExecutionContextImpl.getRuntimeExecutionContext();
                // The cast expects the URI to name a ReportUnit, which holds for URIs from the
                // constructor's ReportUnit query.
                ReportUnit reportUnit = (ReportUnit) repositoryService.getResource(exContext, uri);
                ResourceReference dsRef = reportUnit.getDataSource();
                Resource ds = null;

                if (dsRef != null) {
                        ds = dsRef.isLocal() ? dsRef.getLocalResource() :
                                repositoryService.getResource(exContext, dsRef.getReferenceURI());
                }

                return ds instanceof AdhocDataView ? true : false;
        }
}
