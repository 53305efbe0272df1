/*
 * A Timestamp that takes its time from a DateWrapper built with the same value, specific date and
 * start flag.
 */
package com.brirenex.commons.semantic;

import java.sql.Timestamp;
import java.util.Date;

public class TimestampWrapper extends Timestamp {

	public TimestampWrapper(long time) {
		super(time);
	}

	public TimestampWrapper(String value, String specificDate, boolean start) {
		super(new Date().getTime());
		
		Date d = new DateWrapper(value, specificDate, start);
		
		this.setTime(d.getTime());
	}

}
