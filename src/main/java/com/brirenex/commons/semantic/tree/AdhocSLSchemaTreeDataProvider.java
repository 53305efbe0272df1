/*
 * Labels schema tree nodes for presentation objects: the object's own label is used unless it is
 * empty or begins with "$R{", in which case the label resolver supplies it.
 */
package com.brirenex.commons.semantic.tree;

import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.SchemaLabelResolver;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AdhocSLSchemaTreeDataProvider extends SLSchemaTreeDataProvider {

    public AdhocSLSchemaTreeDataProvider(List rootList, SchemaLabelResolver labelResolver, Set<String> constantsResourceIds) {
        super(rootList, labelResolver, constantsResourceIds);
    }

    @Override
    protected String resolveLabel(PresentationObject po) {
        String label = po.getLabel();
        if (StringUtils.isEmpty(label) || StringUtils.startsWith(label, "$R{")) {
            // Without a resolver the original label, possibly empty or an unresolved "$R{" text,
            // is kept and still escaped.
            label =  (labelResolver != null) ? labelResolver.getPresentationObjectLabel(po) : label;
        }
        return escapeString(label);
    }
}
