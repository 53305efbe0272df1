package com.brirenex.commons.dimengine;

/**
 * A date/time categorizer for union queries: "year" becomes "year_with_discriminator". The values
 * are put into the same buckets as the wrapped categorizer; the crosstab (a DataDiscriminator)
 * keeps the key of the part of the union it shows.
 */
public class DefaultCategorizerWithDiscriminator implements Categorizer {

    public static final String SUFFIX = "_with_discriminator";

    private final Categorizer categorizer;

    public DefaultCategorizerWithDiscriminator(Categorizer categorizer) {
        this.categorizer = categorizer;
    }

    /**
     * @return the name without the discriminator suffix
     */
    public static String sanitizeCategorizerWithDiscriminatorName(String name) {
        if (name != null && name.endsWith(SUFFIX)) {
            return name.substring(0, name.length() - SUFFIX.length());
        }
        return name;
    }

    public Categorizer getCategorizer() {
        return categorizer;
    }

    public String getName() {
        return categorizer.getName() + SUFFIX;
    }

    public String getLabel() {
        return categorizer.getLabel();
    }

    public boolean isDefault() {
        return false;
    }

    public boolean isDateTimeBucketCategorizer() {
        return categorizer.isDateTimeBucketCategorizer();
    }

    public Object categorize(Object value) {
        return categorizer.categorize(value);
    }

}
