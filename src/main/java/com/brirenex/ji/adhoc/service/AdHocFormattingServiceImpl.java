package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.PresentationMask;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.TypeUtil.DisplayType;
import com.brirenex.commons.dimengine.formatting.formatters.TimeFormatter;
import com.brirenex.jasperserver.api.common.timezone.ClientTimezoneFormattingRulesResolver;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.l10n.AdHocFormattingService;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

import javax.annotation.Resource;

import net.sf.jasperreports.engine.util.DefaultFormatFactory;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;

/**
 * A service that caches the available locale-specific masks and examples so we don't need to re-compute these
 * every time we're asked to format a value.  An optional custom value formatter may be set to take over the
 * formatting of values it can handle.
 * <br>
 * <br>This mask implementation works as follows:
 * <br>Get the list of ID's for the available masks of a given type by search message bundles
 * <br>Convert the IDs to the appropriate labels for the locale in use
 * <br>Do formatting on the example values using the specified locale / style / etc etc
 * <br>Store all this in a Map, keyed by a combination of locale and timezone (since that's what changes between
 *     one mask list and the next)
 */
public class AdHocFormattingServiceImpl implements AdHocFormattingService, InitializingBean {


    private static final String ADH_FUNCTION_AGGREGATE_NAME_PREFIX = "adh.function.aggregate.name.";

    /**
     * Mask IDs are this prefix plus the display type's display name, "_" and a zero-based index,
     * so a type's IDs are the prefix with "<display>_0", "<display>_1" and so on.
     */
    public static final String ADHOC_VALUE_FORMAT_MASK = "ADH_100_MASK_";

    /**
     * Default text returned for a missing mask key, which ends the index scan; an English mask
     * whose text is exactly this word would cut that type's list short there.
     */
    private static final String STOP_LOOP_MESSAGE = "nomessage";

    /**
     * Localized sample number for numeric examples; it must parse as a Double, or the display
     * type's own sample value is kept.
     */
    private static final String ADH_NUMBER_EXAMPLE_KEY = "ADH_101_EXAMPLE_NUMBER";

    // A service used to resolve localized messages when referring to a particular mask
    @Resource(name="messageSource")
    private MessageSource messages;

    @Resource
    private ClientTimezoneFormattingRulesResolver clientTimezoneFormattingRulesResolver;

    private ValueFormatter customValueFormatter;

    /**
     * Keyed by locale string followed by time zone string, because examples differ by both.
     */
    private Map<String, Map<DisplayType, Set<PresentationMask>>> cacheMaskMaps;

    /**
     * Per display type, the mask IDs in index order, found once from the English bundle.
     */
    private Map<DisplayType, Set<String>> cachedMaskIdsByType;

    /**
     * Null until afterPropertiesSet runs on a bean.
     */
    private static AdHocFormattingServiceImpl instance;

    public AdHocFormattingServiceImpl() {
        cacheMaskMaps = Collections.synchronizedMap(new WeakHashMap<String, Map<DisplayType, Set<PresentationMask>>>());
        cachedMaskIdsByType = Collections.synchronizedMap(new WeakHashMap<DisplayType, Set<String>>());
    }

    /**
     * The custom formatter wins whenever it returns non-null. Strings and Booleans come back
     * unmasked, null gives "", and types that are not numeric, date or time give "".
     */
    public String formatValue(Object value, String mask, String type, Locale locale, TimeZone tz, boolean useNBSPs) {
        String formattedValue = "";  // TODO: should the default behavior be a null return? "" is a value that would sort at the top of a list.

        if(customValueFormatter != null) {
            String customFormat = customValueFormatter.formatValue(value, mask, type, locale, tz);
            if (customFormat != null) {
            	if(useNBSPs) {
            		// This is to display formatting whitespace, HTML uses a single space for all chars of whitespace
            		customFormat = customFormat.replace(" ", "&nbsp;");
            	}
                return customFormat;
            }
        }
        if (value instanceof String || value instanceof Boolean){
            return value.toString();
        }
        if(value == null) {
            return formattedValue;
        }

        // The client zone applies only to types the resolver allows; all others use the server
        // default zone.
        TimeZone typeDependentTimeZone = clientTimezoneFormattingRulesResolver.isApplyClientTimezone(type) ? tz : TimeZone.getDefault();

        if(mask == null) {
            // Falls back to the type's index-0 mask, localized; this stays null when the type has
            // no masks.
            mask = getDefaultMask(type, locale);
        }

        if (TypeUtil.isIntegerType(type) || TypeUtil.isDecimalType(type)) {
            NumberFormat fmt = DefaultFormatFactory.createFormatFactory(null).createNumberFormat(mask, locale);
            // Numeric results return here, so they never get the &nbsp; replacement below.
            return fmt.format(value);
        }
        else if(TypeUtil.isDateType(type) || TypeUtil.isTimestampType(type)) {
            DateFormat fmt = DefaultFormatFactory.createFormatFactory(null).createDateFormat(mask, locale, typeDependentTimeZone);
            formattedValue = fmt.format(value);
        }
        else if(TypeUtil.isTimeType(type)) {
            TimeFormatter formatter = new TimeFormatter(mask, locale, typeDependentTimeZone, clientTimezoneFormattingRulesResolver,false);
            formattedValue = formatter.format(value);
        }
        
        if(useNBSPs) {
    		// This is to display formatting whitespace, HTML uses a single space for all chars of whitespace
    		formattedValue = formattedValue.replace(" ", "&nbsp;");
    	}

        return formattedValue;
    }

