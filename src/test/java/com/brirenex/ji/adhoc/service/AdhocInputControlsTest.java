/*
 * Three tests run against the program context from AdhocContext.get(), each saving its own
 * resources through the concrete repository before reading them back through a service. The first
 * saves an orders view with saveOrdersView. It reads the control's information from the engine
 * service, then passes that information to the ad hoc input-controls logic service to get the
 * control's option values. The second saves a domain view that has a multi-select country filter,
 * and checks the control that the view service gives it. The third builds two domain-query
 * controls with domainControl, saves them on a report unit, and compares the sources the loading
 * service reports, turned into text by sources.
 */
package com.brirenex.ji.adhoc.service;

import static org.junit.Assert.assertEquals;

import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlInformation;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlOption;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocDataViewImpl;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.util.Arrays;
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
 * their values through the view's control logic; the sources of a report's controls fed by domain queries.
 */
public class AdhocInputControlsTest {

    /**
     * A view whose topic is the orders report (parameter minQuantity, default 1), with the control minQuantity fed by
     * a query over the orders that takes the value maxQuantity.
     */
    public static InputControl saveOrdersView(ApplicationContext context, String uri) throws Exception {
        // The concrete repository both makes blank resources (newResource with a null context) and
        // saves the finished view.
        RepositoryService repository = context.getBean("concreteRepository", RepositoryService.class);
        // The topic supplies the report parameters that the engine later reports as control
        // information, such as minQuantity's value type and default.
        FileResource topic = AdhocContext.ordersJrxml(repository, "topicJRXML");
        Query query = (Query) repository.newResource(null, Query.class);
        query.setName("quantities");
        query.setLabel("quantities");
        query.setLanguage("sql");
        // The SQL refers to $P{maxQuantity}, not to the control's own name, so that value has to
        // come from the map given to the logic service, and it bounds which options appear.
        query.setSql("SELECT DISTINCT QUANTITY FROM ORDERS WHERE QUANTITY <= $P{maxQuantity} ORDER BY QUANTITY");
        InputControl control = (InputControl) repository.newResource(null, InputControl.class);
        control.setName("minQuantity");
        control.setLabel("Least quantity");
        // The same raw type code is set on the controls that domainControl builds.
        control.setInputControlType((byte) 4);
        control.setQuery(query);
        // Option values are read from QUANTITY, the one column the SQL selects, which is also the
        // only visible column.
        control.setQueryValueColumn("QUANTITY");
        control.addQueryVisibleColumn("QUANTITY");
        AdhocDataViewImpl view = new AdhocDataViewImpl();
        // The uri is split at its last slash, so "/public/adhoc/OrdersView" gives the folder
        // "/public/adhoc" and the name "OrdersView"; a uri with no slash makes substring(0, -1)
        // throw.
        view.setParentFolder(uri.substring(0, uri.lastIndexOf('/')));
        view.setName(uri.substring(uri.lastIndexOf('/') + 1));
        view.setLabel(view.getName());
        // The SQL query above runs against this SampleDB data source.
        view.setDataSourceReference("/datasources/SampleDB");
        view.addResource(topic);
        view.addInputControl(control);
        // The caller gets back the in-memory control, not a copy reread from the repository; the
        // first test passes it next to the reloaded view.
        repository.saveResource(null, view);
        return control;
    }

