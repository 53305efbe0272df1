/*
 * Reconnects ad hoc metadata fields to the presentation objects of their data source.
 * refreshReferences walks the field list and leaves calculated fields alone. It looks up each
 * other field's first source descriptor in the data source metadata map, or a descriptor built
 * from the field's id, type and kind when the field has no sources. Each match is updated in place
 * with its tree URI, description, label, aggregation and mask. Shared properties then go onto the
 * first field, and under data source presentation that field's tree labels, order and flattening
 * flag are rebuilt from a FlatHierarchy of every present presentation object. The first value of
 * each replaced property is saved once under an "adhoc.chosen" key, so
 * RevertPresentationToOriginal can restore it.
 */
package com.brirenex.ji.adhoc.normalization;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;
import com.brirenex.ji.adhoc.metadata.AdhocAbstractMetadata;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class responsibility is to make sure adhoc metadata is connected to the corresponding
 * data source elements
 */
public class RefreshAdhocMetadataFromDS implements NormalizationStrategy<AdhocMetadata>{

    public static final Log log = LogFactory.getLog(RefreshAdhocMetadataFromDS.class);

    //Gets shared properties from the given field
    protected String[] sharedFieldProperties = new String[] {"adhoc.tree.labels", "semantic.tree.sort.order", "slIsTableAsList"};
    /**
     * Copies the values of the three shared keys from ref into accProperties, skipping keys whose
     * value is null and overwriting any entry already there under the same key.
     */
    protected void collectSharedProperties(Map<String, String> accProperties, AdhocField ref) {
        for (String prop: sharedFieldProperties) {
            String value = ref.getProperty(prop);
            if (value != null) {
                accProperties.put(prop, value);
            }
        }
    }

    @Override
    public boolean normalizeReferences(AdhocMetadata holder) {
        refreshReferences(holder, Collections.<String, String>emptyMap());
        return !RefSets.hasUnresolved(holder.getDependentReferences());
    }

    protected void refreshReferences(AdhocMetadata metadata, Map<String,String> sharedProperties) {
        Preconditions.checkNotNull(metadata);
        Preconditions.checkNotNull(sharedProperties);
        // The cast throws ClassCastException for metadata that is not an AdhocAbstractMetadata. An
        // absent Optional value marks a descriptor that has no presentation object in the data
        // source.
        ImmutableMap<SourceDescriptor,Optional<PresentationObject>> dsMetadata = ((AdhocAbstractMetadata)metadata).getDataSourceMetadata();
        List<AdhocField> originalList = metadata.getFieldList();
        List<AdhocField> processedFields = new ArrayList<AdhocField>(originalList.size());
        for(AdhocField field : originalList) {
            if (field.isCalculated()) {
                processedFields.add(field);
                continue;
            }
            // The fallback descriptor is built on every pass, but getFirst uses it only when the
            // field's source list is empty.
            SourceDescriptor sourceDescriptor = Iterables.getFirst(field.getSources(),
                                  SourceDescriptor.of(field.getId(), field.getType(), SourceDescriptor.Kind.valueOfOrAny(field.getKind().toString())));
            Optional<PresentationObject> p = dsMetadata.get(sourceDescriptor);
            // get returns null for a descriptor missing from the map; both that case and an absent
            // value keep the field unchanged.
            if (p != null && p.isPresent()) {
                processedFields.add(update(field, sourceDescriptor, p.get(), metadata));
            } else {
                processedFields.add(field);
            }
        }
        // Tree-wide properties live only on the first field; update returns the same instance it
        // is given, so this is the original first field. An empty list skips this step entirely.
        if (!processedFields.isEmpty()) {
            AdhocField firstField = processedFields.get(0);
            for (Map.Entry<String, String> sharedProp : sharedProperties.entrySet()) {
                firstField.setProperty(sharedProp.getKey(), sharedProp.getValue());
            }
            // if domain presentation, rebuild tree labels and order from the data source
            if (((AdhocAbstractMetadata)metadata).isUseDataSourcePresentation()) {
                // Any failure while rebuilding the tree is logged at info level and swallowed, so
                // earlier steps stay applied. For example, labels may already be replaced when the
                // order step throws. Duplicate ids or URIs make the ImmutableMap builders in
                // FlatHierarchy throw, and that lands here too.
                try {
                    Iterable<PresentationObject> presentMetadata = Optional.presentInstances(dsMetadata.values());
                    // build must run before the getters, which return null until then.
                    FlatHierarchy hierarchy = new FlatHierarchy(presentMetadata).build();
                    updateTreeLabels(firstField, hierarchy, metadata);
                    updateTreeOrder(firstField, hierarchy);
                    setDomainTreePresentation(firstField);
                } catch (Exception e) {
                    log.info(e.getMessage(), e);
                }
            }
        }
        metadata.setFieldList(processedFields);
        // Done after the field list is replaced, so checkReferences sees the refreshed fields and
        // the new base version.
        metadata.setBaseDataSourceVersion(metadata.getDataSourceVersion());
        metadata.checkReferences();
    }

