/*
 * Builds a TableComponent from a table-mode ad hoc state. The detail, totals and distinct flags
 * are copied from the state, while the fixed header, grand total and group total flags are set to
 * false. The sub-components are the state's columns, mapped to ColumnComponents, followed by its
 * groups, mapped to GroupComponents. Two inner Guava functions do this mapping, and both read the
 * outer converter's locale and AdhocFactory to resolve localized formats and mask ids.
 */
package com.brirenex.ji.adhoc_engine.migration.converter.components;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocColumnWithLocalizedFormat;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.factory.AdhocFactory;
import com.brirenex.ji.adhoc_engine.view.Component;
import com.brirenex.ji.adhoc_engine.view.field.GroupComponent;
import com.brirenex.ji.adhoc_engine.view.table.ColumnComponent;
import com.brirenex.ji.adhoc_engine.view.table.TableComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class AdHocStateToTableComponentConverter extends AbstractToComponentConverter<AdhocUnifiedState, TableComponent> {
    private AdhocFactory adhocFactory;

    public AdHocStateToTableComponentConverter(Locale locale, AdhocFactory adhocFactory) {
        super(locale);
        this.adhocFactory = adhocFactory;
    }

    @Override
    protected TableComponent createComponent() {
        return new TableComponent();
    }

    @Override
    protected void convertProperties(AdhocUnifiedState state, TableComponent component) {
        component.setShowDetails(state.getShowTableDetails());
        component.setShowTotals(state.isShowTableTotals());
        component.setShowDistinct(state.isShowDistinctRowValues());

        component.setFixedHeader(false);
        component.setFixedGrandTotal(false);
        component.setFixedGroupTotal(false);
    }

    @Override
    protected void convertSubComponents(AdhocUnifiedState state, TableComponent component) {
        // Collections2.transform returns a lazy view, so the column function runs while the view
        // is copied into the ArrayList, and the group function runs during addAll. For two columns
        // and one group the result is [column, column, group].
        Collection<Component> tableColumns = Collections2.transform(state.getColumns(), new ToTableColumnConverter());
        List<Component> components = new ArrayList<Component>(tableColumns);
        Collection<Component> tableGroups = Collections2.transform(state.getGroups(), new ToTableGroupConverter());
        components.addAll(tableGroups);

        component.setComponents(components);
    }

    /**
     * Anything but "table", null included, throws IllegalArgumentException; since convert checks
     * first, nothing else is built.
     */
    @Override
    protected void checkSupportedState(AdhocUnifiedState state) {
        if (!"table".equals(state.getMode())) {
            throw new IllegalArgumentException(String.format("Unsupported state type: %s", state.getMode()));
        }
    }

    private class ToTableGroupConverter implements Function<AdhocGroup, Component> {
        @Override
        public Component apply(AdhocGroup group) {
            GroupComponent groupComponent = new GroupComponent();
            groupComponent
                    .setReference(group.getName())
                    .setLabel(group.getLabel());

            // Format and format id are set only when the group has a mask; otherwise they keep the
            // GroupComponent defaults.
            if (group.getMask() != null) {
                groupComponent.setFormat(group.getMask());
                groupComponent.setFormatId(getMaskId(group));
            }

            return groupComponent;
        }

        /**
         * The resolver looks the id up from the group's type, its mask text and this converter's
         * locale.
         */
        private String getMaskId(AdhocGroup group) {
            return adhocFactory
                    .getAdhocFormattingMaskResolver()
                    .getMaskIdByLocalizedMask(
                            group.getType(), group.getMask(), getLocale());
        }

    }

    private class ToTableColumnConverter implements Function<AdhocColumn, Component> {
        @Override
        public Component apply(AdhocColumn origColumn) {
            // Localized values are read from the adapter, but the null and flag checks below test
            // the original column.
            AdhocColumnWithLocalizedFormat columnAdapter = adhocFactory.createAdhocColumnWithLocalizedFormat(origColumn, getLocale());
            ColumnComponent columnComponent = new ColumnComponent()
                    .setReference(columnAdapter.getName())
                    .setDetailFieldReference(columnAdapter.getFieldName())
                    .setAggregatedFieldReferences(Arrays.asList(columnAdapter.getEffectiveField().getName()))
                    .setWidth(columnAdapter.getWidth())
                    .setHorizontalAlign(columnAdapter.getAlignment())
                    .setShowSummary(columnAdapter.isShowSummary());

            if (origColumn.getLabelOverride() != null) {
                columnComponent.setLabel(columnAdapter.getLabelOverride());
            }

            if (origColumn.getMask() != null) {
                columnComponent
                        .setFormat(columnAdapter.getMask())
                        .setFormatId(columnAdapter.getMaskId());
            }

            // The aggregation format falls back to the default for the function, and is set only
            // when the column shows a summary.
            if (origColumn.isShowSummary()) {
                columnComponent
                        .setAggregationFormat(columnAdapter.getFunctionMaskOrDefault())
                        .setAggregationFormatId(columnAdapter.getFunctionMaskOrDefaultId());
            }

            return columnComponent;
        }
    }
}
