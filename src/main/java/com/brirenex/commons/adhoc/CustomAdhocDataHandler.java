package com.brirenex.commons.adhoc;

/**
 * Creates, stores and restores the custom data a metadata of a custom type carries.
 */
public interface CustomAdhocDataHandler {

    /**
     * A fresh custom data object, for metadata that has none stored yet.
     */
    public Object init();

    public byte[] serialize(Object customData);

    public Object deserialize(byte[] data);
}
