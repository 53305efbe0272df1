package com.brirenex.ji.adhoc.export;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Serializable name/value pair used to export property maps
 * of states and dashboard frames.
 *
 */
public class Property
{
	private String name;
	private String value;

	public Property()
	{
	}

	public Property(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	/**
	 * A null map gives an empty array; keys and values are stored as strings.
	 */
	public static Property[] toProperties(Map map)
	{
		if (map == null)
			return new Property[0];
		Property[] ret = new Property[map.size()];
		int i = 0;
		for (Iterator it = map.entrySet().iterator(); it.hasNext(); i++)
		{
			Map.Entry e = (Map.Entry) it.next();
			Object v = e.getValue();
			ret[i] = new Property(String.valueOf(e.getKey()), v == null ? null : v.toString());
		}
		return ret;
	}

	/**
	 * A null array gives an empty map; a later property with the same name wins.
	 */
	public static Map toMap(Property[] properties)
	{
		Map map = new HashMap();
		if (properties != null)
		{
			for (int i = 0; i < properties.length; i++)
			{
				map.put(properties[i].getName(), properties[i].getValue());
			}
		}
		return map;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
