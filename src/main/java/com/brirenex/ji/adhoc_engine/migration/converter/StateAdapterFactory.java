/*
 * Spring service that creates design-mode and display-mode state adapters. Each adapter gets the
 * injected data source linker and migration converter, together with the caller's state, data
 * strategy, client locale and timezone.
 */
package com.brirenex.ji.adhoc_engine.migration.converter;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.DesignModeStateAdapter;
import com.brirenex.ji.adhoc.DisplayModeStateAdapter;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc_engine.datasource.DataSourceLinker;

import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class StateAdapterFactory {

    @Resource
    protected DataSourceLinker dataSourceLinker;
    @Resource
    protected AdHocViewMigrationConverter migrationConverter;

    /**
     * A fresh adapter is built on every call and nothing is cached between calls.
     */
    public DesignModeStateAdapter getDesignModeStateAdapter(com.brirenex.ji.adhoc.AdhocUnifiedState state, com.brirenex.ji.adhoc.strategy.AdhocDataStrategy dataStrategy, Locale clientLocale, TimeZone clientTimezone) {
        return new DesignModeStateAdapter(migrationConverter, dataSourceLinker, state, dataStrategy, clientLocale, clientTimezone);
    }

    public DisplayModeStateAdapter getDisplayModeStateAdapter(AdhocUnifiedState state, AdhocDataStrategy dataStrategy, Locale clientLocale, TimeZone clientTimezone) {
        return new DisplayModeStateAdapter(migrationConverter, dataSourceLinker, state, dataStrategy, clientLocale, clientTimezone);
    }
}
