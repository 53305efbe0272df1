/*
 * Flattens a semantic layer schema into presentation objects and turns them into resolved source
 * descriptors for an ad hoc view. The constructor flattens the schema into an id-keyed map, with
 * the base schema first and then items and groups recursively. It then calls the overridable
 * initDataIsland, which uses that map to pick the data island of the view's fields. getMetadata
 * branches on the metadata type: domains get schema items filtered to that island and the
 * constants island. OLAP views get descriptors from their dimensions and measures, and other views
 * get them from their field list, each without a presentation object.
 */
package com.brirenex.ji.adhoc.metadata;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that helps to return metadata items for selected fields and find avaliable items with metadata in this datasource
 */
public class MetadataRetriever
{
    /** Regex pattern that allow to receive data island ID from resource id */
    public static Pattern ISLAND_ID = Pattern.compile("^(.+?)(?=\\.)");

    /** Local ID of constants island in metadata definition  */
    public static String CONSTANTS_ISLAND_ID = "constant_fields_level";

    /**
     * Both flags are set once in the constructor; getMetadata checks domain before olap, so
     * metadata that is both takes the schema path.
     */
    private boolean domain;
    private boolean olap;
    private SchemaImpl schema;

    /** Expected fields in schema that will be displayed */
    private List<AdhocField> expectedFields;
    private List<AdhocDimension> expectedDims;
    private List<AdhocField> expectedMeasures;

    /**
     * The id-keyed flattening of the schema; Guava's builder throws at build on duplicate keys, so
     * ids must be unique across the base schema and this schema.
     */
    private ImmutableMap<String, PresentationObject> allMetadata;
    /**
     * Absent when no field maps to a non-constant island; when fields span several islands, the
     * first one found wins.
     */
    protected Optional<String> dataIsland;
    /**
     * When false, a field whose prefix is not a known object id is also searched for by item name
     * across all groups.
     */
    private boolean findDataIslandInStrictMode;

    public MetadataRetriever(AdhocAbstractMetadata adhocMetadata)
    {
        this(adhocMetadata, true);
    }

    public MetadataRetriever(AdhocAbstractMetadata adhocMetadata, boolean findDataIslandInStrictMode)
    {
        domain = adhocMetadata.isDomain();
        olap = adhocMetadata instanceof AdhocOLAPMetadata;
        schema = adhocMetadata.getSchema();

        this.findDataIslandInStrictMode = findDataIslandInStrictMode;
        // This must run before initDataIsland, which looks up field prefixes in allMetadata; a
        // null schema gives an empty map and so no island.
        allMetadata = schema != null ? this.getMetadata(schema) : ImmutableMap.<String, PresentationObject>of();

        expectedFields = adhocMetadata.getFieldList();
        expectedDims = adhocMetadata.getDimensions();
        expectedMeasures = adhocMetadata.getMeasures();

        // This call comes last so overrides see allMetadata filled; subclass field initializers
        // run after it and would overwrite whatever it sets.
        initDataIsland(adhocMetadata);
    }

    protected void initDataIsland(AdhocAbstractMetadata md)
    {
        List<String> dataIslands = findDataIslands(md.getFieldList());
        // Only the first island in field order is kept; for example, fields in islands A, B, A
        // give A.
        dataIsland = dataIslands.isEmpty() ? Optional.<String>absent() : Optional.of(dataIslands.get(0));
    }

    /**
     * Find and returns all objects in metadata
     */
    private ImmutableMap<String, PresentationObject> getMetadata(SchemaImpl schema)
    {
        ImmutableMap.Builder<String, PresentationObject> acc = ImmutableMap.<String, PresentationObject>builder();
        collectMetadata(schema, acc);
        return acc.build();
    }


    private void collectMetadata(SchemaImpl schema, ImmutableMap.Builder<String, PresentationObject> acc)
    {
        if(schema == null) return;
        // collect the base schema first, unless the schema is its own base
        if (schema.getBaseSchema() != schema){
            collectMetadata(schema.getBaseSchema(), acc);
        }

        // Base schema objects are added before this schema's own items and groups.
        collectMetadata(schema.getItems(), acc);
        collectMetadata(schema.getItemGroups(), acc);
    }

