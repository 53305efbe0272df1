/*
 * Spring configuration for the license subsystem, with two kinds of bean methods. Static bean
 * methods produce GenericBeanUpdater beans that edit properties of beans defined elsewhere. They
 * add role rules for the license pages to filterInvocationInterceptor, insert the license filters
 * into filterChainProxy's chain text, and append a license message bundle to messageSource. Each
 * updater uses one of three shared static definitions filled in by the static block. Instance bean
 * methods build the license controller with its URL and method mappings, the web, web-service and
 * REST license filters, and the LicenseBean that hooks Hibernate save listeners, using the
 * services injected into the fields at the bottom.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.common.properties.PropertiesManagementService;
import com.brirenex.jasperserver.api.common.util.spring.GenericBeanUpdater;
import com.brirenex.jasperserver.api.common.util.spring.GenericBeanUpdaterDefinition;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.hibernate.RepoUser;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.war.mail.MailService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.hibernate.event.EventListeners;
import org.hibernate.impl.SessionFactoryImpl;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Scope;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;
import org.springframework.web.servlet.mvc.multiaction.PropertiesMethodNameResolver;

@Configuration("applicationContextLicenseConfiguration")
@EnableAspectJAutoProxy
public class ApplicationContextLicenseConfiguration {

    /**
     * Static, so the updater beans can be built without an instance of this class; they read only
     * static fields, which are all set during class initialization before any method runs. Appends
     * two lines to the interceptor's text: the failure page open to administrator, user and
     * anonymous roles, and the feature-unavailable page, lowercased to
     * "/licensefeatureunavailable.html", open to administrator and user only.
     */
    @Bean
    public static GenericBeanUpdater setRolesForLicenseFailedPages() {
        GenericBeanUpdater genericBeanUpdater = new GenericBeanUpdater();
        genericBeanUpdater.setDefinition(interceptorDefinition);
        genericBeanUpdater.setValue("\n" +
                licenseFailedUrl + "=ROLE_ADMINISTRATOR,ROLE_USER,ROLE_ANONYMOUS\n" +
                licenseFeatureUnavailableUrl.toLowerCase() + "=ROLE_ADMINISTRATOR,ROLE_USER\n");
        genericBeanUpdater.setValueType("string");
        return genericBeanUpdater;
    }

    /**
     * Inserts "JILicenseFilter,licenseCheckFilter," into the chain text ahead of
     * "delegatingAuthenticationProcessingFilter", so in each chain naming that filter the license
     * filters run first; the trailing comma keeps the list well formed once the next entry
     * follows.
     */
    @Bean
    public static GenericBeanUpdater setUpJILicenseFilterAndLicenseCheckFilter() {
        GenericBeanUpdater genericBeanUpdater = new GenericBeanUpdater();
        genericBeanUpdater.setDefinition(filterChainDefinition);
        genericBeanUpdater.setValue("JILicenseFilter,licenseCheckFilter,");
        genericBeanUpdater.setBefore("delegatingAuthenticationProcessingFilter");
        genericBeanUpdater.setValueType("string");
        return genericBeanUpdater;
    }

    /**
     * Same insertion for the web-service chain: wsJILicenseFilter is placed ahead of
     * wsBasicAuthExceptionTranslationFilter.
     */
    @Bean
    public static GenericBeanUpdater setUpWsJILicenseFilter() {
        GenericBeanUpdater genericBeanUpdater = new GenericBeanUpdater();
        genericBeanUpdater.setDefinition(filterChainDefinition);
        genericBeanUpdater.setValue("wsJILicenseFilter,");
        genericBeanUpdater.setBefore("wsBasicAuthExceptionTranslationFilter");
        genericBeanUpdater.setValueType("string");
        return genericBeanUpdater;
    }

    @Bean
    public static GenericBeanUpdater setUpRESTJILicenseFilterForLoginPage() {
        GenericBeanUpdater genericBeanUpdater = new GenericBeanUpdater();
        genericBeanUpdater.setDefinition(filterChainDefinition);
        genericBeanUpdater.setValue("restJILicenseFilter,");
        genericBeanUpdater.setAfter("/rest/login=");
        genericBeanUpdater.setValueType("string");
        return genericBeanUpdater;
    }

    @Bean
    public static GenericBeanUpdater setUpRESTJILicenseFilterForOtherPages() {
        GenericBeanUpdater genericBeanUpdater = new GenericBeanUpdater();
        genericBeanUpdater.setDefinition(filterChainDefinition);
        genericBeanUpdater.setValue("restJILicenseFilter,");
        genericBeanUpdater.setAfter("/rest/**=");
        genericBeanUpdater.setValueType("string");
        return genericBeanUpdater;
    }

    /**
     * Uses the stringList value type because basenames holds a list; the appended entry is the
     * bundle path under the resource.root placeholder value.
     */
    @Bean
    public static GenericBeanUpdater addLicenseMessagesCatalog(@Value("${resource.root}") String resourceRoot) {
        GenericBeanUpdater genericBeanUpdater = new GenericBeanUpdater();
        genericBeanUpdater.setDefinition(messageSourceDefinition);
        genericBeanUpdater.setValue(Arrays.asList(resourceRoot + "/bundles/LicenseMessages"));
        genericBeanUpdater.setBefore("wsBasicAuthExceptionTranslationFilter");
        genericBeanUpdater.setValueType("stringList");
        return genericBeanUpdater;
    }

    @Bean
    public LicenseController licContr() {
        LicenseController licenseController = new LicenseController();

        licenseController.setMethodNameResolver(licParamResolver());
        licenseController.setRepository(repositoryService);
        licenseController.setUserAuthService(internalUserAuthorityService);
        licenseController.setObjPermService(objectPermissionService);

        return licenseController;
    }

    /**
     * Routes all three license URLs to the bean named "licContr"; licParamResolver then picks
     * which controller method serves each URL.
     */
    @Bean
    public SimpleUrlHandlerMapping licHandlerMapping() {
        SimpleUrlHandlerMapping simpleUrlHandlerMapping = new SimpleUrlHandlerMapping();
        Properties mappings = new Properties();

        String licContr = "licContr";
        mappings.setProperty(licenseFailedUrl, licContr);
        mappings.setProperty(licenseAnalysisFeatureUnavailableUrl, licContr);
        mappings.setProperty(licenseFeatureUnavailableUrl, licContr);

        simpleUrlHandlerMapping.setMappings(mappings);
        return simpleUrlHandlerMapping;
    }

    /**
     * Maps each license URL to a LicenseController method: the failure page to licenseFailed, the
     * analysis page to licenseAnalysisFeatureUnavailable and the feature page to
     * licenseFeatureUnavailable. The keys must match those in licHandlerMapping.
     */
    @Bean
    public PropertiesMethodNameResolver licParamResolver() {
        PropertiesMethodNameResolver licParamResolver = new PropertiesMethodNameResolver();
        Properties mappings = new Properties();

        mappings.setProperty(licenseFailedUrl, "licenseFailed");
        mappings.setProperty(licenseAnalysisFeatureUnavailableUrl, "licenseAnalysisFeatureUnavailable");
        mappings.setProperty(licenseFeatureUnavailableUrl, "licenseFeatureUnavailable");

        licParamResolver.setMappings(mappings);
        return licParamResolver;
    }

    /**
     * The bean name JILicenseFilter must match the name inserted into the filter chain text, as
     * must licenseCheckFilter, wsJILicenseFilter and restJILicenseFilter below. The failure URL is
     * where the filter redirects a request whose license is not accepted.
     */
    @Bean
    public JILicenseFilter JILicenseFilter() {
        JILicenseFilter jiLicenseFilter = new JILicenseFilter();

        jiLicenseFilter.setLicenseFailedUrl(licenseFailedUrl);

        return jiLicenseFilter;
    }

    @Bean
    public LicenseCheckFilter licenseCheckFilter() {
        LicenseCheckFilter licenseCheckFilter = new LicenseCheckFilter();

        licenseCheckFilter.setUserService(internalUserAuthorityService);
        licenseCheckFilter.setMailService(mailService);
        // licenseReportCounter() resolves to the singleton bean, which depends on licenseBean, so
        // building this filter also initializes licenseBean first.
        licenseCheckFilter.setLicenseReportCounter(licenseReportCounter());

        return licenseCheckFilter;
    }

    @Bean
    public WSJILicenseFilter wsJILicenseFilter() {
        WSJILicenseFilter wsJILicenseFilter = new WSJILicenseFilter();
        wsJILicenseFilter.setLicenseFailedUrl("");
        return wsJILicenseFilter;
    }

    @Bean
    public RestLicenseFilter restJILicenseFilter() {
        RestLicenseFilter restJILicenseFilter = new RestLicenseFilter();
        restJILicenseFilter.setLicenseFailedUrl("");
        return restJILicenseFilter;
    }

    @Bean
    public LicenseBean licenseBean() {
        LicenseBean bean = new LicenseBean();

        bean.setLicenseServerActivationPort(licenseServerActivationPort);
        bean.setMessageSource(messageSource);
        bean.setServletContext(servletContext);

        // Every injected Hibernate session factory is checked, and only those that map RepoUser
        // get a listener. Each such factory gets its own UserCountSaveListener, registered for
        // save, save-or-update and persist events, so a user stored through any of these three
        // calls reaches it.
        for (SessionFactoryImpl impl : sessionFactories) {
            if (impl.getClassMetadata(RepoUser.class) != null) {
                EventListeners eventListeners = impl.getEventListeners();
                UserCountSaveListener listener = new UserCountSaveListener();

                bean.addSaveListener(eventListeners, listener);
                bean.addSaveOrUpdateListener(eventListeners, listener);
                bean.addPersistListener(eventListeners, listener);
            }
        }

        return bean;
    }

    @Bean
    public UserAuthorityServiceInjector userAuthorityServiceInjector() {
        UserAuthorityServiceInjector userAuthorityServiceInjector = new UserAuthorityServiceInjector();

        userAuthorityServiceInjector.setUserAuthorityService(userAuthorityService);
        userAuthorityServiceInjector.setRepositoryService(repositoryService);
        userAuthorityServiceInjector.setTenantService(tenantService);
        // Given as a class-name string, so it must match LicenseManager's fully qualified name if
        // that class moves.
        userAuthorityServiceInjector.setUserAuthorityServiceAwareClasses("com.brirenex.ji.license.LicenseManager");

        return userAuthorityServiceInjector;
    }

    @Bean
    public PropertiesManagementService storagePropertiesManagementService() {
        StoragePropertiesManagementServiceImpl storagePropertiesManagementService = new StoragePropertiesManagementServiceImpl();

        // Backed by hibernateRepositoryService directly, not the repository alias the controller
        // uses.
        storagePropertiesManagementService.setRepository(hibernateRepositoryService);
        storagePropertiesManagementService.setObjectPermissionService(objectPermissionService);
        storagePropertiesManagementService.setUserAuthorityService(internalUserAuthorityService);
        storagePropertiesManagementService.setSkipEncryption(false);
        storagePropertiesManagementService.setResourceVisibleAndEditable(false);

        return storagePropertiesManagementService;
    }

    /**
     * DependsOn makes the container initialize licenseBean before this counter; the singleton
     * scope means every call to licenseReportCounter() inside this class yields the same instance.
     */
    @Bean
    @DependsOn("licenseBean")
    @Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
    public LicenseReportCounter licenseReportCounter() {
        return new LicenseReportCounter();
    }

    /**
     * Shared definitions: interceptorDefinition serves the role rules, filterChainDefinition
     * serves all four filter-chain insertions, and messageSourceDefinition serves the message
     * catalog, so a change to one affects every updater using it.
     */
    private static GenericBeanUpdaterDefinition interceptorDefinition = new GenericBeanUpdaterDefinition();
    private static GenericBeanUpdaterDefinition filterChainDefinition = new GenericBeanUpdaterDefinition();
    private static GenericBeanUpdaterDefinition messageSourceDefinition = new GenericBeanUpdaterDefinition();

    static {
        //setting values for setRolesForLicenseFailedPages()
        {
            interceptorDefinition.setBeanName("filterInvocationInterceptor");
            interceptorDefinition.setPropertyName("objectDefinitionSource");
            interceptorDefinition.setOrder(10);
            interceptorDefinition.setOperation("append");
        }
        //setting values for setUpJILicenseFilterAndLicenseCheckFilter()
        //also for setUpWsJILicenseFilter() and setUpRESTJILicenseFilterFor... functions
        {
            filterChainDefinition.setBeanName("filterChainProxy");
            filterChainDefinition.setPropertyName("filterInvocationDefinitionSource");
            filterChainDefinition.setOrder(10);
            // Uses insert, which is why each updater on this definition also names a before or
            // after anchor text.
            filterChainDefinition.setOperation("insert");
        }
        //setting values for addLicenseMessagesCatalog
        {
            messageSourceDefinition.setBeanName("messageSource");
            messageSourceDefinition.setPropertyName("basenames");
            messageSourceDefinition.setOrder(10);
            messageSourceDefinition.setOperation("append");
        }
    }

    /**
     * Each URL is a key in both the handler mapping and the method resolver, and two of them also
     * appear in the interceptor rules, so a changed value carries through to all of them.
     */
    private static String licenseFailedUrl = "/licensefailed.html";
    private static String licenseAnalysisFeatureUnavailableUrl = "/licenseAnalysisFeatureUnavailable.html";
    private static String licenseFeatureUnavailableUrl = "/licenseFeatureUnavailable.html";

    @Resource(name = "repositoryServiceAlias")
    private RepositoryService repositoryService;

    @Resource(name = "internalUserAuthorityServiceAlias")
    private UserAuthorityService internalUserAuthorityService;

    @Resource(name = "objectPermissionServiceAlias")
    private ObjectPermissionService objectPermissionService;

    @Resource(name = "userAuthorityServiceAlias")
    private UserAuthorityService userAuthorityService;

    @Resource(name = "hibernateRepositoryService")
    private RepositoryService hibernateRepositoryService;

    @Resource(name = "mailService")
    private MailService mailService;

    @Resource(name = "tenantService")
    private TenantService tenantService;

    /**
     * Injected by type: every SessionFactoryImpl bean in the context, each checked by licenseBean
     * for RepoUser.
     */
    @Resource
    private Collection<SessionFactoryImpl> sessionFactories;

    @Resource
    private MessageSource messageSource;

    @Resource
    private ServletContext servletContext;

    /**
     * Kept as a string and passed unparsed to LicenseBean.
     */
    @Value("${property.licenseServerActivationPort}")
    private String licenseServerActivationPort;
}
