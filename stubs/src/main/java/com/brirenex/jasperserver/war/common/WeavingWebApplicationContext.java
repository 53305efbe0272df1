/*
 * Stand-in for the host server's root web application context (web.xml contextClass): the XML web application context,
 * whose bean definitions are read afresh once the load-time weaver's temporary class loader is dropped. Spring 4.3
 * keeps the return type of a static factory method (e.g. licenseManager's LicenseManager.getInstance) as first loaded
 * by that temporary loader, so the bean matched no field of its type (@Autowired @Qualifier("licenseManager")).
 */
package com.brirenex.jasperserver.war.common;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class WeavingWebApplicationContext extends XmlWebApplicationContext {

    @Override
    protected DefaultListableBeanFactory createBeanFactory() {
        return new DefaultListableBeanFactory(getInternalParentBeanFactory()) {
            @Override
            public void freezeConfiguration() {
                clearMetadataCache();
                super.freezeConfiguration();
            }
        };
    }
}
