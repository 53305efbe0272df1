/*
 * Defines a column that only takes up space in the layout. It is bound to a synthetic "_spacer"
 * field with one resolved source. It forces summaries off, uses the spacer width and shows an
 * image tag as its label. It reports no field names and no aggregate column name, and it keeps its
 * name and type out of XML mapping.
 */
package com.brirenex.ji.adhoc;

import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.SrcSets;

import java.util.Collections;
import java.util.Set;

public class AdhocColumnSpacer extends AdhocColumn {
	public AdhocColumnSpacer() {
		this(new AdhocField("_spacer", "_spacer",
				ImmutableSet.of(SourceDescriptor.ofResolved("_spacer", "_spacer"))));
	}
	
	/**
	 * super(field) sets the width through the overridden getDefaultWidth before the sources are
	 * resolved.
	 */
	protected AdhocColumnSpacer(AdhocField field) {
		super(field);
		SrcSets.resolveAll(getSources());
	}

    /**
     * Always false, whatever setShowSummary stored, and equals and hashCode see this value.
     */
    public boolean isShowSummary() {
        return false;
    }

    @Override
    protected int getDefaultWidth() {
        return AdhocState.DEFAULT_SPACER_COLUMN_WIDTH;
    }

    @Override
    public String getLabel() {
        return "<img src=adhoc/images/spacer.gif>";
    }

    @Override
    public String getFieldDisplay() {
        // Shows the field title in italics after the image; an unset title appears as the text
        // "null".
        return "<img src=adhoc/images/spacer.gif> <i>" + getFieldTitle() + "</i>";
    }

    @Override
    public Set getFieldNamesUsed() {
        return Collections.emptySet();
    }

    @Override
    public boolean getIsSpacer() {
        return true;
    }

    @Override
    @EasyXML.MapToNone
    public String getName() {
        return super.getName();
    }

    @Override
    @EasyXML.MapToNone
    public String getType() {
        return super.getType();
    }

    @Override
    public String getAggregateColumnName() {
        return null;
    }
}
