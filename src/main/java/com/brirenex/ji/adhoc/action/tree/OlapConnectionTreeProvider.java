/*
 * Builds a browse tree of OLAP connections and, on demand, the cubes inside each one. The
 * constructor asks the repository for connection resources and places each under the folder node
 * for its URI. If none can be added, it adds one localized placeholder. Cubes load lazily: when
 * cutNodeHierarchyToGivenDepth reaches an empty Mondrian or XMLA connection node with depth left,
 * addCubesAsLeavesToNode opens the connection through olapConnectionService and appends the
 * visible cubes to that cached node. For secure Mondrian connections it keeps only cubes that pass
 * isCubeAccessible. The caller always gets a depth-limited copy of the node.
 */
package com.brirenex.ji.adhoc.action.tree;

import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection;
import com.brirenex.jasperserver.api.metadata.olap.domain.OlapClientConnection;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;
import com.brirenex.ji.tree.BaseTreeDataProvider;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.olap4j.OlapConnection;
import org.olap4j.OlapException;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Schema;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.access.AccessDeniedException;

public class OlapConnectionTreeProvider extends BaseTreeDataProvider{

        private static final Log log = LogFactory.getLog(OlapConnectionTreeProvider.class);
   
        public static final String ROOT_NODE_NAME = "root";
        public static final String OLAP_DS = "OLAPDS";
        public static final String NO_OLAP_DS_KEY = "ADH_108_OLAP_DS_EMPTY";
        public static final String NO_OLAP_DS_ID = "olap.no.ds"; 
        public static final String NO_OLAP_DS_DESCRIPTION_KEY = "ADH_108_OLAP_DS_EMPTY_DESCR";
        public static final String CREATOR = "Repository";
        
        /**
         * These connection types are held as class-name strings and compared with
         * TreeNode.getType(). isMondrianConnection treats both Mondrian names alike, and
         * XMLA_CONNECTION_TYPE is checked only in cutNodeHierarchyToGivenDepth.
         */
        private static final String SECURE_MONDRIAN_CONNECTION_TYPE = "com.brirenex.ji.ja.security.domain.SecureMondrianConnection";
        private static final String MONDRIAN_CONNECTION_TYPE = MondrianConnection.class.getName();
        private static final String XMLA_CONNECTION_TYPE = "com.brirenex.jasperserver.api.metadata.olap.domain.XMLAConnection";
        
        public static final String OLAP_CUBE_TYPE = "Cube";
        
        /**
         * Used only when cubes are loaded, to open the OLAP connection named by a node's URI.
         */
        private OlapConnectionService olapConnectionService;

        public OlapConnectionTreeProvider(RepositoryService repositoryService, MessageSource messageSource, 
                        OlapConnectionService olapConnectionService, boolean supportXMLA) {
                super();
                this.olapConnectionService = olapConnectionService;
                
                // get a list of the first level resources
                
                Class filterClass = supportXMLA ? OlapClientConnection.class : MondrianConnection.class;
                
                // With supportXMLA the filter is on OlapClientConnection, otherwise only on
                // MondrianConnection; a null execution context is passed.
                ResourceLookup[] lookups = repositoryService.findResource(null, FilterCriteria.createFilter(filterClass));

                List<ResourceLookup> realms = Arrays.asList(lookups);

                // create a model and initialize it with tree root
                root = new TreeNodeImpl(this, ROOT_NODE_NAME, ROOT_NODE_NAME, ROOT_NODE_NAME, "/", 1);

                // look up parent by uri and adds child
                for (ResourceLookup realm : realms) {
                        String uri = realm.getURIString();
                        try {
                                // Each connection goes under the node returned for its URI. If
                                // that lookup denies access, the connection is logged and left
                                // out, and the loop moves on to the next one.
                                TreeNode parent = getParentFolderNode(repositoryService, uri);

                                // add node and description if any
                                parent.getChildren().add(
                                                new TreeNodeImpl(this, realm.getName(), realm.getLabel(), realm.getResourceType(), realm.getURIString(),
                                                                newExtra(realm.getDescription(), OLAP_DS, CREATOR)));

                        } catch (AccessDeniedException e) {
                                log.info("[AccessDenied]: You do not have access to this resource!");
                        }

                }

                // Keeps the root from being empty. The placeholder uses NO_OLAP_DS_ID as id, type
                // and URI segment, and takes its label and description from the current locale.
                if (root.getChildren().isEmpty()) {
                        String label = messageSource.getMessage(NO_OLAP_DS_KEY, null, LocaleContextHolder.getLocale());
                        String desc = messageSource.getMessage(NO_OLAP_DS_DESCRIPTION_KEY, null, LocaleContextHolder.getLocale());
                        TreeNode nd = new TreeNodeImpl(this, NO_OLAP_DS_ID, label, NO_OLAP_DS_ID, "/" + NO_OLAP_DS_ID, newExtra(desc, NO_OLAP_DS_ID, ""));
                        root.getChildren().add(nd);
                }
                
        }

        /**
         * True for the plain and the secure Mondrian class names; any other string, including
         * null, gives false.
         */
        public static boolean isMondrianConnection(String connectionType) {
                return MONDRIAN_CONNECTION_TYPE.equals(connectionType) 
                                        || SECURE_MONDRIAN_CONNECTION_TYPE.equals(connectionType);
        }

