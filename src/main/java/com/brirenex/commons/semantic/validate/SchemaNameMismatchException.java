package com.brirenex.commons.semantic.validate;

/**
 * Raised when a domain names a database schema its data source does not have. It keeps the name
 * found, the name of the source that uses it (either may be null) and the schema names the data
 * source offers.
 */
public class SchemaNameMismatchException extends DomainValidateException {
    protected String currentName;
    protected String currentSourceName;
    protected String[] expectedNames;

    public SchemaNameMismatchException(String message, String currentName, String currentSourceName, String[] expectedNames) {
        super(message);
        this.currentName = currentName;
        this.currentSourceName = currentSourceName;
        this.expectedNames = expectedNames;
    }

    public String getCurrentName() {
        return currentName;
    }

    public String getCurrentSourceName() {
        return currentSourceName;
    }

    public String[] getExpectedNames() {
        return expectedNames;
    }
}
