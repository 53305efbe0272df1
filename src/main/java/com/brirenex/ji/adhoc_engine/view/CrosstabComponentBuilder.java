/*
 * Assembles a crosstab view tree. Row levels, column levels, measures and filters are set on the
 * builder, then build wraps them in a root component holding one crosstab. The static helpers
 * create level and measure components from reference strings, for use as arguments.
 */
package com.brirenex.ji.adhoc_engine.view;

import com.google.common.collect.Lists;
import com.brirenex.ji.adhoc_engine.view.crosstab.CrosstabComponent;
import com.brirenex.ji.adhoc_engine.view.field.AxisComponent;
import com.brirenex.ji.adhoc_engine.view.field.LevelComponent;
import com.brirenex.ji.adhoc_engine.view.field.MeasureComponent;

import java.util.List;

/**
 * Helper class which provide methods to create a crosstab report
 *
 */
public class CrosstabComponentBuilder extends ComponentBuilder<CrosstabComponentBuilder, RootComponent> {
    private List<LevelComponent> rowLevels;
    private List<LevelComponent> columnLevels;
    private List<MeasureComponent> measures;

    public CrosstabComponentBuilder() {
    }

    /**
     * The crosstab's children come in a fixed order: rows axis, columns axis, measures collection,
     * filters collection. The builder's lists are handed over without copying, so components built
     * from one builder share them. An unset list leaves that child's list null.
     */
    public RootComponent build() {
        return new RootComponent()
                .addSubComponent(new CrosstabComponent()
                        .addSubComponent(new AxisComponent().setName("rows").setComponents(rowLevels))
                        .addSubComponent(new AxisComponent().setName("columns").setComponents(columnLevels))
                        .addSubComponent(new CollectionComponent("measures").setComponents(measures))
                        .addSubComponent(new CollectionComponent("filters").setComponents(getFilters())));
    }

    public CrosstabComponentBuilder rowLevels(LevelComponent... levels) {
        this.rowLevels = Lists.newArrayList(levels);
        return this;
    }

    public CrosstabComponentBuilder columnLevels(LevelComponent... levels) {
        this.columnLevels = Lists.newArrayList(levels);
        return this;
    }

    public CrosstabComponentBuilder measures(MeasureComponent... measures) {
        this.measures = Lists.newArrayList(measures);
        return this;
    }


    public static LevelComponent level(String reference) {
        return new LevelComponent().setReference(reference);
    }

    public static LevelComponent measuresLevel() {
        // The measures dimension is referenced by the fixed name "Measures".
        return new LevelComponent().setReference("Measures");
    }

    public static MeasureComponent measure(String reference) {
        return new MeasureComponent().setReference(reference);
    }
}
