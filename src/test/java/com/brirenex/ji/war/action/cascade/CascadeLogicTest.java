package com.brirenex.ji.war.action.cascade;

import static org.junit.Assert.assertEquals;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsLogicService;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.service.AdhocInputControlsTest;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * The cascade beans of the web part in the program's context: the parameter types of a view's topic, and the controls
 * of report options, whose saved values become the defaults; the host's input controls service hands views and report
 * options to their logics.
 */
public class CascadeLogicTest {

    @Test
    public void topicParameterTypesAreLookedUpByName() throws Exception {
        ApplicationContext context = AdhocContext.get();
        AdhocInputControlsTest.saveOrdersView(context, "/public/adhoc/TypedView");

        assertEquals(Collections.singletonMap("minQuantity", Integer.class), context.getBean("adhocParameterTypeLookup",
                AdhocParameterTypeLookup.class).getParameterTypes(new ExecutionContextImpl(),
                new ResourceReference("/public/adhoc/TypedView"), new HashSet<String>(Arrays.asList("minQuantity", "none"))));
    }

    @Test
    public void savedOptionValuesAreTheDefaultsOfTheReportControls() throws Exception {
        ApplicationContext context = AdhocContext.get();
        RepositoryService repository = context.getBean("concreteRepository", RepositoryService.class);
        InputControl control = (InputControl) repository.newResource(null, InputControl.class);
        control.setName("minQuantity");
        control.setLabel("Least quantity");
        ReportUnit unit = AdhocContext.ordersReport(repository, "/reports/cascade", "Orders");
        unit.addInputControl(control);
        repository.saveResource(null, unit);
        ReportOptions options = context.getBean("reportOptionsService", ReportOptionsService.class).saveOptions(
                new ExecutionContextImpl(), "/reports/cascade/Orders", "Big", Collections.singletonMap("minQuantity", 4), false);

        assertEquals(4, context.getBean("reportOptionsInputControlLogic", ReportOptionsInputControlLogic.class)
                .getReportInputControlsInformation(options).getInputControlInformation("minQuantity").getDefaultValue());
    }

    @Test
    public void theInputControlsServiceEvaluatesTheControlsOfViewsAndReportOptions() throws Exception {
        ApplicationContext context = AdhocContext.get();
        InputControlsLogicService service = context.getBean("inputControlsLogicService", InputControlsLogicService.class);
        AdhocInputControlsTest.saveOrdersView(context, "/public/adhoc/CascadedView");
        assertEquals(Collections.singletonMap("minQuantity", 2), service.getTypedParameters("/public/adhoc/CascadedView",
                Collections.singletonMap("minQuantity", new String[] {"2"})));

        RepositoryService repository = context.getBean("concreteRepository", RepositoryService.class);
        InputControl control = (InputControl) repository.newResource(null, InputControl.class);
        control.setName("minQuantity");
        control.setLabel("Least quantity");
        ReportUnit unit = AdhocContext.ordersReport(repository, "/reports/cascade", "Quantities");
        unit.addInputControl(control);
        repository.saveResource(null, unit);
        context.getBean("reportOptionsService", ReportOptionsService.class).saveOptions(new ExecutionContextImpl(),
                "/reports/cascade/Quantities", "Three", Collections.singletonMap("minQuantity", 3), false);
        assertEquals("3", service.getValuesForInputControls("/reports/cascade/Three", null,
                Collections.<String, String[]>emptyMap(), false).get(0).getValue());
    }
}
