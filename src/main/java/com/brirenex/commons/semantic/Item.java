/*
 * Describes a presentation item: its object type as a string, whether it is a dimension or a
 * measure, and its default mask and aggregation.
 */
package com.brirenex.commons.semantic;

public interface Item extends PresentationObject
{
	public String DIMENSION = "Dimension";

	public String MEASURE = "Measure";

	public String getObjectType();

	public void setObjectType(String objectType);

	public String getDimensionOrMeasure();

	public void setDimensionOrMeasure(String dimensionOrMeasure);

	public String getDefaultMask();

	public void setDefaultMask(String defaultMask);

	public String getDefaultAgg();

	public void setDefaultAgg(String defaultAgg);
}
