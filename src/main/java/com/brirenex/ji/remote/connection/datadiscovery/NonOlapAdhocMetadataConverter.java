/*
 * Turns a flat list of ad hoc fields into a tree of presentation elements. Each field's
 * adhoc.tree.uri property is a slash-separated path: the segments before the last become nested
 * group elements, built on demand and looked up by their cumulative URI, and the field itself
 * becomes a single element under the deepest of those groups. Group labels, descriptions and their
 * ids come from a JSON list in the first field's adhoc.tree.labels property, matched to groups by
 * URI. Fields without a tree URI sit directly under an unnamed root group, and the caller receives
 * that root's children.
 */
package com.brirenex.ji.remote.connection.datadiscovery;

import com.fasterxml.jackson.core.type.TypeReference;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.dto.common.JavaAliasConverter;
import com.brirenex.jasperserver.dto.resources.domain.PresentationElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationSingleElement;
import com.brirenex.jasperserver.remote.helpers.JacksonMapperProvider;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
class NonOlapAdhocMetadataConverter {
    public static final String URI_SEPARATOR = "/";

    @Resource
    private JacksonMapperProvider jacksonMapperProvider;

    @Resource
    private ObjectTypeMapper objectTypeMapper;

    /**
     * Returns an empty list when the metadata has no fields; otherwise returns the top-level
     * children of the built tree.
     */
    public List<PresentationElement> convert(AdhocMetadata adhocMetadata) {
        return toTreeSchemaElements(adhocMetadata);
    }

    /**
     * Each field becomes exactly one single element. The map of groups keyed by cumulative URI
     * lives across the whole loop, so fields that share a path prefix land in one shared group
     * rather than in duplicate groups.
     */
    protected List<PresentationElement> toTreeSchemaElements(AdhocMetadata adhocMetadata) {
        List<AdhocField> fieldList = adhocMetadata.getFieldList();

        if (fieldList.isEmpty()) {
            return new ArrayList<PresentationElement>();
        }
        // Group labels are read only from the first field.
        Map<String, SemanticDataService.PresentationGroupElement> uriWithPresentationGroupElementMap = extractPresentationGroupElementMap(fieldList.get(0));
        // Keys are cumulative URIs such as /Sales/Region. createGroupsFromUri reads this map and
        // adds to it.
        Map<String, PresentationGroupElement> groupUriWithGroupElementMap = new HashMap<String, PresentationGroupElement>();

        PresentationGroupElement rootElement = new PresentationGroupElement();
        // The root is registered under the separator so that top-level groups find a parent, and
        // so that fields with no tree URI resolve to the root.
        groupUriWithGroupElementMap.put(URI_SEPARATOR, rootElement);

        for (AdhocField adhocField : fieldList) {
            String groupUri = URI_SEPARATOR;
            // For example, Sales/Region/city yields the groups Sales and Region, and the field is
            // placed under /Sales/Region.
            String treeUri = adhocField.getProperty("adhoc.tree.uri");
            if (treeUri != null) {
                groupUri = createGroupsFromUri(treeUri, groupUriWithGroupElementMap, uriWithPresentationGroupElementMap);
            }

            final PresentationSingleElement node = createTreeNode(adhocField);
            // If the returned URI has no registered group, the node falls back to the root.
            PresentationGroupElement parent = groupUriWithGroupElementMap.get(groupUri);
            if (parent != null) {
                if (parent.getElements() == null) {
                    parent.setElements(new ArrayList<PresentationElement>());
                }
                parent.getElements().add(node);
            } else {
                if (rootElement.getElements() == null) {
                    rootElement.setElements(new ArrayList<PresentationElement>());
                }
                rootElement.getElements().add(node);
            }
        }

        // The root itself is discarded. Only its children are returned, so the root's name and
        // label never reach the caller.
        return rootElement.getElements();
    }

    /**
     * Walks the path segment by segment, extending a cumulative URI. It reuses groups that are
     * already registered and creates missing ones under the previous group. It returns the URI of
     * the deepest group, or the separator when the path has fewer than two segments. The tokenizer
     * skips empty segments, so a leading slash or a doubled slash changes nothing. Tracing
     * Sales/Region/city: /Sales is created under the root, then /Sales/Region under /Sales, and
     * city is the last segment, so /Sales/Region is returned.
     */
    private String createGroupsFromUri(String fullUri, Map<String, PresentationGroupElement> parents, Map<String, SemanticDataService.PresentationGroupElement> uriWithMetadataGroupFields) {
        StringBuilder uri = new StringBuilder();
        String prevUri = URI_SEPARATOR;
        StringTokenizer st = new StringTokenizer(fullUri, URI_SEPARATOR, false);

        while (st.hasMoreTokens()) {
            String id = st.nextToken();

            if (!st.hasMoreTokens()) {
                // This is the last item in path. We should not create it now.
                return prevUri;
            }

            uri.append(URI_SEPARATOR).append(id);
            // A group built for an earlier field is reused, so its children accumulate in one
            // place.
            if (parents.containsKey(uri.toString())) {
                prevUri = uri.toString();
                continue;
            }
            // The parent always resolves here, because prevUri is either the root key or a URI
            // registered on an earlier pass of this loop.
            PresentationGroupElement parent = parents.get(prevUri);
            // An intermediate group URI without an entry in the labels JSON gets no label or
            // description.
            SemanticDataService.PresentationGroupElement metadataPresentationTreeGroupElement = uriWithMetadataGroupFields.get(uri.toString());
            String labelId = null;
            String descriptionId = null;
            String label = null;
            String description = null;
            if (metadataPresentationTreeGroupElement != null) {
                label = metadataPresentationTreeGroupElement.getLabel();
                description = metadataPresentationTreeGroupElement.getDescription();
                // Empty ids stay null, so only a real id is set on the group.
                if (StringUtils.isNotEmpty(metadataPresentationTreeGroupElement.getLabelId())) {
                    labelId = metadataPresentationTreeGroupElement.getLabelId();
                }
                if (StringUtils.isNotEmpty(metadataPresentationTreeGroupElement.getDescriptionId())) {
                    descriptionId = metadataPresentationTreeGroupElement.getDescriptionId();
                }
            }
            PresentationGroupElement newGroup = new PresentationGroupElement().setName(id).setLabel(label).setLabelId(labelId).setDescription(description).setDescriptionId(descriptionId);
            if (parent.getElements() == null) {
                parent.setElements(new ArrayList<PresentationElement>());
            }
            parent.getElements().add(newGroup);
            // Registering the new group lets later segments and later fields with the same prefix
            // find it.
            parents.put(uri.toString(), newGroup);
            prevUri = uri.toString();
        }

        // Reached only when the path has no segments at all, such as an empty string or a lone
        // slash, which puts the field at the root.
        return prevUri;
    }

