package com.brirenex.ji.adhoc.service;

/**
 * Thrown when saving would replace an existing report or view that the user did not agree to
 * overwrite. The path names the existing resource, or several separated by commas.
 */
public class ExistingARUException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String path;

    public ExistingARUException(String path) {
        super(path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
