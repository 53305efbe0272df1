/*
 * Tracks report runs per UTC day over a rolling 35-day window and enforces the license execution
 * limit for free or limited editions. Runs come in through checkDashboardAndAdhocSessions, which
 * counts a user's resource at most once per hour, or directly through incrementReportRuns. That
 * method first calls refreshWindow to roll the window to today, then raises today's count, updates
 * the violation counter, flags a session warning and queues a persistence snapshot on a single
 * background thread. Counters load from secret storage at construction, or lazily on the first
 * refresh once the license is valid.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateMidnight;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Counts report runs per day over a rolling period of time and persists the counters
 * to the license secret storage.
 */
public class LicenseReportCounter {
	
    /** Period of time in millisecond. After this time user will not be counted as report runner */
    public static final int SESSION_EXPIRATION_TIME = 3600000;
    /**
     * Number of days in the rolling window, and so the fixed length of reportRunsPerDay; it is
     * also the argument passed to the revoked message.
     */
    public static final int REPORT_ROLLING_PERIOD_OF_TIME = 35;
    /**
     * The warning applies when fewer than this many runs remain: a limit of 100 with 90 runs
     * leaves 10, which triggers it.
     */
    public static final int REPORT_RUNS_WARNING_THRESHOLD = 15;

    public static final String LAST_DAY_OF_RUN_PROP_NAME = "JRSF_lastDayOfRun";
    public static final String REPORT_RUNS_PROP_NAME = "JRSF_reportRuns";
    public static final String NUMBER_OF_VIOLATION_DAYS_PROP_NAME = "JRSF_numberOfViolationDays";
    
    /**
     * Session attribute set when the warning is due; ReportExecutionCountController reads and
     * removes it so the message shows once.
     */
    public static final String SHOW_REPORT_RUNS_WARNING = "showReportRunsWarning";

    public static final String PROP_SEPARATOR = ",";

    /**
     * Maps a user identifier to a map from resource identifier to the millisecond time that
     * resource was last counted for that user.
     */
    private Map<String, Map<String, Long>> sessionsByUser;
    private LicenseManager licenseManager;
    private LicenseBean licenseBean;
    private ExecutorService executor;

    /**
     * Stays false until stored counters are loaded under a valid license; refreshWindow retries
     * the load while it is false.
     */
    private boolean initialized;
    /**
     * One count per day, newest first: the head is today and the tail is the oldest day still in
     * the window.
     */
    private Deque<Integer> reportRunsPerDay;
    /**
     * Cached sum of reportRunsPerDay, kept in step by incrementReportRuns and
     * updateReportRunsWindow so reads need not re-sum.
     */
    private int totalRuns;
    /**
     * UTC midnight of the day the head of reportRunsPerDay stands for; refreshWindow compares it
     * with today to know how many days to shift.
     */
    private DateMidnight lastDayOfRun;
    /**
     * Raised on every run that leaves zero available runs, so several runs on one day can add
     * several.
     */
    private int numberOfViolationDays;

	public LicenseReportCounter() {
        sessionsByUser = new HashMap<String, Map<String, Long>>();

        licenseManager = LicenseManager.getInstance();
        licenseBean = LicenseBean.getInstance();
        executor = Executors.newSingleThreadExecutor();

		// Without a valid license the window starts as 35 zeros and initialized stays false, so
		// stored counters load on a later refresh.
		if (licenseManager.isLicenseValid()) {
	        loadProperties();
	        recountRuns();
	        initialized = true;
		} else {
		    initWithoutLicense();
		}
	}

