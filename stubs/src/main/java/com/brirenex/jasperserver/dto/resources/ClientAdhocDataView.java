/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientAdhocDataView,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

import com.brirenex.jasperserver.dto.adhoc.component.ClientGenericComponent;
import com.brirenex.jasperserver.dto.adhoc.query.ClientQuery;
import java.util.List;

public class ClientAdhocDataView extends ClientResource<ClientAdhocDataView> {
    private ClientReferenceableDataSource dataSource;
    private ClientQuery query;
    private ClientGenericComponent component;
    private ClientAdhocDataViewSchema schema;
    private List<ClientBundle> bundles;

    public ClientReferenceableDataSource getDataSource() {
        return dataSource;
    }

    public ClientAdhocDataView setDataSource(ClientReferenceableDataSource dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    public ClientQuery getQuery() {
        return query;
    }

    public ClientAdhocDataView setQuery(ClientQuery query) {
        this.query = query;
        return this;
    }

    public ClientGenericComponent getComponent() {
        return component;
    }

    public ClientAdhocDataView setComponent(ClientGenericComponent component) {
        this.component = component;
        return this;
    }

    public ClientAdhocDataViewSchema getSchema() {
        return schema;
    }

    public ClientAdhocDataView setSchema(ClientAdhocDataViewSchema schema) {
        this.schema = schema;
        return this;
    }

    public List<ClientBundle> getBundles() {
        return bundles;
    }

    public ClientAdhocDataView setBundles(List<ClientBundle> bundles) {
        this.bundles = bundles;
        return this;
    }
}
