package com.brirenex.ji.semantic.action;
import com.brirenex.commons.semantic.BundleKeyGenerator;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.SchemaHolder;
import com.brirenex.commons.semantic.impl.AbstractPresentationObject;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.tree.SLSchemaTreeDataProvider;
import com.brirenex.commons.semantic.validate.DomainDependents;
import com.brirenex.commons.semantic.validate.DomainValidateException;
import com.brirenex.commons.semantic.validate.DomainValidator;
import com.brirenex.commons.semantic.validate.MissingResourceException;
import com.brirenex.commons.semantic.validate.MultiDataIslandGroupException;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.core.util.JSONUtil;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerConstants;
import com.brirenex.ji.semantic.domaindesigner.DomainSchema;
import com.brirenex.ji.semantic.domaindesigner.DomainSchemaBuilder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class DomainDesignerAction extends BaseSemanticLayerAction
        implements BeanFactoryAware, DomainDesignerConstants {

    private TenantService tenantService;
    private DomainValidator domainValidator;
    private MessageSource messages;
    private EngineService adhocEngine;
    private DomainSchema domainSchema;
    private DomainDependents domainDependents;

    /**
     * The starting value comes from the two flags, and either one turns ACL use on.
     */
    private boolean domainDependentsUseACL =
        defaultDomainDependentsUseACL || forceDomainDependentsUseACL;

    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Puts nodes of type "ItemType" before all other node types. Two nodes of the same kind
     * compare as 0, so their order is left to the sort.
     */
    private class NodeSorter implements Comparator<TreeNode> {
        public int compare(TreeNode o1, TreeNode o2 ) {
            boolean isFirstNodeItem = o1.getType().equals("ItemType");
            boolean isSecondNodeItem = o2.getType().equals("ItemType");

            if(isFirstNodeItem && !isSecondNodeItem) {
                return -1;
            } else if(!isFirstNodeItem && isSecondNodeItem) {
                return 1;
            }

            return 0;
        }
    }

    /**
     * Builds the bundle text and stores it in the session as UTF-8 bytes under a fixed file name,
     * where downloadBundleStubs reads it in a later request.
     */
    public Event generateBundleStubs(RequestContext context) throws Exception {
        Map session = context.getExternalContext().getSessionMap().asMap();

        String generateLabelKeyParam = (String) context.getRequestParameters().get("generateLabelKey");
        String generateDescrKeyParam = (String) context.getRequestParameters().get("generateDescrKey");
        DomainDesignerData designerData = getDesignerData(context);
        FileResource defaultBundleFile = (FileResource) context.getFlowScope().get("ddBundle");

        // Only the exact value "true" turns a key kind on. A missing parameter or any other value
        // turns it off.
        boolean generateLabelKey = generateLabelKeyParam != null && generateLabelKeyParam.equals("true");
        boolean generateDescrKey = generateDescrKeyParam != null && generateDescrKeyParam.equals("true");

        BundleKeyGenerator generator = new com.brirenex.commons.semantic.BundleKeyGenerator(designerData.getSelectedView(), true);
        String newBundle = generator.generate(generateLabelKey, generateDescrKey);

        String bundleName = "domaini18n.properties";

        session.put("bundleStubsFileName", bundleName);
        session.put("bundleStubs", newBundle.getBytes("UTF-8"));

        context.getRequestScope().put("ajaxResponseModel","\"success\"");

        return success();
    }

    public Event downloadBundleStubs(RequestContext context) throws Exception {
        Map session = context.getExternalContext().getSessionMap().asMap();

        byte[] bundle = (byte[]) (byte[]) session.get("bundleStubs");
        String bundleName = (String) session.get("bundleStubsFileName");

        // If nothing was generated, the response is an empty attachment rather than an error.
        bundle = bundle == null ? new byte[0] : bundle;
        bundleName = bundleName == null ? "" : bundleName;

        HttpServletResponse response = (HttpServletResponse)context.getExternalContext().getNativeResponse();
        response.setContentType("text/properties;charset=UTF-8");
        response.setHeader("Content-Disposition","attachment; filename="+bundleName);
        response.setHeader("Pragma", "");
        response.setHeader("Cache-Control", "no-store");

        ServletOutputStream stream = response.getOutputStream();
        stream.write(bundle);
        stream.flush();
        stream.close();

        // Marks the response as written so Web Flow does not render a view after the body.
        context.getExternalContext().recordResponseComplete();
        return success();
    }

    public Event changeTableAlias(RequestContext context) throws Exception {
        context.getExternalContext().getSessionMap().asMap();
        DomainDesignerData designerData = getDesignerData(context);

        try {
            String aliasChangesJson =
                (String) context.getRequestParameters().get("aliasChangesMap");

            StringBuffer sb = new StringBuffer();

            // A missing or empty parameter changes nothing, and the response model is an empty
            // string.
            if (aliasChangesJson != null && aliasChangesJson.length() > 0) {
                Map aliasChangesMap = jsonToMap(aliasChangesJson);

                // Calculated field expressions are rewritten first from the same change map, then
                // the table aliases and the selected view.
                Map<String, String> changesExpressions =
                    updateCalcFieldsExpressions(aliasChangesMap, designerData.getSelectedData());

                updateTableAlias(aliasChangesMap, designerData);
                updateSelectedView(aliasChangesMap, designerData.getSelectedView());

                // The reply becomes {changesExpressions:[{...}]} when any expression changed,
                // otherwise "\"success\"".
                if (changesExpressions.size() > 0) {
                    // if expression has changed return JSON
                    sb.append("{changesExpressions:").append(
                        new JSONArray().put(new JSONObject(changesExpressions))).append("}");
                } else {
                    sb.append("\"success\"");
                }
            }

            context.getRequestScope().put("ajaxResponseModel", sb.toString());
        } catch (Exception e) {
            // Any failure reports "\"error\"". Changes applied before the failure stay in the
            // designer data.
            context.getRequestScope().put("ajaxResponseModel", "\"error\"");
        }

        return success();
    }

    public Event validateSchema(RequestContext context) throws Exception {
        Map session = context.getExternalContext().getSessionMap().asMap();

        SchemaHolder schemaHolder = getSchemaHolder(context);
        DomainDesignerData designerData = getDesignerData(context);

        Map dsMap = (Map) session.get("dataSourceMetaDataMap");

        SLDatasourceSessionHolder holder = (SLDatasourceSessionHolder) session.get("sessionHolder");

        String parentFolder = holder.getSlds().getParentFolder();
        // A parent folder of "/" becomes "" so the URI is "/name" and not "//name".
        if ("/".equals(parentFolder)) {
            parentFolder = "";
        }
        String domainUri = parentFolder + "/" + holder.getSlds().getName();

        DomainSchemaBuilder domainSchemaBuilder = domainSchema.getBuilder(schemaHolder, designerData);
        // adhocEngine must be an EngineServiceImpl, or this cast throws ClassCastException.
        SchemaImpl schema = domainSchemaBuilder.createSchema(true, ((EngineServiceImpl)adhocEngine).getDataSourceServiceFactories());

        String message = validate(context, schema, designerData, dsMap, domainUri);

        // Built after validate so the tree shows the invalid objects it has just recorded.
        SLSchemaTreeDataProvider provider = new SLSchemaTreeDataProvider(designerData.getSelectedView(),
                designerData.getInvalidPresentationObjectsMap(), null, new NodeSorter(), SLSchemaTreeDataProvider.Component.DOMAIN_DESIGNER);
        session.put("selectedViewTreeDataProvider", provider);

        context.getRequestScope().put("ajaxResponseModel", message);

        return success();
    }

    /**
     * Runs up to three checks in order: the schema against the domain URI, then the dependents,
     * then the schema against data source metadata. Each later check runs only while the message
     * is still "\"success\"". Returns that string, or a JSON object with errorMessage and, for
     * schema errors, presentationObjectIds.
     */
    private String validate(RequestContext context, SchemaImpl schema, DomainDesignerData designerData, Map mdMap, String domainUri) {
 		Locale locale = LocaleContextHolder.getLocale();
        Map invalidPOIds = new HashMap();
        String message = "\"success\"";
        Map<String, PresentationDataSource> pdsMap = designerData.getSelectedDatasources();

        // Maps each design-time data source key to the metadata held under the data source's own
        // id. An id absent from mdMap gives a null value.
        Map<String, MetaData> metaDataValidationMap = new HashMap<String, MetaData>();
        for (Map.Entry ds : pdsMap.entrySet()) {
            String designId = (String) ds.getKey();
            PresentationDataSource pds = (PresentationDataSource) ds.getValue();

            MetaData metaData = (MetaData) mdMap.get(pds.getId());
            metaDataValidationMap.put(designId, metaData);
        }

        try {
            domainValidator.validate(schema, domainUri);

        } catch (DomainValidateException dve) {
            Map poMap = getTreeAsMap(designerData.getSelectedView());
            invalidPOIds = getInvalidPresentationObjectsIds(dve, null, poMap);
            markParentsAsInvalid(invalidPOIds, poMap);
            
            Map<String, Object> response = new HashMap<String, Object>();
            response.put("errorMessage", escapeLineSeparator(dve.getMessage(), "<br>"));
            response.put("presentationObjectIds", invalidPOIds);
            
            message = JSONUtil.toJSON(response);
        }
        
        //Check if dependencies are valid 
        
        User currentUser = getSecurityContextProvider().getContextUser();
        String tenantId = currentUser.getTenantId();
        String username = currentUser.getUsername();
        Authentication currentAuth  = SecurityContextHolder.getContext().getAuthentication();
        String prefix="";
        DomainValidateException domainValidationException = null;

        try {            
        	// This assigns the instance field, so the value stays true for later calls on this
        	// action instance.
        	if (isSuperUser(currentUser)) {
        		domainDependentsUseACL = true;
        	}
        	if (!domainDependentsUseACL) {
        		// ACL authentication not needed
        		// only setting the user as super&admin for the purpose of validation 
        		authenticateUser(generateSuperUser(currentUser));
        		Tenant tenant = tenantService.getTenant(
                        JasperServerUtil.getExecutionContext(context),
                        tenantId != null ? tenantId : "organizations");
        		prefix = tenant.getTenantFolderUri();
        		// The root tenant folder "/" becomes "" so the joined URI does not begin with
        		// "//".
        		if ("/".equals(prefix)) prefix = ""; // root tenant
        	} else {
        		log.warn("Enforcing domain dependent ACL");
            }
            // Paths under /public/ are left as they are. Any other path gets the tenant folder in
            // front, for example "/organizations/t1" + "/d/x" gives "/organizations/t1/d/x". When
            // ACL is used the prefix is "" and the URI does not change.
            if (!domainUri.startsWith("/public/")) {
            	// uses absolute path when trying to validate the SLDS
            	domainUri = prefix + domainUri;
            }
        	// Dependents are checked only when the schema passed and the flow is in "editMode".
        	if ("\"success\"".equals(message) && context.getFlowScope().get("designerMode") != null && context.getFlowScope().get("designerMode").equals("editMode")) {
        		// validate dependencies only if the schema itself is valid
        		domainValidator.validateDependencies(schema, domainUri);
        	}
        }
        catch (DomainValidateException dve) {
        	domainValidationException = dve;
        }
        finally {
        	if (! domainDependentsUseACL) {
        		// restore the original authentication 
        		try {
            		SecurityContextHolder.getContext().setAuthentication(currentAuth);   
        		} catch (Exception e) {
        			log.error("DomainDesignerAction validate could not reset to User=" + username + "|" + tenantId + " e=" + e.getMessage());
        		}
        	}
        } 

        if (domainValidationException != null) {
            Map<String, Object> response = new HashMap<String, Object>();
            String noAccessToResource = messages.getMessage("DOMAIN_DEPENDENCY_NO_ACCES_TO_RESOURCE", null, locale);
            boolean hasResourcesWithNoAccess = false;
            StringBuilder stringBuilder = new StringBuilder();
            String justTheMessage = domainValidationException.getMessage();
            String messageKey;
            if (domainDependents.isBlocking()) {
            	messageKey = "DOMAIN_DEPENDENCY_PREVENTS_ACTION";
            } else {
            	messageKey = "DOMAIN_DEPENDENCY_DISASTER_WARNING";
            }
            DomainValidateException dveNew = new DomainValidateException(messages.getMessage(messageKey, null, locale));
            // The series is listed entry by entry only when the message starts with the localized
            // header for the blocking or warning key. Otherwise the whole message is shown as one
            // line.
            if (justTheMessage.startsWith(dveNew.getMessage())) {
                stringBuilder.append(dveNew.getMessage());
                stringBuilder.append("<br/>");
                List<DomainValidateException> inDe = domainValidationException.getExceptionSeries();
                for (DomainValidateException de : inDe) {
                    String m = de.getMessage();
                    boolean notPublic = m.indexOf("[/public/") < 0;
                    // Messages that refer to /public/, or any message when no tenant prefix is
                    // set, are appended unchanged and get no trailing break.
                    if (notPublic && !"".equals(prefix)) {
                    	if (isSuperUser(currentUser)) {
                    		// need to check ACL
                    		// extract the path and use it for the ACL check
                    		int lookForTenant = m.indexOf(prefix);
                    		boolean canAccess = false;
                    		if (lookForTenant >= 0) {
                    			// Takes the text between the prefix and the next ']'. For example,
                    			// with prefix "/organizations/t1", "...[/organizations/t1/r/a]"
                    			// gives "/r/a".
                    			String path = m.substring(lookForTenant + prefix.length(), m.length());
                    			int idx = path.indexOf(']');
                    			path = path.substring(0,idx);
                    			canAccess = domainDependents.isACLAccessible(path,currentUser);
                    			if (canAccess) {
                    				m = m.replaceFirst(prefix, "");
                    				m = m + "<br/>";
                    			}
                    		}
                    		// Entries that cannot be resolved or accessed are left out. A single
                    		// no-access note is appended after the list.
                    		if (lookForTenant < 0 || !canAccess) {
                    			hasResourcesWithNoAccess = true;
                    			m = "";
                    		}
                    	} else {
                    		m = m + "<br/>";
                    	}
                    }
                    stringBuilder.append(m);
                }
                if (hasResourcesWithNoAccess) {
                	stringBuilder.append(noAccessToResource);
                	stringBuilder.append("<br/>");
                }
            } else {
                stringBuilder.append(justTheMessage);
                stringBuilder.append("<br/>");
            }
            response.put("errorMessage", escapeLineSeparator(stringBuilder.toString(),"<br/>"));
            message = JSONUtil.toJSON(response);
        }
                
        // Metadata validation runs only when the earlier stages passed.
        if ("\"success\"".equals(message)) {
        	try {
        		domainValidator.validate(schema, metaDataValidationMap);	

        	} catch (DomainValidateException dve) {

        		Map poMap = getTreeAsMap(designerData.getSelectedView());
            	invalidPOIds = getInvalidPresentationObjectsIds(dve, null, poMap);
        		markParentsAsInvalid(invalidPOIds, poMap);
            
            	Map<String, Object> response = new HashMap<String, Object>();
            	response.put("errorMessage", escapeLineSeparator(dve.getMessage(), "<br>"));
            	response.put("presentationObjectIds", invalidPOIds);
            
            	message = JSONUtil.toJSON(response);
        	}
            // Replaces the stored invalid map. An empty map clears earlier marks, and the tree
            // provider built after this call reads the new map.
            designerData.setInvalidPresentationObjectsMap(invalidPOIds);
        }
        
        return message;
    }

    /** recursive method to gather all invalid presentation object ids, based on messages
     */
    private Map getInvalidPresentationObjectsIds(DomainValidateException dve, Map presentationObjects, Map poMap) {
        Map map = new HashMap();

        if (presentationObjects != null)
            map.putAll(presentationObjects);

        List<DomainValidateException> exceptionSeriesList = dve.getExceptionSeries();

        for (DomainValidateException exception : exceptionSeriesList) {
            String id = null;
            String message = "";

            if (exception instanceof MissingResourceException) {
                MissingResourceException resourceException = (MissingResourceException)exception;
                id = resourceException.getMissingObjectId();
                message = resourceException.getMessage();
            } else if (exception instanceof MultiDataIslandGroupException) {
                MultiDataIslandGroupException islandGroupException = (MultiDataIslandGroupException)exception;
                id = islandGroupException.getGroupId();
                message = islandGroupException.getMessage();
            }

            // extract last part of presentationObjectId, in case it is 'table.field'
            if (id != null) {
                // Keeps the part after the last dot, or the whole id when it has no dot. For
                // example "orders.amount" matches ".amount" and the replaceFirst drops the dot to
                // give "amount", while "amount" stays "amount". An id ending in a dot does not
                // match and is stored unchanged.
                Matcher m = Pattern.compile("(\\.([^\\.]+)$)|(^([^\\.]+)$)").matcher(id);
                if (m.find()) {
                    id = m.group(0);
                    id = id.replaceFirst("\\.", ""); 
                }
                map.put(id, message);
            }

            // Recurses into nested series, passing the map built so far. A repeated id keeps the
            // message of the last exception seen.
            if (exception.getExceptionSeries() != null && !exception.getExceptionSeries().isEmpty())
                map.putAll(getInvalidPresentationObjectsIds(exception, map, poMap));
        }

        return map;
    }

    /**
     * Marks all parent groups of invalid items. Should be applied
     * to the result of getInvalidPresentationObjectsIds().
     */
    private void markParentsAsInvalid(Map invalidMap, Map poMap) {
        // check Group structure for ancestors of invalid items
        // and add their ids to invalidMap
        Iterator ii;
        // Ancestors go into a separate map and are merged after the loop, because adding to
        // invalidMap while iterating its key set would throw ConcurrentModificationException.
        Map invalidGroups = new HashMap();
        ii = invalidMap.keySet().iterator();
        while(ii.hasNext()) {
            String id = (String)ii.next();
            // Ids missing from poMap have no parent to walk. Groups already in invalidMap keep
            // their own message, and added ancestors get an empty message.
            PresentationObject parent = (PresentationObject)poMap.get(id);
            while(parent != null) {
                if (!invalidMap.containsKey(parent.getId())) {
                    invalidGroups.put(parent.getId(), "");
                }
                parent = parent.getParentGroup();
            }
        }
        invalidMap.putAll(invalidGroups);
    }

    /**
     * Utility method that returns the tree as a Map, which keys
     * are Item|Group ids and values are their objects.
     */
    private Map getTreeAsMap(List tree) {
        Map items = new LinkedHashMap();
        if (tree != null && !tree.isEmpty()) {
            Iterator i = tree.iterator();
            while(i.hasNext()) {
                AbstractPresentationObject item = (AbstractPresentationObject)i.next();
                // A group is put before its children, depth first, and LinkedHashMap keeps that
                // order. A duplicate id deeper in the tree replaces the earlier entry.
                items.put(item.getId(), item);
                if(item instanceof ItemGroup){
                	ItemGroup g = (ItemGroup) item;
                	items.putAll(getTreeAsMap(g.getChildren()));
                }
            }
            return items;
        } else {
            return items;
        }
    }


    private Map getItemsAsMap(List tree) {
        Map items = new LinkedHashMap();
        if (tree != null && !tree.isEmpty()) {
            Iterator i = tree.iterator();
            while(i.hasNext()) {
                AbstractPresentationObject item = (AbstractPresentationObject)i.next();
                if(item instanceof ItemGroup){
                    ItemGroup g = (ItemGroup) item;
                    items.putAll(getTreeAsMap(g.getChildren()));
                }else{
                	items.put(item.getId(), item);
                }
              }
            return items;
        } else {
            return items;
        }
    }

    public Event prepareSchema(RequestContext context) throws Exception {
        context.getExternalContext().getSessionMap().asMap();

        SchemaHolder schemaHolder = getSchemaHolder(context);
        DomainDesignerData designerData = getDesignerData(context);

        DomainSchemaBuilder domainSchemaBuilder = domainSchema.getBuilder(schemaHolder, designerData);
        // The XML is kept in flow scope under "ddSchema" for later steps of the flow.
        String schemaXml = domainSchemaBuilder.createSchemaXml(((EngineServiceImpl)adhocEngine).getDataSourceServiceFactories());
        context.getFlowScope().put("ddSchema", schemaXml);

        return success();
    }

    public Event prepareDatasources(RequestContext context) throws Exception {
        List datasources = new ArrayList();
        DomainDesignerData designerData = getDesignerData(context);

        // The data sources are copied in the iteration order of the selected data source map.
        Iterator iterator = designerData.getSelectedDatasources().values().iterator();
        PresentationDataSource ds;
        while (iterator.hasNext()) {
            ds = (PresentationDataSource) iterator.next();
            datasources.add(ds);
        }

        context.getFlowScope().put("ddDatasources", datasources);

        return success();
    }
}
