package com.brirenex.commons.dimengine;

/**
 * The categorizers by name, with the kind of value their categories are.
 */
public enum CategorizerByTypeEnum {
    year(Type.DATE),
    quarter(Type.DATE),
    month(Type.DATE),
    day(Type.DATE),
    hour(Type.DATE_TIME),
    minute(Type.DATE_TIME),
    second(Type.DATE_TIME),
    hour_by_day(Type.TIME),
    minute_by_day(Type.TIME),
    second_by_day(Type.TIME),
    time(Type.TIME);

    public enum Type {
        DATE,
        DATE_TIME,
        TIME
    }

    private final Type type;

    CategorizerByTypeEnum(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * @return the entry of a categorizer name (with or without discriminator suffix), or null
     */
    public static CategorizerByTypeEnum fromName(String categorizerName) {
        String name = DefaultCategorizerWithDiscriminator.sanitizeCategorizerWithDiscriminatorName(categorizerName);
        if (name == null) {
            return null;
        }
        for (CategorizerByTypeEnum c : values()) {
            if (c.name().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * @return true when the named categorizer makes categories of one of the given kinds
     */
    public static boolean isCategorizerTypeOf(String categorizerName, Type... types) {
        CategorizerByTypeEnum c = fromName(categorizerName);
        if (c == null) {
            return false;
        }
        for (Type t : types) {
            if (c.type == t) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTimeAndDateTimeCategorizer(String categorizerName) {
        return isCategorizerTypeOf(categorizerName, Type.TIME, Type.DATE_TIME);
    }
}
