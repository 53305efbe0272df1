package com.brirenex.ji.adhoc;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.war.ProgramFlows;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.context.ApplicationContext;

/**
 * The program's root context as the start loads it (every part's beans and the host stand-ins, with the sample domain
 * over the sample database), from the web application started once in embedded Jetty; and the sample orders report
 * (008's orders.jrxml, parameter minQuantity) that tests save into its repository.
 */
public final class AdhocContext {

    private static ApplicationContext context;

    private AdhocContext() {
    }

    public static synchronized ApplicationContext get() throws Exception {
        if (context == null) {
            ProgramFlows.start();
            context = ProgramFlows.root;
        }
        return context;
    }

    /** The orders report's JRXML as a file resource of the given name. */
    public static FileResource ordersJrxml(RepositoryService repository, String name) throws Exception {
        FileResource jrxml = (FileResource) repository.newResource(null, FileResource.class);
        jrxml.setName(name);
        jrxml.setLabel(name);
        jrxml.setFileType("jrxml");
        jrxml.setData(Files.readAllBytes(Paths.get("src/test/resources/com/brirenex/ji/engine/orders.jrxml")));
        return jrxml;
    }

    /** A report unit of the orders report over the sample database, in the folder, named and labelled name; not saved. */
    public static ReportUnit ordersReport(RepositoryService repository, String folder, String name) throws Exception {
        ReportUnit unit = (ReportUnit) repository.newResource(null, ReportUnit.class);
        unit.setParentFolder(folder);
        unit.setName(name);
        unit.setLabel(name);
        unit.setMainReport(ordersJrxml(repository, "orders.jrxml"));
        unit.setDataSourceReference("/datasources/SampleDB");
        return unit;
    }
}
