/*
 * Stand-in for com.brirenex.jasperserver.search.mode.SearchMode,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.mode;

/**
 * How the repository is searched: browsing one folder, or searching a folder with all its subfolders.
 */
public enum SearchMode {
    BROWSE,
    SEARCH
}