    /**
     * Builds the leaf for one field. DIMENSION maps to level and MEASURE maps to measure; any
     * other kind, or none, leaves the kind null. The description comes from semantic.item.desc,
     * falling back to the field's own description. The name is the last segment of the tree URI,
     * while hierarchicalName keeps the full field name.
     */
    private PresentationSingleElement createTreeNode(AdhocField adhocField) {
        Field.Kind kind = adhocField.getKind();
        PresentationSingleElement.Kind clientKind = null;
        if (kind != null) {
            switch (kind) {
                case DIMENSION:
                    clientKind = PresentationSingleElement.Kind.level;
                    break;
                case MEASURE:
                    clientKind = PresentationSingleElement.Kind.measure;
                    break;
                default:
                    clientKind = null;
            }
        }
        String labelId = null;
        String label = adhocField.getDisplay();
        String descriptionId = null;
        String maskId = null;
        String mask = adhocField.getMask();
        String name = adhocField.getName();
        String hierarchicalName = adhocField.getName();
        String description = adhocField.getProperty("semantic.item.desc");

        if (description == null) {
            description = adhocField.getDescription();
        }
        if (org.apache.commons.lang.StringUtils.isNotEmpty(adhocField.getDisplayId())) {
            labelId = adhocField.getDisplayId();
        }
        // Once a display id exists, the plain display text is dropped. The label becomes
        // semantic.item.label if that property is present, and null otherwise. With display id x
        // and no such property, the result is labelId x and label null.
        if (adhocField.getPropertyMap().containsKey("semantic.item.label") && labelId != null) {
            label = adhocField.getProperty("semantic.item.label");
        } else if (labelId != null) {
            label = null;
        }
        if (org.apache.commons.lang.StringUtils.isNotEmpty(adhocField.getProperty("semantic.item.desc.id"))) {
            descriptionId = adhocField.getProperty("semantic.item.desc.id");
        }
        // A mask id replaces the literal mask, so the two are never both set.
        if (org.apache.commons.lang.StringUtils.isNotEmpty(adhocField.getMaskId())) {
            maskId = adhocField.getMaskId();
            mask = null;
        }
        // For example, a tree URI of Sales/Region/city gives the name city.
        if (org.apache.commons.lang.StringUtils.isNotEmpty(adhocField.getProperty("adhoc.tree.uri"))) {
            name = extractNameFromPath(adhocField.getProperty("adhoc.tree.uri"));
        }

        // The field's Java type is converted to its alias form before it is set.
        return (PresentationSingleElement) new PresentationSingleElement().setKind(clientKind).setDescription(description).setDescriptionId(descriptionId).setType(JavaAliasConverter.toAlias(adhocField.getType())).setName(name).setHierarchicalName(hierarchicalName).setLabel(label).setLabelId(labelId).setMask(mask).setMaskId(maskId).setAggregation(adhocField.getAggregateFunction());
    }

    /**
     * Parses the labels JSON into a map keyed by each entry's URI. If two entries share a URI, the
     * later one wins. If the property is absent, the map is empty, and every group is created
     * without a label. A parse failure is rethrown unchecked.
     */
    protected Map<String, SemanticDataService.PresentationGroupElement> extractPresentationGroupElementMap(AdhocField adhocField) {
        String labelsJSON = adhocField.getProperty("adhoc.tree.labels");
        Map<String, SemanticDataService.PresentationGroupElement> uriWithPresentationGroupElementMap = new HashMap<String, SemanticDataService.PresentationGroupElement>();
        if (labelsJSON != null) {
            List<SemanticDataService.PresentationGroupElement> metadataPresentationTreeGroupElements;
            try {
                metadataPresentationTreeGroupElements = JacksonMapperProvider.getObjectMapper().readValue(labelsJSON, new TypeReference<List<SemanticDataService.PresentationGroupElement>>() {
                });
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            for (SemanticDataService.PresentationGroupElement metadataPresentationTreeGroupElement : metadataPresentationTreeGroupElements) {
                uriWithPresentationGroupElementMap.put(metadataPresentationTreeGroupElement.getUri(), metadataPresentationTreeGroupElement);
            }
        }
        return uriWithPresentationGroupElementMap;
    }

    /**
     * String.split drops trailing empty strings, so a/b/ gives b. A lone slash splits into an
     * empty array, so the path itself is returned.
     */
    private String extractNameFromPath(String path) {
        String[] elements = path.split(URI_SEPARATOR);
        if (elements.length > 0) {
            return elements[elements.length - 1];
        }
        return path;
    }

}
