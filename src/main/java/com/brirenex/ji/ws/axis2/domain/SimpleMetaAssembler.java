/*
 * Copies a semantic metadata tree into simple transport objects. The root level is converted
 * first, and the conversion then recurses through each sub-level and item. Every properties map
 * becomes an array of key/value string pairs, and missing or empty maps and lists become
 * zero-length arrays rather than null. The output nesting depth therefore matches the input level
 * nesting.
 */
package com.brirenex.ji.ws.axis2.domain;

import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.ji.ws.axis2.domain.generate.SimpleMetaData;
import com.brirenex.ji.ws.axis2.domain.generate.SimpleMetaItem;
import com.brirenex.ji.ws.axis2.domain.generate.SimpleMetaLevel;
import com.brirenex.ji.ws.axis2.domain.generate.SimpleProperty;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SimpleMetaAssembler {
    /**
     * Expects non-null metadata with a non-null root level, since both are dereferenced directly.
     */
    public SimpleMetaData convert(MetaData metaData) {
        SimpleMetaData md = new SimpleMetaData();
        md.setProperties(converProperties(metaData.getProperties()));
        md.setRootLevel(convertLevel(metaData.getRootLevel()));
        return md;
    }
    
    @SuppressWarnings("unchecked")
    private SimpleProperty[] converProperties(Map propMap) {
        // Returning an empty array keeps the transport field non-null for clients.
        if(propMap == null || propMap.isEmpty()) return new SimpleProperty[0];
        SimpleProperty[] ret = new SimpleProperty[propMap.size()];
        int k = 0;
        for(Iterator iter = propMap.entrySet().iterator();iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            SimpleProperty sp = new SimpleProperty();
            // A null key or value leaves that side of the pair unset instead of converting it to
            // the text "null".
            if(key!=null) sp.setKey(key.toString());
            if(value!=null) sp.setValue(value.toString());
            // Entries fill the array in the map's iteration order; the array is sized from size(),
            // so k ends exactly at its length.
            ret[k++] = sp;
        }
        return ret;
    }
    
    /**
     * Recurses through converLevels for sub-levels, so each nested level gets the same id, label,
     * property, sub-level and item copy.
     */
    private SimpleMetaLevel convertLevel(MetaLevel level) {
        SimpleMetaLevel ret = new SimpleMetaLevel();
        ret.setId(level.getId());
        ret.setLabel(level.getLabel());
        ret.setProperties(converProperties(level.getProperties()));
        ret.setSubLevels(converLevels(level.getSubLevels()));
        ret.setItems(converItems(level.getItems()));
        return ret;
    }

    @SuppressWarnings("unchecked")
    private SimpleMetaItem convertItem(MetaItem item) {
        SimpleMetaItem ret = new SimpleMetaItem();
        ret.setId(item.getId());
        ret.setLabel(item.getLabel());
        // The item's properties map is read here without a null check, and the JavaType value must
        // be a String or the cast fails; the same entry is also copied into the properties array
        // below.
        ret.setJavaType((String)item.getProperties().get("JavaType"));
        ret.setProperties(converProperties(item.getProperties()));
        return ret;
    }
    
    private SimpleMetaLevel[] converLevels(List levels) {
        if(levels == null || levels.isEmpty()) return new SimpleMetaLevel[0];
        SimpleMetaLevel[] ret = new SimpleMetaLevel[levels.size()];
        int k=0;
        for(Iterator iter = levels.iterator();iter.hasNext();) {
            MetaLevel level = (MetaLevel) iter.next();
            // List order is kept, so sub-levels appear in the same sequence as in the source
            // level.
            ret[k ++] = convertLevel(level);
        }
        return ret;
    }
    
    private SimpleMetaItem[] converItems(List items) {
        if(items == null || items.isEmpty()) return new SimpleMetaItem[0];
        SimpleMetaItem[] ret = new SimpleMetaItem[items.size()];
        int k=0;
        for(Iterator iter = items.iterator();iter.hasNext();) {
            MetaItem item = (MetaItem) iter.next();
            ret[k ++] = convertItem(item);
        }
        return ret;
    }
}
