/*
 * Stand-in for com.brirenex.jasperserver.remote.services.async.ExportRunnable,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services.async;

import com.brirenex.jasperserver.dto.importexport.State;
import com.brirenex.jasperserver.export.service.ImportExportService;

import java.util.List;
import java.util.Map;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public class ExportRunnable implements Runnable {

    private final Map<String, String> parameters;
    private final List<String> uris;
    private final List<String> scheduledJobs;
    private final List<String> roles;
    private final List<String> users;
    private ImportExportService service;
    private MessageSource messageSource;
    protected State state = new State();

    public ExportRunnable(Map<String, String> parameters, List<String> uris, List<String> scheduledJobs,
            List<String> roles, List<String> users) {
        this.parameters = parameters;
        this.uris = uris;
        this.scheduledJobs = scheduledJobs;
        this.roles = roles;
        this.users = users;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("Repository export is not available in this stand-in");
    }

    protected String localize(String code) {
        return messageSource == null ? code : messageSource.getMessage(code, null, code, LocaleContextHolder.getLocale());
    }

    public void setService(ImportExportService service) {
        this.service = service;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public State getState() {
        return state;
    }
}
