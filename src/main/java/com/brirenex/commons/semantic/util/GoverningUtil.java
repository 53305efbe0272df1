package com.brirenex.commons.semantic.util;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.fill.JRBaseFiller;
import net.sf.jasperreports.engine.fill.JRFillObjectFactory;
import net.sf.jasperreports.engine.fill.JRFillParameter;

/**
 * Builds the parameter objects that carry values to a data set engine outside report filling.
 */
public class GoverningUtil {

	/**
	 * Creates an artificial report parameter that mimics a report parameter
	 * but instead is used to pass some piece of query execution parameter
	 * (i.e. governing parameters) to a data set engine.
	 *
	 * @param name
	 * 		the parameter name
	 *
	 * @param value
	 * 		the parameter value
	 *
	 * @return
	 * 		an artificial parameter object.
	 */
	public static JRValueParameter createGoverningParameter(String name, Object value) {
		JRDesignParameter dp = new JRDesignParameter();
		dp.setName(name);
		// With a null value no value class is set on the parameter.
		if (value != null){
			dp.setValueClass(value.getClass());
			dp.setValueClassName(value.getClass().getName());
		} //otherwise we don't know for sure a value class here.

		return createValueParameter(dp, value);
	}

	/**
	 * Gives a declared parameter its value, for query executers run outside report filling.
	 */
	public static JRValueParameter createValueParameter(JRParameter declared, Object value) {
		// No filler exists outside report filling, so the factory is built with a null filler.
		JRFillObjectFactory fof = new JRFillObjectFactory(
				(JRBaseFiller) null, null); 
		
 		JRFillParameter param = new JRFakeFillParameter(declared,fof);
 		param.setValue(value);
		return param;
	}

	/**
	 * A fake subclass for accessing the package visible constructor .
	 */
	private static class JRFakeFillParameter extends JRFillParameter{
		protected JRFakeFillParameter(
				JRParameter param, JRFillObjectFactory fillfac) {
			super(param, fillfac);
		}
	}
}