    private void collectMetadata(List<PresentationObject> list, ImmutableMap.Builder<String, PresentationObject> acc)
    {
        if(list == null) return;
        for (PresentationObject o : list)
        {
            if (o == null) continue;
            // A group is added itself and then its children depth-first, so nested items are
            // reachable by id too.
            acc.put(o.getId(), o);
            if (o instanceof ItemGroup)
            {
                collectMetadata(((ItemGroup)o).getChildren(), acc);
            }
        }
    }

    /**
     * Return source descriptors for all known metadata items. Note that identifiers of descriptors contain full object id
     * That means all SourceDescriptor are resolved
     */
    public ImmutableMap<SourceDescriptor, Optional<PresentationObject>> getMetadata()
    {
        if (domain)
        {
            return getSchemaMetadata();
        }
        else if (olap)
        {
            // Descriptors are built from each expected field's name, type and kind; no schema
            // object is attached, so every value is absent.
            ImmutableMap.Builder<SourceDescriptor, Optional<PresentationObject>> existingMetadata = ImmutableMap.<SourceDescriptor, Optional<PresentationObject>>builder();
            for (AdhocField field : expectedDims)
            {
                SourceDescriptor.Kind kind = SourceDescriptor.Kind.valueOfOrAny(field.getKind().toString());
                existingMetadata.put(SourceDescriptor.ofResolved(field.getName(), field.getType(), kind), Optional.<PresentationObject>absent());
            }
            for (AdhocField field : expectedMeasures)
            {
                SourceDescriptor.Kind kind = SourceDescriptor.Kind.valueOfOrAny(field.getKind().toString());
                existingMetadata.put(SourceDescriptor.ofResolved(field.getName(), field.getType(), kind), Optional.<PresentationObject>absent());
            }
            return existingMetadata.build();
        }
        else
        {
            // not domain or olap
            ImmutableMap.Builder<SourceDescriptor, Optional<PresentationObject>> existingMetadata = ImmutableMap.<SourceDescriptor, Optional<PresentationObject>>builder();
            for (AdhocField field : expectedFields)
            {
                SourceDescriptor.Kind kind = SourceDescriptor.Kind.valueOfOrAny(field.getKind().toString());
                existingMetadata.put(SourceDescriptor.ofResolved(field.getName(), field.getType(), kind), Optional.<PresentationObject>absent());
            }
            return existingMetadata.build();
        }
    }

    protected boolean isBelongsToDataIsland(String resourceIslandId)
    {
        // With no island, only constants-island objects pass the filter in getSchemaMetadata.
        return dataIsland.isPresent() &&  dataIsland.get().equals(resourceIslandId);
    }

    /**
     * Returns resolved source descriptors for schema items and item groups that belong to the current data island
     * or to the constants island
     */
    public ImmutableMap<SourceDescriptor, Optional<PresentationObject>> getSchemaMetadata()
    {
        if (schema == null) return ImmutableMap.of();

        // A BiMap builder rejects duplicate values as well as keys at build time, so each
        // descriptor and each Optional must be distinct.
        ImmutableBiMap.Builder<SourceDescriptor, Optional<PresentationObject>> builder = ImmutableBiMap.<SourceDescriptor, Optional<PresentationObject>>builder();
        for (PresentationObject po : allMetadata.values())
        {
            String resourceId = po.getResourceId();
            String resourceIslandId = parseDataIslandId(resourceId);
            // Example: resource id "sales.orders.amount" has island "sales", and the object is
            // kept only if "sales" is the current island or equals the constants island id.
            if (!(CONSTANTS_ISLAND_ID.equals(resourceIslandId) || isBelongsToDataIsland(resourceIslandId))) continue;

            if (po instanceof ItemGroup) {
                // Groups get an untyped descriptor keyed by their full id.
                builder.put(SourceDescriptor.ofResolved(po.getFullId()), Optional.of(po));
            } else {
                // Items take their type from the schema's resource object; items whose resource is
                // not a SemanticLayerField are dropped.
                ResourceObject dsResource = schema.getResourceObjectById(resourceId);
                if ((po instanceof Item) && (dsResource instanceof SemanticLayerField))
                {
                    SemanticLayerField f = (SemanticLayerField)dsResource;
                    // The kind is derived from the item's dimension-or-measure setting together
                    // with the field type.
                    Field.Kind providedKind = AdhocAbstractMetadata.getDefaultKind(((Item)po).getDimensionOrMeasure(), f.getType());
                    SourceDescriptor.Kind kind = SourceDescriptor.Kind.valueOfOrAny(providedKind.toString());
                    builder.put( SourceDescriptor.ofResolved(po.getFullId(), f.getType(), kind), Optional.of(po));
                }
            }
        }
        return builder.build();
    }

