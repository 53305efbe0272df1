/*
 * Builds domain metadata for a semantic layer data source. The data source is first turned into
 * its client domain resource with default conversion options. That resource and the request
 * options then go to the domain metadata builder. The contextData map is not read.
 */
package com.brirenex.ji.remote.connection.domain;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.remote.connection.ClientResourceType;
import com.brirenex.jasperserver.remote.connection.ContextMetadataBuilder;
import com.brirenex.ji.remote.connection.datadiscovery.DomainMetadataBuilder;
import com.brirenex.ji.remote.resources.converters.DomainResourceConverter;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class SemanticLayerDataSourceMetadataBuilder implements ContextMetadataBuilder<SemanticLayerDataSource> {

    /**
     * Created directly rather than injected, so each instance of this component owns its own
     * builder; only the converter comes from the container.
     */
    private DomainMetadataBuilder domainMetadataBuilder = new DomainMetadataBuilder();
    @Resource
    private DomainResourceConverter domainResourceConverter;

    @Override
    @ClientResourceType("repository.domain.metadata")
    public Object build(SemanticLayerDataSource context, Map<String, String[]> options, Map<String, Object> contextData) {
        return domainMetadataBuilder.build(
                domainResourceConverter.toClient(context, ToClientConversionOptions.getDefault()),
                options);
    }

}
