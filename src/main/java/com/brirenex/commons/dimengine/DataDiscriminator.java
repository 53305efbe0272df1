package com.brirenex.commons.dimengine;

/**
 * Tells rows of a union query apart: a row whose discriminator differs from the key of the
 * crosstab belongs to another part of the union and is put in no category.
 */
public interface DataDiscriminator {

    String getDiscriminatorKey();

    void setDiscriminatorKey(String discriminatorKey);
}