    /**
     * Returns the list of data island ID`s that is containing in specified list of fields
     */
    protected List<String> findDataIslands(List<AdhocField> fields)
    {
        ImmutableList.Builder<String> islands = new ImmutableList.Builder<String>();
        for (AdhocField f : fields)
        {
            String nameID = f.getName();
            if(Strings.isNullOrEmpty(nameID)) continue;

            // A field named "sales.amount" is looked up by its prefix "sales" as an object id in
            // the flattened map.
            PresentationObject dataIslandObject = allMetadata.get(parseDataIslandId(nameID));
            if (dataIslandObject == null && !findDataIslandInStrictMode)
            {
                // Lenient mode searches every group for an item with id "amount" and uses its
                // parent group, or the item itself when it sits at top level.
                dataIslandObject = findInAllDataIsland(parseItemName(nameID), allMetadata.values());
            }

            if (dataIslandObject == null) continue;

            // The island comes from the found object's resource id, not from the field name.
            String dataIslandId = parseDataIslandId(dataIslandObject.getResourceId());
            // Constants-island fields never decide the island.
            if (Strings.isNullOrEmpty(dataIslandId) || CONSTANTS_ISLAND_ID.equals(dataIslandId)) continue;

            // Duplicates are kept, one entry per matching field, in field order.
            islands.add(dataIslandId);
        }
        return islands.build();
    }

    /**
     * Depth-first search in which a group's children are searched before its later siblings, so
     * the first match in that order wins; groups themselves never match.
     */
    private PresentationObject findInAllDataIsland(String fieldId, Collection<PresentationObject> presentationObjects)
    {
        for (PresentationObject presentationObject: presentationObjects)
        {
            if (presentationObject instanceof ItemGroup)
            {
                PresentationObject found = findInAllDataIsland(fieldId, ((ItemGroup) presentationObject).getChildren());
                if (found != null) return found;
            }
            else if (presentationObject instanceof Item && fieldId.equals(presentationObject.getId()))
            {
                PresentationObject parent = presentationObject.getParentGroup();
                // A top-level item stands in for its own group, so its resource id still yields an
                // island.
                return parent == null ? presentationObject : parent;
            }
        }

        return null;
    }

    /**
     * Returns the text before the first dot, so "a.b.c" gives "a"; null, empty or dot-free ids
     * come back unchanged.
     */
    protected static String parseDataIslandId(String resourceId) {
        if (Strings.isNullOrEmpty(resourceId) || ! resourceId.contains(".")) return resourceId;
        Matcher matcher = ISLAND_ID.matcher(resourceId);
        return matcher.find() ? matcher.group() : resourceId;
    }

    public static String parseItemName(String resourceId) {
        if (Strings.isNullOrEmpty(resourceId) || ! resourceId.contains(".")) return resourceId;
        // Takes the last dot-separated segment, so "sales.orders.amount" gives "amount"; split
        // drops trailing empty parts, so "a.b." gives "b".
        String[] resourceIdParts = resourceId.split("\\.");
        return resourceIdParts[resourceIdParts.length - 1];
    }
}