    /**
     * The same user and resource count as one run until an hour has passed since the last count.
     * Repeat calls inside the hour neither count nor reset the timestamp.
     */
    public void checkDashboardAndAdhocSessions(String resourceIdentifier, String userIdentifier) {
        Map<String, Long> userSession;
        if (!sessionsByUser.containsKey(userIdentifier)) {
            userSession = new HashMap<String, Long>();
            sessionsByUser.put(userIdentifier, userSession);
        } else {
            userSession = sessionsByUser.get(userIdentifier);
        }

        if (!userSession.containsKey(resourceIdentifier)) {
            userSession.put(resourceIdentifier, getCurrentTimeMillis());
            incrementReportRuns();
        } else {
            Long executionTime = userSession.get(resourceIdentifier);
            if (isSessionExpired(executionTime)) {
                userSession.put(resourceIdentifier, getCurrentTimeMillis());
                incrementReportRuns();
            }
        }

        // Purges expired entries for every user on each call, so stale sessions do not pile up in
        // the map.
        removeExpiredSessions();
    }
    
    /**
     * Reads the session map without counting or purging. An entry whose hour has passed reports
     * false even if it has not yet been removed.
     */
    public boolean isResourceInDesignerSessions(String resourceIdentifier, String userIdentifier) {
    	boolean result = false;
    	
    	Map<String, Long> userSession;
        if (sessionsByUser.containsKey(userIdentifier)) {
            userSession = sessionsByUser.get(userIdentifier);
            result = (userSession != null) 
                    && userSession.containsKey(resourceIdentifier)
                    && !isSessionExpired(userSession.get(resourceIdentifier));
        }
        
        return result;
    }

    /**
     * Synchronized so the window shift, the increment of today's count and the snapshot taken for
     * saving happen as one step.
     */
    public synchronized void incrementReportRuns() {
        refreshWindow();

        // Replaces the head with head plus one, which raises today's count once refreshWindow has
        // made the head today.
        reportRunsPerDay.addFirst(reportRunsPerDay.pollFirst() + 1);
        ++totalRuns;

        // Computed after the increment, so the run that uses the last allowed execution already
        // counts as a violation.
        int numberOfAvailableRuns = getNumberOfAvailableRuns();
        if (numberOfAvailableRuns == 0) {
            ++numberOfViolationDays;
        }
        showWarningIfNeeded(numberOfAvailableRuns);
        
        savePropertiesToSecretStorage();
    }

    private void showWarningIfNeeded(int numberOfAvailableRuns) {
        if (numberOfAvailableRuns < REPORT_RUNS_WARNING_THRESHOLD) {
            // Outside a request-bound thread this is null, and no warning flag is stored.
            RequestAttributes request = getRequestAttributes();
            if (request != null) {
                request.setAttribute(SHOW_REPORT_RUNS_WARNING, true,
                        RequestAttributes.SCOPE_SESSION);
            }
        }
    }

	protected RequestAttributes getRequestAttributes() {
		return RequestContextHolder.getRequestAttributes();
	}

    public int getNumberOfViolationDays() {
        return numberOfViolationDays;
    }

    /**
     * Refreshes first so that runs from days which have left the window are not included.
     */
    public int getNumberOfRuns() {
        refreshWindow();
        return totalRuns;
    }
    
    public boolean isReportRunsLimitReached() {
        return getNumberOfAvailableRuns() == 0;
    }

    /**
     * True when at most one run remains, meaning the next execution would use up the limit.
     */
    public boolean isRunsLimitWillBeReachedAfterExecution() {
        return getNumberOfAvailableRuns() <= 1;
    }
    
    public boolean isRunsAboveWarningThreshold() {
        return getNumberOfAvailableRuns() < REPORT_RUNS_WARNING_THRESHOLD;
    }

    /**
     * Equivalent to 15 or fewer available runs; with Integer.MAX_VALUE the subtraction cannot
     * overflow.
     */
    public boolean isRunsWillAboveWarningThresholdAfterExecution() {
        int numberOfAvailableRuns = getNumberOfAvailableRuns();
        return numberOfAvailableRuns - 1 < REPORT_RUNS_WARNING_THRESHOLD;
    }

