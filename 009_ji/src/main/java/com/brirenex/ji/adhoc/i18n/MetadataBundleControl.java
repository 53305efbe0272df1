/*
 * Supplies a ResourceBundle.Control whose newBundle ignores the base name, locale and format and
 * returns a DisplayBundle chained to the parent bundle given here. Caching is switched off, so
 * each bundle lookup builds a fresh bundle. On first use, DisplayBundle builds a map of labels
 * that the parent cannot answer, using the report fields' display properties. Lookups check that
 * map first and fall back to the parent, so keys the parent already defines are left to it.
 */
package com.brirenex.ji.adhoc.i18n;

import com.google.common.base.Strings;
import com.brirenex.commons.adhoc.AdhocField;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import net.sf.jasperreports.engine.JRField;

import sun.util.ResourceBundleEnumeration;

public class MetadataBundleControl extends ResourceBundle.Control
{
    private JRField[] fields;
    private ResourceBundle parent;

    /**
     * @param fields the fields with the metadata from which to extract label keys
     * @param parent for obtaining values not in this bundle
     */
    public MetadataBundleControl(JRField[] fields, ResourceBundle parent)
    {
        this.fields = fields;
        this.parent = parent;
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader,
                                    boolean reload) {
        DisplayBundle bundle = new DisplayBundle();
        bundle.setParent(parent);
        return bundle;
    }

    @Override
    public long getTimeToLive(String baseName, Locale locale) {
        // TTL_DONT_CACHE tells ResourceBundle.getBundle not to cache the result, so every call
        // runs newBundle again and gets a bundle built from this control's fields.
        return TTL_DONT_CACHE;
    }

    /**
     * A RB that simply extracts message keys from a metadata, i18n keys.
     */
    protected class DisplayBundle extends ResourceBundle
    {
        /**
         * Read without a lock and assigned only once the whole map is built, so a reader sees
         * either null or the finished map and calls loadLookup only in the first case.
         */
        private volatile Map<String,String> lookup = null;
        /**
         * Within DisplayBundle this field hides the control's parent field; setParent keeps it
         * equal to the parent the superclass holds.
         */
        private ResourceBundle parent;

        public DisplayBundle(){
        	
        }

        /**
         * Strips off our special syntax and checks if the parent bundle defines the label.
         */
        private synchronized void loadLookup(){
            // Checked again under the lock so that two threads that both saw null build the map
            // only once.
            if (lookup != null)
                return;
            Map<String,String> missing = new HashMap<String, String>();
            for (JRField field:fields){
                // The display text comes from the "adhoc.display" property, or from the field
                // description when that property is absent.
                final String rawDisplay =(String) Optional.ofNullable(field.getPropertiesMap().getProperty("adhoc.display"))
						.orElseGet(() -> field.getDescription());

                // When the display text holds a bundle key, the key is added only if the parent
                // cannot resolve it. With no parent at all, the value is the "semantic.item.label"
                // property, or the field name when that is empty.
                Optional<String> bundleKey = AdhocField.extractBundleKey(rawDisplay);
                if (bundleKey.isPresent()) {
                    //if there is no parent bundle then we're in a really weird place
                    if (parent == null) {
                        String domainLabel = field.getPropertiesMap().getProperty("semantic.item.label");
                        missing.put(bundleKey.get(), Strings.isNullOrEmpty(domainLabel) ? field.getName() : domainLabel);
                    } else if (!parent.containsKey(bundleKey.get())) {
                        missing.put(bundleKey.get(), field.getName());
                    }
                } else if (parent == null || !parent.containsKey(field.getName())) {
                    // Without a bundle key, the field name becomes the key and the display text
                    // its value. For example, field amount with display Total and no parent entry
                    // maps amount to Total. A null display text stores a null value, which
                    // handleGetObject treats as absent.
                    missing.put(field.getName(), rawDisplay);
                }
            }
            lookup = missing;
        }

        @Override
        protected void setParent(ResourceBundle parent)
        {
            this.parent = parent;
            // Also handed to the superclass so that ResourceBundle's own parent chain, used by
            // containsKey and keySet, sees it.
            super.setParent(parent);
        }

        @Override
        public Object handleGetObject(String name)
        {
            if (lookup == null)
                loadLookup();
            // A null name throws NullPointerException here instead of being looked up, since a
            // HashMap accepts a null key.
            Object v = lookup.get(Objects.requireNonNull(name));
            if (v == null){
	            if(parent == null){
	            	String bundleName = getClass().getName();
	            	String message = String.format("Can't find label in bundle %s, key %s", bundleName, name);
	            	// Only a bundle without a parent raises this; the bundle name reported is this
	            	// class's name.
	            	throw new MissingResourceException(message, bundleName, name);
	            }
	            // If the parent lacks the key as well, its getObject throws
	            // MissingResourceException.
	            return parent.getObject(name);
            }
            return v;
        }

        @Override
        public Enumeration<String> getKeys(){
            if (lookup == null)
                loadLookup();
            final ResourceBundle parent = this.parent;
            // Yields the local keys, then the parent's keys that are not already among them.
            return new ResourceBundleEnumeration(lookup.keySet(),
                    parent != null ? parent.getKeys() : null);
        }

        @Override
        protected Set<String> handleKeySet()
        {
            if (lookup == null)
                loadLookup();
            // Only the local keys; ResourceBundle.keySet adds the parent's keys to these.
            return lookup.keySet();
        }
    }
}
