package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A group of the table view: the grouped field and its level, 0 for the outermost group.
 */
public class ViewModelTableGroup extends ViewModelField
{
	private int level;

	@JsonProperty
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
