/*
 * Exposes the DrillThroughParameterContributorFactory singleton to the JasperReports extensions
 * mechanism, registered under the ParameterContributorFactory extension type.
 */
package com.brirenex.ji.adhoc.service;

import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.ParameterContributorFactory;
import net.sf.jasperreports.extensions.ExtensionsRegistry;
import net.sf.jasperreports.extensions.ExtensionsRegistryFactory;
import net.sf.jasperreports.extensions.SingletonExtensionRegistry;

public class DrillThroughParameterContributorExtensionsRegistryFactory implements ExtensionsRegistryFactory {

    /**
     * The registry is built once at class load. Every createRegistry call returns this same
     * registry, whatever registryId and properties it receives.
     */
    private static final ExtensionsRegistry extensionsRegistry =
            new SingletonExtensionRegistry(
                    ParameterContributorFactory.class,
                    DrillThroughParameterContributorFactory.getInstance()
            );

    public ExtensionsRegistry createRegistry(String registryId, JRPropertiesMap properties) {
        return extensionsRegistry;
    }
}
