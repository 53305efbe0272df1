/*
 * Tests the report options edit action and its validator as they are wired in a dispatcher context
 * that sits on top of the options root context. Each test gets fresh contexts, with a report unit
 * at /reports/Sales and two options, East and West, saved for it by the options service. The first
 * test fills the form through setupForm on a mock request context, then calls save twice on the
 * same form object: once with a label that is already taken and once with a free label. The second
 * test calls the validator directly on a binding result, with no flow at all.
 */
package com.brirenex.ji.report.options.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsContext;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;
import org.springframework.webflow.action.FormObjectAccessor;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.test.MockRequestContext;

/**
 * The options edit action and validator of the dispatcher context, on options saved by the options service.
 */
public class ReportOptionsEditActionTest {

    private GenericXmlApplicationContext root;
    private GenericXmlApplicationContext dispatcher;
    private ReportOptionsEditAction action;
    private ReportOptionsService service;
    /**
     * A single context serves every repository and options service call in a test; JUnit builds a
     * new test instance for each test, so each test gets its own.
     */
    private final ExecutionContext executionContext = new ExecutionContextImpl();

    @Before
    public void setUp() {
        // The root context holds the repository and options service; the dispatcher finds them
        // through its parent. Its XML is loaded before refresh, and getBean is only called after
        // refresh.
        root = ReportOptionsContext.start();
        dispatcher = new GenericXmlApplicationContext();
        dispatcher.setParent(root);
        dispatcher.load("classpath:applicationContext-host-remote.xml", "classpath:dispatcher-034.xml");
        dispatcher.refresh();
        action = dispatcher.getBean("reportOptionsEditAction", ReportOptionsEditAction.class);
        // The service comes from the root context, the same place the repository comes from, so
        // the test reads what the action stored.
        service = root.getBean("reportOptionsService", ReportOptionsService.class);

        RepositoryService repository = root.getBean("repositoryService", RepositoryService.class);
        ReportUnit report = (ReportUnit) repository.newResource(executionContext, ReportUnit.class);
        report.setParentFolder("/reports");
        report.setName("Sales");
        report.setLabel("Sales");
        // This view name is what setupForm later places in flow scope as controlsDisplayForm.
        report.setInputControlRenderingView("controls.jsp");
        repository.saveResource(executionContext, report);
        // Options are saved against the report URI, but the tests address them as /reports/East
        // and /reports/West, the label inside the report's folder.
        service.saveOptions(executionContext, "/reports/Sales", "East", Collections.singletonMap("country", "USA"), false);
        service.saveOptions(executionContext, "/reports/Sales", "West", Collections.singletonMap("country", "USA"), false);
    }

    @After
    public void tearDown() {
        dispatcher.close();
        root.close();
    }

    /**
     * Puts the options URI in flow scope and runs setupForm, failing the test unless it returns
     * success, so the returned context already holds the form object.
     */
    private MockRequestContext editing(String optionsURI) throws Exception {
        MockRequestContext context = new MockRequestContext();
        context.getFlowScope().put("reportOptionsURI", optionsURI);
        assertEquals("success", action.setupForm(context).getId());
        return context;
    }

    @Test
    public void editedOptionsAreSavedAndATakenLabelBecomesAFieldError() throws Exception {
        MockRequestContext context = editing("/reports/West");
        // setupForm resolves the options to their owning report and the report's rendering view.
        assertEquals("/reports/Sales", context.getFlowScope().get("reportUnit"));
        assertEquals("controls.jsp", context.getFlowScope().get("controlsDisplayForm"));

        ReportOptions options = action.getReportOptions(context);
        // The form object is changed in place; East belongs to the other options, so this save
        // should be refused.
        options.setLabel("East");
        Event event = action.save(context);

        assertEquals("error", event.getId());
        // The errors are read back from the scope the action itself reports, under the form name
        // reportOptions.
        Errors errors = new FormObjectAccessor(context).getFormErrors("reportOptions", action.getFormErrorsScope());
        assertEquals("report.options.error.already.exists", errors.getFieldError("label").getCode());
        // A refused save must leave the stored options unchanged, so the label is still West.
        assertEquals("West", service.loadReportOptions(executionContext, "/reports/West").getLabel());

        // The same context and form object are reused; with a free label the save succeeds, and
        // the options keep their URI /reports/West even though the label is now North.
        options.setLabel("North");
        assertEquals("success", action.save(context).getId());
        assertEquals("North", service.loadReportOptions(executionContext, "/reports/West").getLabel());
    }

    @Test
    public void theValidatorRejectsEmptyLongAndMarkedUpFields() throws Exception {
        ReportOptionsValidator validator = dispatcher.getBean("reportOptionsValidator", ReportOptionsValidator.class);
        ReportOptions options = service.loadReportOptions(executionContext, "/reports/East");

        // A name of only a space counts as empty. The label holds markup. The description is 251
        // 'd' characters, one more than the limit of 250 that the error carries as its first
        // argument.
        options.setName(" ");
        options.setLabel("<b>East</b>");
        options.setDescription(new String(new char[251]).replace('\0', 'd'));
        Errors errors = new BeanPropertyBindingResult(options, "reportOptions");
        validator.validate(options, errors);

        assertEquals("report.options.error.not.empty.name", errors.getFieldError("name").getCode());
        assertEquals("report.options.error.invalid.chars", errors.getFieldError("label").getCode());
        assertEquals("report.options.error.too.long", errors.getFieldError("description").getCode());
        assertEquals(250, errors.getFieldError("description").getArguments()[0]);

        // With valid values and a null description, getFieldError() returns null, which means no
        // field has any error.
        options.setName("East");
        options.setLabel("East");
        options.setDescription(null);
        errors = new BeanPropertyBindingResult(options, "reportOptions");
        validator.validate(options, errors);
        assertNull(errors.getFieldError());
    }
}
