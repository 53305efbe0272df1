package com.brirenex.ji.adhoc.service;

/**
 * Thrown when more than one resource in a folder carries the label a view or dashboard is saved
 * under, so it is unclear which one to overwrite. The path is the folder.
 */
public class MultipleExistingARUException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String path;

    public MultipleExistingARUException(String path) {
        super(path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
