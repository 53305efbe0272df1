/*
 * Display-mode variant of the state-to-query adapter. It reuses the inherited conversion, linking
 * and compile flow and replaces only the converter. That converter is the factory's provided query
 * converter instead of the designer one.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc_engine.datasource.DataSourceLinker;
import com.brirenex.ji.adhoc_engine.migration.converter.AdHocViewMigrationConverter;
import com.brirenex.ji.adhoc_engine.migration.converter.AdhocStateToQueryConverterFactory;
import com.brirenex.ji.adhoc_engine.query.AppQuery;

import java.util.Locale;
import java.util.TimeZone;

import org.springframework.core.convert.converter.Converter;

public class DisplayModeStateAdapter extends AdhocUnifiedStateToQueryAdapter {

    public DisplayModeStateAdapter(AdHocViewMigrationConverter migrationConverter,
                                   DataSourceLinker dataSourceLinker,
                                   AdhocUnifiedState state,
                                   AdhocDataStrategy strategy,
                                   Locale locale,
                                   TimeZone timeZone) {
        super(migrationConverter, dataSourceLinker, state, strategy, locale, timeZone);
    }

    @Override
    protected Converter<AdhocUnifiedState, ? extends AppQuery> createConverter(boolean parameterizedFilters) {
        AdhocStateToQueryConverterFactory factory = migrationConverter.getStateToQueryConverterFactory();
        // Unlike the design-mode adapter, this passes a fixed false as an extra third argument.
        // The flag from toAppQuery goes in second.
        return factory.getProvidedQueryConverter(state, parameterizedFilters, false, locale, timeZone);
    }
}