    /**
     * Keeps the first non-empty "slIsTableAsList" value under the chosen key, so repeated
     * refreshes never overwrite it. It then forces the flag to "false" so the domain tree is not
     * shown as a flat list.
     */
    private void setDomainTreePresentation(AdhocField holder) {
        String treeIsFlattened = holder.getProperty("slIsTableAsList");
        String previousTreeIsFlattened = holder.getProperty("adhoc.chosen.tree.is.flattened");
        if (Strings.isNullOrEmpty(previousTreeIsFlattened) && !Strings.isNullOrEmpty(treeIsFlattened)) {
            holder.setProperty("adhoc.chosen.tree.is.flattened", treeIsFlattened);
        }
        holder.setProperty("slIsTableAsList", Boolean.FALSE.toString());
    }

    /**
     * Same save-once pattern as the labels: the existing sort order is stashed, then replaced by
     * the hierarchy's id-to-position map serialized as JSON.
     */
    private void updateTreeOrder(AdhocField holder, FlatHierarchy hierarchy) throws Exception {
        String treeLabelsOrder = holder.getProperty("semantic.tree.sort.order");
        String previousTreeOrder = holder.getProperty("adhoc.chosen.tree.order");
        if (Strings.isNullOrEmpty(previousTreeOrder) && !Strings.isNullOrEmpty(treeLabelsOrder)) {
            holder.setProperty("adhoc.chosen.tree.order", treeLabelsOrder);
        }
        holder.setProperty("semantic.tree.sort.order", SemanticDataService.convertToJsonMap(hierarchy.getOrder()));
    }

    /**
     * Stashes the current label JSON once, then rebuilds it from the hierarchy's groups, which are
     * keyed by slash-separated URI.
     */
    private void updateTreeLabels(AdhocField holder, FlatHierarchy hierarchy, AdhocMetadata metadata) throws Exception {
        String treeLabelsDisplay = holder.getProperty("adhoc.tree.labels");
        String previousTreeLabelsDisplay = holder.getProperty("adhoc.chosen.tree.labels");
        if (Strings.isNullOrEmpty(previousTreeLabelsDisplay) && !Strings.isNullOrEmpty(treeLabelsDisplay)) {
            holder.setProperty("adhoc.chosen.tree.labels", treeLabelsDisplay);
        }
        ImmutableList<SemanticDataService.PresentationGroupElement> groups = processHierarchy(hierarchy.getGroups(), "", metadata);
        holder.setProperty("adhoc.tree.labels", SemanticDataService.convertToJsonPresentationGroups(groups));
    }

    /**
     * Stashes the first non-empty tree URI, then replaces it with the path built from the source's
     * chain of parent groups.
     */
    private void updateTreeURI(AdhocField holder, PresentationObject source) {
        String treeUri = holder.getProperty("adhoc.tree.uri");
        String previousTreeUri = holder.getProperty("adhoc.chosen.tree.uri");
        if (Strings.isNullOrEmpty(previousTreeUri) && !Strings.isNullOrEmpty(treeUri)) {
            holder.setProperty("adhoc.chosen.tree.uri", treeUri);
        }
        holder.setProperty("adhoc.tree.uri", buildTreeUri(source));
    }

    /**
     * Recurses up the parent chain, with null ending it as the empty string. For example, an item
     * "price" in group "sales" under the parentless group "orders" yields "/orders/sales/price".
     */
    private String buildTreeUri(PresentationObject o) {
        if (o == null) {
            return "";
        }
        return buildTreeUri(o.getParentGroup()) + "/" + o.getId();
    }

