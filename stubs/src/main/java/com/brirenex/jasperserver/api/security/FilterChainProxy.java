/*
 * Stand-in for the host server's security filter chain, the bean "filterChainProxy" (com.brirenex.jasperserver),
 * which these parts plug their filters into. Its chains are given as text, one "URL pattern=filter bean names" line
 * per chain, the form the parts' GenericBeanUpdater entries edit; Spring Security's FilterChainProxy runs them.
 */
package com.brirenex.jasperserver.api.security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.firewall.DefaultHttpFirewall;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Each request goes through the filters of the first line whose Ant pattern matches its path. Lines without "="
 * (directives such as PATTERN_TYPE_APACHE_ANT) are skipped.
 */
public class FilterChainProxy extends GenericFilterBean implements ApplicationContextAware {

    private String filterInvocationDefinitionSource;
    private ApplicationContext applicationContext;
    private volatile org.springframework.security.web.FilterChainProxy chains;

    public String getFilterInvocationDefinitionSource() {
        return filterInvocationDefinitionSource;
    }

    public void setFilterInvocationDefinitionSource(String filterInvocationDefinitionSource) {
        this.filterInvocationDefinitionSource = filterInvocationDefinitionSource;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (chains == null) {
            chains = buildChains();
        }
        chains.doFilter(request, response, chain);
    }

    private synchronized org.springframework.security.web.FilterChainProxy buildChains() {
        if (chains != null) {
            return chains;
        }
        List<SecurityFilterChain> filterChains = new ArrayList<SecurityFilterChain>();
        for (String line : filterInvocationDefinitionSource.split("\n")) {
            int equals = line.indexOf('=');
            if (equals < 0) {
                continue;
            }
            List<Filter> filters = new ArrayList<Filter>();
            for (String name : line.substring(equals + 1).split(",")) {
                if (name.trim().length() > 0) {
                    filters.add(applicationContext.getBean(name.trim(), Filter.class));
                }
            }
            filterChains.add(new DefaultSecurityFilterChain(
                    new AntPathRequestMatcher(line.substring(0, equals).trim()), filters));
        }
        org.springframework.security.web.FilterChainProxy proxy = new org.springframework.security.web.FilterChainProxy(filterChains);
        proxy.setFirewall(new DefaultHttpFirewall());
        proxy.afterPropertiesSet();
        return proxy;
    }
}
