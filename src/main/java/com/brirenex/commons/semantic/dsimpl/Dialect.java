/*
 * Reads a database's identifier quoting, identifier case, column name limit and product details
 * from JDBC metadata, then uses them to render identifiers and literal values as SQL text. A
 * Dialect is built once from a Connection or DatabaseMetaData. quoteIdentifier wraps names in the
 * quote string, while quote passes a value to a Datatype constant along with the dialect's time
 * zone and timestamp flag. The static replace helpers double quote characters on both paths.
 * Calling useDefaultCaseForIds or setIgnoreTimeInTimestampFilter changes how every later call
 * renders.
 */
package com.brirenex.commons.semantic.dsimpl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateMidnight;

public class Dialect implements Cloneable{

	/**
	 * Extra characters one quoted element needs beyond its content: one opening and one closing
	 * quote.
	 */
	private static int QUOTED_SINGLE_ELEMENT_ADDITIONAL_BUFFER_SIZE = 2;// minimum is for quote characters
	/**
	 * Room for two quoted parts and the period between them: 2 * 2 + 1 = 5 extra characters.
	 */
	private static final int QUOTED_DOUBLE_ELEMENT_ADDITIONAL_BUFFER_SIZE = 2 * QUOTED_SINGLE_ELEMENT_ADDITIONAL_BUFFER_SIZE + 1;

	private String quoteIdentifierString;
	private String productName;
	private String productVersion;
	private String driverName;
	private String driverURL;
	private int maxColumnNameLength;

	enum DefaultCaseForDatabaseId {
		LOWER, UPPER, NONE
	};

	/**
	 * Set from storesUpperCaseIdentifiers or storesLowerCaseIdentifiers. It only affects
	 * identifiers once useDefaultCaseForIds has been called.
	 */
	private DefaultCaseForDatabaseId dbDefaultIdCase;
	/**
	 * Taken when the object is created unless the Connection-and-TimeZone constructor replaces it.
	 * It reaches Timestamp formatting through quote.
	 */
	private TimeZone dbTimeZone = TimeZone.getDefault();

	private boolean useDefaultCaseForIds;
	
	
	/**
	 * When true, quote renders Timestamp values as dates only and drops the time of day.
	 */
	private boolean ignoreTimeInTimestampFilter = false;
    
	public Dialect(DatabaseMetaData databaseMetaData){

		setUpFromDatabaseMetaData(databaseMetaData);
	}
	
	/**
	 * Each metadata call that throws SQLException is rethrown as IllegalArgumentException naming
	 * the property that failed, so setup never throws a checked exception.
	 */
	private void setUpFromDatabaseMetaData(DatabaseMetaData databaseMetaData){
		try {
			productName = databaseMetaData.getDatabaseProductName();
		} catch (SQLException e) {
			throw new IllegalArgumentException("database product", e);
		}
		try {
			productVersion = databaseMetaData.getDatabaseProductVersion();
		} catch (SQLException e) {
			throw new IllegalArgumentException("database product version", e);
		}
		try {
			quoteIdentifierString = databaseMetaData.getIdentifierQuoteString();
		} catch (SQLException e) {
			throw new IllegalArgumentException("database identifier quote", e);
		}
		// JDBC reports a space when identifier quoting is unsupported. A blank or null quote
		// string is stored as null, so quoteIdentifier leaves names unquoted.
		if ((quoteIdentifierString == null)||(quoteIdentifierString.trim().length()==0)){
			quoteIdentifierString = null;
		}
		try {
			driverName = databaseMetaData.getDriverName();
			driverURL = databaseMetaData.getURL();
			// Upper case is checked first, so a driver reporting both gives UPPER.
			if (databaseMetaData.storesUpperCaseIdentifiers()){
				dbDefaultIdCase = DefaultCaseForDatabaseId.UPPER;
			} else if (databaseMetaData.storesLowerCaseIdentifiers()){
				dbDefaultIdCase = DefaultCaseForDatabaseId.LOWER;
			} else {
				dbDefaultIdCase = DefaultCaseForDatabaseId.NONE;
			}
		} catch (SQLException e) {
			throw new IllegalArgumentException("database url or driver name", e);
		}
		
		try {
			maxColumnNameLength = databaseMetaData.getMaxColumnNameLength();
			// 0: the database sets no limit (or does not tell)
			if (maxColumnNameLength <= 0) maxColumnNameLength = Integer.MAX_VALUE;
		} catch (SQLException e) {
			throw new IllegalArgumentException("database maxColumnNameLength", e);
		}
	}

	
	public Dialect(Connection conn) throws SQLException {
		// Unlike the DatabaseMetaData constructor, a failure of getMetaData itself propagates as
		// SQLException.
		setUpFromDatabaseMetaData(conn.getMetaData());
	}

	public Dialect(Connection conn, TimeZone timeZone) throws SQLException {
		setUpFromDatabaseMetaData(conn.getMetaData());
		// Assigned after setup so it overrides the JVM default zone set by the field initializer.
		this.dbTimeZone = timeZone;
	}

