/*
 * Stand-in for the servlet context that the host's web application context gives its beans as the bean
 * "servletContext". The same beans are also made in contexts outside a web container (tests), where there is no
 * servlet context: there the bean is null.
 */
package com.brirenex.jasperserver.api.common.util.spring;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.web.context.ServletContextAware;

public class ServletContextFactoryBean implements FactoryBean<ServletContext>, ServletContextAware {

    private ServletContext servletContext;

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public ServletContext getObject() {
        return servletContext;
    }

    public Class<?> getObjectType() {
        return ServletContext.class;
    }

    public boolean isSingleton() {
        return true;
    }
}
