/*
 * Represents a constant in a filter expression as a value paired with a Type tag, and exposes it
 * as a one-entry map keyed by the type's lowercase name. The tag comes from the overload chosen,
 * from the value's exact runtime class through Type.fromClass, or from a type name through
 * createLiteral. toString renders the value as expression text, quoting strings and characters and
 * formatting dates and times in GMT. equals and hashCode combine the map view with the type and
 * value.
 */
package com.brirenex.ji.adhoc_engine.query.el;

import com.google.common.base.Optional;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

/**
 * This class defines the literal expression type for filter expressions.
 *
 */
@Deprecated
public class Literal extends AbstractMap<String, Object> implements AppExpression {

    /**
     * Drives both toString and the map key; the null-checking constructors set it to NONE when
     * given a null value and leave value null.
     */
    private Type type;
    private Object value;

    /**
     * For private use.
     */
    public Literal() {
    }

    private Literal(Type type, Object value) {
        if (value == null) {
            this.type = Type.NONE;
        } else {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * The lookup matches the exact class, so subclasses are not recognized: a java.sql.Date or a
     * Float falls to STRING and is stored as its toString text.
     */
    public Literal(Object value) {
        if (value == null) {
            this.type = Type.NONE;
        } else {
            //convert value
            Optional<Type> type = Type.fromClass(value.getClass());
            if (type.isPresent()) {
                this.type = type.get();
                this.value = value;
            } else {
                this.type = Type.STRING;
                this.value = value.toString();
            }
        }
    }

    /**
     * Overload resolution picks this for String arguments; routing through the private constructor
     * turns a null string into a NONE literal.
     */
    public Literal(String string) {
        this(Type.STRING, string);
    }

    public Literal(Integer integer) {
        type = Type.INTEGER;
        value = integer;
    }

    public Literal(BigDecimal decimal) {
        type = Type.DECIMAL;
        value = decimal;
    }

    /**
     * Double and BigDecimal both map to DECIMAL, but equals also compares the values, so a Double
     * literal never equals a BigDecimal literal of the same amount.
     */
    public Literal(Double decimal) {
    	type = Type.DECIMAL;
    	value = decimal;
    }

    public Literal(Date date) {
        type = Type.DATE;
        value = date;
    }

    public Literal(Time time) {
        type = Type.TIME;
        value = time;
    }

    public Literal(Timestamp timestamp) {
        type = Type.TIMESTAMP;
        value = timestamp;
    }

    public Literal(Long longValue) {
        type = Type.LONG;
        value = longValue;
    }

    /**
     * The char is boxed to Character, matching the CHARACTER entry that the Object constructor
     * would pick.
     */
    public Literal(char character) {
        type = Type.CHARACTER;
        value = character;
    }

    public Literal(boolean booleanValue) {
        type = Type.BOOLEAN;
        value = booleanValue;
    }

    /**
     * Builds a fresh single-entry set on each call; for example new Literal(5) reads as the map
     * {"integer"=5}, and a NONE literal as {"none"=null}.
     */
    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        Set<Map.Entry<String, Object>> literal = new HashSet<>();
        literal.add(new AbstractMap.SimpleEntry<>(type.getName(), value));
        return literal;
    }

    public Type getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The AbstractMap comparison checks the single type-name entry; the explicit type and
        // value checks then follow.
        if (!super.equals(o)) return false;

        Literal literal = (Literal) o;

        if (type != literal.type) return false;
        if (!Objects.equals(value, literal.value)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the AbstractMap hash of the entry set so the result stays consistent with
        // equals.
        int result = super.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + Objects.hashCode(value);
        return result;
    }

    /**
     * Type names are matched case-sensitively against the lowercase names such as "timestamp", and
     * an unknown name gives null. The value is stored as given without checking its class against
     * the type, and a null value yields NONE whatever the name.
     */
    public static Literal createLiteral(String typeName, Object value) {
        Optional<Type> type = Literal.Type.fromString(typeName);
        if (type.isPresent()) {
            return new Literal(type.get(), value);
        } else {
            return null;
        }
    }


    public static boolean isSupported(String text) {
        return Type.isSupported(text);
    }

    @Override
    public String toString() {
        SimpleDateFormat sdf = null;
        switch (type) {
            case NONE:
                return "null";
            case BOOLEAN:
            case INTEGER:
            case LONG:
            case DECIMAL:
                return value.toString();
            case STRING:
            case CHARACTER:
                return "'" + value.toString() + "'";
            case DATE:
            	// Dates print as the day only, in GMT, so a Date at epoch zero prints 1970-01-01;
            	// a new formatter is created on every call.
            	sdf = new SimpleDateFormat("yyyy-MM-dd");
            	sdf.setTimeZone( TimeZone.getTimeZone( "GMT" ));
                return sdf.format((java.util.Date) value);
            case TIME:
            	sdf = new SimpleDateFormat("HH:mm:ss");
            	sdf.setTimeZone( TimeZone.getTimeZone( "GMT" ));
                return sdf.format((java.sql.Time) value);
            case TIMESTAMP:
            	// Timestamps print to whole seconds with a literal T separator, so fractional
            	// seconds are dropped.
            	sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            	sdf.setTimeZone( TimeZone.getTimeZone( "GMT" ));
                return sdf.format((java.sql.Timestamp) value);
            default:
                throw new IllegalArgumentException("type not supported: " + type);
        }
    }

    /**
     * Defines supported literal types
     */
    public static enum Type {
        NONE("none"),
        INTEGER("integer"),
        LONG("long"),
        DECIMAL("decimal"),
        DATE("date"),
        TIME("time"),
        TIMESTAMP("timestamp"),
        STRING("string"),
        CHARACTER("character"),
        BOOLEAN("boolean");

        /**
         * Keys are exact classes, filled once by the static block below; fromClass does not
         * consult superclasses or interfaces.
         */
        public static Map<Class, Type> javaTypeToExprType = new HashMap<Class, Type>();

        static {
            javaTypeToExprType.put(Boolean.class, BOOLEAN);
            javaTypeToExprType.put(Integer.class, INTEGER);
            javaTypeToExprType.put(Long.class, LONG);
            javaTypeToExprType.put(Double.class, DECIMAL);
            javaTypeToExprType.put(BigDecimal.class, DECIMAL);
            javaTypeToExprType.put(Date.class, DATE);
            javaTypeToExprType.put(Timestamp.class, TIMESTAMP);
            javaTypeToExprType.put(Time.class, TIME);
            javaTypeToExprType.put(Character.class, CHARACTER);
            javaTypeToExprType.put(String.class, STRING);
        }

        private String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Linear scan comparing the lowercase names exactly; null or unknown text gives absent.
         */
        public static Optional<Type> fromString(String text) {
            for (Type t : Type.values()) {
                if (t.getName().equals(text)) {
                    return Optional.of(t);
                }
            }
            return Optional.absent();
        }


        public static Optional<Type> fromClass(Class clazz) {
            if (javaTypeToExprType.containsKey(clazz)) {
                return Optional.of(javaTypeToExprType.get(clazz));
            } else {
                return Optional.absent();
            }
        }

        public static boolean isSupported(String text) {
            Optional<Type> o = Type.fromString(text);
            return o.isPresent();
        }


    }

}
