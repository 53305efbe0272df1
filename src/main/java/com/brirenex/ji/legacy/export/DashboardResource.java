package com.brirenex.ji.legacy.export;

/**
 * Bean of the legacy export element "dashboardResource", read and written by Castor through
 * descriptors.DashboardResourceDescriptor. The descriptor maps no fields, so the element carries
 * no content of its own.
 */
public class DashboardResource implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

}