	/**
	 * One-way switch; nothing turns the case folding off again.
	 */
	public void useDefaultCaseForIds(){
		useDefaultCaseForIds = true;
	}
	
	public String quoteIdentifier(String val) {
		return quoteIdentifier(val, true);
	}


	
	/**
	 * method of quoting identifiers to make sure embedded strings do not need
	 * to be quoted
	 * 
	 * @param val
	 * @return quoted identifier
	 */
	public String quoteIdentifier(String val, boolean splitAtPeriod) {
		// val must be non-null, since its length sizes the buffer.
		StringBuilder buf = new StringBuilder(val.length()+QUOTED_DOUBLE_ELEMENT_ADDITIONAL_BUFFER_SIZE);//maximum additional length is for two "elements" with two quotes each plus a period
		String val1, val2;

		// Case folding happens before the already-quoted check, so even an already-quoted name is
		// upper- or lower-cased.
		if (useDefaultCaseForIds){
			switch(dbDefaultIdCase){
			case LOWER:
				val = val.toLowerCase();
				break;
			case UPPER:
				val = val.toUpperCase();
				break;
			case NONE:
			default:
			}
		}
		// Only the first period splits; everything after it stays in the second part, so with
		// quote " the name a.b.c gives "a"."b.c".
		int k = val.indexOf('.');
		String q = getQuoteIdentifierString();
		if (q == null){//quote string is not defined, just leave string as-is
			buf.append(val);
		} else if (val.startsWith(q) && val.endsWith(q)){
			buf.append(val);//looks already quoted as is, do not do anything
		} else if (!splitAtPeriod || k <= 0) {
			val2 = replace(val, q, q + q);
			buf.append(q).append(val2).append(q);
		} else {
			val1 = replace(val.substring(0, k), q, q + q);
			val2 = replace(val.substring(k + 1), q, q + q);
			buf.append(q).append(val1).append(q).append(".").append(q).append(
					val2).append(q);
		}
		return buf.toString();
	}

	public String getQuoteIdentifierString() {
		return quoteIdentifierString;
	}


	/**
	 * A null value renders the SQL keyword null without consulting the datatype.
	 */
	public String quote(Object value, Datatype datatype) {
		if (value == null){
			return "null";
		}
		// The time zone and flag travel as varargs; only Timestamp reads them, as args[0] and
		// args[1].
		return datatype.quoteValue(value, getDbTimeZone(), isIgnoreTimeInTimestampFilter());
	}


	//TODO would be nice if this were part of String class, often used.
	public static String replace(String s, String find, String replace) {
		//TODO grab a string builder from a stringBuilderThreadLocal and call replace on that instead?
		StringBuilder sbuilder = new StringBuilder(s.length());
		sbuilder.append(s);
		replace(sbuilder, 0, find, replace);
		return sbuilder.toString();
	}

	/**
	 * Replaces, in place, every occurrence of find that begins at or after start, and returns the
	 * same builder.
	 */
	public static StringBuilder replace(StringBuilder buf, int start, String find, String replace) {
		int i = 0;
		int k = buf.length();
		final int findLength = find.length();
		// An empty find inserts replace before every character and at the end: "ab" with replace
		// "x" becomes "xaxbx".
		if (findLength == 0){
			for (int j = buf.length(); j >= 0; j--){
				buf.insert(j, replace);
			}
			return buf;
		}
		// search backwards so replacements never get searched again
		while (true) {
			if (k < 0)
				break;
			// The search runs backwards from the end, so inserted text always lies after k and is
			// never matched again.
			i = buf.lastIndexOf(find, k);
			if (i < 0 || i < start)
				break;
			buf.replace(i, i + find.length(), replace);
			// The next search begins findLength before the match, so occurrences overlapping the
			// one just replaced are not taken.
			k = i - findLength;
		}
		return buf;

	}

	public String getProductName() {
		return productName;
	}

	public String getProductVersion() {
		return productVersion;
	}


	/**
	 * Each constant maps a Java value to SQL literal text through quoteValue; the shared helpers
	 * below do the per-type checks and formatting.
	 */
	public static enum Datatype {
		String{
			@Override
			public String quoteValue(Object value, Object...args){
				return quoteStringLiteral(value);
			}
		},
		Numeric{
			@Override
			public String quoteValue(Object value, Object...args){
				return quoteNumericLiteral(value);
			}

			@Override
			public boolean isNumeric() {
				return true;
			}
		},
		Integer{
			@Override
			public String quoteValue(Object value, Object... args) {
				return quoteNumericLiteral(value);
			}

			@Override
			public boolean isNumeric() {
				return true;
			}

		},
		Boolean{
			@Override
			public String quoteValue(Object value, Object... args) {
				return quoteBooleanLiteral(value);
			}
		},
		Date{
			@Override
			public String quoteValue(Object value, Object... args) {
				return quoteDateLiteral(value);
			}
		},
		Timestamp{
			@Override
			public String quoteValue(Object value, Object... args) {
				return quoteTimestampLiteral(value, args);
			}
		},
		Time{
			@Override
			public String quoteValue(Object value, Object... args){
				return quoteTimeLiteral(value);
			}
		};

