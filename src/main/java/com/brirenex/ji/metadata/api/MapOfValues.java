package com.brirenex.ji.metadata.api;

import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValues;

import java.util.Set;

/**
 * A Map object that can be saved as ListOfValues instance typically for serialization.  This is a utility interface
 * that allows the map class to be switched out on the implementation side.
 *
 */
public interface MapOfValues {
    /**
     * Exposes the map as a ListOfValues, with keys as item labels and map values as item values.
     */
    public ListOfValues getValues();

    public void setValues(ListOfValues values);

    public Object get(String key);

    public Object put(String key, Object value);

    public void clear();

    public Object remove(String key);

    public int size();

    public Set entrySet();
}
