/*
 * Stand-in for the host server's URL authorization interceptor, the bean "filterInvocationInterceptor"
 * (com.brirenex.jasperserver), last in the "/**" chain. Its rules are given as text, one "URL pattern=roles" line per
 * rule (objectDefinitionSource, the form the licence configuration's GenericBeanUpdater appends to); Spring Security's
 * FilterSecurityInterceptor enforces them.
 */
package com.brirenex.jasperserver.api.security;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.web.access.intercept.DefaultFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.StringUtils;

/**
 * A request takes the roles of the first line whose Ant pattern matches its path; the line for every path ("/**") is
 * looked at last, so lines appended after it take effect. With CONVERT_URL_TO_LOWERCASE_BEFORE_COMPARISON the
 * patterns ignore case. Lines without "=" (directives) are skipped.
 */
public class FilterSecurityInterceptor extends org.springframework.security.web.access.intercept.FilterSecurityInterceptor {

    public void setObjectDefinitionSource(String objectDefinitionSource) {
        boolean caseSensitive = !objectDefinitionSource.contains("CONVERT_URL_TO_LOWERCASE_BEFORE_COMPARISON");
        LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> rules = new LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>>();
        for (String line : objectDefinitionSource.split("\n")) {
            int equals = line.indexOf('=');
            if (equals >= 0) {
                rules.put(new AntPathRequestMatcher(line.substring(0, equals).trim(), null, caseSensitive),
                        SecurityConfig.createList(StringUtils.tokenizeToStringArray(line.substring(equals + 1), ",")));
            }
        }
        RequestMatcher everyPath = new AntPathRequestMatcher("/**", null, caseSensitive);
        Collection<ConfigAttribute> everyPathRoles = rules.remove(everyPath);
        if (everyPathRoles != null) {
            rules.put(everyPath, everyPathRoles);
        }
        setSecurityMetadataSource(new DefaultFilterInvocationSecurityMetadataSource(rules));
    }
}
