/*
 * Properties that records the order in which keys were put and returns them from keys() in that
 * order. Putting an existing key again moves it to the end: after putting a, then b, then a again,
 * the order is b, a.
 */
package com.brirenex.commons.semantic;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SortedProperties extends Properties
{

	private List orderedKeys = new LinkedList();

	@Override
	public synchronized Enumeration keys()
	{
		return Collections.enumeration(orderedKeys);
	}

	/**
	 * This method can be potentially slow. Consider using a map with faster
	 * lookup such as a HashMap
	 */
	private void removeIfExist(Object key)
	{
		if (orderedKeys.contains(key))
		{
			orderedKeys.remove(key);
		}
	}

	@Override
	public Object put(Object key, Object value)
	{
		removeIfExist(key);
		orderedKeys.add(key);

		return super.put(key, value);
	}

	@Override
	public Object remove(Object key)
	{
		orderedKeys.remove(key);
		return super.remove(key);
	}

	@Override
	public void putAll(Map<? extends Object, ? extends Object> t)
	{
		for (Object key : t.keySet())
		{
			removeIfExist(key);
		}
		// The new keys follow the iteration order of the given map, and any of them already
		// present were dropped from their old place above.
		orderedKeys.addAll(t.keySet());
		super.putAll(t);
	}

	@Override
	public void clear()
	{
		orderedKeys.clear();
		super.clear();
	}
}