    /**
     * Only free or limited editions are capped, and the result is clamped at zero: a limit of 100
     * with 130 runs gives 0 rather than -30. Other editions get Integer.MAX_VALUE, so every limit
     * check reports no limit.
     */
    public int getNumberOfAvailableRuns() {
        if (isProductEditionFreeOrLimited()) {
            int executionsLimit = getLicenseExecutionsLimit();
            return Math.max(executionsLimit - getNumberOfRuns(), 0);
        }

        return Integer.MAX_VALUE;
    }

    protected String getRunsWarningMessage() {
        return licenseBean.getResourceString("LIC_025_license.freemium.runs.warning");
    }
    
    /**
     * Joins the general warning text with the revoked and repository messages, each formatted with
     * the 35-day period.
     */
    public String getRunsRevokedMessage() {
        Object[] args = {REPORT_ROLLING_PERIOD_OF_TIME};
        String runsRevokedMessage = licenseBean.getResourceString("LIC_025_license.freemium.runs.revoked", args);
        String runsRevokedDetails = licenseBean.getResourceString("LIC_025_license.freemium.runs.revoked.repo", args);

        return getRunsWarningMessage() + " " + runsRevokedMessage + " " + runsRevokedDetails;
    }
    
    /**
     * At zero remaining runs this returns the revoked message instead of the threshold message.
     */
    public String getRunsAboveWarningThresholdMessage() {
        int numberOfAvailableRuns = getNumberOfAvailableRuns();
        if (numberOfAvailableRuns == 0) {
            return getRunsRevokedMessage();
        }

        Object[] args = {REPORT_ROLLING_PERIOD_OF_TIME, numberOfAvailableRuns};
        String runsAboveThresholdMessage = licenseBean.getResourceString("LIC_025_license.freemium.runs.above.threshold", args);
        return getRunsWarningMessage() + " " + runsAboveThresholdMessage;
    }

    public String getDateErrorMessage() {
        return licenseBean.getResourceString("LIC_025_license.freemium.date.error");
    }

    /**
     * When the limit is reached, counts one day plus each consecutive empty day at the oldest end,
     * because runs free up only when their day leaves the window. Example: oldest entries 0, 0,
     * then 5 give 3, the day the 5 runs drop out. Otherwise it returns today.
     */
    public Date getDateWhenRunsWillBeAvailable() {
        int daysCount = 0;
        if (isReportRunsLimitReached()) {
            daysCount = 1;
            // descendingIterator walks from the tail, that is from the oldest day toward today.
            for (Iterator<Integer> iterator = reportRunsPerDay.descendingIterator(); iterator.hasNext();) {
                if (iterator.next() == 0) {
                    ++daysCount;
                } else {
                    break;
                }
            }
        }

        DateMidnight currentDate = getCurrentDate();
        return currentDate.plusDays(daysCount).toDate();
    }

    public Integer getNumberOfRunsDuringLastDay() {
        refreshWindow();
        return reportRunsPerDay.getFirst();
    }
    
    /**
     * Comma-separated counts with the newest day first, for example "2,0,5".
     */
    public String getTotalRunsByDayForRPoT() {
        refreshWindow();
        return serializeRuns(reportRunsPerDay);
    }

    /**
     * Drops one oldest day per elapsed day and pushes a zero for today, subtracting each dropped
     * count from totalRuns. Example: a last run 3 days ago drops the 3 oldest days, and a gap of
     * 35 days or more clears the whole window. A negative gap leaves the window unchanged.
     */
    protected void updateReportRunsWindow() {
        DateMidnight currentDay = getCurrentDate();
        int daysFromLastCheck = daysBetween(currentDay, lastDayOfRun);
        int daysPenaltyFromLastSaving = Math.min(daysFromLastCheck, REPORT_ROLLING_PERIOD_OF_TIME);
        for (int i = daysPenaltyFromLastSaving; i > 0; --i) {
            totalRuns -= reportRunsPerDay.removeLast();
            reportRunsPerDay.addFirst(0);
        }
    }

