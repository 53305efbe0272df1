package com.brirenex.commons.semantic.validate;

/**
 * Raised when more than one data island is built on the same resource; it keeps that resource's
 * path.
 */
public class MultipleDataIslandsForSameResourceException extends DomainValidateException {
    protected String dataIslandResourcePath;

    public MultipleDataIslandsForSameResourceException(String message, String dataIslandResourcePath) {
        super(message);
        this.dataIslandResourcePath = dataIslandResourcePath;
    }

    public String getDataIslandResourcePath() {
        return dataIslandResourcePath;
    }
}