    protected AdhocField update(AdhocField field, SourceDescriptor sourceDescriptor,
                              PresentationObject sourceDetails, AdhocMetadata metadata) {
        // Derived from the dotted full id: "orders.sales.price" becomes "/orders/sales/price". It
        // is set whether or not data source presentation is on.
        field.setProperty("semantic.tree.uri", "/" + sourceDetails.getFullId().replace('.', '/'));
        if (((AdhocAbstractMetadata)metadata).isUseDataSourcePresentation()) {
            updateTreeURI(field, sourceDetails);
            updateLabel(field, sourceDetails, metadata);
        }
        // The raw description is copied to a property only when it is non-empty.
        if (!Strings.isNullOrEmpty(sourceDetails.getDescription())) {
            field.setProperty("semantic.item.desc", sourceDetails.getDescription());
        }
        // Without a description id, the description is the raw text. With one, it is looked up in
        // the bundle, falling back to the raw text when the bundle is null (the
        // NullPointerException) or lacks the key, and "jr.description" then holds a "$R{id}"
        // reference.
        if(Strings.isNullOrEmpty(sourceDetails.getDescriptionId()))
            field.setDescription(sourceDetails.getDescription());
        else {
            field.setProperty("semantic.item.desc.id", sourceDetails.getDescriptionId());
            try{
                field.setDescription(metadata.getBundle().getString(sourceDetails.getDescriptionId()));
            }catch (NullPointerException npe){
                field.setDescription(sourceDetails.getDescription());
            } catch (MissingResourceException missingResourcesException) {
                field.setDescription(sourceDetails.getDescription());
            }
            field.setProperty("jr.description", "$R{" + sourceDetails.getDescriptionId() + "}");
        }
        // Only items carry default aggregation, mask and dimension-or-measure kind; groups skip
        // this block.
        if (sourceDetails instanceof Item) {
            field.setAggregateFunction(((Item) sourceDetails).getDefaultAgg());
            field.setMask(((Item) sourceDetails).getDefaultMask());
            String itemKind = ((Item) sourceDetails).getDimensionOrMeasure();
            field.setProperty("dimensionOrMeasure", itemKind);

            // Keep field expression consistent with aggregation functions
            metadata.initAggregateExpression(field);
        }
        return field;
    }

    /**
     * Saves the raw display under "previous.display" only when nothing is stored there yet, so
     * later refreshes keep the original. The presentation check always passes here, because the
     * only caller runs this under the same condition.
     */
    private void updateLabel(AdhocField field, PresentationObject sourceDetails, AdhocMetadata metadata) {
        String previousDisplay = field.getProperty("previous.display");
        if(Strings.isNullOrEmpty(previousDisplay) && ((AdhocAbstractMetadata) metadata).isUseDataSourcePresentation()) {
            field.setProperty("previous.display", field.getRawDisplay());
        }
        field.getDisplay();
        field.setProperty("semantic.item.label", sourceDetails.getLabel());
        // An empty label falls back to the object's id.
        String display = Strings.isNullOrEmpty(sourceDetails.getLabel())? sourceDetails.getId(): sourceDetails.getLabel();
        String translatedDisplay = display;
        // When a label id resolves in the bundle, the stored display becomes a "$R{labelId}"
        // reference and the translated display the bundle text. Otherwise both remain the plain
        // label; with a null bundle, the lookup is skipped.
        if (!Strings.isNullOrEmpty(sourceDetails.getLabelId())) {
            ResourceBundle bundle = metadata.getBundle();
            if(bundle != null) {
                try{
                    translatedDisplay = (String)bundle.getObject(sourceDetails.getLabelId());
                    display = "$R{" + sourceDetails.getLabelId() + "}";
                }catch (NullPointerException nullPointerException){
                    //bundle object cannot be found. fallback to default
                }catch (MissingResourceException missingResourcesException) {
                    //bundle identifier cannot be found. fallback to default
                }
            }
        }
        field.setDisplay(display);
        field.setTranslatedDisplay(translatedDisplay);
    }

