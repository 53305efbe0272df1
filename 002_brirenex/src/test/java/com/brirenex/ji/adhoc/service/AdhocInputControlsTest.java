package com.brirenex.ji.adhoc.service;

import static org.junit.Assert.assertEquals;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlInformation;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlOption;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocDataViewImpl;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * The input controls of an ad hoc view over the sample database: their information through the program's engine, and
 * their values through the view's control logic.
 */
public class AdhocInputControlsTest {

    /**
     * A view whose topic is the orders report (parameter minQuantity, default 1), with the control minQuantity fed by
     * a query over the orders that takes the value maxQuantity.
     */
    public static InputControl saveOrdersView(ApplicationContext context, String uri) throws Exception {
        RepositoryService repository = context.getBean("concreteRepository", RepositoryService.class);
        FileResource topic = AdhocContext.ordersJrxml(repository, "topicJRXML");
        Query query = (Query) repository.newResource(null, Query.class);
        query.setName("quantities");
        query.setLabel("quantities");
        query.setLanguage("sql");
        query.setSql("SELECT DISTINCT QUANTITY FROM ORDERS WHERE QUANTITY <= $P{maxQuantity} ORDER BY QUANTITY");
        InputControl control = (InputControl) repository.newResource(null, InputControl.class);
        control.setName("minQuantity");
        control.setLabel("Least quantity");
        control.setInputControlType((byte) 4);
        control.setQuery(query);
        control.setQueryValueColumn("QUANTITY");
        control.addQueryVisibleColumn("QUANTITY");
        AdhocDataViewImpl view = new AdhocDataViewImpl();
        view.setParentFolder(uri.substring(0, uri.lastIndexOf('/')));
        view.setName(uri.substring(uri.lastIndexOf('/') + 1));
        view.setLabel(view.getName());
        view.setDataSourceReference("/datasources/SampleDB");
        view.addResource(topic);
        view.addInputControl(control);
        repository.saveResource(null, view);
        return control;
    }

    @Test
    public void viewControlsGetTheirInformationAndTheirQueryValues() throws Exception {
        ApplicationContext context = AdhocContext.get();
        InputControl control = saveOrdersView(context, "/public/adhoc/OrdersView");

        ReportInputControlsInformation infos = context.getBean("engineService", EngineService.class)
                .getReportInputControlsInformation(new ExecutionContextImpl(), "/public/adhoc/OrdersView", new HashMap());
        ReportInputControlInformation info = infos.getInputControlInformation("minQuantity");
        assertEquals("Least quantity", info.getPromptLabel());
        assertEquals(Integer.class, info.getValueType());
        assertEquals(1, info.getDefaultValue());

        AdhocDataViewImpl view = (AdhocDataViewImpl) context.getBean("concreteRepository", RepositoryService.class)
                .getResource(null, "/public/adhoc/OrdersView");
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("minQuantity", 2);
        values.put("maxQuantity", 3);
        List<InputControlState> states = context.getBean("adhocInputControlsLogicService", AdhocInputControlsLogicService.class)
                .getValuesForInputControls(view, Collections.singletonList(control), view.getDataSource(), values, null, infos);
        StringBuilder options = new StringBuilder();
        for (InputControlOption option : states.get(0).getOptions()) {
            options.append(option.getValue()).append(option.isSelected() ? "* " : " ");
        }
        assertEquals("1 2* 3 ", options.toString());
    }

    @Test
    public void multiSelectFilterOfADomainViewGetsAControlFedByAValueQuery() throws Exception {
        ApplicationContext context = AdhocContext.get();
        AdhocDataViewImpl view = (AdhocDataViewImpl) AdhocDataViewServiceTest.newView(context, "CountryFilterView");
        AdhocUnifiedState state = (AdhocUnifiedState) view.getAdhocState();
        state.setSubFilterList(Collections.singletonList(new SubFilter(SubFilter.Source.DYNAMIC, null, "customers.customer_country",
                state.getFieldManager().getFieldExpressionEvaluator().parseExpression("customers.customer_country in ('Norway', 'UK')"))));
        context.getBean("adhocEasyXMLizer", EasyXMLizer.class).saveAdhocStateToResource(view);
        context.getBean("adhocEngineService", AdhocEngineServiceImpl.class).saveDataView(new ExecutionContextImpl(), view);

        // the filter's distinct values (counted in SQL) are few enough for a control fed by a domain query over the countries
        InputControl control = (InputControl) view.getInputControls().get(0).getLocalResource();
        assertEquals("domain", ((Query) control.getQuery().getLocalResource()).getLanguage());
        List<InputControlState> states = context.getBean("adhocInputControlsLogicService", AdhocInputControlsLogicService.class)
                .getValuesForInputControls(view, Collections.singletonList(control), view.getDataSource(), new HashMap<String, Object>(), null, null);
        Set<String> countries = new TreeSet<String>();
        for (InputControlOption option : states.get(0).getOptions()) {
            countries.add(option.getValue());
        }
        assertEquals("[Denmark, France, Germany, Norway, Spain, UK]", countries.toString());
    }
}