    public String formatValue(Object value, String mask, String type, Locale locale, TimeZone tz) {
    	return formatValue(value, mask, type, locale, tz, false);
    }
    
    public String formatLabel(AdhocColumn column, Locale locale) {
        return formatLabel(column.getAggregateFunction(), column.getDefaultAggregateFunction(), column.getFieldDisplay(), locale);
    }

    // Appends the localized aggregate function name when it differs from the default one
    public String formatLabel(String aggregateFunction, String defaultAggregateFunction, String baseDisplay, Locale locale) {
        // A null default or an unchanged function leaves the label bare; otherwise a base "Sales"
        // with a function localized as "Sum" becomes "Sales (Sum)".
        if(defaultAggregateFunction != null && !defaultAggregateFunction.equals(aggregateFunction)) {
            return baseDisplay + " (" + localizeAggregateFunction(aggregateFunction, locale) + ")";
        }
        else {
            return baseDisplay;
        }
    }

    public Map<DisplayType, Set<PresentationMask>> getMaskMap(Locale loc, TimeZone tz) {
        // Check the cache to see if we've got the list already prepared for the current request context
        String mapKey = loc.toString() + tz.toString();
        Map<DisplayType, Set<PresentationMask>> maskMap = cacheMaskMaps.get(mapKey);

        // If we don't have this cached up already for the current locale / timezone, generate the list of masks and
        // put it in the cache
        if(maskMap == null) {
            // Built once per key with an entry for every display type, even types without masks.
            maskMap = new HashMap<DisplayType, Set<PresentationMask>>();
            for(DisplayType type : DisplayType.values()) {
                maskMap.put(type, getPresentationMasks(type, loc, tz));
            }
            cacheMaskMaps.put(mapKey, maskMap);
        }

        return maskMap;
    }

    public String getDefaultMask(String javaType, Locale loc) {
        final Set<String> maskIds = retrieveMaskIdsByTypeMap().get(TypeUtil.getDisplayTypeByJavaType(javaType));
        // The default is the first ID in index order, localized for the given locale.
        return CollectionUtils.isEmpty(maskIds) ? null : messages.getMessage(maskIds.iterator().next(), null, loc);
    }

    /**
     * Returns the ID whose localized text equals the given mask. An unmatched mask falls back to
     * the first ID, and a type with no IDs gives null.
     */
    public String getMaskIdByLocalizedMask(String javaType, String localizedMask, Locale loc) {
        final Set<String> maskIds = retrieveMaskIdsByTypeMap().get(TypeUtil.getDisplayTypeByJavaType(javaType));
        String defaultMaskId = null;

        if(maskIds != null && maskIds.size() != 0) {
            defaultMaskId = maskIds.iterator().next();
            for(String maskId : maskIds) {
                String mask = messages.getMessage(maskId, null, loc);
                if(mask.equals(localizedMask)) {
                    return maskId;
                }
            }

            return defaultMaskId;
        }

        return null;
    }
    
    /**
     * Only integer-to-decimal changes the mask. The integer ID whose localized text matches has
     * every "int" replaced by "dec", and that ID is localized again. Same types, a null mask or no
     * match return fromMask unchanged.
     */
    public String getConvertedMask(String fromType, String fromMask, String toType, Locale loc) {
    	String newMask = fromMask;
    	if(fromType.equals(toType)) {
    		//No conversion necessary
    		newMask = fromMask;
    	} else if(fromMask == null) {
    		//No conversion possible, return mask
    		newMask = newMask;
    	} else if(TypeUtil.isDecimalType(toType) && TypeUtil.isIntegerType(fromType)){
    		Set<String> maskIds = retrieveMaskIdsByTypeMap().get(TypeUtil.getDisplayTypeByJavaType(fromType));
    		if(maskIds == null || maskIds.size() == 0) {
    			//No suggested masks for int fields, return mask
    			return fromMask;
    		}
    		for(String maskId : maskIds) {
    			String mask = messages.getMessage(maskId, null, loc);
    			if(mask.equals(fromMask)) {
    				String replaceToken = "int";
    				String replaceWith = "dec";
    		    	newMask = maskId.replaceAll(replaceToken,replaceWith);
    		    	newMask = messages.getMessage(newMask, null, loc);
    		    	break;
    			}
    		}
    	}
    	//No suggestion found, use fall through.
    	return newMask;
    }

