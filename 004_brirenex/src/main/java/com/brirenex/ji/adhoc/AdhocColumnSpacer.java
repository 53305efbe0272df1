package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.xml.EasyXML;

import java.util.Collections;
import java.util.Set;

/**
 * Represents a column spacer for an ad hoc report. Its getLabel() returns "&lt;img src=...&gt;", and getFieldDisplay returns
 * a spacer image and the spacer field title in italics. AdhocArtificialColumn extends this class but has empty strings for
 * label and field display. 
 */
public class AdhocColumnSpacer extends AdhocColumn {

	/**
	 * Both the field name and the type are SPACER. The width comes from spacer.width.default
	 * through the base constructor.
	 */
	public AdhocColumnSpacer() {
		this(new AdhocField(AdhocColumn.SPACER, AdhocColumn.SPACER));
	}
	
	protected AdhocColumnSpacer(AdhocField field) {
		super(field);
	}

	/**
	 * Spacers never show a summary, whatever setShowSummary stored.
	 */
	@Override
	public boolean isShowSummary() {
		return false;
	}

	@Override
	protected int getDefaultWidth() {
		return Integer.parseInt(InteractiveEngine.config.getProperty("spacer.width.default"));
	}

	@Override
	public String getLabel(){
		return "<img src=adhoc/images/spacer.gif>";		
	}

	@Override
	public String getFieldDisplay(){
		return "<img src=adhoc/images/spacer.gif>" + " <i>" + 
			getFieldTitle() + "</i>";
	}
	
	@Override
	public String getFieldTitle() {
		return AdhocHelperImpl.getSpacerFieldTitle();
	}
	
	/**
	 * True iff this is a spacer or artificial column, i.e., not a column per se. 
	 */
	@Override
	public boolean getIsSpacer() {
		return true;
	}

	@Override
	public Set getFieldNamesUsed() {
		return Collections.emptySet();
	}

	// Not mapped to XML attributes for spacer columns
	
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
 
	/**
	 * A spacer has no aggregate column. getLegacyAggregateColumnName still builds a name from
	 * getName.
	 */
	@Override
	public String getAggregateColumnName() {
		return null;
	}
}
