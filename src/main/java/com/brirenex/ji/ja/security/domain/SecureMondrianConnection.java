/*
 * Client-side contract for a Mondrian connection that also holds access grants as resource
 * references, with overloads that accept a reference, a file resource or a URI string, plus a
 * single-grant accessor pair over the same grants.
 */
package com.brirenex.ji.ja.security.domain;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection;

import java.util.List;

public interface SecureMondrianConnection extends MondrianConnection {

    List getAccessGrants();

    void setAccessGrants(List accessGrants);

    void addGrant(ResourceReference reference);

    void addGrantReference(String uri);

    void addGrant(FileResource reference);

    ResourceReference removeGrant(int index);

    void setAccessGrantResource(ResourceReference accessGrantResource);

    void setAccessGrantResource(FileResource accessGrantResource);

    void setAccessGrantResourceReference(String uri);

    ResourceReference getAccessGrantResource();

}