    /**
     * LinkedHashSet keeps masks in index order; display types without a Java type yield an empty
     * set.
     */
    private Set<PresentationMask> getPresentationMasks(DisplayType displayType, Locale loc, TimeZone tz) {
        Set<PresentationMask>  pMask = new LinkedHashSet<PresentationMask>();
        Set<String> maskIds = retrieveMaskIdsByTypeMap().get(displayType);

        for(String maskId : maskIds) {

            String javaType = DisplayType.getJavaType(displayType);
            if (javaType != null) {
                Object exampleValue = displayType.getSampleValue();
                // If we support getting this mask in the current locale, render it and its example to the map
                String mask = messages.getMessage(maskId, null, loc);

                // Numeric examples use the localized sample number when one is defined
                if (displayType == DisplayType.DECIMAL || displayType == DisplayType.INTEGER) {
                    try {
                        // Any lookup or parse failure is swallowed, so the sample value stays.
                        exampleValue = new Double(messages.getMessage(ADH_NUMBER_EXAMPLE_KEY, null, loc));
                    }
                    catch (Exception ignore){
                    }
                }

                // Runs through formatValue, so the custom formatter also shapes the examples.
                String formattedExValue = formatValue(exampleValue, mask, displayType.getJavaType(), loc, tz);
                pMask.add(new PresentationMask(maskId, mask, formattedExValue));
            }
        }

        return pMask;
    }

    /**
     * Read the available mask IDs from message.properties, to create a list of keys that can be rendered in
     * whatever locale happens to be in use at that point.  Masks may not be available in the same number for
     * all types of values.  We'll stop searching at the first index that has no message defined.
     *
     * @return the mask IDs for each display type
     */
    private Map<DisplayType, Set<String>> retrieveMaskIdsByTypeMap() {
        // The outer map is new on each call, but for cached types it holds the cached sets
        // themselves, so callers must not modify them.
        Map<DisplayType, Set<String>> maskIdsByType = new HashMap<DisplayType, Set<String>>();

        for(DisplayType displayType : DisplayType.values()) {
            if(cachedMaskIdsByType.get(displayType) == null) {
                maskIdsByType.put(displayType, new LinkedHashSet<String>());

                // Probes indexes 0, 1, 2… in English only. The first missing index ends the list,
                // so a gap hides later masks, and other locales can relabel masks but not add any.
                for(int n = 0; ; n++) {
                    String maskId = ADHOC_VALUE_FORMAT_MASK + displayType.getDisplay() + "_" + n;
                    String mask = messages.getMessage(maskId, null, STOP_LOOP_MESSAGE, Locale.ENGLISH);
                    // If there is no message corresponding to the current number, stop the counting and conclude that we've found all the available masks
                    if(mask.equals(STOP_LOOP_MESSAGE)) {
                        // Caches a copy, so the set returned by this first call is not the cached
                        // instance.
                        cachedMaskIdsByType.put(displayType, new LinkedHashSet(maskIdsByType.get(displayType)));
                        break;
                    }
                    maskIdsByType.get(displayType).add(maskId);
                }
            }
            else {
                maskIdsByType.put(displayType, cachedMaskIdsByType.get(displayType));
            }
        }

        return maskIdsByType;
    }

    //Get localized string for aggregate function given base string
    private String localizeAggregateFunction(String aggregateFunction, Locale locale) {
        try {
            // A missing message leaves the raw function name as the label.
            aggregateFunction = messages.getMessage(ADH_FUNCTION_AGGREGATE_NAME_PREFIX + aggregateFunction, new Object[0], locale);
        } catch (NoSuchMessageException e) {
            //Do nothing, use base string if message not available
        }
        return aggregateFunction;
    }

    public void setCustomValueFormatter(ValueFormatter customValueFormatter) {
        this.customValueFormatter = customValueFormatter;
    }

    public void setMessages(MessageSource messages) {
        this.messages = messages;
    }


    public void afterPropertiesSet() throws Exception {
        // Static access for callers outside the container; the last bean initialized wins.
        instance = this;
    }

    public static AdHocFormattingServiceImpl getInstance() {
        return instance;
    }

}
