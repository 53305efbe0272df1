/*
 * Copies Spring-supplied services into static setters of one class whose name comes from
 * configuration, so code in that class can reach them without being a bean itself. The container
 * fills the fields through the setters, and `messageSource` also through autowiring. It then calls
 * `afterPropertiesSet`, which loads the named class and passes the four services in a fixed order.
 * If no class name is configured, or it is empty, nothing is pushed.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

import java.lang.reflect.Method;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;

public class UserAuthorityServiceInjector implements InitializingBean {
	
	private UserAuthorityService userAuthorityService;
	
	private RepositoryService repositoryService;
	
	/**
	 * Autowired by the bean name "messageSource"; `setMessageSource` can also set it.
	 */
	@Autowired
	@Qualifier("messageSource")
	private MessageSource messageSource;
	
	private TenantService tenantService;
	
	/**
	 * Holds a single fully qualified class name, passed whole to `Class.forName`.
	 */
	private String userAuthorityServiceAwareClasses;

	public void setUserAuthorityService(UserAuthorityService userAuthorityService) {
		this.userAuthorityService = userAuthorityService;
	}
	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}
	
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
	
	public void setTenantService(TenantService tenantService) {
		this.tenantService = tenantService;
	}
	
	public void setUserAuthorityServiceAwareClasses(String userAuthorityServiceAwareClasses) {
		this.userAuthorityServiceAwareClasses = userAuthorityServiceAwareClasses;
	}

	/**
	 * Any field the container left unset is passed on as null. A missing class or setter, or a
	 * setter that throws, raises an exception that fails this bean's start-up.
	 */
	public void afterPropertiesSet() throws Exception{
		if (userAuthorityServiceAwareClasses != null && userAuthorityServiceAwareClasses.length() > 0) {
			// Pass the services to the static setters of the configured class
			Class userAuthorityServiceAwareClass = Class.forName(userAuthorityServiceAwareClasses);

			// `getMethod` finds only public methods, declared or inherited, whose parameter type
			// is exactly the one given.
			Method setUserAuthorityServiceMethod = userAuthorityServiceAwareClass.getMethod("setUserAuthorityService", new Class[]{UserAuthorityService.class});
			// A null target means each setter must be static; an instance method would throw here.
			setUserAuthorityServiceMethod.invoke(null, new Object[]{userAuthorityService});

			setUserAuthorityServiceMethod = userAuthorityServiceAwareClass.getMethod("setRepositoryService", new Class[]{RepositoryService.class});
			setUserAuthorityServiceMethod.invoke(null, new Object[]{repositoryService});

			setUserAuthorityServiceMethod = userAuthorityServiceAwareClass.getMethod("setMessageSource", new Class[]{MessageSource.class});
			setUserAuthorityServiceMethod.invoke(null, new Object[]{messageSource});
			
			setUserAuthorityServiceMethod = userAuthorityServiceAwareClass.getMethod("setTenantService", new Class[]{TenantService.class});
			setUserAuthorityServiceMethod.invoke(null, new Object[]{tenantService});
		}
	}
}
