/*
 * Builds resource-bundle text for a tree of presentation objects and can write the generated keys
 * back onto them. The constructor flattens the tree depth-first into holders, and each holder
 * records the ids of all its ancestors. generate then walks that flat list in order. For each
 * object it asks getKeyString for a label key and a description key and, when asked to, stores new
 * keys on the object through setID. A generated key joins the ancestor ids, the object's own id
 * and a property suffix with dots, all folded to upper or lower case as chosen at construction.
 */
package com.brirenex.commons.semantic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BundleKeyGenerator {
    public static final String WORD_SEPARATOR = ".";
    public static final String LINE_SEPARATOR = "\n";

    private List<POHolder> pos;
    private boolean upperCase = true;

    public BundleKeyGenerator(List<PresentationObject> presentationObjects, boolean upperCase) {
        if (presentationObjects != null) {
            // The tree is flattened only here, so children added to a group after construction
            // never reach generate.
            pos = processPOList(presentationObjects, null);
        } else {
            pos = new ArrayList<>();
        }
        this.upperCase = upperCase;
    }

    /**
     * Depth-first pre-order: each holder is followed directly by the holders of its descendants.
     * For example, group G with children A and B yields G, A, B, so a group's bundle lines come
     * before its children's lines.
     */
    private List<POHolder> processPOList(List<PresentationObject> pos, POHolder parentHolder) {
        List<POHolder> holders = new ArrayList<POHolder>();
        for (PresentationObject po : pos) {
            POHolder poHolder = new POHolder(po, parentHolder);
            holders.add(poHolder);
            if (po instanceof ItemGroup) {
                ItemGroup group = (ItemGroup)po;
                holders.addAll(processPOList(group.getChildren(), poHolder));
            }
        }
        return holders;
    }

    /**
     * The generate method will generate a full property file for all the
     * presentation objects that were added.
     *
     * @param createLabelKeyIfNotExist a label key is created and assigned to each presentation object
     *                                 that has none
     * @param createDescriptionKeyIfNotExist a description key is created and assigned to each presentation object
     *                                       that has none
     * @return the properties with keys and default labels and descriptions.
     */
    public String generate(boolean createLabelKeyIfNotExist, boolean createDescriptionKeyIfNotExist) {
        StringBuilder result = new StringBuilder();
        for (POHolder poHolder : pos) {
            String labelKey = getKeyString(poHolder, createLabelKeyIfNotExist, Property.LABEL);
            PresentationObject po = poHolder.getPo();
            // With creation on, the key is never null and is written back even if it was already
            // stored, which only re-stores the same value.
            if (createLabelKeyIfNotExist) {
                setID(poHolder, labelKey, Property.LABEL);
            }
            // The key is null only when nothing is stored and creation is off; in that case no
            // line is written.
            if (labelKey != null) {
                // A null or empty label falls back to the object's id as the default text.
                String defaultLabel = StringUtils.isNotEmpty(po.getLabel()) ? po.getLabel() : po.getId();
                result.append(labelKey).append('=').append(defaultLabel).append(LINE_SEPARATOR);
            }
            String descriptionKey = getKeyString(poHolder, createDescriptionKeyIfNotExist, Property.DESCRIPTION);
            if (createDescriptionKeyIfNotExist) {
                setID(poHolder, descriptionKey, Property.DESCRIPTION);
            }
            if (descriptionKey != null) {
                // A missing description still yields a line such as KEY= with an empty value.
                String defaultDescription = StringUtils.isNotEmpty(po.getDescription()) ? po.getDescription() : "";
                result.append(descriptionKey).append('=').append(defaultDescription).append(LINE_SEPARATOR);
            }
        }

        return result.toString();
    }

    /**
     * Returns the stored label or description id when it is non-empty, otherwise a generated key
     * when creation is allowed, otherwise null. Example with upper case on: field "amount" inside
     * group "orders" gives ORDERS.AMOUNT.LABEL for the label and ORDERS.AMOUNT.DESCR for the
     * description.
     */
    private String getKeyString(POHolder poHolder, boolean createIfNotExist, Property property) {
        PresentationObject po = poHolder.getPo();
        String key = null;

        String currentKey = property.equals(Property.LABEL) ? po.getLabelId() : po.getDescriptionId();
        if (notNullAndNotEmpty(currentKey)) {
            key = currentKey;
        } else if (createIfNotExist) {
            List<String> wordsForKey = new ArrayList<String>();
            wordsForKey.addAll(poHolder.getAllParentIds());
            wordsForKey.add(po.getId());
            wordsForKey.add(property.toString());
            key = join(wordsForKey);
        }
        return key;
    }

    /**
     * Writes the id into the label slot or the description slot; any null argument makes the call
     * a no-op.
     */
    private void setID(POHolder poHolder, String id, Property property) {
        if (poHolder == null || id == null || property == null) {
            return;
        }
        PresentationObject po = poHolder.getPo();
        if (property.equals(Property.LABEL)) {
            po.setLabelId(id);
        } else {
            po.setDescriptionId(id);
        }
    }

    private boolean notNullAndNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * Case folding applies to every word, ids and suffix alike, and words are separated by
     * WORD_SEPARATOR with none after the last.
     */
    private String join(List<String> list) {
        StringBuffer result = new StringBuffer();
        for (Iterator sIterator = list.iterator(); sIterator.hasNext();) {
            String s = (String) sIterator.next();
            if (upperCase)
                result.append(s.toUpperCase());
            else
                result.append(s.toLowerCase());
            if (sIterator.hasNext()) result.append(WORD_SEPARATOR);

        }
        return result.toString();
    }

    /**
     * Pairs a presentation object with its parent holder and the ids of its ancestors, root first.
     */
    private class POHolder {
        private PresentationObject po;
        private POHolder parentHolder;
        private List<String> allParentIds;

        private POHolder(PresentationObject po, POHolder parentHolder) {
            this.po = po;
            this.parentHolder = parentHolder;
            // The ancestor list is the parent's list plus the parent's id, so a grandchild of root
            // R under group G gets [R, G]; a top-level object gets an empty list.
            allParentIds = new ArrayList<>();
            if (this.parentHolder != null) {
                allParentIds.addAll(this.parentHolder.getAllParentIds());
                allParentIds.add(this.parentHolder.getPo().getId());
            }
        }

        public PresentationObject getPo() {
            return po;
        }

        public POHolder getParentHolder() {
            return parentHolder;
        }

        public List<String> getAllParentIds() {
            return allParentIds;
        }
    }

    /**
     * Key suffix for each property; toString returns the short form, so DESCRIPTION contributes
     * DESCR, which join then folds to the chosen case.
     */
    enum Property {
        LABEL("LABEL"),
        DESCRIPTION("DESCR");

        String name;

        Property(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }
}
