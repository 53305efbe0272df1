/*
 * Holds a dataset parameter's name, type, value and default value expression, set only by the
 * constructors and read through the Parameter getters. The shorter constructors delegate to the
 * four-argument one and pass null for whatever they omit.
 */
package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.dataset.Parameter;

public class ParameterImpl implements Parameter
{
    private String name;
    private String type;
    private Object value;
    private String defaultValueExpression;

    /**
     * Leaves type and the default value expression null, so getType returns null for parameters
     * built this way.
     */
    public ParameterImpl(String  name, Object value){
		this(name, null, value, null);
	}
    public ParameterImpl(String  name, String  type, Object value){
        this(name, type, value, null);
    }
    public ParameterImpl(String  name, String  type, Object value, String defaultValueExpression) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.defaultValueExpression = defaultValueExpression;
	}

    /** @see com.brirenex.commons.dataset.Parameter#getName() */
    public String getName()
    {
        return name;
    }

    /** @see com.brirenex.commons.dataset.Parameter#getType() */
    public String getType()
    {
        return type;
    }

    /** @see com.brirenex.commons.dataset.Parameter#getValue() */
    public Object getValue()
    {
        return value;
    }

    public String getDefaultValueExpression() {
        return defaultValueExpression;
    }
}
