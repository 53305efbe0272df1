/*
 * Stand-in for com.brirenex.jasperserver.dto.common.JavaAliasConverter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps Java class names to the short type aliases used by the REST data objects, and back.
 */
public class JavaAliasConverter {
    private static final Map<String, String> ALIAS_TO_JAVA = new LinkedHashMap<String, String>();
    private static final Map<String, String> JAVA_TO_ALIAS = new LinkedHashMap<String, String>();

    static {
        add("string", "java.lang.String");
        add("boolean", "java.lang.Boolean");
        add("byte", "java.lang.Byte");
        add("short", "java.lang.Short");
        add("integer", "java.lang.Integer");
        add("long", "java.lang.Long");
        add("float", "java.lang.Float");
        add("double", "java.lang.Double");
        add("decimal", "java.math.BigDecimal");
        add("bigInteger", "java.math.BigInteger");
        add("date", "java.sql.Date");
        add("time", "java.sql.Time");
        add("timestamp", "java.sql.Timestamp");
        JAVA_TO_ALIAS.put("java.util.Date", "date");
        JAVA_TO_ALIAS.put("java.lang.Character", "string");
    }

    private static void add(String alias, String javaType) {
        ALIAS_TO_JAVA.put(alias, javaType);
        JAVA_TO_ALIAS.put(javaType, alias);
    }

    public static String toAlias(String javaType) {
        String alias = JAVA_TO_ALIAS.get(javaType);
        if (alias == null && ALIAS_TO_JAVA.containsKey(javaType)) {
            alias = javaType;
        }
        if (alias == null) {
            throw new IllegalArgumentException("No alias for type " + javaType);
        }
        return alias;
    }

    public static String toJavaType(String alias) {
        String javaType = ALIAS_TO_JAVA.get(alias);
        if (javaType == null && JAVA_TO_ALIAS.containsKey(alias)) {
            javaType = alias;
        }
        if (javaType == null) {
            throw new IllegalArgumentException("No type for alias " + alias);
        }
        return javaType;
    }
}
