/*
 * Runs diagnostic log collectors. Each collector gets a generated id, a folder resolved from its
 * name, a rolling file appender attached to the loggers of its verbosity, and a settings file in
 * that folder. Settings are kept twice: an in-memory map keyed by id, which drives the verbosity
 * and URI filter checks, and marshalled files, which id lookups, stop and delete read back. Log
 * levels are shared by all collectors. Starting a collector therefore raises the level when
 * needed, and stopping one lowers it to the most verbose collector still running. Stopping
 * detaches the appender and marks the file SHUTTING_DOWN; deleting also notifies listeners and
 * removes the folder and zip.
 */
package com.brirenex.ji.diagnostic;

import com.brirenex.jasperserver.dto.logcapture.CollectorSettings;
import com.brirenex.jasperserver.dto.logcapture.ResourceAndSnapshotFilter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class DiagnosticCollectorService {

    private final static Logger LOG = LogManager.getLogger(DiagnosticCollectorService.class);
    /**
     * Verbosity, URI filter and snapshot checks read only this map, while lookups by id read the
     * files on disk.
     */
    private Map<String, CollectorSettings> collectorSettingsMap = new ConcurrentHashMap<>();


    // for the faster uniqueness comparison
    private Set<String> collectorNames = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Live appender per collector id; each appender is also named by that id.
     */
    private Map<String, Appender> appenders = new ConcurrentHashMap<>();

    private LogVerbosityManager logVerbosityManager;
    private LogFilterManager logFilterManager;
    private FilePathHelper filePathHelper;
    private ZipArchivator zipArchivator;
    private String appenderPattern;
    private String appenderEncoding;
    private String appenderMaxFileSize;
    private int appenderMaxBackupFilesCount;
    /**
     * Both are resolved inside each collector's folder: the active log file name and its rollover
     * pattern.
     */
    private String logFileName;
    private String logFilePattern;
    /**
     * Name of the settings file written into each collector's folder;
     * readCollectorSettingsFromFileSystem searches for this name.
     */
    private String loggerSettingsDumpFileName;


    private final List<DiagnosticCollectorListener> listeners = Collections.synchronizedList(new ArrayList<DiagnosticCollectorListener>());



    public CollectorSettings create(CollectorSettings collectorSettings) throws IOException, JAXBException {
        String id = generateUniqueId(0);
        collectorSettings.setId(id);
        // Stored upper-cased so that Verbosity.valueOf resolves it here and in every later call.
        String verbosityString = collectorSettings.getVerbosity().toUpperCase();
        collectorSettings.setVerbosity(verbosityString);
        String name =collectorSettings.getName();

        // saving settings to the map
        getCollectorSettingsMap().put(id, collectorSettings);
        boolean nameAdded = collectorNames.add(collectorSettings.getName());

        Verbosity verbosity = Verbosity.valueOf(verbosityString);
        startVerbosity(verbosity);

        // create folder in the file system
        File logsFolder = filePathHelper.logsFolder(name);
        // mkdir also returns false when the folder already exists. The map entry is removed before
        // stopVerbosity so that maxVerbosity no longer counts this collector. The name is removed
        // only if this call added it, which leaves another collector's registration intact.
        if (!logsFolder.mkdir()){
            getCollectorSettingsMap().remove(id);
            if (nameAdded) {
                collectorNames.remove(collectorSettings.getName());
            }
            stopVerbosity(verbosityString);
            throw new IOException(String.format("Failed to create a folder for Diagnostic Collector '%s'", collectorSettings.getName()));
        }

        // Relies on the map entry made above, since createAppender reads the settings from the
        // map.
        Appender appender = createAppender(id);

        logFilterManager.applyServerSettingsVerbosityFilter();
        applyFilters(collectorSettings, appender);
        // Set on the same object the map holds, so the dump below writes RUNNING into the settings
        // file.
        collectorSettings.setStatus(Status.RUNNING.name());
        dumpLoggerSettingsIntoFile(id);
        return collectorSettings;
    }


    /**
     * Reads the current settings from disk and keeps their id and name, so a caller can't rename a
     * collector or move it to another folder. Only a RUNNING collector may change. A blank status
     * keeps the old one. STOPPED stops the collector and discards the rest of the new settings.
     * Any other status replaces the settings, rewrites the file, reuses or recreates the appender,
     * and reapplies verbosity and filters.
     */
    public void update(String id, CollectorSettings collectorSettings) throws IOException, JAXBException {
        CollectorSettings oldCollectorSettings = collectorSettings(id);

        collectorSettings.setId(oldCollectorSettings.getId());
        collectorSettings.setName(oldCollectorSettings.getName());
        if (Status.RUNNING.name().equalsIgnoreCase(oldCollectorSettings.getStatus())){
            collectorSettings.setVerbosity(collectorSettings.getVerbosity().toUpperCase());

            String status = collectorSettings.getStatus();
            if (StringUtils.isNotBlank(status)){
                collectorSettings.setStatus(status.toUpperCase());
            }else{
                collectorSettings.setStatus(oldCollectorSettings.getStatus());
            }

            if (Status.STOPPED.name().equalsIgnoreCase(status)){
                stop(id);
            }else{
                collectorSettingsMap.put(id, collectorSettings);
                dumpLoggerSettingsIntoFile(collectorSettings.getId());
                Appender appender = getAppenders().get(id);
                if (appender == null ){
                    appender = createAppender(id);
                }
                // Unlike create, the new verbosity is switched on without comparing it against
                // maxVerbosity.
                logVerbosityManager.switchOn(Verbosity.valueOf(collectorSettings.getVerbosity().toUpperCase()));
                applyFilters(collectorSettings, appender);
            }
        }else{
            throw new IllegalStateException(String.format("Stopped collectors can not be modified. id=%s", id));
        }
    }


    /**
     * The file is written first, and the map is updated only after marshalling succeeds, so a
     * failed write leaves the map unchanged.
     */
    public void writeCollectorSettingsToFileSystem( CollectorSettings newCollectorSettings ) throws JAXBException {
        String filePath = filePathHelper.fileInFolder(newCollectorSettings.getName(), loggerSettingsDumpFileName);
        try
        {
            CollectorSettings.marshall(newCollectorSettings, filePath);
            collectorSettingsMap.put(newCollectorSettings.getId(), newCollectorSettings);
        } catch (JAXBException e)
        {
            LOG.error(String.format("Failed to marshall collectorSettings into file '%s'", filePath));
            throw e;
        }
    }



    /**
     * Stops every collector that has a readable settings file, whatever its in-memory state.
     */
    public void stop() throws JAXBException {
        for (CollectorSettings collectorSettings : readCollectorSettingsFromFileSystem()) {
            stop(collectorSettings.getId());
        }
    }


    /**
     * The settings come from disk. SHUTTING_DOWN is put into the map before the dump, because
     * dumpLoggerSettingsIntoFile reads the map. It also goes in before stopVerbosity, because
     * maxVerbosity counts only RUNNING entries and so ignores this one.
     */
    public void stop(String id) throws JAXBException {
        // removing appender
        Appender appender = getAppenders().get(id);
        if (appender != null) {
            logFilterManager.clearFilters(appender);
            removeAppender(id);
        }


        // setting collector status "not active" in it's data in file system
        CollectorSettings collectorSettings = collectorSettings(id);
        if ( collectorSettings != null ){
            collectorSettings.setStatus(Status.SHUTTING_DOWN.name());
            getCollectorSettingsMap().put(id, collectorSettings);
            dumpLoggerSettingsIntoFile(collectorSettings.getId());
            stopVerbosity(collectorSettings.getVerbosity().toUpperCase());
        }

        // cleanup dynamic data
        collectorSettingsMap.remove(id);
    }


    /**
     * Deletes every collector found on disk, then every file in the zip folder. Returns problems
     * keyed by collector id (an IOException from delete(String)) or by zip file name; an empty map
     * means nothing failed. A JAXBException ends the loop and propagates.
     */
    public Map<String, String> delete() throws JAXBException {
        Map<String, String> collectorsHavingProblemsDuringStop = new HashMap<>( );
        for (CollectorSettings collectorSettings : readCollectorSettingsFromFileSystem()) {
            try
            {
                delete(collectorSettings.getId());
            } catch (IOException e)
            {
                e.printStackTrace();
                collectorsHavingProblemsDuringStop.put(collectorSettings.getId(), e.getMessage());
            }
        }

        final File folder = zipArchivator.getFolder();
        if (folder != null && folder.exists()){
            // listFiles returns null when the folder can't be listed, and then nothing is deleted.
            final File[] files = folder.listFiles();
            if (files != null){
                for (final File file : files) {
                    if(!file.delete()){
                        LOG.error(String.format("Failed to delete collector's zip: %s", file.getName()));
                        collectorsHavingProblemsDuringStop.put(file.getName(), "Failed to delete zip");
                    }
                }
            }
        }

        return collectorsHavingProblemsDuringStop;
    }

    /**
     * Stops the collector, tells the listeners, then removes its files. The name is read back from
     * the settings file, which stop rewrote but left in place. A failed folder deletion is only
     * logged, while a zip that exists but can't be deleted throws IOException after the folder is
     * gone.
     */
    public void delete(String id) throws IOException, JAXBException {
        stop(id);

        for (DiagnosticCollectorListener listener : listeners)
        {
            listener.onDelete(id);
        }

        String name = collectorSettings(id).getName();

        // deleting file system root folder
        File collectorFolder = filePathHelper.logsFolder(name);
        collectorNames.remove(name);
        deleteFile(collectorFolder);


        // deleting collector's zip
        File collectorZip = zipArchivator.collectorZipFile(name);
        if (collectorZip != null && collectorZip.exists()){
            if(!collectorZip.delete()){
                final String msg = String.format("Failed to delete collector's zip: %s", id);
                LOG.error(msg);
                throw new IOException(msg);
            }
        }
    }


    /**
     * Unmarshals every settings file on each call and matches the id case-insensitively; returns
     * null when no file matches.
     */
    public CollectorSettings collectorSettings(String id) {
        List<CollectorSettings> collectorSettingsList = readCollectorSettingsFromFileSystem();
        for (CollectorSettings collectorSettings : collectorSettingsList) {
            if (collectorSettings.getId().equalsIgnoreCase(id)){
                return collectorSettings;
            }
        }
        return null;
    }


    /**
     * Reads from disk, so it also answers for stopped but undeleted collectors. Returns null when
     * the collector or its resource filter is missing.
     */
    public String resourceUri(String id) {
        CollectorSettings collectorSettings = collectorSettings(id);
        if (collectorSettings != null && collectorSettings.getLogFilterParameters().getResourceAndSnapshotFilter() != null){
            return collectorSettings.getLogFilterParameters().getResourceAndSnapshotFilter().getResourceUri();
        }
        return null;
    }


    /**
     * Unlike resourceUri, reads only the in-memory map, so stopped collectors are absent. Blank
     * URIs are left out.
     */
    public List<String> resourceUriList() {
        List<String> reportUriList = new ArrayList<>();
        for (CollectorSettings collectorSettings : collectorSettingsMap.values())
        {
            ResourceAndSnapshotFilter resourceAndSnapshotFilter = collectorSettings.getLogFilterParameters().getResourceAndSnapshotFilter();
            String reportUri = resourceAndSnapshotFilter != null ? resourceAndSnapshotFilter.getResourceUri() : null;
            if (StringUtils.isNotBlank(reportUri))
            {
                reportUriList.add(reportUri);
            }
        }
        return reportUriList;
    }

    /**
     * Returns the filter of the first non-STOPPED collector met while iterating the map whose
     * filter matches, or null. The else branch resets filter so that a non-matching filter from
     * the last entry is not returned.
     */
    private ResourceAndSnapshotFilter getFilterByUri(String uri) {
        ResourceAndSnapshotFilter filter = null;
        String statusStopped = Status.STOPPED.name();
        for (CollectorSettings collectorSettings : collectorSettingsMap.values())
        {
            if (statusStopped.equals(collectorSettings.getStatus())) {
                continue;
            }
            filter = collectorSettings.getLogFilterParameters().getResourceAndSnapshotFilter();
            if (filter != null && filter.resourceUriMatch(uri)) {
                break;
            } else {
                filter = null;
            }
        }
        return filter;
    }



    public boolean containsResourceUri(String resourceUri) {
        if (getFilterByUri(resourceUri) != null) {
            return true;
        }
        return false;
    }


    /**
     * Only the first matching filter is consulted. If that filter has export disabled, the result
     * is false even when a later collector would match with export enabled.
     */
    public boolean exportSnapshotEnabled(String resourceUri) {
        ResourceAndSnapshotFilter filter = getFilterByUri(resourceUri);
        if (filter != null && filter.exportDatasnapshotEnabled()) {
            return true;
        }
        return false;
    }


    /**
     * Files that fail to unmarshal are logged and skipped, so their collectors are invisible to
     * every lookup by id.
     */
    public List<CollectorSettings> readCollectorSettingsFromFileSystem() {
        List<CollectorSettings> collectorSettingsList = new ArrayList<>();
        for (File file : filePathHelper.filesByName(loggerSettingsDumpFileName)) {
            try {
                CollectorSettings collectorSettings = CollectorSettings.unMarshall(file.getAbsolutePath());
                collectorSettingsList.add(collectorSettings);
            } catch (JAXBException e) {
                LOG.error(String.format("Failed to unmarshall file '%s'", file.getAbsolutePath()));
            }
        }
        return collectorSettingsList;
    }


    /**
     * Checks the files on disk rather than the map, so a stopped but undeleted collector still
     * counts.
     */
    public boolean contains(String id) {
        if(collectorSettings(id)!=null){
            return true;
        }else{
            return false;
        }
    }


    /**
     * Registers a name for isNameExists without creating a collector or a folder.
     */
    public void addCollectorName(String name)
    {
        collectorNames.add(name);
    }


    public String getCacheOptionsFilePath(String id, String folder, String fileName){
        if (id == null)
        {
            throw new IllegalArgumentException("id is null");
        }
        if (folder == null)
        {
            throw new IllegalArgumentException("folder is null");
        }
        if (fileName == null)
        {
            throw new IllegalArgumentException("fileName is null");
        }

        // Joins the logs folder path resolved for the id with folder and fileName.
        return filePathHelper.join(filePathHelper.logsFolderPath(id), folder, fileName);
    }



    public String getCacheOptionsDirPath(String id, String folder){
        if (id == null)
        {
            throw new IllegalArgumentException("id is null");
        }
        if (folder == null)
        {
            throw new IllegalArgumentException("folder is null");
        }

        // Unlike getCacheOptionsFilePath, resolves the path through fileInFolder with the id as
        // its first argument.
        return filePathHelper.fileInFolder(id, folder);
    }


    public void addListener(DiagnosticCollectorListener listener) {
        if (listener == null)
        {
            throw new IllegalArgumentException("listener is null");
        }
        listeners.add(listener);
    }


    public boolean isNameExists(String name)
    {
        // Case-insensitive, so "Daily" matches a stored "daily". Iteration is synchronized on the
        // set because a synchronizedSet guards only single calls, not iteration.
        synchronized (collectorNames)
        {
            for (String collectorName : collectorNames)
            {
                if ( collectorName.equalsIgnoreCase(name))
                    return true;
            }
        }
        return false;
    }


    /**
     * Considers every collector in the map, whatever its status. Requires an exact URI match, not
     * resourceUriMatch, and treats a null includeDataSnapshots as false.
     */
    public boolean checkIfReportRequiresExportingSnapshots(String adhocUri) {
        if (adhocUri == null) {
            throw new IllegalArgumentException("adhocUri is null");
        }

        for (CollectorSettings settings : collectorSettingsMap.values()) {
            ResourceAndSnapshotFilter filterBy = settings.getLogFilterParameters().getResourceAndSnapshotFilter();
            if (filterBy != null && adhocUri.equals(filterBy.getResourceUri()) &&
                    BooleanUtils.isTrue(filterBy.getIncludeDataSnapshots())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Same test as the export check, but only RUNNING collectors count. With snapshots enabled on
     * a collector whose status is not RUNNING, the export check returns true and this one returns
     * false.
     */
    public boolean checkIfReportRequiresCollectingSnapshots(String adhocUri) {
        if (adhocUri == null) {
            throw new IllegalArgumentException("adhocUri is null");
        }

        String statusRunning = Status.RUNNING.name();

        for (CollectorSettings settings : collectorSettingsMap.values()) {
            ResourceAndSnapshotFilter filterBy = settings.getLogFilterParameters().getResourceAndSnapshotFilter();
            if (filterBy != null && adhocUri.equals(filterBy.getResourceUri()) &&
                    BooleanUtils.isTrue(filterBy.getIncludeDataSnapshots()) &&
                    statusRunning.equals(settings.getStatus())) {
                return true;
            }
        }
        return false;
    }



    /**
     * Switches on only when nothing is running or the new verbosity is more verbose than the most
     * verbose running collector; otherwise the levels stay as they are.
     */
    void startVerbosity(Verbosity verbosity){
        Verbosity maxVerbosity = maxVerbosity();
        if(maxVerbosity==null || verbosity.isMoreVerbose(maxVerbosity)){
            logVerbosityManager.switchOn(verbosity);
        }
    }


    /**
     * A collision with an id already in the map recurses with i+1, and the call with i=501 throws,
     * so at most 501 UUIDs are tried. Ids are checked only against the in-memory map.
     */
    private String generateUniqueId(int i)
    {
        if (i > 500)
        {
            String message = "Unable to generate new Collector ID: recursion limit exceeded";
            LOG.error(message);
            throw new IllegalStateException(message);
        }
        String uuid = UUID.randomUUID().toString();
        if(collectorSettingsMap.containsKey(uuid)){
            i++;
            uuid = generateUniqueId(i);
        }
        return uuid;
    }


    /**
     * Call this after the collector has left the RUNNING entries of the map, or maxVerbosity still
     * counts it. With none running, everything is switched off. If the leaving verbosity exceeded
     * the remaining maximum, it is switched off and the maximum is switched back on; otherwise
     * nothing changes.
     */
    void stopVerbosity(String verbosityName){
        Verbosity currentVerbosity = Verbosity.valueOf(verbosityName.toUpperCase());
        Verbosity maxVerbosity = maxVerbosity();
        if(maxVerbosity==null){
            logVerbosityManager.switchOff();
        }else{
            if(currentVerbosity.isMoreVerbose(maxVerbosity)){
                logVerbosityManager.switchOff(currentVerbosity);
                logVerbosityManager.switchOn(maxVerbosity);
            }
        }
    }


    /**
     * Returns the most verbose level among RUNNING collectors in the map, or null when none is
     * running.
     */
    Verbosity maxVerbosity(){
        Verbosity maxVerbosity = null;
        for (CollectorSettings collectorSettings : collectorSettingsMap.values()) {
            if ( Status.RUNNING.name().equals(collectorSettings.getStatus())) {
                Verbosity otherVerbosity = Verbosity.valueOf(collectorSettings.getVerbosity().toUpperCase());
                if (otherVerbosity.isMoreVerbose(maxVerbosity)) {
                    maxVerbosity = otherVerbosity;
                }
            }
        }
        return maxVerbosity;
    }

    /**
     * Writes the map's copy, not the file's, into the collector's folder, where
     * readCollectorSettingsFromFileSystem finds it later. An unknown id only logs a warning.
     */
    void dumpLoggerSettingsIntoFile(String id) throws JAXBException{
        CollectorSettings collectorSettings = collectorSettingsMap.get(id);
        if( collectorSettings!=null ){
            String name =  collectorSettings.getName();
            String filePath = filePathHelper.fileInFolder(name, loggerSettingsDumpFileName);
            try
            {
                CollectorSettings.marshall(collectorSettings, filePath);
            } catch (JAXBException e)
            {
                LOG.error(String.format("Failed to marshall collectorSettings into file '%s'", filePath));
                throw e;
            }
        }else{
            LOG.warn(String.format("CollectorSettings not found for id=%s", id));
        }
    }



    /**
     * The settings must already be in the map. The appender takes the collector id as its name,
     * which removeAppender uses to detach it. It is added to the configuration, then started and
     * registered, then attached to the loggers of the collector's verbosity.
     */
    Appender createAppender(String id) throws IOException {
        CollectorSettings collectorSettings = collectorSettingsMap.get(id);
        String filePath = filePathHelper.fileInFolder(collectorSettings.getName(), logFileName);
        String filePattern = filePathHelper.fileInFolder(collectorSettings.getName(), logFilePattern);

        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();

        PatternLayout.Builder layoutBuilder = PatternLayout.newBuilder().withPattern(appenderPattern);
        if (appenderEncoding != null) {
            layoutBuilder = layoutBuilder.withCharset(Charset.forName(appenderEncoding));
        }
        final Layout layout = layoutBuilder.build();

        final TriggeringPolicy triggeringPolicy = SizeBasedTriggeringPolicy.createPolicy(appenderMaxFileSize);
        // The maximum backup count is passed as text because the strategy builder takes it as a
        // string.
        final RolloverStrategy rolloverStrategy = DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(appenderMaxBackupFilesCount)).build();
        final RollingFileAppender.Builder builder = RollingFileAppender.newBuilder();
        final RollingFileAppender appender = ((RollingFileAppender.Builder) ((RollingFileAppender.Builder) builder.withFileName(filePath)
                .withFilePattern(filePattern)
                .withAppend(true)
                .withPolicy(triggeringPolicy)
                .withStrategy(rolloverStrategy)
                .setLayout(layout))
                .setName(id))
                .build();
        config.addAppender(appender);
        ctx.updateLoggers();
        appender.start();
        getAppenders().put(id, appender);
        logFilterManager.addDiagnosticAppender(appender);

        //appender listens only those loggers which have "verbosity" ( log level )
        listenAllLoggersOfCurrentVerbosity(appender, collectorSettings.getVerbosity());
        return appender;
    }

    /**
     * Detaches the appender from the loggers of every verbosity, not only its own, so it comes off
     * whichever it was attached to. It is then stopped and unregistered. An unknown id only logs
     * an error, and a failure outside the per-logger loop is rethrown as IllegalArgumentException.
     */
    void removeAppender(String id) {
        final Appender appender = getAppenders().get(id);
        try{
            if (appender != null){
                final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
                final Configuration config = ctx.getConfiguration();
                for (Map<Logger, Pair<Level, Level>> loggerPairMap : logVerbosityManager.getLogConfig().values()) {
                    for (Logger logger : loggerPairMap.keySet()){
                        try{
                            LoggerConfig loggerConfig = config.getLoggerConfig(logger.getName());
                            // getLoggerConfig falls back to an ancestor's config when a logger has
                            // none of its own; the appender is removed from whichever config
                            // listenAllLoggersOfCurrentVerbosity attached it to.
                            if( loggerConfig!=null ){
                                loggerConfig.removeAppender(appender.getName());
                            }
                        }catch (Exception e){
                            // ignored, the remaining loggers are still processed
                        }
                    }
                }
                ctx.updateLoggers();
                appender.stop();
                getAppenders().remove(id);
                logFilterManager.removeDiagnosticAppender(appender);
            }else{
                LOG.error(String.format("Appender not found for id=%s", id));
            }
        } catch (Exception ex){
            ex.printStackTrace();
            throw new IllegalArgumentException(ex);
        }
    }

    void listenAllLoggersOfCurrentVerbosity(Appender appender, String verbosityName){
        Verbosity verbosity = Verbosity.valueOf(verbosityName.toUpperCase());
        Map<Logger, Pair<Level, Level>> loggersOfVerbosity = logVerbosityManager.getLogConfig().get(verbosity);

        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();

        for (Logger logger : loggersOfVerbosity.keySet()) {
            LoggerConfig loggerConfig = config.getLoggerConfig(logger.getName());
            // Null level and filter pass every event this config accepts to the appender.
            // getLoggerConfig may return an ancestor's config, so the appender can end up on a
            // parent logger.
            loggerConfig.addAppender(appender, null, null);
        }
    }


    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. Failures are only
     * logged and the walk continues, so a caller can't tell whether anything remains.
     */
    void deleteFile(File file) {
        if (file.isDirectory()) {
            final File[] files = file.listFiles();
            if (files != null)
            {
                for( final File fileInDir : files )
                {
                    deleteFile(fileInDir);
                }
            }
            if (!file.delete()){
                LOG.error(String.format("Failed to delete folder %s", file.getAbsolutePath()));
            }
        } else {
            if (!file.delete()){
                LOG.error(String.format("Failed to delete file %s", file.getAbsolutePath()));
            }
        }
    }


    private void applyFilters( CollectorSettings collectorSettings, Appender appender )
    {
        // The collector's own filters go first, then the diagnostic filter for its verbosity.
        logFilterManager.applyFilters(collectorSettings, appender);
        logFilterManager.applyDiagnosticFilter(appender, collectorSettings.getVerbosity());
    }


    public void setLogVerbosityManager(LogVerbosityManager logVerbosityManager) {
        this.logVerbosityManager = logVerbosityManager;
    }

    public void setLogFilterManager(LogFilterManager logFilterManager) {
        this.logFilterManager = logFilterManager;
    }

    public void setFilePathHelper(FilePathHelper filePathHelper) {
        this.filePathHelper = filePathHelper;
    }

    public void setAppenderPattern(String appenderPattern) {
        this.appenderPattern = appenderPattern;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public void setLogFilePattern(String logFilePattern) {
        this.logFilePattern = logFilePattern;
    }

    public void setLoggerSettingsDumpFileName(String loggerSettingsDumpFileName) {
        this.loggerSettingsDumpFileName = loggerSettingsDumpFileName;
    }

    public void setZipArchivator(ZipArchivator zipArchivator) {
        this.zipArchivator = zipArchivator;
    }

    Map<String, CollectorSettings> getCollectorSettingsMap() {
        return collectorSettingsMap;
    }

    Map<String, Appender> getAppenders() {
        return appenders;
    }

    public void setAppenderMaxFileSize(String appenderMaxFileSize) {
        this.appenderMaxFileSize = appenderMaxFileSize;
    }

    public void setAppenderMaxBackupFilesCount(int appenderMaxBackupFilesCount) {
        this.appenderMaxBackupFilesCount = appenderMaxBackupFilesCount;
    }

    public void setAppenderEncoding(String appenderEncoding) {
        this.appenderEncoding = appenderEncoding;
    }
}
