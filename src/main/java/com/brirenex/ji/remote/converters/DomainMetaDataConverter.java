/*
 * Converts a semantic-layer metadata tree into its client DTO form. toClient copies the top-level
 * properties and then hands the root level to convertLevel. convertLevel walks the levels
 * depth-first, copying each level's items and recursing into its sub-levels. convertEntity is the
 * shared step that copies id, label and properties onto both level and item DTOs.
 */
package com.brirenex.ji.remote.converters;

import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.dto.domain.AbstractDomainMetaEntity;
import com.brirenex.jasperserver.dto.domain.DomainMetaData;
import com.brirenex.jasperserver.dto.domain.DomainMetaItem;
import com.brirenex.jasperserver.dto.domain.DomainMetaLevel;

import java.util.HashMap;

import org.apache.commons.collections.MapUtils;
import org.springframework.stereotype.Service;

@Service
public class DomainMetaDataConverter implements ToClientConverter<MetaData, DomainMetaData, ToClientConversionOptions> {

    @Override
    public DomainMetaData toClient(MetaData srcMd, ToClientConversionOptions options) {
        DomainMetaData md = new DomainMetaData();

        // Top-level properties are copied only when the map is non-empty, so a null or empty
        // source map leaves the DTO's properties unset rather than set to an empty map.
        if (MapUtils.isNotEmpty(srcMd.getProperties())) {
            md.setProperties(new HashMap<String, String>());
            md.getProperties().putAll(srcMd.getProperties());
        }

        // A null root level gives a null root on the result rather than an error.
        md.setRootLevel(convertLevel(srcMd.getRootLevel()));

        return md;
    }

    /**
     * Each sub-level is converted by calling this method again, so nesting depth matches the
     * source tree. Items and sub-levels keep their source order.
     */
    private DomainMetaLevel convertLevel(MetaLevel srcLevel) {
        if (srcLevel == null) {
            return null;
        }

        DomainMetaLevel level = new DomainMetaLevel();

        convertEntity(level, srcLevel);

        if (srcLevel.getItems() != null) {
            for (MetaItem srcItem : srcLevel.getItems()) {
                DomainMetaItem item = new DomainMetaItem();

                convertEntity(item, srcItem);

                level.addItem(item);
            }
        }

        if (srcLevel.getSubLevels() != null) {
            for (MetaLevel srcSubLevel : srcLevel.getSubLevels()) {
                DomainMetaLevel subLevel = convertLevel(srcSubLevel);
                level.addSubLevel(subLevel);
            }
        }

        return level;
    }

    private void convertEntity(AbstractDomainMetaEntity dstEntity, MetaEntity srcEntity) {
        dstEntity.setId(srcEntity.getId());
        dstEntity.setLabel(srcEntity.getLabel());

        // Unlike the top-level map in toClient, a non-null but empty property map is still copied
        // here, giving an empty map on the DTO.
        if (srcEntity.getProperties() != null) {
            dstEntity.setProperties(new HashMap<String, String>());
            dstEntity.getProperties().putAll(srcEntity.getProperties());
        }
    }

    /**
     * Reports the DTO class this converter produces by its fully qualified name.
     */
    public String getClientResourceType() {
        return DomainMetaData.class.getName();
    }
}
