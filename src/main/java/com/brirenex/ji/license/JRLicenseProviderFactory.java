/*
 * Implements the license provider factory by handing JasperReports a license adapter whenever one
 * is requested.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperreports.license.LicenseProviderFactory;

import net.sf.jasperreports.engine.JasperReportsContext;

public class JRLicenseProviderFactory implements LicenseProviderFactory {

    public com.brirenex.jasperreports.license.LicenseProvider createProvider(JasperReportsContext jasperReportsContext) {
        // Each call builds a fresh adapter instance; nothing is cached or shared between callers.
        return new JRLicenseProviderAdapter();
    }

}
