/*
 * Persistent form of a secured Mondrian connection that keeps a list of file resources acting as
 * access grants. copyTo turns each stored file resource into a client reference on a
 * SecureMondrianConnection, and copyFrom resolves the client's references back into persistent
 * file resources, replacing the stored list. Both steps cast the client object to
 * SecureMondrianConnection, the interface that getClientItf reports for this class.
 */
package com.brirenex.ji.ja.security.domain;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReferenceResolver;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoFileResource;
import com.brirenex.jasperserver.api.metadata.olap.domain.impl.hibernate.RepoMondrianConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RepoSecureMondrianConnection extends RepoMondrianConnection {
    private static final Log log = LogFactory.getLog(RepoSecureMondrianConnection.class);
    /**
     * Raw list of RepoFileResource entries; copyFrom always swaps in a newly built list rather
     * than editing this one.
     */
    private List accessGrants;

    public List getAccessGrants() {
		return accessGrants;
	}

	public void setAccessGrants(List accessGrants) {
		this.accessGrants = accessGrants;
	}

	public Object toClient(ResourceFactory resourceFactory) {
        return (Resource) super.toClient(resourceFactory);
    }

    protected void copyTo(Resource clientRes, ResourceFactory resourceFactory) {
        super.copyTo(clientRes, resourceFactory);
        SecureMondrianConnection conn = (SecureMondrianConnection)clientRes;

        List grantList = getAccessGrants();
        // Each stored grant is passed to the client's addGrant; with SecureMondrianConnectionImpl
        // that call clears before adding, so if several grants are stored only the last one
        // remains on the client.
        for (Iterator it = grantList.iterator();it.hasNext();) {
            RepoFileResource fileRes = (RepoFileResource)it.next();
            conn.addGrant(getClientReference(fileRes,resourceFactory));
        }

    }

    protected void copyFrom(Resource clientRes, ReferenceResolver referenceResolver) {
        super.copyFrom(clientRes, referenceResolver);
        SecureMondrianConnection conn = (SecureMondrianConnection)clientRes;

        copyAccessGrants(referenceResolver,conn);

    }

    /**
     * Builds a fresh list, so a null or empty client list leaves this object with an empty grant
     * list rather than null; each reference is resolved to a RepoFileResource through the resolver
     * before being added.
     */
    private void copyAccessGrants(ReferenceResolver referenceResolver, SecureMondrianConnection conn) {
        List clientResources = conn.getAccessGrants();
        List resList = new ArrayList();
        if(clientResources!=null && !clientResources.isEmpty()){
            for (Iterator it = clientResources.iterator();it.hasNext();) {
                ResourceReference resourceRef = (ResourceReference)it.next();
                RepoFileResource repoRes = (RepoFileResource)getReference(resourceRef, RepoFileResource.class, referenceResolver);
                resList.add(repoRes);
            }
        }
        setAccessGrants(resList);
    }


    protected Class getClientItf() {
        return SecureMondrianConnection.class;
    }

}
