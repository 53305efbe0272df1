/*
 * Widens the base retriever's island filter from one data island to a set. The constructor chain
 * calls initDataIsland, which keeps every island found among the metadata's fields, so
 * getSchemaMetadata keeps items from any of them plus constants.
 */
package com.brirenex.ji.adhoc.metadata;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Implementation of MetadataRetriever for domains that accepts metadata items from every data island referenced by the displayed fields */
public class DomainMetadataRetriever extends MetadataRetriever
{
    protected Set<String> dataIslands;

    public DomainMetadataRetriever(AdhocAbstractMetadata adhocMetadata)
    {
        super(adhocMetadata);
    }

    public DomainMetadataRetriever(AdhocAbstractMetadata adhocMetadata, boolean findDataIslandInStrictMode)
    {
        super(adhocMetadata, findDataIslandInStrictMode);
    }

    @Override
    protected void initDataIsland(AdhocAbstractMetadata md)
    {
        List<String> dataIslands = findDataIslands(md.getFieldList());
        // Duplicate islands collapse in the set; an empty result becomes the immutable empty set,
        // so contains then returns false for every island.
        this.dataIslands = dataIslands.isEmpty() ? Collections.<String>emptySet() : new HashSet<String>(dataIslands);
    }
    @Override
    protected boolean isBelongsToDataIsland(String resourceIslandId)
    {
        return dataIslands.contains(resourceIslandId);
    }

}
