/*
 * Spacer column on an artificial spacer field, showing an empty label, display and title.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocField;

public class AdhocArtificialColumn extends AdhocColumnSpacer{
	public AdhocArtificialColumn() {
		super(new AdhocField(AdhocColumn.ARTIFICIAL, AdhocColumn.SPACER));
	}

	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public String getFieldDisplay() {
		return "";
	}

	@Override
	public String getFieldTitle() {
		return "";
	}

	/**
	 * The base constructor calls this for the starting width, so a property value that is not an
	 * integer makes construction throw NumberFormatException.
	 */
	@Override
	protected int getDefaultWidth() {
		return Integer.parseInt(InteractiveEngine.config.getProperty("artificial.width.default"));
	}
}
