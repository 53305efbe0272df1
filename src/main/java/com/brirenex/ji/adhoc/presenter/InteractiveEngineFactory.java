package com.brirenex.ji.adhoc.presenter;

import com.brirenex.commons.semantic.LegacyMetadataService;
import com.brirenex.jasperserver.api.common.util.TimeZoneProvider;
import com.brirenex.jasperserver.api.common.util.ValueTimeZoneProvider;
import com.brirenex.jasperserver.api.engine.jasperreports.util.CalendarFormatProvider;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.l10n.AdHocFormattingService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.ReportGeneratorFactory;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Resource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * A factory for the creation of InteractiveEngine objects.
 */
@Component("interactiveEngineFactory")
public class InteractiveEngineFactory implements BeanFactoryAware {
    /**
     * Set by Spring through setBeanFactory, and used to fetch an engine bean for each mode.
     */
    private BeanFactory beanFactory;

    /**
     * Maps a state's mode to the bean name of its engine.
     */
    @Resource(name = "interactiveEngineBeans")
    private Map<String, String> interactiveEngineBeans;

    @Resource(name = "adHocFormattingService")
    private AdHocFormattingService adHocFormattingService;

    @Resource(name = "reportGeneratorFactory")
    private ReportGeneratorFactory reportGeneratorFactory;

    @Resource(name = "adhocEngineService")
    private LegacyMetadataService adhocEngine;

    @Resource(name = "messageSource")
    private MessageSource messages;

    @Resource(name = "messagesCalendarFormatProvider")
    private CalendarFormatProvider calendarFormatProvider;

    @Resource(name="clientTimeZoneProvider")
    private ValueTimeZoneProvider clientTimeZoneProvider;

    @Resource(name="serverTimeZoneProvider")
    private TimeZoneProvider serverTimeZoneProvider;

    /**
     * Instantiate the correct interactive engine for the mode. There must be a
     * bean name registered for each mode in interactiveEngineBeans.
     *
     * @param state The ad hoc state.
     * @param locale The locale.
     * @param timeZone The time zone.
     * @return the interactive engine for the state's mode.
     */
    public InteractiveEngine createInteractiveEngine(AdhocState state, Locale locale, TimeZone timeZone) {

        // A mode with no entry fails fast with IllegalArgumentException, before any bean lookup.
        String beanName = interactiveEngineBeans.get(state.getMode());
        if (beanName == null) {
            throw new IllegalArgumentException("no InteractiveEngine for mode '" + state.getMode() + "'");
        }

        // The cast throws ClassCastException if the named bean is not an InteractiveEngine.
        InteractiveEngine iEngine = (InteractiveEngine)beanFactory.getBean(beanName);
        if (iEngine != null) {
            // Declared as LegacyMetadataService. The cast through Object compiles, but it throws
            // at runtime unless the bean is an AdhocEngineServiceImpl.
            iEngine.setAdhocEngine((AdhocEngineServiceImpl) (Object) adhocEngine);
            iEngine.setAdHocFormattingService(adHocFormattingService);
            iEngine.setReportGeneratorFactory(reportGeneratorFactory);
            iEngine.setMessages(messages);
            // The engine takes the caller's state object itself, so changes made by either engine
            // are seen by both.
            iEngine.setState(state);
            iEngine.setCalendarFormatProvider(calendarFormatProvider);
            // The client provider is bound to the zone given here, and the same zone is stored as
            // clientTimeZone.
            iEngine.setClientTimeZoneProvider(clientTimeZoneProvider.withTimeZone(timeZone));
            iEngine.setServerTimeZoneProvider(serverTimeZoneProvider);
            iEngine.setLocale(locale);
            iEngine.setClientTimeZone(timeZone);
        }

        return iEngine;
    }

    /**
     * Get the interactive engine for the mode.  If the engine is already ok, just return it.
     * Otherwise create a new instance.
     *
     * @param mode The mode.
     * @param interactiveEngine The interactive engine.
     * @return An interactive engine, or the instance itself.
     */
    public InteractiveEngine getInteractiveEngineForMode(String mode, InteractiveDataLayoutEngine interactiveEngine) {

        // If the engine's non-detail view type already equals the mode, it is returned unchanged.
        if (interactiveEngine.getViewType(false).equals(mode)) {
            return interactiveEngine;
        }

        // The cast requires the mode to map to an InteractiveDataLayoutEngine bean. The new engine
        // shares the old one's state, locale and client time zone.
        InteractiveDataLayoutEngine iEngine = (InteractiveDataLayoutEngine)createInteractiveEngine(interactiveEngine.getState(),
                interactiveEngine.getLocale(), interactiveEngine.getClientTimeZone());

        // These flags are not set by createInteractiveEngine, so they are copied from the old
        // engine to keep its display settings.
        iEngine.setIsDesignView(interactiveEngine.getIsDesignView());
        iEngine.setEmbeddedDesigner(interactiveEngine.isEmbeddedDesigner());
        iEngine.setForDashboard(interactiveEngine.isForDashboard());
        iEngine.setNewDomainView(interactiveEngine.isNewDomainView());
        iEngine.setIPad(interactiveEngine.isIPad());

        return iEngine;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

}
