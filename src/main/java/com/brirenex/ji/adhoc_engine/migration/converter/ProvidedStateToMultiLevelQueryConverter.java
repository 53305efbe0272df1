/*
 * Builds multi-level queries from a provided ad hoc state exactly as the designer converter does,
 * except that the row limit step is replaced so that no limit is ever placed on the resulting
 * query.
 */
package com.brirenex.ji.adhoc_engine.migration.converter;

import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.jasperserver.api.common.properties.PropertyChanger;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.l10n.AdHocFormattingService;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.FilterTimezoneTransformerFactory;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.AppQueryBuilder;

import java.util.Locale;
import java.util.TimeZone;

public class ProvidedStateToMultiLevelQueryConverter extends DesignerStateToMultiLevelQueryConverter {
    /**
     * Passes every argument through to the designer converter unchanged, so locale, timezone and
     * expression handling match designer-built queries.
     */
    public ProvidedStateToMultiLevelQueryConverter(AppExpressionEvaluator expressionEvaluator, boolean parameterizedExpressions, AdHocFormattingService adHocFormattingService, CategorizerFactory categorizerFactory, PropertyChanger mrsEnabledPropertyChanger, FilterTimezoneTransformerFactory timezoneTransformerFactory, Locale clientLocale, TimeZone clientTimezone) {
        super(expressionEvaluator, parameterizedExpressions, adHocFormattingService, categorizerFactory, mrsEnabledPropertyChanger, timezoneTransformerFactory, clientLocale, clientTimezone);
    }

    /**
     * Whatever data size the state holds, the builder's limit is set to null, so a query built
     * from a provided state returns all rows.
     */
    @Override
    protected void convertLimit(AdhocUnifiedState state, AppQueryBuilder builder) {
        // do not apply limit to provided state
        builder.setLimit(null);
    }
}
