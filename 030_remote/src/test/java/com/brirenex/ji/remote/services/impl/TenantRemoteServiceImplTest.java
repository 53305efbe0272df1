package com.brirenex.ji.remote.services.impl;

import static org.junit.Assert.assertEquals;

import com.brirenex.jasperserver.api.logging.audit.context.RequestType;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.ji.logging.audit.context.AuditContextImpl;
import com.brirenex.ji.remote.services.TenantRemoteService;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * An organization created through the remote tenant service is listed under the signed-in user's organization.
 */
public class TenantRemoteServiceImplTest {

    @After
    public void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    public void createdTenantIsListed() throws Exception {
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath:applicationContext-host.xml");
            AnnotationConfigUtils.registerAnnotationConfigProcessors(context);
            RootBeanDefinition audit = new RootBeanDefinition(AuditContextImpl.class);
            audit.getPropertyValues().add("enabledEventsMapping",
                    Collections.singletonMap(RequestType.INTERNAL, Collections.<String, String>emptyMap()));
            context.registerBeanDefinition("concreteAuditContext", audit);
            context.registerBeanDefinition("tenantRemoteService", new RootBeanDefinition(TenantRemoteServiceImpl.class));
            context.refresh();
            // A user of the root organization is signed in: new organizations go under the root.
            UserImpl user = new UserImpl();
            user.setUsername("admin");
            SecurityContextHolder.getContext().setAuthentication(
                    new UsernamePasswordAuthenticationToken(new MetadataUserDetails(user), null, Collections.emptyList()));
            TenantRemoteService service = context.getBean("tenantRemoteService", TenantRemoteService.class);
            TenantImpl tenant = new TenantImpl();
            tenant.setAlias("east");

            service.putTenant(tenant, false);

            List<Tenant> listed = service.getSubTenantsList("organizations");
            assertEquals(1, listed.size());
            assertEquals("east", listed.get(0).getId());
            assertEquals("organizations", listed.get(0).getParentId());
        }
    }
}
