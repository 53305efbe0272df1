/*
 * Drives the steps that start the ad hoc designer from a semantic layer. pickSemanticLayer lists
 * the factory's semantic layer URIs. displayItemGroups loads the chosen layer into the topic
 * metadata kept in the session under adhocData and shows its schema. launchAdHoc builds a query
 * and field list from one item group of that schema and hands a copy of the metadata to the
 * designer flow. launchAdHoc reads the data source service that displayItemGroups initialized, so
 * the two must run in that order within one session.
 */
package com.brirenex.commons.semantic.mvc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.JdbcDataSetFactory;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class SemanticLayerQueryController extends MultiActionController {
    public static final String SL_URI = "slURI";
    public static final String SELECTED_GROUP = "selectedGroup";
    private static final Logger log = Logger.getLogger(SemanticLayerQueryController.class);
	private RepositoryService repository;
	private AdhocEngineServiceImpl engine;
	@Autowired
	@Qualifier("messageSource")
	private MessageSource messages;

    private JdbcDataSetFactory dataSetFactory;
    private SemanticLayerFactory semanticLayerFactory;

    public JdbcDataSetFactory getDataSetFactory() { return dataSetFactory; }
    public void setDataSetFactory(JdbcDataSetFactory dataSetFactory) { this.dataSetFactory = dataSetFactory; }

    public ModelAndView pickSemanticLayer(HttpServletRequest req, HttpServletResponse res) {
        List allSLs = semanticLayerFactory.getSemanticLayerURIList();
        req.setAttribute("datasources", allSLs);
        return new ModelAndView("semanticLayer/pickSL");
    }

    public ModelAndView displayItemGroups(HttpServletRequest req, HttpServletResponse res)
        throws Exception {
        // The topic metadata is created once per session and reused, so each new layer choice
        // re-initializes the same object.
        AdhocTopicMetadata data = (AdhocTopicMetadata) req.getSession().getAttribute("adhocData");
        if (data == null) {
            data = engine.getAdhocMetadataFactory().getTopicMetadata();
            req.getSession().setAttribute("adhocData", data);
        }
        String datasourceURI = req.getParameter(SL_URI);
        // Binds the metadata to the semantic layer at slURI; its data source service is then cast
        // to a semantic layer service to reach the schema the view shows.
        data.initDatasource(engine, datasourceURI);
        SemanticLayerDataSourceService sldss = (SemanticLayerDataSourceService) data.getDataSourceService();
        SchemaImpl schema = (SchemaImpl) sldss.getSchema();
        req.setAttribute("schema", schema);

        return new ModelAndView("semanticLayer/displayItemGroups");
    }

    public ModelAndView launchAdHoc(HttpServletRequest req, HttpServletResponse res)
        throws Exception {
        // Same lazy per-session creation as displayItemGroups; a freshly created object here has
        // no semantic layer data source initialized yet.
        AdhocTopicMetadata data = (AdhocTopicMetadata) req.getSession().getAttribute("adhocData");
        if (data == null) {
            data = engine.getAdhocMetadataFactory().getTopicMetadata();
            req.getSession().setAttribute("adhocData", data);
        }
        String groupId = req.getParameter(SELECTED_GROUP);
        SemanticLayerDataSourceService sldss = (SemanticLayerDataSourceService) data.getDataSourceService();
        SchemaImpl schema = (SchemaImpl) sldss.getSchema();
        // The group is found among the schema's presentation objects by the id in the
        // selectedGroup parameter; its resource id names the data set it draws from.
        ItemGroup group = (ItemGroup) schema.getPresentationObjectsHolder().getPresentationObjectById(groupId);
        // Marks the query as a semantic-layer query, matching the query text set below.
        data.setQueryLanguage("sl");
        ResourceObject dataset = schema.getResourceObjectsHolder().getResourceObjectById(group.getResourceId());
        // A group whose resource id matches no resource object stops the launch with an exception
        // naming both ids.
        if (dataset == null) {
            throw new Exception("dataset not found for resource id " + group.getResourceId()
                + " referenced by group " + group.getId());
        }
        // The "sl" query is read as a domain query (query XML) over the group's items, as the domain strategy and the
        // report query executer read it.
        data.setQueryText(semanticLayerFactory.getXMLFromQuery(
                semanticLayerFactory.newQueryFromPresentationObjects(group.getItems(), null)));
        // Clears fields an earlier launch left in the shared metadata, then adds one field per
        // item in group order.
        data.clearFieldList();
        Iterator ii = group.getItems().iterator();
        while (ii.hasNext()) {
            Item i = (Item) ii.next();
            // Each item's resource id is the path of its field in the schema; the field is named by the item's id (the
            // presentation id a domain strategy maps to its resource), and the item label becomes its display name.
            Field f = (Field) schema.getResourceObjectsHolder().getResourceObjectById(i.getResourceId());
            AdhocField ahf = new AdhocField(i.getId(), f.getType());
            ahf.setDisplay(i.getLabel());
            data.addField(ahf);
        }

        // reportType is optional; without it the metadata keeps the report type it already had.
        String reportType = req.getParameter("reportType");
        if (reportType != null) {
            data.setAdhocReportType(reportType);
        }
        // Drops any report held from an earlier launch, so the designer starts from the new query
        // and fields.
        data.setReport(null);
        // The designer's flow takes the data under the client key it is started with: a copy, so a later launch
        // that reuses the session's metadata leaves this designer's fields as they are.
        long clientKey = SessionAttributeManager.getInstance().createClientKey();
        SessionAttributeManager.getInstance().setSessionAttribute("adhocData", data.clone(), clientKey, req);
        // The client key in the redirect lets the flow find the copy stored above.
        return new ModelAndView("redirect:/flow.html?_flowId=adhocFlow&adhocLauncher=true&clientKey=" + clientKey);
    }

    public RepositoryService getRepository() { return repository; }

    public void setRepository(RepositoryService repository) { this.repository = repository; }

    public AdhocEngineServiceImpl getEngine() { return engine; }

    public void setEngine(AdhocEngineServiceImpl engine) { this.engine = engine; }

    public MessageSource getMessages() { return messages; }

    public void setMessages(MessageSource messages) { this.messages = messages; }

    public SemanticLayerFactory getSemanticLayerFactory() { return semanticLayerFactory; }

    public void setSemanticLayerFactory(SemanticLayerFactory slFactory) { this.semanticLayerFactory = slFactory; }

}