    /**
     * Produces one element per map entry, in the map's iteration order, without recursing. Label
     * and description start from the group's own text, with the label falling back to the id. They
     * are replaced by bundle text when an id is set and the lookup succeeds; a null bundle
     * surfaces as the ignored NullPointerException.
     */
    public ImmutableList<SemanticDataService.PresentationGroupElement> processHierarchy(Map<String,ItemGroup> presentationObjects, String parentUri, AdhocMetadata metadata) {
        ImmutableList.Builder<SemanticDataService.PresentationGroupElement> result = ImmutableList.builder();
        for(Map.Entry<String, ItemGroup> groupEntry: presentationObjects.entrySet()) {
            ItemGroup group = groupEntry.getValue();
            SemanticDataService.PresentationGroupElement groupElement = new SemanticDataService.PresentationGroupElement();
            groupElement.setUri(groupEntry.getKey());
            groupElement.setLabel(Strings.isNullOrEmpty(group.getLabel())? group.getId() : group.getLabel());
            groupElement.setLabelId(group.getLabelId());
            if(!Strings.isNullOrEmpty(group.getLabelId())){
                try {
                    groupElement.setLabel(metadata.getBundle().getString(group.getLabelId()));
                } catch (NullPointerException npe){
                    //If no $R was found in properties, just ignore it!
                } catch (MissingResourceException missingResourcesException) {
                    //bundle identifier cannot be found. fallback to default
                }
            }
            groupElement.setDescription(group.getDescription());
            groupElement.setDescriptionId(group.getDescriptionId());
            if(!Strings.isNullOrEmpty(group.getDescriptionId())){
                try {
                    groupElement.setDescription(metadata.getBundle().getString(group.getDescriptionId()));
                } catch (NullPointerException npe){
                    //If no $R was found in properties, just ignore it!
                } catch (MissingResourceException missingResourcesException) {
                    //bundle identifier cannot be found. fallback to default
                }
            }
            groupElement.setResourceId(group.getResourceId());

            result.add(groupElement);
        }
        return result.build();
    }

    /**
     * Flattens the group tree into two maps: groups keyed by URI, and the ids of visited objects
     * keyed to their position in a single preorder count.
     */
    private class FlatHierarchy {
        private Iterable<PresentationObject> metadata;

        private ImmutableMap.Builder<String, ItemGroup> groupsByUriBuilder;
        private ImmutableMap.Builder<String, Integer> orderByIdBuilder;

        private ImmutableMap<String, ItemGroup> groupsByUri;
        private ImmutableMap<String, Integer> order;
        /**
         * Shared by build and collectGroups and never reset, so the numbering runs across all
         * top-level groups. A second call to build would add the same keys again and fail on
         * duplicates.
         */
        private int counter = 0;

        FlatHierarchy(Iterable<PresentationObject> metadata) {
            this.metadata = metadata;
            groupsByUriBuilder = ImmutableMap.builder();
            orderByIdBuilder = ImmutableMap.builder();
        }

        /**
         * Starts only from groups with no parent. For example, root group A with children item x
         * and group B gives A=1, x=2, B=3 and the URIs "/A" and "/A/B".
         */
        public FlatHierarchy build() {
            for(PresentationObject po: metadata) {
                if (po instanceof ItemGroup && po.getParentGroup() == null) {
                    ItemGroup group = (ItemGroup) po;
                    orderByIdBuilder.put(po.getId(), ++counter);
                    String uri = registerGroup("", group);
                    collectGroups(uri, group.getChildren());
                }
            }
            groupsByUri = groupsByUriBuilder.build();
            order = orderByIdBuilder.build();
            return this;
        }

        /**
         * Every child gets the next number. Below the top level, recursion follows getItemGroups,
         * while the first level came from getChildren.
         */
        private void collectGroups(String parentUri, Iterable<PresentationObject> presentationObjects) {
            for(PresentationObject po: presentationObjects) {
                orderByIdBuilder.put(po.getId(), ++counter);
                if (po instanceof ItemGroup) {
                    ItemGroup group = (ItemGroup) po;
                    String uri = registerGroup(parentUri, group);
                    List children = group.getItemGroups();
                    if (children!=null && !children.isEmpty()) {
                        collectGroups(uri, children);
                    }
                }
            }
        }

        /**
         * Registers the group under its parent URI plus "/" and its id, and returns that URI for
         * the group's own children.
         */
        private String registerGroup(String parentUri, ItemGroup group) {
            String uri = parentUri + "/" + group.getId();
            groupsByUriBuilder.put(uri, group);
            return uri;
        }

        public ImmutableMap<String, ItemGroup> getGroups() {
            return groupsByUri;
        }

        public ImmutableMap<String, Integer> getOrder() {
            return order;
        }

    }

}
