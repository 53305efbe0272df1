/*
 * Rewrites the path elements that an axis sort refers to, converting each element with the
 * categorizer of the query level at the same position. Transformations other than sorting by
 * measure are returned as given; for sort transformations a new object is built, so the input
 * transformation is not modified.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter;

import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.dimengine.axistransform.SortAxisByMeasure;
import com.brirenex.commons.dimengine.axistransform.TopOrBottomN;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryLevel;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class AxisTransformerPathConverter {
    @Resource
    private CategorizerFactory categorizerFactory;

    public AxisTransformation convert(PathConverter pathConverter, AxisTransformation axisTransformer, List<QueryLevel> levels) {
        if (!(axisTransformer instanceof SortAxisByMeasure)) {
            return axisTransformer;
        }
        SortAxisByMeasure sortAxisByMeasure = (SortAxisByMeasure) axisTransformer;
        TreePath path = sortAxisByMeasure.getPath();

        TreePath convertedPath = convert(pathConverter, path, levels);

        // TopOrBottomN is itself a SortAxisByMeasure; it is rebuilt through its own constructor
        // from the original before the path is replaced, rather than being reduced to a plain
        // SortAxisByMeasure.
        if (axisTransformer instanceof TopOrBottomN) {
            TopOrBottomN resultTransformer = new TopOrBottomN((TopOrBottomN) axisTransformer);
            resultTransformer.setPathElements(convertedPath);
            return resultTransformer;
        }

        return new SortAxisByMeasure(convertedPath, sortAxisByMeasure.isAscending(), sortAxisByMeasure.getLevels());
    }

    public TreePath convert(PathConverter converter, TreePath path, List<QueryLevel> levels) {
        TreePath convertedPath = new TreePath();

        // A path whose length differs from the level count cannot be paired element by element, so
        // the same path object comes back unconverted; two elements against three levels, for
        // example, are returned as they were.
        if (path.size() != levels.size()) {
            return path;
        }

        for (int i = 0; i < path.size(); i++) {
            String pathElement = path.get(i);
            String categorizerName = levels.get(i).getCategorizerName();

            if (categorizerName == null) {
                categorizerName = categorizerFactory.getDefaultCategorizer(levels.get(i).getType()).getName();
            }

            convertedPath.add(converter.apply(pathElement, categorizerName));
        }

        return convertedPath;
    }
}
