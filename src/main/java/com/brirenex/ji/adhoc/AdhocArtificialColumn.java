/*
 * Defines a spacer column bound to a fixed placeholder field that shows no label, display text or
 * title, and takes its width from an AdhocState constant.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocField;

public class AdhocArtificialColumn extends AdhocColumnSpacer {

    public AdhocArtificialColumn() {
        super(new AdhocField("_artificial", "_spacer"));
    }

    public String getLabel() {
        return "";
    }

    public String getFieldDisplay() {
        return "";
    }

    public String getFieldTitle() {
        return "";
    }

    protected int getDefaultWidth() {
        return AdhocState.DEFAULT_ARTIFICIAL_COLUMN_WIDTH;
    }

}
