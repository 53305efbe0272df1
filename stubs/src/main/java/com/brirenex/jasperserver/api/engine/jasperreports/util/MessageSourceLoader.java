/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.MessageSourceLoader,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import java.util.List;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

import org.springframework.context.MessageSource;

public class MessageSourceLoader {

    public static MessageSource loadMessageSource(ExecutionContext context, ResourceContainer container, RepositoryService repository) {
        throw new UnsupportedOperationException("MessageSourceLoader.loadMessageSource");
    }

    public static List<String> getBaseNames(ExecutionContext context, ResourceContainer container, RepositoryService repository) {
        throw new UnsupportedOperationException("MessageSourceLoader.getBaseNames");
    }
}
