package com.brirenex.ji.semantic.action;
import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.SchemaHolder;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.DataSetFactory;
import com.brirenex.commons.semantic.metaapi.MetaDataFactoryFactory;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.rule.JSONToRuleConverter;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.commons.semantic.rule.RuleType;
import com.brirenex.commons.semantic.tree.JdbcMetaEntityFilter;
import com.brirenex.commons.semantic.tree.MetaDataTreeDataProvider;
import com.brirenex.commons.semantic.tree.MetaEntityFilter;
import com.brirenex.commons.semantic.validate.DomainValidator;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerConstants;
import com.brirenex.ji.semantic.domaindesigner.DomainSchema;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.util.DefaultFormatFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Action class for http requests on the Domain Designer pages.
 */
public class DomainDesignerAction extends BaseSemanticLayerAction implements BeanFactoryAware, DomainDesignerConstants {
	private RepositoryService repository;
	private MetaDataFactoryFactory metaDataFactoryFactory;
	private DataSetFactory dataSetFactory;
	private SemanticLayerFactory semanticLayerFactory;
	private DomainValidator domainValidator;
	private ConfigurationObject slConfig;
	private MessageSource messages;
	private DomainSchema domainSchema;
	private ObjectTypeMapper objectTypeMapper;
	protected final Log log = LogFactory.getLog(getClass());
	/**
	 * Returns null when no view is selected. Otherwise it collects the ids of the joined meta
	 * items that the view's non-group objects point at. When a view object's resource id has two
	 * or three parts, the joined data must not be null.
	 */
	private MetaEntityFilter createJoinMetaEntityFilter(
			DomainDesignerData designerData) {
		MetaEntityFilter filter = null;
		if (designerData.getSelectedView() != null){
			List<String> usedMetaEntityIdList = new ArrayList<String>();
			Map view = getTreeAsMap(designerData.getSelectedView());
			Map joinedData = null;
			if(designerData.getJoinedData() != null)
				joinedData = designerData.getJoinedData().getEntityMap();
			/*
			 * Only the first datasource is considered: level ids in the joined data
			 * are looked up with its alias as the prefix.
			 */
			Map dsMap = designerData.getSelectedDatasources(); 
			// The datasource map's key order decides which alias counts as first. With no
			// datasources, the prefix "[missingDS]" is used, so only the unprefixed two-part
			// fallback can still match.
			String[] dsAlias = new String[ dsMap.size() ];
			int i=0;
			for ( Object o : dsMap.keySet() ) {
				String id = (String)o;
				PresentationDataSource ds = (PresentationDataSource)dsMap.get(id);
				dsAlias[i++] = ds.getId();
			}
			String dsAlias0 = dsAlias.length>0?dsAlias[0]:"[missingDS]";
			
			for ( Object o : view.keySet() ) {
				String id = (String)o;
				PresentationObject po = (PresentationObject)view.get(id);
				if (po instanceof ItemGroup) continue;
				String resourceId = po.getResourceId();
				MetaEntity entity=null;
				// The dot is escaped because split takes a regular expression and a bare dot would
				// match every character.
				String[] names = resourceId.split("\\.");
				if (names.length == 3) {
					StringBuffer levelId = new StringBuffer()
							.append(dsAlias0).append('.')
							.append(names[1]);
					// For a three-part resource id such as "a.b.c" with first alias "ds", the
					// level is "ds.b" and the item is "ds.b.c". The first part is never read.
					MetaLevel level = (MetaLevel)joinedData.get(levelId.toString());
					String itemId = levelId.append('.').append(names[2]).toString();
					entity = getMetaItem(level, itemId);
				}
				else if (names.length == 2) {
					StringBuffer levelId = new StringBuffer()
							.append(dsAlias0).append('.')
							.append(names[0]);
					// For a two-part id "b.c", the level "ds.b" is tried first. If it is missing,
					// the unprefixed level "b" is used and the item id becomes "b.c". Ids with any
					// other number of parts match nothing.
					MetaLevel level = (MetaLevel) joinedData.get(levelId.toString());
					if(level==null){
						level = (MetaLevel) joinedData.get(names[0]);
						levelId = new StringBuffer(names[0]);
					}
					String itemId = levelId.append('.').append(names[1]).toString();
					entity = getMetaItem(level, itemId);
				}
				if (entity!=null){
					usedMetaEntityIdList.add(entity.getId());
				}
			}
			filter = new MetaEntityFilter(usedMetaEntityIdList);
		}
		return filter;
	}

	
	/**
	 * Returns null for null metadata. Entities without an "originalId" property are skipped, so an
	 * empty entity map yields a filter over an empty list.
	 */
	private MetaEntityFilter createTableMetaEntityFilter(
			MetaDataImpl selectedRealMetaData) {
		MetaEntityFilter filter = null;
		if (selectedRealMetaData != null){
			List<String> usedMetaEntityIdList = new ArrayList<String>();
			if (selectedRealMetaData.getEntityMap() != null)
			{
				Map<String, MetaEntity> entityMap = selectedRealMetaData.getEntityMap();
				if (entityMap != null && entityMap.keySet() != null){
					for (String id : entityMap.keySet()) 
					{
						MetaEntity entity = entityMap.get(id);
						String originalId = (String) entity.getProperties().get("originalId");
						if (originalId != null){
							usedMetaEntityIdList.add(originalId);
						}
					}
				}
					
			}
			filter = new JdbcMetaEntityFilter(usedMetaEntityIdList);
		}
		return filter;
	}
	
