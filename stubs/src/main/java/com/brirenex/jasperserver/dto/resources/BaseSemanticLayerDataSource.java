/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.BaseSemanticLayerDataSource,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

import java.util.List;

/**
 * Base of the semantic layer resources (domains): data source, schema, security file and bundles.
 *
 * @param <T> the concrete type
 * @param <S> the schema type
 */
public abstract class BaseSemanticLayerDataSource<T extends BaseSemanticLayerDataSource<T, S>, S> extends ClientResource<T> {
    private ClientReferenceableDataSource dataSource;
    private S schema;
    private ClientReferenceableFile securityFile;
    private List<ClientBundle> bundles;

    public ClientReferenceableDataSource getDataSource() {
        return dataSource;
    }

    public T setDataSource(ClientReferenceableDataSource dataSource) {
        this.dataSource = dataSource;
        return self();
    }

    public S getSchema() {
        return schema;
    }

    public T setSchema(S schema) {
        this.schema = schema;
        return self();
    }

    public ClientReferenceableFile getSecurityFile() {
        return securityFile;
    }

    public T setSecurityFile(ClientReferenceableFile securityFile) {
        this.securityFile = securityFile;
        return self();
    }

    public List<ClientBundle> getBundles() {
        return bundles;
    }

    public T setBundles(List<ClientBundle> bundles) {
        this.bundles = bundles;
        return self();
    }
}