    @Test
    public void viewControlsGetTheirInformationAndTheirQueryValues() throws Exception {
        ApplicationContext context = AdhocContext.get();
        // Each test saves under its own URI in the same shared context.
        InputControl control = saveOrdersView(context, "/public/adhoc/OrdersView");

        // With an empty parameter map, the information comes from the saved view's topic and
        // controls.
        ReportInputControlsInformation infos = context.getBean("engineService", EngineService.class)
                .getReportInputControlsInformation(new ExecutionContextImpl(), "/public/adhoc/OrdersView", new HashMap());
        ReportInputControlInformation info = infos.getInputControlInformation("minQuantity");
        assertEquals("Least quantity", info.getPromptLabel());
        assertEquals(Integer.class, info.getValueType());
        // The Integer type and the default of 1 come from the topic's minQuantity parameter, while
        // the prompt label comes from the control.
        assertEquals(1, info.getDefaultValue());

        // The view is reloaded so that the logic service works on what the repository actually
        // saved.
        AdhocDataViewImpl view = (AdhocDataViewImpl) context.getBean("concreteRepository", RepositoryService.class)
                .getResource(null, "/public/adhoc/OrdersView");
        Map<String, Object> values = new HashMap<String, Object>();
        // minQuantity 2 is the value to mark as selected.
        values.put("minQuantity", 2);
        // maxQuantity 3 feeds the query's $P{maxQuantity}, so only the distinct quantities up to 3
        // (1, 2 and 3) become options.
        values.put("maxQuantity", 3);
        List<InputControlState> states = context.getBean("adhocInputControlsLogicService", AdhocInputControlsLogicService.class)
                .getValuesForInputControls(view, Collections.singletonList(control), view.getDataSource(), values, null, infos);
        StringBuilder options = new StringBuilder();
        // Each option is written as its value plus "* " when selected or " " otherwise, so options
        // 1, 2 and 3 with 2 selected give "1 2* 3 ".
        for (InputControlOption option : states.get(0).getOptions()) {
            options.append(option.getValue()).append(option.isSelected() ? "* " : " ");
        }
        assertEquals("1 2* 3 ", options.toString());
    }

    @Test
    public void multiSelectFilterOfADomainViewGetsAControlFedByAValueQuery() throws Exception {
        ApplicationContext context = AdhocContext.get();
        // newView from AdhocDataViewServiceTest builds a view over the sample domain, and its
        // state is a unified state.
        AdhocDataViewImpl view = (AdhocDataViewImpl) AdhocDataViewServiceTest.newView(context, "CountryFilterView");
        AdhocUnifiedState state = (AdhocUnifiedState) view.getAdhocState();
        // There is one dynamic sub filter on customers.customer_country. Its expression is parsed
        // by the state's own field manager, so the field names resolve against that state's
        // fields.
        state.setSubFilterList(Collections.singletonList(new SubFilter(SubFilter.Source.DYNAMIC, null, "customers.customer_country",
                state.getFieldManager().getFieldExpressionEvaluator().parseExpression("customers.customer_country in ('Norway', 'UK')"))));
        // The state is written to the view's resources before saveDataView stores the view;
        // afterwards the view's first input control is the one checked below.
        context.getBean("adhocEasyXMLizer", EasyXMLizer.class).saveAdhocStateToResource(view);
        context.getBean("adhocEngineService", AdhocEngineServiceImpl.class).saveDataView(new ExecutionContextImpl(), view);

        // the filter's distinct values (counted in SQL) are few enough for a control fed by a domain query over the countries
        InputControl control = (InputControl) view.getInputControls().get(0).getLocalResource();
        // The control's query is a domain query rather than SQL.
        assertEquals("domain", ((Query) control.getQuery().getLocalResource()).getLanguage());
        List<InputControlState> states = context.getBean("adhocInputControlsLogicService", AdhocInputControlsLogicService.class)
                .getValuesForInputControls(view, Collections.singletonList(control), view.getDataSource(), new HashMap<String, Object>(), null, null);
        // The TreeSet sorts the values and drops repeats, so the assertion does not depend on the
        // order or duplicates of the returned options.
        Set<String> countries = new TreeSet<String>();
        for (InputControlOption option : states.get(0).getOptions()) {
            countries.add(option.getValue());
        }
        // The options include countries outside the filter's own values (Norway and UK), so the
        // query lists the field's distinct values and does not apply the filter.
        assertEquals("[Denmark, France, Germany, Norway, Spain, UK]", countries.toString());
    }