	private MetaItem getMetaItem(MetaLevel level, String itemId) {		
		if (level == null) return null;
		// Linear scan that returns the first item with an exactly equal id, or null.
		for (Iterator iterator = level.getItems().iterator(); iterator.hasNext(); ) {
			MetaItem item = (MetaItem) iterator.next();
			if(item.getId().equals(itemId))
				return item;
		}
		return null;
	}

	private void setJoinTreeModel(RequestContext context, DomainDesignerData designerData){	
		MetaDataTreeDataProvider treeDataProvider = new MetaDataTreeDataProvider(designerData.getJoinedData(), null);
		// Serializes the joined tree from the root "/" into flow scope as a JSON string.
		String joinTreeModel = treeDataProvider.getNode(null, "/", Integer.MAX_VALUE-2).toJSONString();		
		context.getFlowScope().put("joinTreeModel", joinTreeModel);
	}
	
	private void setMetaDataTreeFilter(RequestContext context, MetaDataImpl selectedRealMetaData){
		// The "choiceTreeDataProvider" entry must already be in the session, or this fails. Null
		// metadata clears the filter.
		MetaDataTreeDataProvider treeDataProvider = (MetaDataTreeDataProvider)getSession(context).get("choiceTreeDataProvider");
		treeDataProvider.setFilter(createTableMetaEntityFilter(selectedRealMetaData));
	}
	
	/**
	 * Only "\n" is replaced; "\r" is kept. Null passes through unchanged. The replacement is a
	 * regex replacement string, so "$" and "\" in escapeSymbol have special meaning.
	 */
	private String escapeLineSeparator(String s, String escapeSymbol){
		if(s!=null)
			s = s.replaceAll("\n", (escapeSymbol==null?"<br>":escapeSymbol));
		return s;
	}
	
    private Map getSession(RequestContext context) {
		return (Map)context.getExternalContext().getSessionMap().asMap();
	}    
    
	private SchemaHolder getSchemaHolder(RequestContext context){
		Map session = (Map)context.getExternalContext().getSessionMap().asMap();
		// The schema holder and designer data live in the session under fixed keys, so every flow
		// in the session sees the same objects.
		return (SchemaHolder)session.get("ddSchemaHolder");
	}
	
