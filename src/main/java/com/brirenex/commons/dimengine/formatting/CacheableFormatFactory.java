/*
 * Wraps another factory and remembers the formatter it returns for each value class and each java
 * type name. The first formatter made for a class then serves every later value of that class.
 */
package com.brirenex.commons.dimengine.formatting;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the formatters of another factory, one per value class and one per java type.
 */
public class CacheableFormatFactory implements FormatFactory {

    private final FormatFactory formatFactory;
    private final Map<Object, Formatter> byClass = new HashMap<Object, Formatter>();
    private final Map<String, Formatter> byType = new HashMap<String, Formatter>();

    public CacheableFormatFactory(FormatFactory formatFactory) {
        this.formatFactory = formatFactory;
    }

    public Formatter create(Object value) {
        // Null values share the key Void.class. A null result is not kept as a hit, so it is asked
        // for again next time.
        Object key = value == null ? Void.class : value.getClass();
        Formatter formatter = byClass.get(key);
        if (formatter == null) {
            formatter = formatFactory.create(value);
            byClass.put(key, formatter);
        }
        return formatter;
    }

    public Formatter createByType(String javaType) {
        Formatter formatter = byType.get(javaType);
        if (formatter == null) {
            formatter = formatFactory.createByType(javaType);
            byType.put(javaType, formatter);
        }
        return formatter;
    }
}
