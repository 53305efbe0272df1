package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertEquals;

import com.brirenex.ji.jaxrs.InProcessRest.Answer;

import java.util.Locale;

import org.eclipse.jetty.server.Request;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The host's REST resources that hand their calls to 030's remote services: /settings.
 */
public class RemoteServicesRestTest {

    @After
    public void reset() {
        RequestContextHolder.resetRequestAttributes();
        LocaleContextHolder.resetLocaleContext();
        SecurityContextHolder.clearContext();
    }

    @Test
    public void settingsOfAGroupComeFromTheProgramsProvider() throws Exception {
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new Request(null, null)));
        LocaleContextHolder.setLocale(Locale.FRANCE);

        Answer settings = InProcessRest.call("GET", "settings/visualize");
        assertEquals(settings.body, 200, settings.status);
        assertEquals("fr_FR", settings.json().get("userLocale").asText());
        assertEquals("themes/default", settings.json().get("themePrefix").asText());
        assertEquals(",", settings.json().get("localeSettings").get("decimalSeparator").asText());
        assertEquals(404, InProcessRest.call("GET", "settings/visualise").status);
    }
}
