/*
 * JasperReports extension factory that hands out one registry, built once during class
 * initialization. That registry offers a single JRLicenseProviderFactory as the only
 * LicenseProviderFactory extension.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperreports.license.LicenseProviderFactory;

import java.util.Collections;
import java.util.List;

import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.extensions.ExtensionsRegistry;
import net.sf.jasperreports.extensions.ExtensionsRegistryFactory;

public class JRExtensionsRegistry implements ExtensionsRegistryFactory {

	private static final ExtensionsRegistry extensionsRegistry;
	
	static {
		JRLicenseProviderFactory licenseProviderFactory = new JRLicenseProviderFactory();
		final List licenseExtensions = Collections.singletonList(licenseProviderFactory);

		extensionsRegistry = new ExtensionsRegistry() {
				public List getExtensions(Class extensionType) {
					// Any other extension type gets null rather than an empty list.
					if (LicenseProviderFactory.class.equals(extensionType)) {
						return licenseExtensions;
					}
					return null;
				}
			};
	}
	
	/**
	 * The registry id and properties are ignored; every call returns the same instance.
	 */
	public ExtensionsRegistry createRegistry(String registryId, JRPropertiesMap properties) {
		return extensionsRegistry;
	}

}
