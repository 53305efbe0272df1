/*
 * Keeps string-keyed values in a HashMap and converts them to and from a ListOfValues, with each
 * key becoming an item label. getValues builds the list lazily and reuses it until a mutating
 * method clears the cache.
 */
package com.brirenex.ji.metadata.domain;

import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValues;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValuesItem;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ListOfValuesImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ListOfValuesItemImpl;
import com.brirenex.ji.metadata.api.MapOfValues;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapOfValuesImpl implements MapOfValues {

	private Map map = new HashMap();
	/**
	 * Holds the last list built. put, remove, clear and setValues reset it so getValues rebuilds it.
	 * Changes made through entrySet() do not reset it.
	 */
	private ListOfValues cachedValues = null;
	
	/**
	 * Items follow HashMap iteration order, so their order is not fixed. A null key becomes the
	 * label "null" through String.valueOf.
	 */
	public ListOfValues getValues() {
    	if (cachedValues == null) {
    		ListOfValues list = new ListOfValuesImpl();
	    	for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
	    		Map.Entry entry = (Map.Entry) it.next();
	    		Object key = entry.getKey();
	    		Object value = entry.getValue();
	    		ListOfValuesItem item = new ListOfValuesItemImpl();
	    		item.setLabel(String.valueOf(key));
	    		item.setValue(value);
	    		list.addValue(item);
	    	}
	    	cachedValues = list;
    	}

    	return cachedValues;
	}

	/**
	 * Merges into the current entries instead of replacing them. A label that is already present,
	 * or repeated in the list, keeps the last value; for example, a=1 then a=2 leaves a=2.
	 */
	public void setValues(ListOfValues list) {
		ListOfValuesItem[] items = list.getValues();
		for (int i = 0; i < items.length; i++) {
			map.put(items[i].getLabel(), items[i].getValue());
		}
		cachedValues = null;
	}

	public Object get(String key) {
		return map.get(key);
	}

	public Object put(String key, Object value) {
		cachedValues = null;
		return map.put(key, value);
	}

	public void clear() {
		cachedValues = null;
		map.clear();
	}

	public Object remove(String key) {
		cachedValues = null;
		return map.remove(key);
	}

	public int size() {
		return map.size();
	}

	/**
	 * Returns the live entry set, so edits through it change the map itself.
	 */
	public Set entrySet() {
		return map.entrySet();
	}

    protected Class getImplementingItf() {
        return MapOfValues.class;
    }
}
