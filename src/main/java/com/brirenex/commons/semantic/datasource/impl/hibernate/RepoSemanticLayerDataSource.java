/*
 * Persistent repository form of a semantic layer data source, converted to and from the
 * client-side SemanticLayerDataSourceImpl. copyTo turns the schema file, the optional security
 * file, the alias-to-data-source map and the locale bundles into client references. copyFrom
 * resolves the client's references back into repository resources and checks each one's type,
 * throwing JSException on the first mismatch. Both directions build new collections rather than
 * sharing the other side's map or list, and copyFrom replaces every field it sets.
 */
package com.brirenex.commons.semantic.datasource.impl.hibernate;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceBundleImpl;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceImpl;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReferenceResolver;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoDataSource;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoFileResource;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.impl.datasource.RepoReportDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("serial")
public class RepoSemanticLayerDataSource extends RepoDataSource implements RepoReportDataSource {
    private static final Log log = LogFactory.getLog(RepoSemanticLayerDataSource.class);

    /**
     * Elements are RepoSemanticLayerDataSourceBundle objects; copyTo casts each one, so any other
     * element type fails there.
     */
    private List bundles;
    private String defaultBundleLocalStr;
    private RepoFileResource schemaFile;
    private RepoFileResource securityFile;
    private Map dataSources; // <String alias, RepoResource resolved datasource>

    /**
     * Names the client interface this persistent class maps to, so the superclass knows which
     * client type to build.
     */
    protected Class getClientItf() {
        return SemanticLayerDataSource.class;
    }

    public List getBundles() {
        return bundles;
    }

    public void setBundles(List bundles) {
        this.bundles = bundles;
    }

    public RepoFileResource getSchemaFile() {
        return schemaFile;
    }

    public void setSchemaFile(RepoFileResource file) {
        schemaFile = file;
    }

    public RepoFileResource getSecurityFile() {
        return securityFile;
    }

    public void setSecurityFile(RepoFileResource securityFile) {
        this.securityFile = securityFile;
    }

    public Map getDataSources() {
        return dataSources;
    }

    public void setDataSources(Map dataSources) {
        this.dataSources = dataSources;
    }

    public String getDefaultBundleLocalStr() {
        return defaultBundleLocalStr;
    }

    public void setDefaultBundleLocalStr(String defaultBundleLocalStr) {
        this.defaultBundleLocalStr = defaultBundleLocalStr;
    }

    /**
     * The superclass copies the common fields first. clientRes must be a
     * SemanticLayerDataSourceImpl or the cast fails. A null schema or security file leaves that
     * client field untouched, while data sources and bundles are always set, empty when absent
     * here.
     */
    protected void copyTo(Resource clientRes, ResourceFactory resourceFactory) {
        super.copyTo(clientRes, resourceFactory);
        SemanticLayerDataSourceImpl slds = (SemanticLayerDataSourceImpl) clientRes;
        if(schemaFile != null) {
            slds.setSchema(getClientReference(schemaFile, resourceFactory));
        }
        if(securityFile != null) {
            slds.setSecurityFile(getClientReference(securityFile, resourceFactory));
        }
        slds.setDefaultBundleLocalStr(defaultBundleLocalStr);
        // Keys are kept as they are; each value becomes a client reference, so the client never
        // holds this object's map or its persistent values.
        Map dsMap = new HashMap();
        if( dataSources != null ) {
            Iterator iter = dataSources.keySet().iterator();
            while(iter.hasNext()) {
                String alias = (String)iter.next();
                RepoResource ds = (RepoResource)dataSources.get(alias);
                dsMap.put(alias, getClientReference(ds, resourceFactory));
            }
        }
        slds.setDataSources(dsMap);
        // Each persistent bundle is rebuilt as a new client bundle with the same locale string and
        // a reference to its file.
        List bundleList = new ArrayList();
        if(bundles != null) {
            Iterator iter = bundles.iterator();
            while(iter.hasNext()) {
                RepoSemanticLayerDataSourceBundle repoBundle = (RepoSemanticLayerDataSourceBundle) iter.next();
                SemanticLayerDataSourceBundleImpl bundle = new SemanticLayerDataSourceBundleImpl();
                bundle.setLocaleStr(repoBundle.getLocaleStr());
                bundle.setBundle(getClientReference(repoBundle.getBundle(), resourceFactory));
                bundleList.add(bundle);
            }
        }
        slds.setBundles(bundleList);
    }

