/*
 * Extends the designer crosstab converter for provided states by passing no row limit and, when
 * enabled, rewriting the measure element of transform and toggled node paths from a measure's
 * formatted label to its name. A MeasureLocator finds the axis that holds the measures dimension
 * and the depth of that dimension in a path. The locator is created from the first state seen in
 * convertTransformPath and is then kept for the lifetime of this converter instance.
 */
package com.brirenex.ji.adhoc_engine.migration.converter;

import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.query.AxisName;
import com.brirenex.jasperserver.api.common.properties.PropertyChanger;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.l10n.AdHocFormattingService;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;
import com.brirenex.ji.adhoc_engine.appquery.converter.PathConverterFactory;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.FilterTimezoneTransformerFactory;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.AppQueryBuilder;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.olap4j.metadata.Dimension;

public class ProvidedStateToMultiDimensionalQueryConverter extends DesignerStateToMultiDimensionalQueryConverter {

    /**
     * When false, convertTransformPath returns the base result without any measure rewriting.
     */
    private boolean useMeasureNameInNodePath;

    public ProvidedStateToMultiDimensionalQueryConverter(final AppExpressionEvaluator expressionEvaluator,
                                                         boolean parameterizedExpressions, boolean useMeasureNameInNodePath,
                                                         final AdHocFormattingService formattingService,
                                                         final CategorizerFactory categorizerFactory,
                                                         final PropertyChanger propertyChanger,
                                                         final FilterTimezoneTransformerFactory filterTimezoneTransformerFactory,
                                                         final PathConverterFactory pathConverterFactory,
                                                         final Locale locale,
                                                         final TimeZone timeZone) {
        super(expressionEvaluator, parameterizedExpressions, formattingService, categorizerFactory, propertyChanger, filterTimezoneTransformerFactory, pathConverterFactory, locale, timeZone);
        this.useMeasureNameInNodePath = useMeasureNameInNodePath;
    }

    @Override
	void convertLimit(AdhocUnifiedState state, AppQueryBuilder builder) {
		// Passes null instead of the computed limit that the parent converter would set.
		builder.setLimit(null);
    }

    private class MeasureLocator {
        /**
         * -1 means no measures dimension was found; it also stays -1 when the field manager is
         * AdhocOLAPMetadata, because the scan is skipped.
         */
        private int measureLevelDepth = -1;
        private AxisName measureAxisName;

        MeasureLocator(AdhocUnifiedState state) {
            if (!(state.getFieldManager() instanceof AdhocOLAPMetadata)) {
                AdhocQueryDimension measuresDimension = null;
                // Axes are scanned in getAxes order and the first axis holding a measures
                // dimension wins.
                for (final AdhocQueryAxis axis : state.getCrosstabState().getAxes() ) {
                    int count = 0;
                    for (final AdhocQueryDimension dim : axis.getDimensions()) {
                        if (dim.getDimension().getDimensionType() == Dimension.Type.MEASURE) {
                            // The depth is the number of visible levels before the measures
                            // dimension on its axis; for example, a Country dimension with two
                            // visible levels followed by Measures gives depth 2.
                            measureLevelDepth = count;
                            measureAxisName = axis.getAxisName();
                            measuresDimension = dim;
                            break;
                        }
                        count += dim.getVisibleLevels().size();
                    }
                    if (measuresDimension != null) {
                        break;
                    }
                }
            }
        }

        public int getMeasureLevelDepth() {
            return measureLevelDepth;
        }

        public boolean isMeasuresAxis(AxisName axis) {
            // False whenever no measures dimension was found, since the axis name is then never
            // set.
            return measureAxisName !=null && measureAxisName == axis;
        }
    }

    /**
     * Created on first use in convertTransformPath, never reset, and reused for every later state.
     */
    private MeasureLocator measureLocator = null;

    @Override
    protected List<String> convertTransformPath(AdhocUnifiedState state, AxisName axis, List<String> pathElements) {
        // Base conversion runs first so the measure depth indexes the client-form path.
        pathElements = super.convertTransformPath(state, axis, pathElements);

        if (!useMeasureNameInNodePath) {
            return pathElements;
        }

        if (measureLocator == null) {
            measureLocator = new MeasureLocator(state);
        }
        if (measureLocator.isMeasuresAxis(axis)) {
            int idx = measureLocator.getMeasureLevelDepth();
            // Paths shorter than the measure depth, or a locator that found no measures, leave the
            // path unchanged.
            if (idx != -1 && idx < pathElements.size()) {
                // replace the measure's display label with its name
                String display = pathElements.get(idx);
                for (final AdhocColumn measure : state.getMeasures()) {
                    // The first measure whose label, formatted for this converter's locale, equals
                    // the path element gives its name; if no label matches, the element stays as
                    // it is.
                    if (formattingService.formatLabel(measure, locale).equals(display)) {
                        pathElements.set(idx, measure.getName());
                        break;    
                    }
                }
            }
        }

        return pathElements;
    }
}
