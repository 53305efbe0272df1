/*
 * Acts as a JasperReports query executer whose query text is an XML semantic-layer query. The
 * constructor records an audit event for the dataset. createDatasource resolves locale and time
 * zone, falling back to the request context, and builds topic metadata and a unified state from
 * the engine. It then obtains the domain strategy, parses the XML, and fills the state with groups
 * first and then the remaining measures. Finally it applies the groups to the strategy's working
 * dataset, sets the sort, and wraps the result as a JRDataSource. cancelQuery and close both close
 * the data source services of dsContext when it is non-null.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.datarator.jr.DataratorJRDataSource;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.Query;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.context.impl.DummyAuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.query.JRAbstractQueryExecuter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * QueryExecuter that runs off an intermediate State which is used to compute
 * a Datarator containing all the data needed for generating a JRDataset and
 * subsequent JRDataSource for this query.
 */
public class StrategyAwareDomainQueryExecuter extends JRAbstractQueryExecuter {

	private static final Log log = LogFactory.getLog(StrategyAwareDomainQueryExecuter.class);
	
    private DataSourceResolver dsContext;
    private CommonDomainDataStrategy strategy;
    private Map parameters;

    /**
     * Static and therefore shared by every executer; the setter replaces it for all executers
     * created afterwards. It starts as a dummy context.
     */
    private static AuditContext auditContext = new DummyAuditContext();
    public static void setAuditContext(AuditContext auditContext) {
        StrategyAwareDomainQueryExecuter.auditContext = auditContext;
    }

    /**
     * Records the domain query text and the user-supplied report parameters under the "runReport"
     * and "adHocEditing" event types.
     */
    private void audit(final JRDataset dataset, final Map params) {
        auditContext.doInAuditContext(new String[] {"runReport","adHocEditing"}, new AuditContext.AuditContextCallbackWithEvent() {
           public void execute(AuditEvent auditEvent) {
               // A "skipAudit" parameter whose value is Boolean true stops any property being
               // added; its value must be a Boolean or null.
               if (params.containsKey("skipAudit")) {
                   Object p = ((JRValueParameter) params.get("skipAudit")).getValue();
                   if (p!=null && ((Boolean)p).booleanValue() == true) return;
               }
               auditContext.addPropertyToAuditEvent("domainQuery", dataset.getQuery().getText(), auditEvent);
               for (Object paramEntry : params.entrySet()) {
                   Map.Entry entry = (Map.Entry) paramEntry;
                   // Only entries with a non-null key and a parameter that is not system-defined
                   // are recorded, and the whole map entry is passed as the property value.
                   if (entry.getKey() != null &&
                           !((JRValueParameter) entry.getValue()).isSystemDefined()) {
                       auditContext.addPropertyToAuditEvent("reportParam", paramEntry, auditEvent);
                   }
               }
           }
       });
    }

    public StrategyAwareDomainQueryExecuter(JRDataset dataset, Map parameters) throws JRException {
        super(dataset,parameters);
        // The audit reads the constructor arguments directly, so it does not depend on the
        // parameters field assigned after it.
        audit(dataset,parameters);
        this.parameters = parameters;
    }

    /**
     * Returning null means no parameter text is substituted into the query.
     */
    protected String getParameterReplacement(String parameterName) {
        return null;
    }

    @Override
    public boolean cancelQuery() throws JRException {
        if (dsContext!=null) {
            dsContext.closeDataSourceServices();
        }
        // Cancellation only closes services and always reports false.
        return false;
    }

    public void close() {
        if (dsContext!=null) {
            dsContext.closeDataSourceServices();
        } 
    }

    public JRDataSource createDatasource() throws JRException {
        try {
            // A missing or empty locale falls back to the locale held for the current request by
            // Spring's LocaleContextHolder.
            Locale locale = (Locale)getParameterValue(JRParameter.REPORT_LOCALE, true);
            if (locale == null) {
                //derive from request again
                locale=LocaleContextHolder.getLocale();
            }
            TimeZone timeZone = (TimeZone)getParameterValue(JRParameter.REPORT_TIME_ZONE, true);
            if (timeZone == null) {
                timeZone = TimeZoneContextHolder.getTimeZone();
            }
            AdhocEngineServiceImpl engine = AdhocEngineServiceImpl.getInstance();
            AdhocTopicMetadata data = engine.getAdhocMetadataFactory().getTopicMetadata(engine, dataset, locale, timeZone);
            AdhocUnifiedState state = engine.createUnifiedState();
            // Row limits are lifted so the report receives every row.
            state.setIgnoreMaxRows(true);
            state.setFieldManager(data);
            // The engine must return a CommonDomainDataStrategy here, because the semantic layer
            // factory, schema and working dataset all come from it.
            strategy = (CommonDomainDataStrategy)engine.getUnwrappedDataStrategy(data,state,parameters);
            JRQuery q = dataset.getQuery();
            //query is in XML
            Query query = strategy.getSemanticLayerFactory().getQueryFromXML(q.getText(), strategy.getSchema());
            //set the query groups
            List<GroupDefinition> groupList = query.getGroupList();
            // The grouped column names are collected here so that the measure loop below skips
            // them.
            Set<String> groupFields = new HashSet<String>();
            if (groupList!=null) {
              for (GroupDefinition g : groupList) {
                  groupFields.add(g.getColumnName());
                  state.insertGroup(g.getColumnName(), -1);
              }
            }
            //add the measures in order
            List<Item> queryFieldList = query.getPresentationObjects();
            // Example: with groups [region] and presentation items [region, sales, label], where
            // label has no matching topic field, only sales is inserted as a measure.
            for (Item item : queryFieldList) {
                if (!groupFields.contains(item.getFullId())) {
                    if (data.findField(item.getFullId())!=null) {  //itemList may contain non-AdhocField items (e.g. aggregation of number field as string)
                        state.insertMeasureAsLast(item.getFullId());
                    }
                }
            }
            WorkingDataSet wds = strategy.getWorkingDataSet();
            // Groups are applied only after the state holds all groups and measures, so the
            // working dataset reflects the complete layout.
            strategy.applyAllGroups(wds, false);

            List sortList = query.getSortList();
            if (sortList!=null) {
              // The sort list is set only when the query defines one.
              wds.setSortList(sortList);
            }

            return new DataratorJRDataSource(wds);
        } catch (Exception e) {
            // Any failure during setup is rethrown as a JRException with the original exception as
            // its cause.
            throw new JRException(e);
        }
    }
}
