/*
 * Supplies a resource bundle that resolves ad hoc field display keys from the fields themselves,
 * so labels with no entry in a parent bundle still resolve. The control ignores base name, locale
 * and format, builds a DisplayBundle chained to the given parent, and disables caching so each
 * bundle request builds a new one. The bundle fills its key map lazily on first use. It answers
 * from that map first and then delegates to the parent. Its key enumeration lists its own keys,
 * then the parent keys it does not already hold.
 */
package com.brirenex.ji.adhoc.i18n;

import com.google.common.base.Strings;
import com.brirenex.commons.adhoc.AdhocField;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import net.sf.jasperreports.engine.JRField;

/**
 * Builds a bundle that returns the labels of the given fields on demand,
 * falling back to the parent bundle for keys it does not hold.
 */
public class MetadataBundleControl extends ResourceBundle.Control {
	
	private JRField[] fields;
	private ResourceBundle parent;

	public MetadataBundleControl(JRField[] fields, ResourceBundle parent) {
		this.fields = fields;
		this.parent = parent;
	}

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) {
		DisplayBundle bundle = new DisplayBundle();
		bundle.setParent(this.parent);
		return bundle;
	}

	@Override
	public long getTimeToLive(String baseName, Locale locale) {
		// Nothing is cached, so each bundle request through this control gets a new DisplayBundle
		// with a freshly built lookup.
		return ResourceBundle.Control.TTL_DONT_CACHE;
	}

	protected class DisplayBundle extends ResourceBundle {
		
		/**
		 * Volatile so the unsynchronized null checks in the readers see the map published by
		 * loadLookup.
		 */
		private volatile Map<String, String> lookup = null;
		private ResourceBundle parent;

		public DisplayBundle() {
		}

		private synchronized void loadLookup() {
			// Rechecked under the lock so that concurrent first calls build the map only once.
			if (lookup != null) {
				return;
			} else {
				HashMap<String, String> missing = new HashMap<String, String>();
				for (JRField field : fields) {
					// The adhoc.display property wins, and the field description is used when that
					// property is absent.
					String rawDisplay = Optional.ofNullable(field.getPropertiesMap().getProperty("adhoc.display"))
							.orElseGet(field::getDescription);
					Optional<String> bundleKey = AdhocField.extractBundleKey(rawDisplay);

					// add label key and value to lookup if mapping is missing from the bundle
					if (bundleKey.isPresent()) {
						// A display holding a bundle key maps to the semantic label or field name
						// when there is no parent, and to the field name only when the parent
						// lacks the key. A plain display is mapped by field name unless the parent
						// already has that name.
						if(parent == null) {
							String domainLabel = field.getPropertiesMap().getProperty("semantic.item.label");
							missing.put(bundleKey.get(),Strings.isNullOrEmpty(domainLabel)?field.getName():domainLabel);
						} else if (!parent.containsKey(bundleKey.get())) {
							missing.put(bundleKey.get(), field.getName());
						}
					} else if (parent == null || !parent.containsKey(field.getName())) {
						missing.put(field.getName(), rawDisplay);
					}
				}
				
				this.lookup = missing;
			}
		}

		@Override 
		protected void setParent(ResourceBundle parent) {
			this.parent = parent;
			super.setParent(parent);
		}

		@Override
		public Object handleGetObject(String key) {
			if (lookup == null) {
				loadLookup();
			}
			// A null key throws NullPointerException. A key absent here goes to the parent, and
			// with no parent a MissingResourceException is thrown.
			Object v = lookup.get(Objects.requireNonNull(key));
			if(v == null) {
				if(parent == null) {
					//compliance with chaining as defined by ResourceBundle
					String name = getClass().getName();
					throw new MissingResourceException(
							String.format("Can't find label in bundle %s, key %s",
									name, key), name, key);
				}
				v = parent.getObject(key);
			}
			return v;
		}

		@Override
		public Enumeration<String> getKeys() {
			if (lookup == null) {
				loadLookup();
			}
			ResourceBundle parent = this.parent;
			// Local keys come first, then parent keys that do not repeat local ones.
			return new ResourceBundleEnumeration(lookup.keySet(), parent != null ? parent.getKeys() : null);
		}

		protected Set<String> handleKeySet() {
			if (lookup == null) {
				loadLookup();
			}
			// Returns only the keys built from the fields.
			return lookup.keySet();
		}
	}

	protected class ResourceBundleEnumeration implements Enumeration<String> {

		private Set<String> keys;
		private Iterator<String> iterator;
		private Enumeration<String> more;
		private String next = null;

		public ResourceBundleEnumeration(Set<String> keys, Enumeration<String> more) {
			this.keys = keys;
			this.iterator = keys.iterator();
			this.more = more;
		}

		public boolean hasMoreElements() {
			// Prefetches one key into next, taking local keys first and then parent keys, skipping
			// any parent key already held locally.
			if (this.next == null) {
				if (iterator.hasNext()) {
					this.next = iterator.next();
				} else if (this.more != null) {
					while (this.next == null && more.hasMoreElements()) {
						String key = more.nextElement();
						// A duplicate leaves next null, so the loop moves on to the following
						// parent key.
						this.next = keys.contains(key) ? null : key;
					}
				}
			}
			return this.next != null;
		}

		public String nextElement() {
			if (hasMoreElements()) {
				String result = this.next;
				// Clearing next lets the following call fetch a fresh key.
				this.next = null;
				return result;
			} else {
				throw new NoSuchElementException();
			}
		}
	}
}
