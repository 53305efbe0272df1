/*
 * Classifies Java type names, given as strings, by exact membership in fixed lists for six
 * families: integer, decimal, date, time, timestamp and boolean. getSuperType,
 * getDisplayTypeByJavaType and getCompatibleType build on those checks to map a name to a family
 * representative, a display family or a shared type. getDefaultValue and getAllTypesMap give
 * neutral values and the designer type list, and getObjectType types runtime values. Matching uses
 * the full name, so an unlisted name falls through to String or null.
 */
package com.brirenex.commons.dataset.expr;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Classifies Java type names (as stored on fields) into the families the expression language and
 * the formatting code work with.
 */
public class TypeUtil {
    /**
     * These short names are shared by DisplayType and getAllTypesMap, so changing one changes
     * both.
     */
    public static final String DATE_TYPE_DISPLAY = "date";
    public static final String TIME_TYPE_DISPLAY = "time";
    public static final String TIMESTAMP_TYPE_DISPLAY = "timestamp";
    public static final String INTEGER_TYPE_DISPLAY = "int";
    public static final String DECIMAL_TYPE_DISPLAY = "dec";

    /**
     * Lists both boxed and primitive names; getAllTypesMap keeps only the dotted ones.
     */
    private static final List<String> INTEGER_TYPES = Arrays.asList("java.lang.Byte", "java.lang.Short",
            "java.lang.Integer", "java.lang.Long", "java.math.BigInteger", "byte", "short", "int", "long");
    /**
     * java.lang.Number counts as decimal, so a field declared only as Number maps to the
     * BigDecimal family.
     */
    private static final List<String> DECIMAL_TYPES = Arrays.asList("java.lang.Float", "java.lang.Double",
            "java.math.BigDecimal", "java.lang.Number", "float", "double");
    /**
     * java.sql.Date belongs to the date family, not the timestamp family.
     */
    private static final List<String> DATE_TYPES = Arrays.asList("java.util.Date", "java.sql.Date");
    private static final List<String> TIME_TYPES = Arrays.asList("java.sql.Time");
    private static final List<String> TIMESTAMP_TYPES = Arrays.asList("java.sql.Timestamp");
    /**
     * Boolean is the only family here with no DisplayType constant.
     */
    private static final List<String> BOOLEAN_TYPES = Arrays.asList("java.lang.Boolean", "boolean");

    /**
     * Display families used for format masks; each has a Java type and an example value.
     */
    public enum DisplayType {
        DATE(DATE_TYPE_DISPLAY, "java.util.Date"),
        TIME(TIME_TYPE_DISPLAY, "java.sql.Time"),
        TIMESTAMP(TIMESTAMP_TYPE_DISPLAY, "java.sql.Timestamp"),
        INTEGER(INTEGER_TYPE_DISPLAY, "java.lang.Integer"),
        DECIMAL(DECIMAL_TYPE_DISPLAY, "java.math.BigDecimal");

        private final String display;
        private final String javaType;

        DisplayType(String display, String javaType) {
            this.display = display;
            this.javaType = javaType;
        }

        public String getDisplay() {
            return display;
        }

        public String getJavaType() {
            return javaType;
        }

        /**
         * A null-tolerant form for callers holding a possibly absent display type, such as the
         * null that getDisplayTypeByJavaType returns for booleans.
         */
        public static String getJavaType(DisplayType type) {
            return type == null ? null : type.javaType;
        }

        /**
         * Now for date and time types, 1234.56 for numbers.
         */
        public Object getSampleValue() {
            // Date-like samples use the current instant, so each call gives a different value.
            long now = System.currentTimeMillis();
            switch (this) {
                case DATE: return new java.util.Date(now);
                case TIME: return new java.sql.Time(now);
                case TIMESTAMP: return new java.sql.Timestamp(now);
                // Returns a boxed Integer, matching INTEGER's java.lang.Integer type.
                case INTEGER: return 1234;
                // DECIMAL reaches the default branch, and so would any new constant added without
                // its own case.
                default: return new BigDecimal("1234.56");
            }
        }
    }

    public static boolean isIntegerType(String type) {
        // An exact string match, so "Integer" without its package, or a name with spaces, is not
        // an integer type.
        return type != null && INTEGER_TYPES.contains(type);
    }

    public static boolean isDecimalType(String type) {
        return type != null && DECIMAL_TYPES.contains(type);
    }

    public static boolean isNumeric(String type) {
        return isIntegerType(type) || isDecimalType(type);
    }

    public static boolean isDateType(String type) {
        return type != null && DATE_TYPES.contains(type);
    }

    public static boolean isTimeType(String type) {
        return type != null && TIME_TYPES.contains(type);
    }

    public static boolean isTimestampType(String type) {
        return type != null && TIMESTAMP_TYPES.contains(type);
    }

    public static boolean isBooleanType(String type) {
        return type != null && BOOLEAN_TYPES.contains(type);
    }

