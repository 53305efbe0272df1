/*
 * Refreshes the fields of ad hoc metadata from the presentation objects its data source currently
 * exposes. refreshReferences matches each non-calculated field to a presentation object by source
 * descriptor and passes each match to update. update rewrites the tree URI, label and description
 * and, for items, the aggregation and mask. After that, caller-supplied shared properties are
 * written onto the first field. When data-source presentation is enabled, FlatHierarchy flattens
 * the presentation tree so tree labels, sort order and the flat-view flag on that same field can
 * be rewritten. Before a data-source value overwrites a property, the first non-empty earlier
 * value is saved under a matching chosen or previous key, which later refreshes leave alone.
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

public class RefreshAdhocMetadataFromDS implements NormalizationStrategy<AdhocMetadata> {

	public static final Log log = LogFactory.getLog(RefreshAdhocMetadataFromDS.class);

	/**
	 * These properties are kept only on the first field of a list. collectSharedProperties gathers
	 * them, and refreshReferences writes them back onto the first field.
	 */
	protected String[] sharedFieldProperties = {
			"adhoc.tree.labels",  //it contains grouped presentation metadata
			"semantic.tree.sort.order",   //it contains presentation metadata for order
			"slIsTableAsList"    //default view (tree vs flat)
	};

	/* looks for shared field properties
	*  to fill them in the first field in the list
	* */
	protected void collectSharedProperties(Map<String, String> accProperties, AdhocField ref) {
		// Only non-null values are copied, so a field lacking a property leaves any value already
		// in accProperties in place.
		for(String prop: sharedFieldProperties) {
			String v = ref.getProperty(prop);
			if (v != null) {
				accProperties.put(prop, v);
			}
		}
	}

	public boolean normalizeReferences(AdhocMetadata holder) {
		// No shared properties are restored on this path. The result is true only when no
		// dependent reference is left unresolved after the refresh.
		refreshReferences(holder, Collections.EMPTY_MAP);
		return ! RefSets.hasUnresolved(holder.getDependentReferences());
	}

	protected void refreshReferences(AdhocMetadata metadata, Map<String, String> sharedProperties) {
		Preconditions.checkNotNull(metadata);
		Preconditions.checkNotNull(sharedProperties);
		// The cast requires an AdhocAbstractMetadata. A field whose descriptor is missing from
		// this map, or maps to an absent value, is kept unchanged.
		ImmutableMap<SourceDescriptor, Optional<PresentationObject>> dsMetadata =
				((AdhocAbstractMetadata)metadata).getDataSourceMetadata();
		List<AdhocField> originalList = metadata.getFieldList();
		List<AdhocField> processedFields = new ArrayList<>(originalList.size());
		for (AdhocField field : originalList) {
			// Calculated fields keep their position and content, since they are not matched
			// against the data source.
			if (field.isCalculated()) {
				//skip, no change
				processedFields.add(field);
				continue;
			}
			// Uses the field's first declared source. With no sources, a descriptor is built from
			// the field's id, its type and the name of its kind.
			SourceDescriptor sourceDescriptor = Iterables.getFirst(field.getSources(),
					SourceDescriptor.of(field.getId(), field.getType(), SourceDescriptor.Kind.valueOfOrAny(field.getKind().toString())));
			Optional<PresentationObject> details = dsMetadata.get(sourceDescriptor);
			if (details != null && details.isPresent()) {
				//has details
				processedFields.add(update(field, sourceDescriptor, details.get(), metadata));
			} else {
				//no details, keep field as is
				processedFields.add(field);
			}
		}

		// Shared and tree properties live on the first field only, so an empty list leaves nowhere
		// to write them.
		if (!processedFields.isEmpty()) {
			//restore shared properties
			AdhocField firstField = processedFields.get(0);
			for (Map.Entry<String, String> sharedProp: sharedProperties.entrySet()) {
				firstField.setProperty(sharedProp.getKey(), sharedProp.getValue());
			}

			if (((AdhocAbstractMetadata) metadata).isUseDataSourcePresentation()) {
                try {
                    // Only present values feed the hierarchy, so descriptors mapped to an absent
                    // value are left out of labels and order.
                    Iterable<PresentationObject> presentMetadata = Optional.presentInstances(dsMetadata.values());
                    FlatHierarchy hierarchy = new FlatHierarchy(presentMetadata).build();

                    updateTreeLabels(firstField, hierarchy, metadata);
                    updateTreeOrder(firstField, hierarchy);
                    setDomainTreePresentation(firstField);
                } catch (Exception e) {
                    log.info(e.getMessage(), e);
                }
			}
		}
		// Records the current data source version as the base before references are rechecked.
		metadata.setFieldList(processedFields);
		metadata.setBaseDataSourceVersion(metadata.getDataSourceVersion());
		metadata.checkReferences();
	}

    private void setDomainTreePresentation(AdhocField holder) {
        String treeIsFlattened = holder.getProperty("slIsTableAsList");
        String previousTreeIsFlattened = holder.getProperty("adhoc.chosen.tree.is.flattened");
        // The old flat-view setting is saved under the chosen key only if nothing is saved there
        // yet. The field is then switched to tree view by writing false.
        if (Strings.isNullOrEmpty(previousTreeIsFlattened) && !Strings.isNullOrEmpty(treeIsFlattened)) {
            holder.setProperty("adhoc.chosen.tree.is.flattened", treeIsFlattened);
        }
        holder.setProperty("slIsTableAsList", Boolean.FALSE.toString());
    }

    private void updateTreeOrder(AdhocField holder, FlatHierarchy hierarchy) throws Exception {
        String treeLabelsOrder = holder.getProperty("semantic.tree.sort.order");
        String previousTreeOrder = holder.getProperty("adhoc.chosen.tree.order");
        // Same save-then-overwrite pattern: the old order survives under adhoc.chosen.tree.order
        // only if that key is still empty, so repeated refreshes keep the earliest value.
        if (Strings.isNullOrEmpty(previousTreeOrder) && !Strings.isNullOrEmpty(treeLabelsOrder)) {
            holder.setProperty("adhoc.chosen.tree.order", treeLabelsOrder);
        }
        // The new order is FlatHierarchy's preorder numbering keyed by object id, serialized to
        // JSON.
        holder.setProperty("semantic.tree.sort.order", SemanticDataService.convertToJsonMap(hierarchy.getOrder()));
    }

    private void updateTreeLabels(AdhocField holder, FlatHierarchy hierarchy, AdhocMetadata metadata) throws Exception {
        String treeLabelsDisplay = holder.getProperty("adhoc.tree.labels");
        String previousTreeLabelsDisplay = holder.getProperty("adhoc.chosen.tree.labels");
        if (Strings.isNullOrEmpty(previousTreeLabelsDisplay) && !Strings.isNullOrEmpty(treeLabelsDisplay)) {
            holder.setProperty("adhoc.chosen.tree.labels", treeLabelsDisplay);
        }

        // The group map is already flat, so this single non-recursive call lists the groups of
        // every depth.
        ImmutableList<SemanticDataService.PresentationGroupElement> groups = processHierarchy(hierarchy.getGroups(), "", metadata);
        holder.setProperty("adhoc.tree.labels", SemanticDataService.convertToJsonPresentationGroups(groups));
    }

    private void updateTreeURI(AdhocField holder, PresentationObject source) {
        String treeUri = holder.getProperty("adhoc.tree.uri");
        String previousTreeUri = holder.getProperty("adhoc.chosen.tree.uri");
        if (Strings.isNullOrEmpty(previousTreeUri) && !Strings.isNullOrEmpty(treeUri)) {
            holder.setProperty("adhoc.chosen.tree.uri", treeUri);
        }
        // The new URI joins ids from the top-level group down. For example, object amount in group
        // sales under top-level group fin gives /fin/sales/amount.
        holder.setProperty("adhoc.tree.uri", buildTreeUri(source));
    }

    private String buildTreeUri(PresentationObject o)  {
        // Stops at a top-level object's missing parent, so every non-empty result starts with a
        // slash.
        if (o == null) {
            return "";
        }
        return buildTreeUri(o.getParentGroup()) + "/" + o.getId();
    }

	/**
	 * Update Adhoc Field with the given dimension/metrics sourceDetails
	 */
	protected AdhocField update(AdhocField field, SourceDescriptor sourceDescriptor, PresentationObject sourceDetails, AdhocMetadata metadata) {
		// Dots in the full id become path separators. For example, a full id of fin.amount gives
		// /fin/amount.
		field.setProperty("semantic.tree.uri", "/" + sourceDetails.getFullId().replace('.', '/'));
		if (((AdhocAbstractMetadata) metadata).isUseDataSourcePresentation()) {
            updateTreeURI(field, sourceDetails);
            updateLabel(field, sourceDetails, metadata);
        }
		// A non-empty raw description is also recorded as its own property, apart from the field
		// description set below.
		if (! Strings.isNullOrEmpty(sourceDetails.getDescription())) {
			field.setProperty("semantic.item.desc", sourceDetails.getDescription());
			
		}
		// Without a description id, the raw description is used as is. With one, the bundle
		// translation is tried, and the raw text is the fallback for a null bundle or a missing
		// key. In that branch jr.description always gets the $R{id} reference.
		if (Strings.isNullOrEmpty(sourceDetails.getDescriptionId())) {
			field.setDescription(sourceDetails.getDescription());
		} else {
			field.setProperty("semantic.item.desc.id", sourceDetails.getDescriptionId());
			try {
				field.setDescription(metadata.getBundle().getString(sourceDetails.getDescriptionId()));
			} catch (NullPointerException e) {
                field.setDescription(sourceDetails.getDescription());
			} catch (MissingResourceException e) {
                field.setDescription(sourceDetails.getDescription());
			}
			field.setProperty("jr.description",
                    "$R{" + sourceDetails.getDescriptionId() + "}");
		}

		// Only items supply default aggregation, mask and dimension-or-measure kind. The aggregate
		// expression is initialized after those are set on the field.
		if (sourceDetails instanceof Item) {
			field.setAggregateFunction(((Item) sourceDetails).getDefaultAgg());
			field.setMask(((Item) sourceDetails).getDefaultMask());
            String itemKind = ((Item) sourceDetails).getDimensionOrMeasure();  //kind
            field.setProperty("dimensionOrMeasure", itemKind);
            metadata.initAggregateExpression(field);
		}
		return field;
	}

    private void updateLabel(AdhocField field, PresentationObject sourceDetails, AdhocMetadata metadata) {
        // The field's raw display is saved once under previous.display, and later refreshes keep
        // that first value.
        String previousDisplay = field.getProperty("previous.display");
		if (Strings.isNullOrEmpty(previousDisplay) && ((AdhocAbstractMetadata)metadata).isUseDataSourcePresentation()) {
			field.setProperty("previous.display", field.getRawDisplay());
		}
		field.getDisplay();
		field.setProperty("semantic.item.label", sourceDetails.getLabel());
		// An empty label falls back to the object id. For example, an empty label, id amount and
		// no label id give amount as both display and translated display.
		String display = Strings.isNullOrEmpty(sourceDetails.getLabel()) ? sourceDetails.getId() : sourceDetails.getLabel();
		String translatedDisplay = display;
		// When the bundle holds the label id, its text becomes the translated display and display
		// becomes the $R{labelId} reference. A null bundle or a missing key leaves both at the
		// plain text.
		if (! Strings.isNullOrEmpty(sourceDetails.getLabelId())) {
			ResourceBundle bundle = metadata.getBundle();
			if (bundle != null) {
				try {
					translatedDisplay = (String)bundle.getObject(sourceDetails.getLabelId());
					display = "$R{" + sourceDetails.getLabelId() + "}";
				} catch (NullPointerException | MissingResourceException e) {
				}
			}
		}
		field.setDisplay(display);
		field.setTranslatedDisplay(translatedDisplay);
	}

    public ImmutableList<SemanticDataService.PresentationGroupElement> processHierarchy(Map<String, ItemGroup> presentationObjects, String parentUri, AdhocMetadata metadata)  {

        ImmutableList.Builder<SemanticDataService.PresentationGroupElement> result = ImmutableList.builder();
        // Produces one element per map entry, in the map's iteration order, with the map key as
        // the element URI.
        for (Map.Entry<String, ItemGroup> groupEntry : presentationObjects.entrySet()) {
            ItemGroup group = groupEntry.getValue();

            SemanticDataService.PresentationGroupElement groupElement = new SemanticDataService.PresentationGroupElement();
            groupElement.setUri(groupEntry.getKey());
            // The group id is used when the label is empty. The bundle text replaces it only when
            // the label id resolves.
            groupElement.setLabel(Strings.isNullOrEmpty(group.getLabel()) ? group.getId() : group.getLabel());
            groupElement.setLabelId(group.getLabelId());
            if (!Strings.isNullOrEmpty(group.getLabelId())) {
				try {
					groupElement.setLabel(metadata.getBundle().getString(group.getLabelId()));
				} catch (NullPointerException e) {
				} catch (MissingResourceException e) {
				}
			}
            groupElement.setDescription(group.getDescription());
            groupElement.setDescriptionId(group.getDescriptionId());
			// The description lookup mirrors the label lookup: a failed lookup, including one
			// against a null bundle, keeps the raw description.
			if (!Strings.isNullOrEmpty(group.getDescriptionId())) {
				try {
					groupElement.setDescription(metadata.getBundle().getString(group.getDescriptionId()));
				} catch (NullPointerException e) {
				} catch (MissingResourceException e) {
				}
			}
            groupElement.setResourceId(group.getResourceId());

            result.add(groupElement);
        }
        return result.build();
    }

    /**
     * Returns an unbuilt hierarchy. build must run before its getters return anything other than
     * null.
     */
    protected FlatHierarchy newInstanceOfFlatHierarchy(Iterable<PresentationObject> metadata) {
        return new FlatHierarchy(metadata);
    }

    /**
     * Use to flat hierarchy with order
     */
    protected class FlatHierarchy {
        /**
         * Holds all objects to scan. At the top level, only those with no parent group are taken.
         */
        private Iterable<PresentationObject> metadata;

        private ImmutableMap.Builder<String, ItemGroup> groupsByUriBuilder;
        private ImmutableMap.Builder<String, Integer> orderByIdBuilder;

        private ImmutableMap<String, ItemGroup> groupsByUri;
        private ImmutableMap<String, Integer> order;

        /**
         * A preorder counter shared across the recursion, so numbers start at 1 and never repeat
         * within one build.
         */
        private int counter = 0;

        FlatHierarchy(Iterable<PresentationObject> metadata) {
            this.metadata = metadata;
            this.groupsByUriBuilder = ImmutableMap.builder();
            this.orderByIdBuilder = ImmutableMap.builder();
        }

        public FlatHierarchy build() {
            // Meant to run once. A second run would put the same keys again, and the builders
            // would reject them at build time.
            collectGroups("", metadata, null);
            this.groupsByUri = groupsByUriBuilder.build();
            this.order = orderByIdBuilder.build();
            return this;
        }

        /**
         * Depth-first walk in which each object whose parent is exactly the given group, compared
         * by identity, is numbered before its children. Example: top-level g1 with children a and
         * b, then g2, gives g1=1, a=2, b=3, g2=4, with groups stored under /g1 and /g2.
         */
        private void collectGroups(String parentUri, Iterable<PresentationObject> presentationObjects, ItemGroup parent) {
            for (PresentationObject po : presentationObjects) {
                if (po.getParentGroup() == parent) {
                    // Ids must be unique across the whole tree, because the builder fails at build
                    // time on a repeated key.
                    orderByIdBuilder.put(po.getId(), ++counter);

                    if (po instanceof ItemGroup) {
                        ItemGroup group = (ItemGroup) po;
                        String uri = registerGroup(parentUri, group);

                        List children = group.getChildren();
                        if (children != null && !children.isEmpty()) {
                            collectGroups(uri, children, (ItemGroup) po);
                        }
                    }
                }
            }
        }

        private String registerGroup(String parentUri, ItemGroup group) {
            // URIs join group ids from the top down. For example, group g2 under /g1 gets /g1/g2.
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
