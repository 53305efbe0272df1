package com.brirenex.ji.adhoc;

/**
 * A sort field of the table view: the field name and the direction.
 */
public class ViewModelSortField
{
	private String name;
	private boolean ascending = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}
}