	private void setSchemaHolder(RequestContext context, SchemaHolder schemaHolder){
		Map session = (Map)context.getExternalContext().getSessionMap().asMap();
		session.put("ddSchemaHolder", schemaHolder);		
	}

	private DomainDesignerData getDesignerData(RequestContext context) {
		Map session = (Map)context.getExternalContext().getSessionMap().asMap();
		return (DomainDesignerData)session.get("designerData");
	}
	
	private void setDesignerData(RequestContext context, DomainDesignerData designerData) {
		Map session = (Map)context.getExternalContext().getSessionMap().asMap();
		session.put("designerData",designerData);		
	}
	
    public RepositoryService getRepository() {
		return repository;
	}
	public void setRepository(RepositoryService repository) {
		this.repository = repository;
	}
	public MetaDataFactoryFactory getMetaDataFactoryFactory() {
		return metaDataFactoryFactory;
	}
	public void setMetaDataFactoryFactory(
			MetaDataFactoryFactory metaDataFactoryFactory) {
		this.metaDataFactoryFactory = metaDataFactoryFactory;
	}
	public DataSetFactory getDataSetFactory() {
		return dataSetFactory;
	}
	public void setDataSetFactory(DataSetFactory dataSetFactory) {
		this.dataSetFactory = dataSetFactory;
	}

