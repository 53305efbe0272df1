/*
 * Rejects a request whose Accept-Timezone header names a time zone the JDK does not recognise, by
 * throwing an ErrorDescriptorException with an error code and the rejected ID. Requests without
 * the header pass through untouched.
 */
package com.brirenex.ji.jaxrs.common;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

import java.io.IOException;
import java.util.TimeZone;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

@Provider
@Component
public class TimeZoneValidatorRequestFilter implements ContainerRequestFilter {

    /**
     * Error code placed in the descriptor; the rejected header value is its only parameter.
     */
    public static String INVALID_TIMEZONE_ERROR_CODE = "timezone.is.not.valid";

    /**
     * Expects a non-null ID, which the filter ensures before calling.
     */
    private void validateTimezone(String timezoneID) {
        // "GMT" itself is accepted without checking
        // TimeZone.getTimeZone() sets timezone to GMT if timezoneID is not valid
        if (!timezoneID.equals("GMT")) {
            TimeZone timezone = TimeZone.getTimeZone(timezoneID);
            // An unknown ID such as "Nowhere/Zone" comes back as GMT and is rejected, while
            // "Europe/Paris" keeps its own ID and passes.
            if (timezone.getID().equals("GMT")) {
                ErrorDescriptor ed = new ErrorDescriptor()
                        .setErrorCode(INVALID_TIMEZONE_ERROR_CODE)
                        .setParameters(new String[]{timezoneID});
                throw new ErrorDescriptorException(ed);
            }
        }
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {

        // Returns null when the header is absent, and then no validation happens.
        String timezone = requestContext.getHeaderString("Accept-Timezone");
        if (timezone != null) {
            validateTimezone(timezone);
        }
    }
}
