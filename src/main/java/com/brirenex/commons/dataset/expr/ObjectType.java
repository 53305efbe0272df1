package com.brirenex.commons.dataset.expr;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Type of an expression value in the expression language. Each type has a display name (its
 * toString, e.g. "Timestamp") and a default Java class name. Argument types of an operator
 * definition may be optional variants of these.
 */
public class ObjectType implements Serializable {
    private static final Map<String, ObjectType> BY_NAME = new LinkedHashMap<String, ObjectType>();

    public static final ObjectType STRING = new ObjectType("String", "java.lang.String");
    public static final ObjectType CHARACTER = new ObjectType("Character", "java.lang.Character");
    public static final ObjectType INTEGER = new ObjectType("Integer", "java.lang.Integer");
    public static final ObjectType DECIMAL = new ObjectType("Decimal", "java.math.BigDecimal");
    public static final ObjectType NUMERIC = new ObjectType("Numeric", "java.lang.Number");
    public static final ObjectType BOOLEAN = new ObjectType("Boolean", "java.lang.Boolean");
    public static final ObjectType DATE = new ObjectType("Date", "java.sql.Date");
    public static final ObjectType TIME = new ObjectType("Time", "java.sql.Time");
    public static final ObjectType TIMESTAMP = new ObjectType("Timestamp", "java.sql.Timestamp");
    public static final ObjectType NULL = new ObjectType("Null", null);
    public static final ObjectType ANY = new ObjectType("Any", "java.lang.Object");
    public static final ObjectType DATASET = new ObjectType("DataSet", null);
    public static final ObjectType AUTHENTICATION = new ObjectType("Authentication", "org.springframework.security.core.Authentication");
    public static final ObjectType NOT_SUPPORTED = new ObjectType("NotSupported", null);

    private final String name;
    private final String defaultJavaType;
    private final boolean optional;

    private ObjectType(String name, String defaultJavaType) {
        this(name, defaultJavaType, false);
        BY_NAME.put(name.toLowerCase(), this);
    }

    private ObjectType(String name, String defaultJavaType, boolean optional) {
        this.name = name;
        this.defaultJavaType = defaultJavaType;
        this.optional = optional;
    }

    /**
     * Looks a type up by display name or constant name, in any letter case; a trailing "?" gives
     * the optional variant. Unknown names throw IllegalArgumentException.
     */
    public static ObjectType valueOf(String name) {
        if (name == null) throw new IllegalArgumentException("null object type");
        String n = name.trim();
        boolean opt = n.endsWith("?");
        if (opt) n = n.substring(0, n.length() - 1);
        ObjectType t = BY_NAME.get(n.replace("_", "").toLowerCase());
        if (t == null) throw new IllegalArgumentException("unknown object type " + name);
        return opt ? t.getOptional() : t;
    }

    /**
     * The type whose default Java class is the given name, or a compatible type for other numeric,
     * date and string classes; NOT_SUPPORTED when none fits.
     */
    public static ObjectType getObjectTypeFromDefaultJavaType(String javaType) {
        if (javaType == null) return NULL;
        for (ObjectType t : BY_NAME.values()) {
            if (javaType.equals(t.defaultJavaType)) return t;
        }
        if (TypeUtil.isIntegerType(javaType)) return INTEGER;
        if (TypeUtil.isDecimalType(javaType)) return DECIMAL;
        if (TypeUtil.isTimestampType(javaType)) return TIMESTAMP;
        if (TypeUtil.isDateType(javaType)) return DATE;
        if (TypeUtil.isBooleanType(javaType)) return BOOLEAN;
        return NOT_SUPPORTED;
    }

    public ObjectType getOptional() {
        return optional ? this : new ObjectType(name, defaultJavaType, true);
    }

    public boolean isOptional() {
        return optional;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return name;
    }

    /**
     * The types this one stands for: itself, and INTEGER and DECIMAL for NUMERIC.
     */
    public java.util.Set<ObjectType> getIncludedTypes() {
        java.util.Set<ObjectType> s = new java.util.LinkedHashSet<ObjectType>();
        s.add(this);
        if (equals(NUMERIC)) {
            s.add(INTEGER);
            s.add(DECIMAL);
        }
        return s;
    }

    /**
     * True for ordered types a range can span (numbers, dates, times).
     */
    public boolean isValidInRange() {
        return isNumeric() || isDateTime();
    }

    public String getDefaultJavaType() {
        return defaultJavaType;
    }

    public boolean isNumeric() {
        return equals(INTEGER) || equals(DECIMAL) || equals(NUMERIC);
    }

    public boolean isDateTime() {
        return equals(DATE) || equals(TIME) || equals(TIMESTAMP);
    }

    /**
     * True when a value of the given type may be used where this type is expected.
     */
    public boolean isAssignableFrom(ObjectType other) {
        if (other == null || equals(ANY) || other.equals(ANY) || other.equals(NULL) || equals(other)) return true;
        if (equals(NUMERIC) || equals(DECIMAL)) return other.isNumeric();
        if (equals(STRING)) return other.equals(CHARACTER);
        if (equals(TIMESTAMP)) return other.equals(DATE);
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectType && ((ObjectType) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    private Object readResolve() {
        return optional ? this : BY_NAME.get(name.toLowerCase());
    }
}
