/*
 * Holds configuration settings as plain properties, apart from the date and time formats. Those
 * formats are looked up in the injected Spring MessageSource under fixed keys each time a getter
 * is called. Getters without a locale parameter use the current thread's locale from
 * LocaleContextHolder, while the calendar getters also accept an explicit locale. A message source
 * must be set before any format getter is called.
 */
package com.brirenex.commons.semantic;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public class ConfigurationObject {
	/**
	 * Every format getter dereferences this without a null check, so it must be set before they
	 * are used.
	 */
	private MessageSource messageSource;
	private String dateFormat;
	private String dateTimeFormat;
	private String timeFormat;
	private int maxAvailableValues = 100;
	private String tempFolderUri;
    private String defaultFolderUri;
    private int maxExecutionTimeSec = -1;
    private int maxResultSetRows = -1;
    private Object trueValue;
    private Object falseValue;
    /**
     * Raw map with no key or value types enforced.
     */
    private HashMap additionalParameterMap;
    private String jrxmlDebugPath;
    private String design2schemaDebugPath;
    private boolean skipDomainDatabaseValidation = false;
    private boolean useDataSourceTimeZoneInSQL = false;
    private boolean ignoreTimeInTimestampFilter = false;
    /**
     * Raw list; element types are not checked here.
     */
    private List saveTopicURIPatternList;
    private Boolean canViewQuery;

	public MessageSource getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * Looked up on every call for the current locale, so the result follows locale changes;
	 * MessageSource.getMessage without a default throws NoSuchMessageException when the key is
	 * missing.
	 */
	public String getDateFormat() {
		return messageSource.getMessage( "date.format", null, LocaleContextHolder.getLocale() );
	}
	
	/**
	 * Read from the message source under datetime.format for the current locale on each call.
	 */
	public String getDateTimeFormat() {
		return messageSource.getMessage( "datetime.format", null, LocaleContextHolder.getLocale() );
	}

	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	public String getTimeFormat() {
		return messageSource.getMessage( "time.format", null, LocaleContextHolder.getLocale() );
	}
	
	/**
	 * Explicit-locale form; the no-argument overload below passes the thread's current locale.
	 */
	public String getCalendarDateFormat(Locale locale) {
		return messageSource.getMessage( "calendar.date.format", null, locale );
	}
	
	/**
	 * LocaleContextHolder falls back to the JVM default locale when no locale is bound to the
	 * thread.
	 */
	public String getCalendarDateFormat() {
		return getCalendarDateFormat(LocaleContextHolder.getLocale());
	}

    /**
     * Same key that getCalendarDateTimeFormat inserts between the date part and the time part.
     */
    public String getCalendarDateSeparator() {
        return messageSource.getMessage( "calendar.datetime.separator", null, LocaleContextHolder.getLocale() );
    }

	/**
	 * Concatenates three messages with no added spacing, e.g. dd/MM/yyyy, a single-space separator
	 * and HH:mm give "dd/MM/yyyy HH:mm". Any of the three lookups throws if its key is missing for
	 * the locale.
	 */
	public String getCalendarDateTimeFormat(Locale locale) {
		return messageSource.getMessage( "calendar.date.format", null, locale ) 
				+ messageSource.getMessage( "calendar.datetime.separator", null, locale ) 
				+ messageSource.getMessage( "calendar.time.format", null, locale );
	}
	
	public String getCalendarDateTimeFormat() {
		return getCalendarDateTimeFormat(LocaleContextHolder.getLocale());
	}
	
	/**
	 * Also used as the third part of getCalendarDateTimeFormat, so both stay consistent for a
	 * given locale.
	 */
	public String getCalendarTimeFormat(Locale locale) {
		return messageSource.getMessage( "calendar.time.format", null, locale );
	}

    public String getCalendarTimeFormat() {
        return getCalendarTimeFormat(LocaleContextHolder.getLocale());
    }

	/**
	 * Read per call for the thread's locale, like the other format getters.
	 */
	public String getValidationDatePattern() {
		return messageSource.getMessage( "validation.date.pattern", null, LocaleContextHolder.getLocale() );
	}
	
	/**
	 * Read under validation.datetime.pattern for the thread's locale on each call.
	 */
	public String getValidationDateTimePattern() {
		return messageSource.getMessage( "validation.datetime.pattern", null, LocaleContextHolder.getLocale() );
	}

	
	public int getMaxAvailableValues() {
		return maxAvailableValues;
	}

	public void setMaxAvailableValues(int maxAvailableValues) {
		this.maxAvailableValues = maxAvailableValues;
	}

	public String getTempFolderUri() {
		return tempFolderUri;
	}

	public void setTempFolderUri(String tempFolderUri) {
		this.tempFolderUri = tempFolderUri;
	}	
    public String getDefaultFolderUri() {
        return defaultFolderUri;
    }

    public void setDefaultFolderUri(String defaultFolderUri) {
        this.defaultFolderUri = defaultFolderUri;
    }

    public String getJrxmlDebugPath() {
        return jrxmlDebugPath;
    }

    public void setJrxmlDebugPath(String jrxmlDebugPath) {
        this.jrxmlDebugPath = jrxmlDebugPath;
    }

    public String getDesign2schemaDebugPath() {
        return design2schemaDebugPath;
    }

    public void setDesign2schemaDebugPath(String design2schemaDebugPath) {
        this.design2schemaDebugPath = design2schemaDebugPath;
    }

    public int getMaxExecutionTimeSec() {
        return maxExecutionTimeSec;
    }

    public void setMaxExecutionTimeSec(int maxExecutionTimeSec) {
        this.maxExecutionTimeSec = maxExecutionTimeSec;
    }

    public int getMaxResultSetRows() {
        return maxResultSetRows;
    }

    public void setMaxResultSetRows(int maxQueryRows) {
        this.maxResultSetRows = maxQueryRows;
    }

    public boolean isSkipDomainDatabaseValidation() {
        return skipDomainDatabaseValidation;
    }

    public void setSkipDomainDatabaseValidation(boolean skipDomainDatabaseValidation) {
        this.skipDomainDatabaseValidation = skipDomainDatabaseValidation;
    }

    /**
     * Returns the stored map itself, so changes made by the caller affect this object.
     */
    public HashMap getAdditionalParameterMap() {
        return additionalParameterMap;
    }

    /**
     * Keeps the caller's map by reference, without copying it.
     */
    public void setAdditionalParameterMap(HashMap additionalParameterMap) {
        this.additionalParameterMap = additionalParameterMap;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List getSaveTopicURIPatternList() {
        return saveTopicURIPatternList;
    }

    public void setSaveTopicURIPatternList(List saveTopicURIPattern) {
        this.saveTopicURIPatternList = saveTopicURIPattern;
    }

    public boolean isUseDataSourceTimeZoneInSQL() {
        return useDataSourceTimeZoneInSQL;
    }

    public void setUseDataSourceTimeZoneInSQL(boolean useDataSourceTimeZoneInSQL) {
        this.useDataSourceTimeZoneInSQL = useDataSourceTimeZoneInSQL;
    }

    public boolean isIgnoreTimeInTimestampFilter() {
        return ignoreTimeInTimestampFilter;
    }

    public void setIgnoreTimeInTimestampFilter(boolean ignoreTimeInTimestampFilter) {
        this.ignoreTimeInTimestampFilter = ignoreTimeInTimestampFilter;
    }

    /**
     * Boxed Boolean, so the value stays null until it is set.
     */
    public void setCanViewQuery(Boolean canViewQuery) {
        this.canViewQuery = canViewQuery;
    }

    public Boolean getCanViewQuery() {
        return canViewQuery;
    }

    private boolean limitMultiSelectWithMaxAvailableValues = false;
    private boolean allowJarFileUpload = false;

    /**
     * When true, multi-select filter controls fall back to a fixed value list above the maximum of
     * available values; when false, above the maximum of result set rows.
     */
    public boolean isLimitMultiSelectWithMaxAvailableValues() {
        return limitMultiSelectWithMaxAvailableValues;
    }

    public void setLimitMultiSelectWithMaxAvailableValues(boolean limitMultiSelectWithMaxAvailableValues) {
        this.limitMultiSelectWithMaxAvailableValues = limitMultiSelectWithMaxAvailableValues;
    }

    public boolean isAllowJarFileUpload() {
        return allowJarFileUpload;
    }

    public void setAllowJarFileUpload(boolean allowJarFileUpload) {
        this.allowJarFileUpload = allowJarFileUpload;
    }

    /**
     * On by default.
     */
    private boolean prefetchFilterValues = true;

    /**
     * When false, filters get no values or bounds from the data ahead of the user's input.
     */
    public boolean isPrefetchFilterValues() {
        return prefetchFilterValues;
    }

    public void setPrefetchFilterValues(boolean prefetchFilterValues) {
        this.prefetchFilterValues = prefetchFilterValues;
    }

}