        /**
         * Returns a copy of node holding descendants down to depth levels. For example, depth 1 on
         * a connection keeps its cubes but not their children, and depth 0 returns the node alone.
         * A matching connection node with no children is filled with cubes in place first, so once
         * cubes are added, later calls find children and skip the load.
         */
        @Override
        protected TreeNode cutNodeHierarchyToGivenDepth(TreeNode node, int depth) {
                if (node == null) {
                        return null;
                }

                // in case node and children are not loaded yet and olap datasource - add cubes as leaves
                if ((node.getChildren() == null || node.getChildren().size() == 0) && depth > 0) {
                    if (isMondrianConnection(node.getType())
                            || XMLA_CONNECTION_TYPE.equals(node.getType())) {
                    
                        try {
                            addCubesAsLeavesToNode(node);
                        }catch(Exception e){
                            // Any failure, including schema errors rethrown from
                            // addCubesAsLeavesToNode, is logged and turned into
                            // JSShowOnlyErrorMessage carrying only the cause's message.
                            log.error("Can not load information about OLAP cubes from OLAP connection: " + node.getLabel(), e);
                            throw new JSShowOnlyErrorMessage(e.getMessage());
                        }
                    }
                }

                TreeNode retNode = node.clone(false);
                // Cleared so the copy holds only the children added by the depth loop below,
                // whatever clone(false) carried over.
                retNode.getChildren().clear();

                if (depth > 0 && node.getChildren() != null && node.getChildren().size() > 0) {
                        Iterator iter = node.getChildren().iterator();
                        while (iter.hasNext()) {
                                TreeNode chNode = (TreeNode) iter.next();
                                // Each child is cut with depth - 1, so the recursion stops when
                                // depth reaches 0.
                                retNode.getChildren().add(cutNodeHierarchyToGivenDepth(chNode, depth - 1));
                        }
                }

                return retNode;
        }

        /**
         * Opens the connection for the node's URI, reads its schema and appends one child per kept
         * cube to the given node itself, not to a copy.
         */
        private void addCubesAsLeavesToNode(TreeNode node) throws Exception {
                String uri = node.getUriString();

                // get the datasource from middleware
                OlapConnection olapConnection = olapConnectionService.getOlapConnection(null, uri);

                Schema schema = null;
                try {
                        schema = olapConnection.getOlapSchema();
                } catch (Exception e) {
                        log.warn("got OlapException trying to getSchema from OlapConnection", e);
                        // Rethrown after logging so the caller can report the failure to the user.
                        throw e;
                }

                // now load cubes as nodes
                for (Cube cube : schema.getCubes()) {
                        
                        // The per-cube access check runs only for secure Mondrian connections;
                        // plain Mondrian and XMLA cubes skip it.
                        if (SECURE_MONDRIAN_CONNECTION_TYPE.equals(node.getType())) {
                            if (!isCubeAccessible(cube)) {                       
                                continue;
                            }
                        }
                        
                        if (!cube.isVisible()) {
                            continue;
                        }
                        
                        String name = cube.getName(); // DO NOT CHANGE. This is very important thing, for cube name
                        // A null caption falls back to the cube name, and a null description
                        // becomes empty.
                        String label = cube.getCaption() != null ? cube.getCaption() : cube.getName(); 
                        String desc = cube.getDescription();
                        desc = desc != null ? desc : "";

                        // The child type is the connection type plus ".Cube". In the URI segment
                        // every non-word character becomes "_", so cube "Sales 2" under "/conn"
                        // gets URI "/conn/Sales_2" while its name stays "Sales 2".
                        TreeNode nd = new TreeNodeImpl(this, name, label, node.getType() + "." + OLAP_CUBE_TYPE, node.getUriString() + "/" + name.replaceAll("[^\\w]",  "_"),
                                        newExtra(desc, OLAP_CUBE_TYPE, ""));
                        node.getChildren().add(nd);
                }
        }

        /**
         * A cube counts as accessible when some dimension other than "Measures" lets the members
         * of all its levels be read. getMembers is called only for the exception it may raise. A
         * RuntimeException whose message contains ILLEGAL_ACCESS_MEMBERS_ERROR marks that
         * dimension as denied, and the next one is tried; other runtime errors propagate.
         */
        private boolean isCubeAccessible(Cube cube) throws OlapException {
            Iterable<Dimension> dimensions = cube.getDimensions();
            
            for (Dimension dimension : dimensions) {
                if (dimension.getName().equals("Measures")) {
                    continue;
                }
                
                try {
                    List<Hierarchy> hList = dimension.getHierarchies();
                    for (Hierarchy h : hList) {
                        List<Level> levels = h.getLevels();
                        
                        for (Level l : levels) {
                            l.getMembers();
                        }
                    }
                } catch (RuntimeException ex) {
                    if (ex.getMessage() != null && ex.getMessage().indexOf(AdhocOLAPMetadata.ILLEGAL_ACCESS_MEMBERS_ERROR) >= 0) {
                        if (log.isDebugEnabled()) {
                            log.debug("Can't access Dimension [" + dimension.getName() + "]");
                        }
                        continue;
                    } else {
                        throw ex;
                    }
                }
                
                // Reached after the first dimension whose levels all read without error.
                return true;
            }
            
            // Also the result for a cube whose only dimension is Measures.
            return false;
        }
}