	public SemanticLayerFactory getSemanticLayerFactory() {
		return semanticLayerFactory;
	}
	public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
		this.semanticLayerFactory = semanticLayerFactory;
	}
	/**
	 * @param slConfig the slConfig to set
	 */
	public void setSlConfig(ConfigurationObject slConfig) {
		this.slConfig = slConfig;
	}
	public DomainValidator getDomainValidator() {
		return domainValidator;
	}
	public void setDomainValidator(DomainValidator domainValidator) {
		this.domainValidator = domainValidator;
	}
	/**
	 * @return the messages
	 */
	public MessageSource getMessages() {
		return messages;
	}
	/**
	 * @param messages the messages to set
	 */
	public void setMessages(MessageSource messages) {
		this.messages = messages;
	}
	/**
	 * @param domainSchema the domainSchema to set
	 */
	public void setDomainSchema(DomainSchema domainSchema) {
		this.domainSchema = domainSchema;
	}
	
    private class NodeSorter implements Comparator<TreeNode>{
        /**
         * Item nodes sort before all others. Two nodes of the same kind compare as equal, so a
         * stable sort keeps their order. A null type throws.
         */
        public int compare(TreeNode o1, TreeNode o2) {
            boolean isFirstNodeItem = o1.getType().equals("ItemType");
            boolean isSecondNodeItem = o2.getType().equals("ItemType");
        	if (isFirstNodeItem && !isSecondNodeItem) return -1;
        	if (!isFirstNodeItem && isSecondNodeItem) return 1;
        	return 0;
         }                 
      }   
	
    public static String join(Collection<String> s, String delimiter) {
        // An empty collection gives "". For example, ["a","b"] with "," gives "a,b", with no
        // leading delimiter.
        if (s.isEmpty()) return "";
        Iterator<String> iter = s.iterator();
        StringBuffer buffer = new StringBuffer(iter.next());
        while (iter.hasNext())
            buffer.append(delimiter).append(iter.next());
        return buffer.toString();
    }
    
	/**
	 * Requires designer data in the session. The rule type array is emitted in a fixed order:
	 * string, boolean, date, time, field, number.
	 */
	public Event prepareFilters(RequestContext context) throws Exception {
		Map session = (Map)context.getExternalContext().getSessionMap().asMap();
		DomainDesignerData designerData = getDesignerData(context);
		session.put("slRulesProvider", designerData.getRules());
		StringBuffer rulesTypes = new StringBuffer();
		rulesTypes.append('[');
		rulesTypes.append(RuleType.toJSON("string")).append(',');
		rulesTypes.append(RuleType.toJSON("boolean")).append(',');
		rulesTypes.append(RuleType.toJSON("date")).append(',');
		rulesTypes.append(RuleType.toJSON("time")).append(',');
		rulesTypes.append(RuleType.toJSON("field")).append(',');
		rulesTypes.append(RuleType.toJSON("number"));
		rulesTypes.append(']');
		context.getFlowScope().put("slRulesTypes", rulesTypes.toString());
		context.getFlowScope().put("slRulesDateValues",
				JSONUtil.generateDateValue(slConfig.getDateFormat()));	
	    // Localized month and weekday names
		DateFormatSymbols symbols = new DateFormatSymbols(LocaleContextHolder.getLocale());
		context.getFlowScope().put("dateMonths", symbols.getMonths());
		context.getFlowScope().put("dateShortMonths", symbols.getShortMonths());
		context.getFlowScope().put("dateWeekdays", symbols.getWeekdays());
		context.getFlowScope().put("dateSnortWeekdays", symbols.getShortWeekdays());
		// Format strings are escaped because the page embeds them in JavaScript string literals.
		context.getFlowScope().put("dateFormat", StringEscapeUtils.escapeJavaScript(slConfig.getDateFormat()));
		context.getFlowScope().put("dateTimeFormat",
				StringEscapeUtils.escapeJavaScript(slConfig.getDateTimeFormat()));
		context.getFlowScope().put("timeFormat",
				StringEscapeUtils.escapeJavaScript(slConfig.getTimeFormat()));
		context.getFlowScope().put("calendarDateFormat",
				StringEscapeUtils.escapeJavaScript(slConfig.getCalendarDateFormat()));
		context.getFlowScope().put("calendarDateTimeSeparator",
				StringEscapeUtils.escapeJavaScript(slConfig.getCalendarDateSeparator()));
		context.getFlowScope().put("calendarDateTimeFormat",
				StringEscapeUtils.escapeJavaScript(slConfig.getCalendarDateTimeFormat()));
		context.getFlowScope().put("calendarTimeFormat",
				StringEscapeUtils.escapeJavaScript(slConfig.getCalendarTimeFormat()));
		context.getFlowScope().put("validationDatePatten", slConfig.getValidationDatePattern());
		context.getFlowScope().put("validationDateTimePatten", slConfig.getValidationDateTimePattern());
		context.getFlowScope().put("timeOffset", 
				JasperServerUtil.getTimezone(context).getRawOffset());
		DecimalFormatSymbols dfss = new DecimalFormatSymbols(LocaleContextHolder.getLocale());
		String decSep = Character.toString(dfss.getDecimalSeparator());
		// The separators go into the session rather than flow scope, so they outlive this flow.
		session.put("decimalSeparatorForUserLocale", decSep);
		String grSep = Character.toString(dfss.getGroupingSeparator());
		session.put("groupingSeparatorForUserLocale", grSep);
		
		context.getFlowScope().put("slObjectTypeMap", JSONUtil.mapToJson(objectTypeMapper.getObjectTypeMap()));
		// A new provider replaces any earlier one on each call.
		session.put("filtersJoinTreeDataProvider", new MetaDataTreeDataProvider(designerData.getJoinedData(), null, null, null));
		return success();		
	}
	
	public Event processFilters(RequestContext context) throws Exception {
		if (isHandlingException(context))
			return error();	
		Map session = (Map)context.getExternalContext().getSessionMap().asMap();
		String rulesJSON = (String)context.getRequestParameters().get("slRules");
		DomainDesignerData designerData = getDesignerData(context);
		// This is final so the anonymous type resolver can read it. The joined data must already
		// exist.
		final Map entityMap = designerData.getJoinedData().getEntityMap();
		// Pending changes are applied before the rules are parsed. A missing or empty "slRules"
		// parameter keeps the previous rules.
		processUnsavedChanges(context);
		if ((rulesJSON != null) && (rulesJSON.length() > 0)) 
		{
			if(log.isDebugEnabled())
				log.debug(rulesJSON);
			
			List<PresentationRule> rules = null;
			JSONToRuleConverter toRuleConverter = 
			    new JSONToRuleConverter(JasperServerUtil.getExecutionContext(context), slConfig.getDateFormat(),
				  slConfig.getDateTimeFormat(), slConfig.getTimeFormat(),
				  new JSONToRuleConverter.FieldTypeResolver() {
                    // Returns null when the field id is not in the joined data or has no
                    // "JavaType" property.
                    public String getJavaType(String fieldId) {
                	  MetaEntity entity = (MetaEntity)entityMap.get(fieldId);
                	  String javaType = null;
                	  if(entity != null && entity.getProperties() != null)
                		  javaType = (String)entity.getProperties().get("JavaType");
                	  return javaType;
                    }
  
			      });
			rules = toRuleConverter.convertJsonToRule(rulesJSON);
			designerData.setRules(rules);
			session.put("slRulesProvider", rules);
		}
		return success();
	}

	/**
	 * Returns, for each display type, the map of its masks to example values
	 * formatted with them.
	 * 
	 * @param loc
	 * @param tz
	 * @return
	 */
	public Map getMaskMap(Locale loc, TimeZone tz) {
		Map maskMap = new HashMap();
		
		Map timeMasks = getMasksAndExamples(TypeUtil.TIME_TYPE_DISPLAY, loc, tz);
		Map dateMasks = getMasksAndExamples(TypeUtil.DATE_TYPE_DISPLAY, loc, tz);
		Map timestampMasks = getMasksAndExamples(TypeUtil.TIMESTAMP_TYPE_DISPLAY, loc, tz);
		Map intMasks = getMasksAndExamples(TypeUtil.INTEGER_TYPE_DISPLAY, loc, tz);
		Map decMasks = getMasksAndExamples(TypeUtil.DECIMAL_TYPE_DISPLAY, loc, tz);
		
		maskMap.put(TypeUtil.TIME_TYPE_DISPLAY, timeMasks);
		maskMap.put(TypeUtil.DATE_TYPE_DISPLAY, dateMasks);
		maskMap.put(TypeUtil.TIMESTAMP_TYPE_DISPLAY, timestampMasks);
		maskMap.put(TypeUtil.INTEGER_TYPE_DISPLAY, intMasks);
		maskMap.put(TypeUtil.DECIMAL_TYPE_DISPLAY, decMasks);
		
		
		return maskMap;
	}
	
	/**
	 * @param type: See {@link TypeUtil}
	 * @return Map: mask => example value formatted with that mask, in catalog order
	 */
	public Map getMasksAndExamples(String type, Locale loc, TimeZone tz) {
		// Insertion order follows the catalog numbering. getDefaultMask relies on this order to
		// take mask 0 as the default.
		Map ret = new LinkedHashMap();
		
		// All examples share one instant, so the time, date and timestamp samples show the same
		// moment.
		Date now = new Date();
		Time time = new Time(now.getTime());
		Timestamp timestamp = new Timestamp(now.getTime());
		Double dub = new Double(1234.56);
		// If the catalog entry is missing or is not a parsable number, the 1234.56 fallback stays
		// in place.
		try {
			dub = new Double(messages.getMessage("ADH_101_EXAMPLE_NUMBER",null, loc));
		} catch(Exception e) {
			// maybe the catalog entry is missing
		}
		
		try {
			
			// Masks are read as consecutive numbered catalog keys starting at 0. The first missing
			// number ends the list, so a gap hides every later mask. A mask whose text is
			// literally "nomessage" also ends it.
			for(int n = 0; true; n++) {
				String msgName = "ADH_100_MASK_" + type + "_" + n;
				String mask = messages.getMessage(msgName, null, "nomessage", loc);
				
				//maybe that's all we got for this type?
				if(mask.equals("nomessage")) break; 

				if(type.equals(TypeUtil.TIME_TYPE_DISPLAY)) {
					String example = formatValue(time, mask, "java.sql.Time", loc, tz, true);
					ret.put(mask,example);
				} else if (type.equals(TypeUtil.DATE_TYPE_DISPLAY)) {
					String example = formatValue(now, mask, "java.util.Date", loc, tz, true);
					ret.put(mask,example);
				} else if (type.equals(TypeUtil.TIMESTAMP_TYPE_DISPLAY)) {
					String example = formatValue(timestamp, mask, "java.sql.Timestamp", loc, tz, true);
					ret.put(mask,example);
				} else if (type.equals(TypeUtil.DECIMAL_TYPE_DISPLAY)) {
					String example = formatValue(dub, mask, "java.lang.Double", loc, tz, true);
					ret.put(mask,example);
				} else if (type.equals(TypeUtil.INTEGER_TYPE_DISPLAY)) {
					// The integer masks are also shown against the decimal sample value.
					String example = formatValue(dub, mask, "java.lang.Integer", loc, tz, true);
					ret.put(mask,example);
				} 
				
			}
		} catch(Exception e) {
			
			// Any failure, including a mask the format factory rejects, is wrapped here. One bad
			// catalog mask fails the whole type.
			throw new IllegalArgumentException("Unexpected exception formatting examples", e);
		}
		
		return ret;
	}
	
	/**
	 * This just returns the first mask listed in the message catalog
	 * for the super type of the given type.
	 * 
	 * @param type
	 * @param loc
	 * @param tz
	 * @return
	 */
	public String getDefaultMask(String type, Locale loc, TimeZone tz) {
		
		// Every call rebuilds all five mask maps and formats their examples. It returns null when
		// the super type has no map or its map is empty.
		Map subMap = (Map) getMaskMap(loc, tz).get(TypeUtil.getSuperType(type));
		if(subMap != null && subMap.keySet().iterator().hasNext()) 
			return (String) subMap.keySet().iterator().next();
		
		return null;
	}
	
	
	/**
	 * Formats the value with the mask, or with the default mask of the type
	 * if the mask is null. Strings and Booleans are returned as they are;
	 * null values give an empty string.
	 * 
	 * @param value
	 * @param mask
	 * @param type
	 * @param locale
	 * @param tz
	 * @param useNBSPs 
	 * @return
	 */
	public String formatValue(Object value, String mask, String type, Locale locale, TimeZone tz, boolean useNBSPs) {
		// The default mask is looked up before the value is checked. A null mask therefore costs a
		// full catalog scan even for null, String or Boolean values. There is no endless
		// recursion: getMasksAndExamples always passes a non-null catalog mask back in.
		String formattedValue = "";
		if(mask == null) 
			mask = getDefaultMask(type, locale, tz);
		
		// Strings and Booleans are returned unformatted whatever the mask or type. A value of any
		// other class with an unknown type gives "".
		if(value instanceof String || value instanceof Boolean) {
			return value.toString();
		}
		
		if (value == null) 
			return formattedValue;
		
		
		if (TypeUtil.isDateType(type) || 
		TypeUtil.isTimeType(type) ||
		TypeUtil.isTimestampType(type)) {
			DateFormat fmt= DefaultFormatFactory.createFormatFactory(null)
				.createDateFormat(mask, locale, tz);
			formattedValue  = fmt.format(value);
			// Only date and time results get non-breaking spaces. Number results are returned with
			// plain spaces.
			if(useNBSPs) formattedValue  = formattedValue .replace(" ", "&nbsp;");
		} else if (TypeUtil.isIntegerType(type) || TypeUtil.isDecimalType(type)) {
			//numbers:
			Number number = (Number) value;
			NumberFormat fmt= DefaultFormatFactory.createFormatFactory(null).createNumberFormat(mask, locale);
			// Integer and decimal values are both formatted through their double value.
			formattedValue  = fmt.format(number.doubleValue());
		} //else some other kind of object: return ""
		
		return formattedValue;
	}

}
