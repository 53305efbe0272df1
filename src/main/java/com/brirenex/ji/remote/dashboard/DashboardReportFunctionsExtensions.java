/*
 * Registers DashboardReportFunctions with JasperReports as a functions bundle, which makes its
 * methods available to report expressions.
 */
package com.brirenex.ji.remote.dashboard;

import java.util.Collections;

import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.extensions.ExtensionsRegistry;
import net.sf.jasperreports.extensions.ExtensionsRegistryFactory;
import net.sf.jasperreports.extensions.SingletonExtensionRegistry;
import net.sf.jasperreports.functions.FunctionsBundle;

public class DashboardReportFunctionsExtensions implements ExtensionsRegistryFactory
{
    /**
     * @see ExtensionsRegistryFactory#createRegistry(String, JRPropertiesMap)
     */
    public ExtensionsRegistry createRegistry(String registryId, JRPropertiesMap properties)
    {
        // Ignores registryId and properties, and builds a new single-entry registry on each call.
        // That registry holds a bundle naming the one functions class.
        return new SingletonExtensionRegistry(FunctionsBundle.class, new FunctionsBundle(Collections.singletonList(DashboardReportFunctions.class.getName())));
    }

}
