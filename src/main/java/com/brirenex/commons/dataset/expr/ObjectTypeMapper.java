package com.brirenex.commons.dataset.expr;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps Java type names to object types; extra mappings may be configured, others follow
 * ObjectType's defaults.
 */
public class ObjectTypeMapper implements Serializable {
    private Map<String, ObjectType> mappings = new HashMap<String, ObjectType>();

    public ObjectType getObjectType(String javaType) {
        ObjectType t = javaType == null ? null : mappings.get(javaType);
        return t != null ? t : ObjectType.getObjectTypeFromDefaultJavaType(javaType);
    }

    /**
     * Java type name to object type name, for every known Java type.
     */
    public Map<String, String> getObjectTypeMap() {
        Map<String, String> m = new java.util.LinkedHashMap<String, String>();
        for (String t : TypeUtil.getAllTypesMap().keySet()) m.put(t, getObjectType(t).getName());
        for (Map.Entry<String, ObjectType> e : mappings.entrySet()) m.put(e.getKey(), e.getValue().getName());
        return m;
    }

    /**
     * Java type name to object type name (e.g. "java.lang.Float" to "Decimal").
     */
    public void setTypeMap(Map<String, String> typeMap) {
        for (Map.Entry<String, String> e : typeMap.entrySet()) mappings.put(e.getKey(), ObjectType.valueOf(e.getValue()));
    }

    /**
     * The Java types that map to the object type of the given name, e.g. "Decimal" gives
     * "java.math.BigDecimal", "java.lang.Double", ...
     */
    public java.util.Set<String> getJavaTypes(String objectTypeName) {
        java.util.Set<String> types = new java.util.LinkedHashSet<String>();
        for (Map.Entry<String, String> e : getObjectTypeMap().entrySet()) {
            if (e.getValue().equals(objectTypeName)) types.add(e.getKey());
        }
        return types;
    }

    /**
     * One Java type of the object type of the given name (the first of getJavaTypes), or null.
     */
    public String getJavaType(String objectTypeName) {
        java.util.Set<String> types = getJavaTypes(objectTypeName);
        return types.isEmpty() ? null : types.iterator().next();
    }
}
