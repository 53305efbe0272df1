/*
 * Serves two web pages for building a semantic-layer schema from a SQL data source. pickDatasource
 * lists the URIs of the engine's "sql" data sources. displaySchema takes the chosen URI from the
 * datasourceURI parameter and asks the data set factory for that source's data sets. It turns them
 * into a schema of item groups and items, which the semantic layer factory serializes to XML for
 * the view. No state is kept between requests, but the engine and both factories must be injected
 * before either action runs.
 */
package com.brirenex.commons.semantic.mvc;

import com.brirenex.commons.adhoc.AdhocEngineService;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DataSetFactory;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.impl.ItemGroupImpl;
import com.brirenex.commons.semantic.impl.ItemImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;

import java.util.ArrayList;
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

public class SemanticLayerController extends MultiActionController {
    public static final String DATASOURCE_URI = "datasourceURI";
    private static final Logger log = Logger.getLogger(SemanticLayerController.class);
	private RepositoryService repository;
	private AdhocEngineService engine;
	@Autowired
	@Qualifier("messageSource")
	private MessageSource messages;

    private DataSetFactory dataSetFactory;
    private SemanticLayerFactory semanticLayerFactory;

    public DataSetFactory getDataSetFactory() { return dataSetFactory; }
    public void setDataSetFactory(DataSetFactory dataSetFactory) { this.dataSetFactory = dataSetFactory; }

    public ModelAndView pickDatasource(HttpServletRequest req, HttpServletResponse res) {
        // Null when the engine reports no SQL data sources; it goes on the request as is, so the
        // view must allow for that.
        List allDataSources = getDatasourceList();
        req.setAttribute("datasources", allDataSources);
        return new ModelAndView("semanticLayer/pickDatasource");
    }

    public ModelAndView displaySchema(HttpServletRequest req, HttpServletResponse res)
        throws Exception {
        String datasourceURI = req.getParameter(DATASOURCE_URI);
        // The repository is reached through the engine with a null execution context, and the
        // resource at the URI must be a report data source or the cast fails.
        ReportDataSource datasource = (ReportDataSource) engine.getRepositoryService().getResource(null, datasourceURI);
        List dataSetList = dataSetFactory.getDataSets(datasource);
        SchemaImpl schema = semanticLayerFactory.newSchema();
        // The data sets become the schema's resources, so each item group below can point to its
        // data set by id.
        schema.setResources(dataSetList);
        Iterator dsi = dataSetList.iterator();
        while (dsi.hasNext()) {
            AbstractSemanticLayerDataSet ds = (AbstractSemanticLayerDataSet) dsi.next();
            // One item group per data set, with id, label and resource id all set to the data set
            // id.
            ItemGroupImpl ig = new ItemGroupImpl();
            ig.setId(ds.getId());
            ig.setLabel(ds.getId());
            ig.setResourceId(ds.getId());
            Iterator fi = ds.getColumnInfoList().iterator();
            while (fi.hasNext()) {
                SemanticLayerField f = (SemanticLayerField) fi.next();
                ItemImpl i = new ItemImpl();
                // The data set prefix keeps equal column names in different data sets distinct:
                // field order_date of data set orders gives id orders_order_date, label Order Date
                // and the field's path as resource id.
                i.setId(ds.getId() + "_" + f.getId());
                i.setLabel(getDisplayName(f.getId()));
                i.setResourceId(f.getPath());
                ig.addItem(i);
            }
            schema.addItemGroup(ig);
        }
        String schemaXml = semanticLayerFactory.getXMLFromSchema(schema);
        req.setAttribute("schemaXML", schemaXml);

        return new ModelAndView("semanticLayer/displaySchema");
    }

    private List getDatasourceList() {
        ResourceLookup[] lookups = engine.getDataSources(null, "sql");
        // Stays null unless at least one lookup exists, so the caller gets null rather than an
        // empty list.
        List allDataSources = null;
        if ((lookups != null) && (lookups.length != 0)) {
            for (int i = 0; i < lookups.length; i++) {
                ResourceLookup dr = lookups[i];
                if (allDataSources == null) allDataSources = new ArrayList();
                allDataSources.add(dr.getURIString());
            }
        }
        return allDataSources;
    }

    /**
     * Turns a column name into a label. Each underscore becomes a space, and the first character
     * and the character after each underscore are upper-cased. For example, "order_date" becomes
     * "Order Date". colName must be non-empty.
     */
    private String getDisplayName(String colName) {
        StringBuffer dispName = new StringBuffer(colName);
        int i = 0;
        // Each pass handles one underscore and the letter after it, then indexOf finds the next
        // underscore, returning -1 once none are left. For order_date, i starts at 0 and O is
        // upper-cased. Then i becomes 5, the underscore turns into a space, and i moves to 6,
        // where d becomes D. The next search returns -1.
        while (i > -1) {
            if (dispName.charAt(i) == '_') {
                dispName.setCharAt(i, ' ');
                i++;
            }
            // The bound check covers a trailing underscore, where i has moved past the last
            // character.
            if (i < dispName.length()) dispName.setCharAt(i, Character.toUpperCase(dispName.charAt(i)));
            i = dispName.indexOf("_");
        }
        return dispName.toString();
    }

    public RepositoryService getRepository() { return repository; }

    public void setRepository(RepositoryService repository) { this.repository = repository; }

    public AdhocEngineService getEngine() { return engine; }

    public void setEngine(AdhocEngineService engine) { this.engine = engine; }

    public MessageSource getMessages() { return messages; }

    public void setMessages(MessageSource messages) { this.messages = messages; }

    public SemanticLayerFactory getSemanticLayerFactory() { return semanticLayerFactory; }

    public void setSemanticLayerFactory(SemanticLayerFactory slFactory) { this.semanticLayerFactory = slFactory; }

}
