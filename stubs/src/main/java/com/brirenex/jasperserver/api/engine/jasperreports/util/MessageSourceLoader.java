/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.MessageSourceLoader,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

import org.springframework.context.MessageSource;

public class MessageSourceLoader {

    private static final Pattern BUNDLE = Pattern.compile("(.+?)(_[a-z]{2}(_[A-Z]{2})?)?\\.properties");

    public static MessageSource loadMessageSource(ExecutionContext context, ResourceContainer container, RepositoryService repository) {
        throw new UnsupportedOperationException("MessageSourceLoader.loadMessageSource");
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