    /**
     * The family representative of a type: java.lang.Long for integers, java.math.BigDecimal for
     * decimals, java.util.Date, java.sql.Time, java.sql.Timestamp, java.lang.Boolean; any other type
     * (strings included) gives java.lang.String.
     */
    public static String getSuperType(String type) {
        // The families share no names, so the order of checks does not change the result. For
        // example, "short" gives java.lang.Long and "java.sql.Date" gives java.util.Date, while
        // null or java.lang.Character gives java.lang.String.
        if (isIntegerType(type)) return "java.lang.Long";
        if (isDecimalType(type)) return "java.math.BigDecimal";
        if (isDateType(type)) return "java.util.Date";
        if (isTimeType(type)) return "java.sql.Time";
        if (isTimestampType(type)) return "java.sql.Timestamp";
        if (isBooleanType(type)) return "java.lang.Boolean";
        return "java.lang.String";
    }

    public static DisplayType getDisplayTypeByJavaType(String type) {
        // Boolean, String and unknown types have no display family and give null.
        if (isIntegerType(type)) return DisplayType.INTEGER;
        if (isDecimalType(type)) return DisplayType.DECIMAL;
        if (isDateType(type)) return DisplayType.DATE;
        if (isTimeType(type)) return DisplayType.TIME;
        if (isTimestampType(type)) return DisplayType.TIMESTAMP;
        return null;
    }

    /**
     * A type both values fit in: the same type, BigDecimal for mixed numbers, Timestamp for a date
     * with a timestamp, otherwise String.
     */
    public static String getCompatibleType(String type1, String type2) {
        // A null side yields the other side, so two nulls give null.
        if (type1 == null) return type2;
        // Identical names return before any family check, so "int" with "int" stays "int" rather
        // than becoming Long.
        if (type2 == null || type1.equals(type2)) return type1;
        // Two integer types widen to Long; for example, int with java.math.BigInteger gives
        // java.lang.Long.
        if (isIntegerType(type1) && isIntegerType(type2)) return "java.lang.Long";
        // Any other numeric pair, such as int with double, widens to BigDecimal.
        if (isNumeric(type1) && isNumeric(type2)) return "java.math.BigDecimal";
        // Only date and timestamp mix to Timestamp. java.sql.Time with java.sql.Timestamp gives
        // String, as does Boolean with String.
        if ((isDateType(type1) || isTimestampType(type1)) && (isDateType(type2) || isTimestampType(type2))) {
            return "java.sql.Timestamp";
        }
        return "java.lang.String";
    }

    /**
     * A neutral value of the type: zero, false, the epoch, an empty string; null for others.
     */
    public static Object getDefaultValue(String type) {
        // The guard is needed because switching on a null String throws NullPointerException.
        if (type == null) return null;
        switch (type) {
            case "java.lang.Byte": case "byte": return (byte) 0;
            case "java.lang.Short": case "short": return (short) 0;
            case "java.lang.Integer": case "int": return 0;
            case "java.lang.Long": case "long": return 0L;
            case "java.math.BigInteger": return BigInteger.ZERO;
            case "java.lang.Float": case "float": return 0f;
            case "java.lang.Double": case "double": return 0d;
            case "java.math.BigDecimal": return BigDecimal.ZERO;
            case "java.lang.Boolean": case "boolean": return Boolean.FALSE;
            case "java.lang.String": return "";
            // Each date-like default is the epoch instant, millisecond zero.
            case "java.util.Date": return new java.util.Date(0);
            case "java.sql.Date": return new java.sql.Date(0);
            case "java.sql.Time": return new java.sql.Time(0);
            case "java.sql.Timestamp": return new java.sql.Timestamp(0);
            // java.lang.Number, Character and any unlisted name give null.
            default: return null;
        }
    }

    /**
     * Java type name to short display name, for every type the designers offer.
     */
    public static Map<String, String> getAllTypesMap() {
        // LinkedHashMap keeps insertion order: integers, decimals, dates, time, timestamp,
        // boolean, then string.
        Map<String, String> m = new LinkedHashMap<String, String>();
        // The dot filter drops primitive names like int. java.lang.Number passes the filter in the
        // decimal loop and is listed as dec.
        for (String t : INTEGER_TYPES) if (t.contains(".")) m.put(t, INTEGER_TYPE_DISPLAY);
        for (String t : DECIMAL_TYPES) if (t.contains(".")) m.put(t, DECIMAL_TYPE_DISPLAY);
        for (String t : DATE_TYPES) m.put(t, DATE_TYPE_DISPLAY);
        m.put("java.sql.Time", TIME_TYPE_DISPLAY);
        m.put("java.sql.Timestamp", TIMESTAMP_TYPE_DISPLAY);
        // Boolean and string use display names that are not among the *_TYPE_DISPLAY constants.
        m.put("java.lang.Boolean", "boolean");
        m.put("java.lang.String", "string");
        return m;
    }

    /**
     * The ObjectType of a Java value, by its class.
     */
    public static ObjectType getObjectType(Object value) {
        // Null gives the NULL object type rather than a null result.
        if (value == null) return ObjectType.NULL;
        // An expression reports its own type instead of being classified by its class name.
        if (value instanceof Expression) return ((Expression) value).getObjectType();
        // Character is handled directly, before the lookup by class name.
        if (value instanceof Character) return ObjectType.CHARACTER;
        // Otherwise the lookup goes by runtime class name; for example, a boxed 5 looks up
        // java.lang.Integer.
        return ObjectType.getObjectTypeFromDefaultJavaType(value.getClass().getName());
    }
}