    void loadProperties() {
        loadLastDayOfRun();
        loadReportRuns();
        loadViolationDays();
    }

    void recountRuns() {
        countTotalRuns();
    }

    /**
     * Falls back to today when nothing positive is stored.
     */
    private void loadLastDayOfRun() {
        lastDayOfRun = loadDateProperty(LAST_DAY_OF_RUN_PROP_NAME,
                false, getCurrentDate(), false);
    }

    /**
     * A missing or empty stored value yields 35 zeros; a stored list keeps its own length.
     */
    private void loadReportRuns() {
        String reportRunsProperty = loadStringProperty(REPORT_RUNS_PROP_NAME, "");

        reportRunsPerDay = parseRuns(reportRunsProperty);
        if (reportRunsPerDay.isEmpty()) {
            for (int i = 0; i < REPORT_ROLLING_PERIOD_OF_TIME; ++i) {
                reportRunsPerDay.add(0);
            }
        }
    }

    private void loadViolationDays() {
        numberOfViolationDays = loadIntProperty(NUMBER_OF_VIOLATION_DAYS_PROP_NAME,
                true, 0, false);
    }

    private int countTotalRuns() {
        totalRuns = 0;
        for (Integer runsDuringDay : reportRunsPerDay) {
            totalRuns += runsDuringDay;
        }
        return totalRuns;
    }

    private void initWithoutLicense() {
        lastDayOfRun = getCurrentDate();
        reportRunsPerDay = new ArrayDeque<Integer>();
        for (int i = 0; i < REPORT_ROLLING_PERIOD_OF_TIME; ++i) {
            reportRunsPerDay.add(0);
        }
    }

    /**
     * Day boundaries fall at UTC midnight, whatever the server time zone.
     */
    DateMidnight getCurrentDate() {
        return new DateMidnight(DateTimeZone.UTC);
    }

    boolean isToday(DateMidnight date) {
        return getCurrentDate().isEqual(date);
    }

    Long getCurrentTimeMillis() {
        return DateTimeUtils.currentTimeMillis();
    }

    String loadStringProperty(String propName, String defaultValue) {
        return licenseManager.loadSecretProperty(propName, defaultValue);
    }

    /**
     * A stored value of zero or less is treated as absent and replaced by defaultValue.
     */
    DateMidnight loadDateProperty(String propName, boolean isEarliest, DateMidnight defaultValue, boolean forceLoad) {
        long millis = licenseManager.loadSecretLongProperty(propName, !isEarliest, 0L, forceLoad);
        return millis > 0 ? new DateMidnight(millis, DateTimeZone.UTC) : defaultValue;
    }

    int loadIntProperty(String propName, boolean isMax, int defaultValue, boolean forceLoad) {
        return licenseManager.loadSecretIntProperty(propName, isMax, defaultValue, forceLoad);
    }

    Integer getLicenseExecutionsLimit() {
        return licenseManager.getLicenseExecutionsLimit();
    }

    /**
     * Removes expired resource entries and then any user left with none, using iterator removal so
     * the maps can change during the walk.
     */
    void removeExpiredSessions() {
        for (Iterator<Map.Entry<String, Map<String, Long>>> userSessionsIterator =
                sessionsByUser.entrySet().iterator(); userSessionsIterator.hasNext();) {
            Map.Entry<String, Map<String, Long>> userExecutionsEntry = userSessionsIterator.next();
            Map<String, Long> executionTimeMap = userExecutionsEntry.getValue();
            for (Iterator<Map.Entry<String, Long>> executionTimeIterator =
                    executionTimeMap.entrySet().iterator(); executionTimeIterator.hasNext();) {
                Map.Entry<String, Long> executionTime = executionTimeIterator.next();
                if (isSessionExpired(executionTime.getValue())) {
                    executionTimeIterator.remove();
                }
            }

            if (executionTimeMap.isEmpty()) {
                userSessionsIterator.remove();
            }
        }
    }