    /**
     * The schema is required, while the security file, bundle files and data source map are
     * optional. Fields are assigned step by step, so an exception partway leaves earlier fields
     * (such as schemaFile) already replaced and later ones unchanged.
     */
    protected void copyFrom(Resource clientRes, ReferenceResolver referenceResolver) {
        super.copyFrom(clientRes, referenceResolver);
        SemanticLayerDataSourceImpl slds = (SemanticLayerDataSourceImpl) clientRes;
        RepoResource repoSchema = getReference(slds.getSchema(), RepoFileResource.class, referenceResolver);
        // A missing reference, a resource that is not a file, or a file whose type is not "xml" is
        // rejected; the message argument is the class name, or null when nothing resolved.
        if(repoSchema == null || !(repoSchema instanceof RepoFileResource) || !"xml".equals(((RepoFileResource)repoSchema).getFileType())) {
            throw new JSException("jsproexception.sl.schema.has.an.invalid.type", new Object[] {repoSchema == null ? null : repoSchema.getClass().getName()});
        }
        schemaFile = (RepoFileResource) repoSchema;
        RepoResource repoSecFile = getReference(slds.getSecurityFile(), RepoFileResource.class, referenceResolver);
        // A null security file passes and clears securityFile; otherwise its file type must be
        // exactly "xml" or "accessGrantSchema".
        if(repoSecFile != null && (!(repoSecFile instanceof RepoFileResource) || !Arrays.asList("xml", "accessGrantSchema").contains(((RepoFileResource)repoSecFile).getFileType()))) {
            throw new JSException("jsproexception.sl.security.file.has.an.invalid.type", new Object[] {repoSecFile.getClass().getName()});
        }
        securityFile = (RepoFileResource) repoSecFile;
        // Copied without any check; it may be null.
        defaultBundleLocalStr = slds.getDefaultBundleLocalStr();
        Map dsMap = new HashMap();
        if(slds.getDataSources() != null) {
            Iterator iter = slds.getDataSources().keySet().iterator();
            while(iter.hasNext()) {
                String alias = (String)iter.next();
                ResourceReference ds = slds.getDataSources().get(alias);
                RepoResource repoDS = getReference(ds, RepoReportDataSource.class, referenceResolver);
                // Every alias must resolve to a non-null RepoReportDataSource. For example, an
                // alias pointing at a plain file resource aborts the whole copy with that
                // resource's class name.
                if(repoDS == null || !(repoDS instanceof RepoReportDataSource)) {
                    throw new JSException("jsproexception.sl.datasource.has.an.invalid.type", new Object[] {repoDS == null ? null : repoDS.getClass().getName()});
                }
                dsMap.put(alias, repoDS);
            }
        }
        dataSources = dsMap;
        List bundleList = new ArrayList();
        if(slds.getBundles() != null) {
            Iterator iter = slds.getBundles().iterator();
            while(iter.hasNext()) {
                // Client bundle elements must be SemanticLayerDataSourceBundleImpl. A bundle whose
                // file reference resolves to null is kept with a null file; a non-null file must
                // have type "prop".
                SemanticLayerDataSourceBundleImpl bundle = (SemanticLayerDataSourceBundleImpl) iter.next();
                RepoSemanticLayerDataSourceBundle repoBundle = new RepoSemanticLayerDataSourceBundle();
                repoBundle.setLocaleStr(bundle.getLocaleStr());
                RepoFileResource repoBundleFile = (RepoFileResource) getReference(bundle.getBundle(), RepoFileResource.class, referenceResolver);
                if(repoBundleFile != null && (!(repoBundleFile instanceof RepoFileResource) || !"prop".equals(repoBundleFile.getFileType()))) {
                    throw new JSException("jsproexception.sl.datasource.has.an.invalid.type", new Object[] {repoBundleFile.getClass().getName()});
                }
                repoBundle.setBundle(repoBundleFile);
                bundleList.add(repoBundle);
            }
        }
        // Set only after every bundle has passed its check.
        bundles = bundleList;
    }
}
