/*
 * Picks a time zone per value: a resolver decides whether a value, class name or class follows
 * client time zone formatting rules. If it does, the client zone held in this instance is
 * returned; if not, the zone from the server provider is. Only the three-argument constructor sets
 * the client zone, and withTimeZone builds such a copy, so an instance made by the autowired
 * constructor starts with no client zone.
 */
package com.brirenex.commons.util;

import com.brirenex.jasperserver.api.common.timezone.ClientTimezoneFormattingRulesResolver;
import com.brirenex.jasperserver.api.common.util.TimeZoneProvider;
import com.brirenex.jasperserver.api.common.util.ValueTimeZoneProvider;

import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClientTimeZoneFormattingRulesAwareTimeZoneProvider implements ValueTimeZoneProvider {
    private ClientTimezoneFormattingRulesResolver clientTimezoneFormattingRulesResolver;
    /**
     * Client zone; it stays null after the autowired constructor, so getTimeZone() returns null
     * until a copy is made with withTimeZone.
     */
    private TimeZone timeZone;
    private TimeZoneProvider serverTimeZoneProvider;

    @Autowired
    public ClientTimeZoneFormattingRulesAwareTimeZoneProvider(TimeZoneProvider serverTimeZoneProvider, ClientTimezoneFormattingRulesResolver clientTimezoneFormattingRulesResolver) {
        this.serverTimeZoneProvider = serverTimeZoneProvider;
        this.clientTimezoneFormattingRulesResolver = clientTimezoneFormattingRulesResolver;
    }

    public ClientTimeZoneFormattingRulesAwareTimeZoneProvider(TimeZone clientTimeZone, TimeZoneProvider serverTimeZoneProvider, ClientTimezoneFormattingRulesResolver clientTimezoneFormattingRulesResolver) {
        this.timeZone = clientTimeZone;
        this.serverTimeZoneProvider = serverTimeZoneProvider;
        this.clientTimezoneFormattingRulesResolver = clientTimezoneFormattingRulesResolver;
    }

    @Override
    public TimeZone getTimeZone(Object value) {
        // When the resolver applies client rules to the value, this returns the client zone, which
        // may be null; otherwise it asks the server provider on each call.
        return clientTimezoneFormattingRulesResolver.isApplyClientTimezone(value) ? getTimeZone() : serverTimeZoneProvider.getTimeZone();
    }

    /**
     * Same choice as for a value, but the resolver decides from a class name or, below, a class.
     */
    public TimeZone getTimeZone(String className){
        return clientTimezoneFormattingRulesResolver.isApplyClientTimezone(className) ? getTimeZone() : serverTimeZoneProvider.getTimeZone();
    }

    public TimeZone getTimeZone(Class clazz){
        return clientTimezoneFormattingRulesResolver.isApplyClientTimezone(clazz) ? getTimeZone() : serverTimeZoneProvider.getTimeZone();
    }
    @Override
    public ValueTimeZoneProvider withTimeZone(TimeZone timeZone) {
        return new ClientTimeZoneFormattingRulesAwareTimeZoneProvider(timeZone, serverTimeZoneProvider, clientTimezoneFormattingRulesResolver);
    }

    @Override
    public TimeZone getTimeZone()
    {
        return timeZone;
    }
}
