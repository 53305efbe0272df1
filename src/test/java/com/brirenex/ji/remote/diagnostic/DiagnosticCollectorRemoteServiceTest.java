/*
 * Runs the diagnostic collector service in a web application context and checks its effects on
 * disk and on log levels. Collectors are created, updated, stopped, zipped and deleted through the
 * service. The FilePathHelper bean gives the folder each collector's files land in, one folder per
 * collector name under the logs root. Stopping finishes in the background, so tests poll with
 * settledStatus before acting on a stopped collector. Every test ends by deleting all collectors,
 * so names and listings start empty.
 */
package com.brirenex.ji.remote.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.dto.logcapture.CollectorSettings;
import com.brirenex.jasperserver.dto.logcapture.LogFilterParameters;
import com.brirenex.ji.diagnostic.FilePathHelper;
import com.brirenex.ji.diagnostic.LogVerbosityManager;
import com.brirenex.ji.diagnostic.Verbosity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Diagnostic log collectors through the program's remote service: each collector's folder under the configured
 * logs root, and the ZIP its export task makes once it is stopped.
 */
public class DiagnosticCollectorRemoteServiceTest {

    private static XmlWebApplicationContext program;
    private static DiagnosticCollectorRemoteService service;
    private static FilePathHelper paths;

    @BeforeClass
    public static void start() {
        program = new XmlWebApplicationContext();
        // An unstarted Jetty ServletContextHandler supplies the ServletContext the web application
        // context needs, without running a server.
        program.setServletContext(new ServletContextHandler().getServletContext());
        program.setConfigLocation("file:src/main/webapp/WEB-INF/applicationContext.xml");
        program.refresh();
        service = program.getBean("diagnosticCollectorRemoteService", DiagnosticCollectorRemoteService.class);
        paths = program.getBean("filePathHelper", FilePathHelper.class);
    }

    @AfterClass
    public static void stop() {
        program.close();
    }

    @After
    public void deleteAll() {
        service.deleteAllCollectors();
    }

    /**
     * Every collector gets empty log filter parameters. The verbosity is passed as given, and the
     * tests show it stored upper-cased.
     */
    private static CollectorSettings create(String name, String verbosity) {
        return service.createCollector(new CollectorSettings().setName(name).setVerbosity(verbosity)
                .setLogFilterParameters(new LogFilterParameters()));
    }

    /**
     * A collector stops in the background: its status once it has left SHUTTING_DOWN (waiting up to a minute).
     */
    private static String settledStatus(String id) {
        String status = service.getCollector(id).getStatus();
        // Polls every 50 ms until the status is no longer SHUTTING_DOWN or a minute has passed. On
        // timeout the last status read is returned, so the caller's assertion shows it.
        for (long end = System.currentTimeMillis() + 60000; "SHUTTING_DOWN".equals(status) && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
            status = service.getCollector(id).getStatus();
        }
        return status;
    }

    @Test
    public void createdCollectorIsListedAndReadByIdFromItsFolderUnderTheLogsRoot() {
        CollectorSettings created = create("trace one", "low");

        assertEquals("RUNNING", created.getStatus());
        assertEquals("LOW", created.getVerbosity());
        // The logs root is target/diagnostic-logs under the working directory, which ties the
        // folder checks to where the test runs.
        assertEquals(new File(System.getProperty("user.dir"), "target/diagnostic-logs").getAbsolutePath(),
                paths.logsRoot().getAbsolutePath());
        assertTrue(new File(paths.logsFolder("trace one"), "collectorSettings.xml").isFile());
        List<String> names = new ArrayList<String>();
        for (CollectorSettings listed : service.getCollectors()) {
            names.add(listed.getName());
        }
        // Only this collector is listed because the @After method removed those of earlier tests.
        assertEquals(Collections.singletonList("trace one"), names);
        assertEquals("trace one", service.getCollector(created.getId()).getName());
    }

