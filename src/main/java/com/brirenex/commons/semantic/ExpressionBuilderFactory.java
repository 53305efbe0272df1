package com.brirenex.commons.semantic;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.TimeZone;

import net.sf.jasperreports.types.date.DateRange;
import net.sf.jasperreports.types.date.TimestampRange;

/**
 * Picks an ExpressionBuilder from a value or a class name. formatTimestampInGMT only affects the
 * timestamp and the two range builders.
 */
public class ExpressionBuilderFactory implements Serializable {

	private boolean formatTimestampInGMT = false;

	public boolean isFormatTimestampInGMT() {
		return formatTimestampInGMT;
	}

	public void setFormatTimestampInGMT(boolean useGMT) {
		this.formatTimestampInGMT = useGMT;
	}

	/**
	 * This method is used when only class name is available. It may be used to
	 * help build an expression in the UI when a specific filter value is not
	 * known. it is assumed that a dummy parameter of the correct type will be
	 * provided to the expression so the expression just need to match the
	 * class.
	 */
	public ExpressionBuilder getExpressionBuilderForClass(String className) {
		if (className == null)
			return getNullExpressionBuilder();
		// Names must match exactly, so a subclass name such as java.util.ArrayList is not a
		// collection here and gets the object builder.
		if ("java.util.Collection".equals(className))
			return getCollectionExpressionBuilder();
		if ("java.lang.String".equals(className))
			return getStringExpressionBuilder();
		if ("java.util.Date".equals(className))
			return getDateExpressionBuilder();
		if ("java.sql.Date".equals(className))
			return getSQLDateExpressionBuilder();
		if ("net.sf.jasperreports.types.date.DateRange".equals(className))
			return getDateRangeExpressionBuilder();
		if ("net.sf.jasperreports.types.date.TimestampRange".equals(className))
			return getTimestampRangeExpressionBuilder();
		if ("java.sql.Timestamp".equals(className))
			return getTimestampExpressionBuilder();
		if ("java.sql.Time".equals(className))
			return getTimeExpressionBuilder();
		/*
		 * assume the rest can be handled via object builder which will create
		 * the expression as new ClassName(parameter); this is good for most
		 * simple classes like wrapper classes of primitive types
		 */
		return getObjectExpressionBuilder();
	}

	public ExpressionBuilder getExpressionBuilder(Object value) {
		if (value == null)
			return getNullExpressionBuilder();
		// A Class is routed by its exact name, so a subclass of a handled type gets the object
		// builder.
		if (value instanceof Class<?>)
			return getExpressionBuilderForClass(((Class<?>) value).getName());
		if (value instanceof Collection<?>)
			return getCollectionExpressionBuilder();
		if (value instanceof String)
			return getStringExpressionBuilder();
		// java.sql.Date, Timestamp and Time extend java.util.Date, so they must be tested before
		// it or they would get the plain date builder.
		if (value instanceof Date)
			return getSQLDateExpressionBuilder();
		if (value instanceof Timestamp)
			return getTimestampExpressionBuilder();
		if (value instanceof Time)
			return getTimeExpressionBuilder();
		if (value instanceof java.util.Date)
			return getDateExpressionBuilder();
		// TimestampRange is tested before DateRange, so a value matching both gets the timestamp
		// range builder.
		if (value instanceof TimestampRange)
			return getTimestampRangeExpressionBuilder();
		if (value instanceof DateRange)
			return getDateRangeExpressionBuilder();
		/*
		 * assume the rest can be handled via object builder which will create
		 * the expression as new ClassName(parameter); this is good for most
		 * simple classes like wrapper classes of primitive types
		 */
		return getObjectExpressionBuilder();
	}

	/**
	 * Always writes the literal null and ignores its argument.
	 */
	public ExpressionBuilder getNullExpressionBuilder() {
		return new ExpressionBuilder() {
			public String getExpression(Object value) {
				return "null";
			}
		};
	}

	public ExpressionBuilder getStringExpressionBuilder() {
		return new StringExpressionBuilder();
	}

	public ExpressionBuilder getObjectExpressionBuilder() {
		return new ObjectExpressionBuilder();
	}

	public ExpressionBuilder getCollectionExpressionBuilder() {
		return new CollectionExpressionBuilder(this);
	}

	public ExpressionBuilder getDateExpressionBuilder() {
		return new DateTimeExpressionBuilder() {
			// These anonymous builders differ only in the parse method name they append.
			protected void constructor() {
				expression.append("com.brirenex.jasperserver.war.util.DateTimeUtil.parseDate");
			}
		};
	}

	public ExpressionBuilder getSQLDateExpressionBuilder() {
		return new DateTimeExpressionBuilder() {
			protected void constructor() {
				expression.append("com.brirenex.jasperserver.war.util.DateTimeUtil.parseSQLDate");
			}
		};
	}

	public ExpressionBuilder getDateRangeExpressionBuilder() {
		// Date ranges use a date-only pattern, while timestamp ranges include seconds. Both follow
		// the GMT flag.
		return new DateRangeExpressionBuilder(java.util.Date.class, "yyyy-MM-dd",
				formatTimestampInGMT);
	}

	public ExpressionBuilder getTimestampRangeExpressionBuilder() {
		return new DateRangeExpressionBuilder(Timestamp.class, "yyyy-MM-dd HH:mm:ss", formatTimestampInGMT);
	}
	
	public ExpressionBuilder getTimestampExpressionBuilder(){
		// With GMT off, the zone passed is null and the pattern has no offset. With GMT on, a
		// trailing offset such as +0000 is added.
		TimeZone timeZone = formatTimestampInGMT ? TimeZone.getTimeZone("GMT") : null;
		
		// in GMT mode the pattern also carries the zone offset
		String pattern = formatTimestampInGMT ? "yyyy-MM-dd HH:mm:ss Z" : "yyyy-MM-dd HH:mm:ss";
		
		return new DateTimeExpressionBuilder(timeZone, pattern){
			protected void constructor() {
				expression.append("com.brirenex.jasperserver.war.util.DateTimeUtil.parseTimestamp");
			}
		};
	}
	
	public ExpressionBuilder getTimeExpressionBuilder(){
		// Time values always use a time-of-day pattern and ignore the GMT flag.
		return new DateTimeExpressionBuilder("HH:mm:ss"){
			protected void constructor(){
				expression.append("com.brirenex.jasperserver.war.util.DateTimeUtil.parseTime");
			}
		};
	}
}
