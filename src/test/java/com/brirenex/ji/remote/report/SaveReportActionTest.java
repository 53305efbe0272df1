/*
 * Saves a report unit with a description, then builds a viewer action from JSON as the report
 * library would from a request. It gives the action a report context holding the stored unit and
 * runs it. The copy must appear in the given folder with the label from the request and the
 * description of the source. A second run must refuse because the copy already exists.
 */
package com.brirenex.ji.remote.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.CopyDestinationExistsException;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.adhoc.AdhocContext;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.SimpleReportContext;
import net.sf.jasperreports.web.actions.AbstractAction;
import net.sf.jasperreports.web.util.JacksonUtil;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * The viewer's "saveReport" action as the report library reads it from a viewer request, reaching the program's
 * report save service, saving the viewed report as a copy in a folder.
 */
public class SaveReportActionTest {

    @Test
    public void aSaveReportRequestSavesACopyWithTheGivenLabelAndTheReportsDescription() throws Exception {
        ApplicationContext program = AdhocContext.get();
        RepositoryService repository = program.getBean("concreteRepository", RepositoryService.class);
        ReportUnit unit = AdhocContext.ordersReport(repository, "/reports/save", "Orders");
        unit.setDescription("All orders");
        // The unit must be stored before the action runs, because the report context below takes
        // the unit as it is read back from the repository.
        repository.saveResource(null, unit);

        // The actionName field picks the concrete action class, and folderUri and label become
        // that action's settings.
        AbstractAction action = JacksonUtil.getInstance(DefaultJasperReportsContext.getInstance()).loadObject(
                "{\"actionName\":\"saveReport\",\"folderUri\":\"/reports/save\",\"label\":\"Orders copy\"}", AbstractAction.class);
        SimpleReportContext reportContext = new SimpleReportContext();
        // The action finds the report to copy through the _reportUnit parameter of the report
        // context.
        reportContext.setParameterValue("_reportUnit", repository.getResource(null, "/reports/save/Orders", ReportUnit.class));
        // init has to come before run, so the action holds the library context and the report
        // context when it saves.
        action.init(DefaultJasperReportsContext.getInstance(), reportContext);
        action.run();

        // The copy is named from the label with the space turned into an underscore, so "Orders
        // copy" is stored as Orders_copy beside the source.
        ReportUnit copy = (ReportUnit) repository.getResource(null, "/reports/save/Orders_copy", ReportUnit.class);
        assertEquals("Orders copy", copy.getLabel());
        assertEquals("All orders", copy.getDescription());
        // Saved again under the same label, without overwrite: the copy is not replaced.
        try {
            action.run();
            fail("the copy exists");
        } catch (CopyDestinationExistsException expected) {
        }
    }
}