    @Test
    public void updateChangesARunningCollectorButAStoppedOneIsRefused() {
        String id = create("trace two", "LOW").getId();

        // The update carries no name, yet the name stays "trace two", and lowercase "medium" is
        // stored as "MEDIUM".
        service.updateCollector(id, new CollectorSettings().setVerbosity("medium").setLogFilterParameters(new LogFilterParameters()));
        CollectorSettings updated = service.getCollector(id);
        assertEquals("MEDIUM", updated.getVerbosity());
        assertEquals("RUNNING", updated.getStatus());
        assertEquals("trace two", updated.getName());

        // A lowercase status is accepted too. The stop completes in the background, hence the wait
        // for a settled status.
        service.updateCollector(id, new CollectorSettings().setVerbosity("LOW").setStatus("stopped")
                .setLogFilterParameters(new LogFilterParameters()));
        assertEquals("STOPPED", settledStatus(id));
        try {
            // Once the collector is stopped, an update throws IllegalStateException and leaves the
            // verbosity at LOW.
            service.updateCollector(id, new CollectorSettings().setVerbosity("HIGH").setLogFilterParameters(new LogFilterParameters()));
            throw new AssertionError("a stopped collector was changed");
        } catch (IllegalStateException expected) {
            assertEquals("LOW", service.getCollector(id).getVerbosity());
        }
    }

    @Test
    public void stoppedCollectorIsDownloadedAsAZipOfItsFolder() throws Exception {
        String id = create("trace three", "LOW").getId();
        service.updateCollector(id, new CollectorSettings().setVerbosity("LOW").setStatus("STOPPED")
                .setLogFilterParameters(new LogFilterParameters()));
        assertEquals("STOPPED", settledStatus(id));

        // The ZIP is named after the collector, here "trace three.zip", and holds the folder's
        // settings file and diagnostic.log.
        File zip = service.zipCollector(id);
        assertEquals("trace three.zip", zip.getName());
        List<String> entries = new ArrayList<String>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                entries.add(entry.getName());
            }
        }
        assertTrue(entries.toString(), entries.contains("collectorSettings.xml"));
        assertTrue(entries.toString(), entries.contains("diagnostic.log"));

        // The archive of all collectors nests one ZIP per collector, named the same way.
        try (ZipFile all = new ZipFile(service.zipAllCollectors())) {
            assertTrue(all.getEntry("trace three.zip") != null);
        }
    }

    @Test
    public void deleteRemovesOneCollectorWithItsFolderAndDeleteAllTheRest() {
        String first = create("trace four", "LOW").getId();
        create("trace five", "HIGH");

        service.deleteCollector(first);
        // The deleted id reads back as null, and the collector's folder is gone from disk.
        assertNull(service.getCollector(first));
        assertFalse(paths.logsFolder("trace four").exists());
        assertEquals(1, service.getCollectors().size());

        // Deleting all returns an empty result here, and the remaining collector's folder is
        // removed as well.
        assertTrue(service.deleteAllCollectors().isEmpty());
        assertTrue(service.getCollectors().isEmpty());
        assertFalse(paths.logsFolder("trace five").exists());
    }

    @Test
    public void loggersGoBackToTheirLevelOnceTheCollectorIsDeleted() {
        // the level the logger had when the program started
        Level before = program.getBean(LogVerbosityManager.class).getLogConfig().get(Verbosity.HIGH)
                .get(LogManager.getLogger("com.brirenex")).getRight();
        // A HIGH collector sets the com.brirenex logger to DEBUG. Deleting it must restore the
        // level read above from the HIGH entry of the verbosity manager's configuration.
        String id = create("trace six", "HIGH").getId();
        assertEquals(Level.DEBUG, LogManager.getLogger("com.brirenex").getLevel());

        service.deleteCollector(id);
        assertEquals(before, LogManager.getLogger("com.brirenex").getLevel());
    }
}