    @Test
    public void domainQueryControlOfAReportNamesTheControlItsFilterTakes() throws Exception {
        ApplicationContext context = AdhocContext.get();
        RepositoryService repository = context.getBean("concreteRepository", RepositoryService.class);
        // The unit's data source is the sample domain, which the two domain queries are written
        // against.
        ReportUnit unit = (ReportUnit) repository.newResource(null, ReportUnit.class);
        unit.setParentFolder("/public");
        unit.setName("CitiesOfACountry");
        unit.setLabel("Cities of a country");
        unit.setDataSourceReference("/domains/SampleDomain");
        // The country control selects customer_country with no filter.
        unit.addInputControl(domainControl(context, "country", "customer_country", null));
        // The city control's filter compares customers.customer_country with country, which is the
        // name of the first control.
        unit.addInputControl(domainControl(context, "customer_city", "customer_city", "customers.customer_country == country"));
        repository.saveResource(null, unit);

        // The unit is read back from the repository before loading, and the loading service
        // returns the controls in the order they were added, country first.
        List<InputControl> controls = context.getBean("adhocViewLoadingService", ReportLoadingService.class)
                .getInputControls(new ExecutionContextImpl(), (ReportUnit) repository.getResource(null, "/public/CitiesOfACountry"));
        // The city's query takes the country control; its own source is a field the query selects. The country
        // control is no field of the domain.
        assertEquals("[customer_city java.lang.String, country null]", sources(controls.get(1)));
        // The country control has a single source, and sources prints "unresolved" for it instead
        // of a type.
        assertEquals("[country unresolved]", sources(controls.get(0)));
    }

    /** A control fed by a domain query over the sample domain that selects the field, with the filter. */
    private static InputControl domainControl(ApplicationContext context, String name, String field, String filter) throws Exception {
        // Only the repository is needed here, to make the blank query and control resources.
        RepositoryService repository = context.getBean("concreteRepository", RepositoryService.class);
        Map<String, Object> values = new HashMap<String, Object>();
        // The domain's data source service fills the map with its report parameters, and the
        // domain schema is read from it under "slSchema".
        context.getBean("engineService", EngineService.class).createDataSourceService(
                (ReportDataSource) repository.getResource(null, "/domains/SampleDomain")).setReportParameterValues(values);
        SchemaImpl schema = (SchemaImpl) values.get("slSchema");
        SemanticLayerFactory factory = context.getBean("semanticLayerFactory", SemanticLayerFactory.class);
        // The domain query selects the one presentation object whose id is the given field, such
        // as customer_country.
        QueryImpl domainQuery = (QueryImpl) factory.newQueryFromPresentationObjects(Arrays.asList(schema.getPresentationObjectById(field)), null);
        // The filter may be null, as it is for the country control.
        domainQuery.setQueryFilterString(filter);
        Query query = (Query) repository.newResource(null, Query.class);
        query.setName(name + "Query");
        query.setLanguage("domain");
        // The domain query is stored as XML in the repository query's SQL text, and the "domain"
        // language above marks how that text is read.
        query.setSql(factory.getXMLFromQuery(domainQuery));
        InputControl control = (InputControl) repository.newResource(null, InputControl.class);
        control.setName(name);
        control.setLabel(name);
        control.setInputControlType((byte) 4);
        control.setQuery(query);
        // The value column is the field id, the column the domain query selects.
        control.setQueryValueColumn(field);
        return control;
    }

    /**
     * Each source descriptor is formatted as "id type", or "id unresolved" when it is not
     * resolved, with entries joined by ", " inside brackets; an empty list gives "[]".
     */
    private static String sources(InputControl control) {
        StringBuilder text = new StringBuilder();
        for (SourceDescriptor source : control.getSources()) {
            // The separator is added only once text is non-empty, so the first entry has none; a
            // resolved descriptor with a null type prints "null", as in "country null".
            text.append(text.length() == 0 ? "" : ", ").append(source.getId()).append(' ').append(source.isResolved() ? source.getType() : "unresolved");
        }
        return "[" + text + "]";
    }
}
