/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.MessageSourceLoader,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

import org.springframework.context.MessageSource;
import org.springframework.context.support.AbstractMessageSource;

public class MessageSourceLoader {

    private static final Pattern BUNDLE = Pattern.compile("(.+?)(_[a-z]{2}(_[A-Z]{2})?)?\\.properties");

    /**
     * The messages of the container's resource bundles (its .properties resources), looked up for a locale as
     * name_ll_CC, then name_ll, then name; null when the container has no bundle.
     */
    public static MessageSource loadMessageSource(ExecutionContext context, ResourceContainer container, RepositoryService repository) {
        final Map<String, Properties> bundles = new HashMap<String, Properties>();
        if (container.getResources() != null) {
            for (ResourceReference reference : container.getResources()) {
                FileResource file = (FileResource) (reference.isLocal() ? reference.getLocalResource()
                        : repository.getResource(context, reference.getReferenceURI(), FileResource.class));
                Matcher bundle = BUNDLE.matcher(file.getName());
                if (bundle.matches()) {
                    byte[] data = file.hasData() ? file.getData() : repository.getResourceData(context, file.getURIString()).getData();
                    String suffix = bundle.group(2) == null ? "" : bundle.group(2);
                    Properties properties = bundles.containsKey(suffix) ? bundles.get(suffix) : new Properties();
                    try {
                        properties.load(new ByteArrayInputStream(data));
                    } catch (IOException e) {
                        throw new JSExceptionWrapper(e);
                    }
                    bundles.put(suffix, properties);
                }
            }
        }
        if (bundles.isEmpty()) {
            return null;
        }
        return new AbstractMessageSource() {
            protected MessageFormat resolveCode(String code, Locale locale) {
                for (String suffix : new String[] {"_" + locale, "_" + locale.getLanguage(), ""}) {
                    Properties properties = bundles.get(suffix);
                    if (properties != null && properties.getProperty(code) != null) {
                        return createMessageFormat(properties.getProperty(code), locale);
                    }
                }
                return null;
            }
        };
    }

    /**
     * The base names of the container's resource bundles (its .properties resources, less locale and extension).
     */
    public static List<String> getBaseNames(ExecutionContext context, ResourceContainer container, RepositoryService repository) {
        List<String> baseNames = new ArrayList<String>();
        if (container.getResources() != null) {
            for (ResourceReference reference : container.getResources()) {
                String name = reference.isLocal() ? reference.getLocalResource().getName()
                        : reference.getReferenceURI().substring(reference.getReferenceURI().lastIndexOf('/') + 1);
                Matcher bundle = BUNDLE.matcher(name);
                if (bundle.matches() && !baseNames.contains(bundle.group(1))) {
                    baseNames.add(bundle.group(1));
                }
            }
        }
        return baseNames;
    }
}
