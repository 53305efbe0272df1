package com.brirenex.ji.report.options.metadata;

import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The program's beans for report options, as the root context registers them: the settings of ji.properties,
 * the embedded database, the host stand-ins and the report options parts' own XML.
 */
public class ReportOptionsContext {

    public static GenericXmlApplicationContext start() {
        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        PropertySourcesPlaceholderConfigurer settings = new PropertySourcesPlaceholderConfigurer();
        settings.setLocation(new ClassPathResource("ji.properties"));
        // without the ad hoc part, whose view loading service the setting names: the host's report loading service
        java.util.Properties loading = new java.util.Properties();
        loading.setProperty("bean.reportLoadingService", "reportLoadingService");
        settings.setProperties(loading);
        settings.setLocalOverride(true);
        context.addBeanFactoryPostProcessor(settings);
        RootBeanDefinition dataSource = new RootBeanDefinition(DriverManagerDataSource.class);
        dataSource.getPropertyValues().add("driverClassName", "${db.driver}").add("url", "${db.url}")
                .add("username", "${db.user}").add("password", "${db.password}");
        context.registerBeanDefinition("dataSource", dataSource);
        context.load("classpath:applicationContext-host.xml", "classpath:applicationContext-host-audit.xml",
                "classpath:applicationContext-host-scheduling.xml",
                "classpath:applicationContext-host-reports.xml", "classpath:applicationContext-033.xml",
                "classpath:applicationContext-036.xml", "classpath:applicationContext-037.xml",
                "classpath:applicationContext-038.xml");
        context.refresh();
        return context;
    }
}
