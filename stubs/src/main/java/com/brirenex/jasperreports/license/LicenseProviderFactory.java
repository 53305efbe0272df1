/*
 * Stand-in for com.brirenex.jasperreports.license.LicenseProviderFactory,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.license;

import net.sf.jasperreports.engine.JasperReportsContext;

public interface LicenseProviderFactory {

    LicenseProvider createProvider(JasperReportsContext jasperReportsContext);
}