    protected boolean isProductEditionFreeOrLimited() {
        return LicenseManager.isProductEditionFreeOrLimited();
    }

    /**
     * Loads stored counters on the first call after a license becomes valid, then rolls the window
     * if the last recorded day is not today.
     */
    private void refreshWindow() {
        if (!initialized && licenseManager.isLicenseValid()) {
	        loadProperties();
	        recountRuns();
	        initialized = true;
        }

        if (!isToday(lastDayOfRun)) {
            // A stored day later than now stops free or limited editions with the date error
            // instead of shifting the window; other editions fall through and reset to today.
            if (lastDayOfRun.isAfterNow() && isProductEditionFreeOrLimited()) {
                throw new JSShowOnlyErrorMessage(getDateErrorMessage());
            }

            updateReportRunsWindow();
            // Set after the shift, so a second call on the same day does nothing.
            lastDayOfRun = getCurrentDate();
        }
    }

    /**
     * Positive when startDate is before endDate; note the arguments come in end, start order.
     */
    private int daysBetween(DateMidnight endDate, DateMidnight startDate) {
        Days days = Days.daysBetween(startDate, endDate);
        return days.getDays();
    }

    /**
     * An entry exactly one hour old already counts as expired.
     */
    private boolean isSessionExpired(long executionTime) {
        return getCurrentTimeMillis() - executionTime >= SESSION_EXPIRATION_TIME;
    }

    /**
     * can be called in main thread because in separate thread
     * propertiesSaver will be executed
     */
    protected void savePropertiesToSecretStorage() {
        // Values are turned into strings here on the caller's thread, so the background save sees
        // a fixed snapshot even if the counters change afterwards.
        String reportRuns = serializeRuns(reportRunsPerDay);
        String lastDay = Long.toString(lastDayOfRun.getMillis());
        String numberOfViolations = Integer.toString(numberOfViolationDays);
        SecretStoragePropertiesSaver propertiesSaver =
                new SecretStoragePropertiesSaver(reportRuns, lastDay, numberOfViolations);
        // The single-thread executor runs saves one at a time in submission order, so a later
        // snapshot is written after an earlier one.
        executor.submit(propertiesSaver);
    }

    private String serializeRuns(Deque<Integer> reportRunsPerDay) {
        StringBuilder result = new StringBuilder();
        for (Integer integer : reportRunsPerDay) {
            result.append(integer);
            result.append(PROP_SEPARATOR);
        }

        // Drops the trailing separator; an empty deque gives an empty string.
        return result.length() > 0
                ? result.substring(0, result.length() - PROP_SEPARATOR.length()) : "";
    }

    /**
     * Inverse of serializeRuns. An empty string gives an empty deque, and a non-numeric element
     * throws NumberFormatException.
     */
    private Deque<Integer> parseRuns(String reportRuns) {
        Deque<Integer> result = new ArrayDeque<Integer>();
        if (reportRuns.length() > 0) {
            String[] parsedValues = reportRuns.split(PROP_SEPARATOR);
            for (String prop : parsedValues) {
                result.add(Integer.valueOf(prop));
            }
        }
        return result;
    }

    /**
     * Writes one snapshot of the three counters to secret storage when the executor runs it.
     */
    private class SecretStoragePropertiesSaver implements Runnable {
        private String reportRuns;
        private String lastDay;
        private String violations;

        private SecretStoragePropertiesSaver(String reportRuns,
                String lastCheckDay, String numberOfViolations) {
            this.reportRuns = reportRuns;
            this.lastDay = lastCheckDay;
            this.violations = numberOfViolations;
        }

        public void run() {
            licenseManager.saveSecretProperty(REPORT_RUNS_PROP_NAME, reportRuns);
            licenseManager.saveSecretProperty(LAST_DAY_OF_RUN_PROP_NAME, lastDay);
            licenseManager.saveSecretProperty(NUMBER_OF_VIOLATION_DAYS_PROP_NAME, violations);
        }
    }

}