		/**
		 * args carry optional context. Timestamp reads a TimeZone at index 0 and a Boolean at
		 * index 1; the other constants ignore args.
		 */
		public abstract String quoteValue(Object value, Object... args);

		public boolean isNumeric(){
			return false;
		}
		
		public String quoteStringLiteral(Object s) {
			return singleQuoteString(s.toString());
		}
		
		public String quoteNumericLiteral(Object value) {
			return value.toString();
		}

		public String quoteBooleanLiteral(Object value) {
			// Only java.lang.Boolean is accepted, and it renders as true or false; any other type
			// throws IllegalArgumentException.
			if (!(value instanceof Boolean)) {
				throw new IllegalArgumentException(value.getClass().getName()
						+ ", value: " + value + " is not a Boolean");
			}
			Boolean b = (Boolean) value;
			//TODO not all dbs handle true/false values ( ie mysql using 1 for true 0 for false)
			return b.toString();
		}
		

		
		public String quoteDateLiteral(Object value) {
			if (value instanceof DateMidnight){
				DateMidnight dm = (DateMidnight)value;
				// DateMidnight is rendered by its local date in year-month-day form, inside single
				// quotes.
				return singleQuoteString(dm.toLocalDate().toString());
			} else if (!(value instanceof java.util.Date)){
				throw new IllegalArgumentException(value.getClass().getName()
						+ ", value: " + value + " is not a Date");
			}

			// Other java.util.Date values go through java.sql.Date, whose toString gives
			// yyyy-mm-dd in the JVM default time zone.
			java.sql.Date d = new java.sql.Date(((java.util.Date)value).getTime());
			return singleQuoteString(d.toString());
		}
		

		public String quoteTimeLiteral(Object value){
			if (!(value instanceof java.util.Date)){
				throw new IllegalArgumentException(value.getClass().getName() + ", value: " + value + " is not a java.util.Date"); 
			}
			DateFormat timeFormat;
			// Whole-second values omit milliseconds: 12:30:05.000 becomes '12:30:05', while
			// 12:30:05.250 keeps '.250'. No zone is set, so the JVM default zone applies.
			if (((java.util.Date)value).getTime() % 1000 == 0){
				timeFormat = new SimpleDateFormat("HH:mm:ss");
			} else {
				timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
			}
			return singleQuoteString(timeFormat.format(value));
		}

		public String quoteTimestampLiteral(Object value, Object... args ){
			if (!(value instanceof java.sql.Timestamp)){
				throw new IllegalArgumentException(value.getClass().getName() + ", value: " + value + " is not a Timestamp");
			}
			TimeZone timeZone = null;
			// Missing or wrongly typed args fall back to no zone and false, which means the JVM
			// default zone and the full time.
			if (args.length > 0 && args[0] instanceof TimeZone){
				timeZone = (TimeZone)args[0];
			}
			boolean ignoreTimeInTimestampFilter = false;
			if (args.length > 1 && args[1] instanceof Boolean){
				ignoreTimeInTimestampFilter = (Boolean)args[1];
			}
			
			String timeStampFormat = "yyyy-MM-dd HH:mm:ss";
			// Date-only output takes precedence; otherwise milliseconds appear only when getNanos
			// is non-zero.
			if (ignoreTimeInTimestampFilter){
				timeStampFormat = "yyyy-MM-dd";
			} else if (((java.sql.Timestamp)value).getNanos() != 0){
				timeStampFormat = "yyyy-MM-dd HH:mm:ss.SSS";
			}
			DateFormat timestampFormat = new SimpleDateFormat(timeStampFormat);
			if (timeZone != null){
				timestampFormat.setTimeZone(timeZone);
			}
			return singleQuoteString(timestampFormat.format(value));
		}
		
		public String singleQuoteString(String val) {
			// Capacity covers the two quotes plus a little room for doubled quotes.
			StringBuffer buf = new StringBuffer(val.length() + QUOTED_SINGLE_ELEMENT_ADDITIONAL_BUFFER_SIZE*2);
			singleQuoteString(val, buf);
			return buf.toString();
		}

		public void singleQuoteString(String val, StringBuffer buf) {
			buf.append('\'');
			String s0 = replace(val, "''", "'");
			// Each single quote is doubled, so O'Neil comes out as 'O''Neil' once wrapped.
			s0 = replace(val, "'", "''");
			buf.append(s0);
			buf.append('\'');
		}


	}

	public int getMaxColumnNameLength() {
		return maxColumnNameLength;
	}

	public TimeZone getDbTimeZone() {
		return dbTimeZone;
	}

	public boolean isIgnoreTimeInTimestampFilter() {
		return ignoreTimeInTimestampFilter;
	}

	public void setIgnoreTimeInTimestampFilter(boolean ignoreTimeInTimestampFilter) {
		this.ignoreTimeInTimestampFilter = ignoreTimeInTimestampFilter;
	}		
	
}
