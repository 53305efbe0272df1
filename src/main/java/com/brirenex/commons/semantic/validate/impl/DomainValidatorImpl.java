/*
 * Validates a semantic-layer domain: its schema XML, its optional security XML, the structure of
 * its presentation and resource trees, its filters and joins, and the tables, fields and queries
 * in the live databases. The entry method validate(SemanticLayerDataSource) reads both XML files
 * from the repository and checks their format. It then builds Schema and SecurityDefinition
 * objects and passes them to the security checks, to buildMetaData plus the database checks, and
 * to the complex-join checks. Separate public methods run the structural schema checks and the
 * dependency check for an edited domain. Most checks add DomainValidateException objects to a
 * shared error list instead of throwing, so one run reports as many problems as it can, wrapped in
 * one localized exception at the end.
 */
package com.brirenex.commons.semantic.validate.impl;

import com.brirenex.commons.adhoc.AdhocEngineService;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.Join;
import com.brirenex.commons.datarator.TableRef;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.AbstractOperator;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.StringMatchOperator;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.FieldResource;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemAccessGrant;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.ItemGroupAccessGrant;
import com.brirenex.commons.semantic.ItemGroupAccessGrantList;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.PresentationObjects;
import com.brirenex.commons.semantic.ResourceAccessGrant;
import com.brirenex.commons.semantic.ResourceAccessGrantList;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SecurityDefinition;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DataSetReference;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.dsimpl.JoinedDataSetReference;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataFactory;
import com.brirenex.commons.semantic.metaapi.MetaDataFactoryFactory;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaLazyLevel;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.BaseJdbcMetaDataFactoryImpl;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.JdbcMetaDataImpl;
import com.brirenex.commons.semantic.validate.DomainDependents;
import com.brirenex.commons.semantic.validate.DomainValidateException;
import com.brirenex.commons.semantic.validate.DomainValidator;
import com.brirenex.commons.semantic.validate.DomainXMLValidator;
import com.brirenex.commons.semantic.validate.FilterParsingException;
import com.brirenex.commons.semantic.validate.ImproperJoinOrder;
import com.brirenex.commons.semantic.validate.JdbcQueryException;
import com.brirenex.commons.semantic.validate.MissingDBSchema;
import com.brirenex.commons.semantic.validate.MissingDatabaseEntity;
import com.brirenex.commons.semantic.validate.MissingFieldException;
import com.brirenex.commons.semantic.validate.MissingResourceException;
import com.brirenex.commons.semantic.validate.MissingSecuredObject;
import com.brirenex.commons.semantic.validate.MultiDataIslandGroupException;
import com.brirenex.commons.semantic.validate.UniqueIdContraintViolationException;
import com.brirenex.commons.semantic.validate.UnsupportedJoinType;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceNotFoundException;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.VirtualReportDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public class DomainValidatorImpl implements DomainValidator {

	protected final Log log = LogFactory.getLog(getClass());
	/**
	 * Resolves each error key, such as INVALID_SCHEMA or PO_ID_NOT_UNIQUE, in the locale that
	 * LocaleContextHolder gives for the current request; the setter below can also assign it
	 * directly.
	 */
	protected @Autowired @Qualifier("messageSource") MessageSource messages;
	/**
	 * Checks the raw schema and security XML before parsing; a format error in the schema aborts
	 * the whole run, while one in the security file is only collected.
	 */
	protected DomainXMLValidator domainXMLValidator;
	/**
	 * Supplies the repository, the config flag that skips database checks, and the parsers that
	 * turn schema XML, security XML or a repository URI into objects.
	 */
	protected SemanticLayerFactory semanticLayerFactory;
	/**
	 * Resolves a MetaDataFactory for each DataSource class and loads table and column MetaData;
	 * buildMetaData and the query check in validateResource both depend on it.
	 */
	protected MetaDataFactoryFactory metaDataFactoryFactory;
	protected AdhocEngineService adhocEngineService;
	/**
	 * Compares a new schema with the stored one and checks the dependents of changed fields; its
	 * isBlocking flag chooses the top message in validateDependencies.
	 */
	protected DomainDependents domainDependents;
	
	/**
	 * A simple map to translate jsreport join type constants to the corresponding SQL text.
	 */
	public static Map<String,String> joinTypeMap = new HashMap<String,String>();
	
	static {
		// The only key present; validateResource looks it up to name the unsupported join in its
		// error, so another join type needs its own entry before it can be reported the same way.
		joinTypeMap.put("fullOuter","FULL OUTER");
	}
	
	
	public void validate(SemanticLayerDataSource semanticLayerDataSource) throws DomainValidateException {
		// One locale is read here and reused for every message built during this run.
		Locale locale = LocaleContextHolder.getLocale();

		// Check for schema and security file, make sure they are valid.
		ResourceReference rSchema = semanticLayerDataSource.getSchema();
		ResourceReference rSecFile = semanticLayerDataSource.getSecurityFile();
		RepositoryService repositoryService = semanticLayerFactory.getRepository();
		String schemaXML = null;
		try {
			// Schema bytes come from one of three places: a local FileResource with inline data, a
			// local FileResource whose data sits at its own repository URI, or a reference to
			// another repository resource; each is decoded as UTF-8.
			if (rSchema.isLocal()) {
				// Schema resource file resource.  get the schema from data member.
				FileResource schemaFileResource = (FileResource) rSchema.getLocalResource();
				if (schemaFileResource.getData() != null) {
					// data inline
					schemaXML = new String(schemaFileResource.getData(), "UTF-8");
				} else {
					// otherwise data is from another repository resource object.
					FileResourceData frdSchema = (FileResourceData) repositoryService.getResourceData(ExecutionContextImpl.getRuntimeExecutionContext(), schemaFileResource.getURIString());
					schemaXML = new String(frdSchema.getData(), "UTF-8");
				}
			} else {
				FileResourceData frdSchema = (FileResourceData) repositoryService.getResourceData(ExecutionContextImpl.getRuntimeExecutionContext(), rSchema.getReferenceURI());
				schemaXML = new String(frdSchema.getData(), "UTF-8");
			}
		} catch (Exception e) {
			// Any failure to read or decode is reported under the generic INVALID_SCHEMA key and
			// stops validation, since none of the later checks can run without the schema.
			throw new DomainValidateException(messages.getMessage("INVALID_SCHEMA", null, locale)); 
		}
		String secFileXML = null;
		// The security file is optional; when it is absent, secFileXML stays null and the security
		// stage below is skipped.
		if (rSecFile != null) {
			try {
				if (rSecFile.isLocal()) {
					// Security resource file resource.  get the security file from data member.
					FileResource secFileResource = (FileResource) rSecFile.getLocalResource();
					if (secFileResource.getData() != null) {
						// data inline
						secFileXML = new String(secFileResource.getData(), "UTF-8");
					} else {
						// otherwise data is from another repository resource object.
						FileResourceData frdSecFile = (FileResourceData) repositoryService.getResourceData(null, secFileResource.getURIString());
						secFileXML = new String(frdSecFile.getData(), "UTF-8");
					}
				} else {
					FileResourceData frdSecFile = (FileResourceData) repositoryService.getResourceData(null, rSecFile.getReferenceURI());
					secFileXML = new String(frdSecFile.getData(), "UTF-8");
				}
			} catch (Exception e) {
				// A read failure for the security file uses the same INVALID_SCHEMA key and aborts
				// at once, unlike security content errors later, which are only collected.
				throw new DomainValidateException(messages.getMessage("INVALID_SCHEMA", null, locale)); 
			}
		}

		// Errors from the security, database and join stages collect here so that all stages run
		// before one combined exception is thrown.
		List<DomainValidateException> errorList = new ArrayList<DomainValidateException>();
		Schema schema = null;
  		// Format errors must surface before parsing; a DomainValidateException from either call is
  		// rethrown as is, and any other exception is logged and rewrapped with its message, so a
  		// broken schema stops the run before any collected checks.
  		try {
			// Validate/throw new DomainValidateException for schema validation errors.
  			domainXMLValidator.validateSchema(schemaXML);
			// GET Schema 
			schema = semanticLayerFactory.getSchemaFromXML(schemaXML);
		} catch (DomainValidateException dve) {
			// re-throw the DomainValidateException for schema format issues.
			throw(dve);
		} catch (Exception ex) {
			log.error("Error getting Domain Schema : " + rSchema.getReferenceURI(), ex);
			throw new DomainValidateException(ex.getMessage());
		}

		// have now validated the schema format is good, and we have a schema object built.
		// safe to continue with rest of the validation.

		// Validate security file separately, so we can continue with schema validation
		// even if there are security file issues.
		if ((schema != null) && (secFileXML != null)){
			// The format check comes first, then the parsed definition goes to validate(Schema,
			// SecurityDefinition); either kind of failure is recorded and the database stage still
			// runs.
			try {
				domainXMLValidator.validateSecurityFile(secFileXML);
				validate(schema, semanticLayerFactory.getSecurityDefinitionFromXML(secFileXML));
			} catch (DomainValidateException dve) {
				errorList.add(dve);
			} catch (Exception ex) {
				log.error("Error getting Security File : " + rSecFile.getReferenceURI(), ex);
				errorList.add(new DomainValidateException(ex.getMessage()));
			}
		}
		
		// If the domain datasource validation is enabled, check the actual
		// database/table/field info from the data source.
		if (!this.getSemanticLayerFactory().getConfig().isSkipDomainDatabaseValidation()) {
			Map<String, Set<String>> allSchemas = null;
			// Maps each datasource id to the DB schema prefixes used by its qualified table names;
			// buildMetaData loads metadata per prefix.
			allSchemas = findSchemas(schema);
			Map datasources = semanticLayerDataSource.getDataSources();
			if(allSchemas != null){
				// Stays true only when no top-level resource is a JdbcTableDataSet; in the
				// DB_SCHEMAS case this lets buildMetaData skip loading full table metadata for a
				// domain made only of queries.
				boolean noJdbcTables = true;
				// get list of all top-level resources in the schema
				List<ResourceObject> resources = schema.getResourceObjectsHolder().getResources();
				List<JdbcBaseDataSet> jdbcBaseDataSetList = new ArrayList<JdbcBaseDataSet>();
				for (ResourceObject res : resources) {
					if (res instanceof JdbcTableDataSet) {
						// the schema contains real tables, so table metadata is needed
						noJdbcTables = false;
					}
					// Tables and queries that are JdbcBaseDataSets both go to
					// validateComplexJoins, which needs every id that a tableRef or join may name
					// as an alias.
					if (res instanceof JdbcBaseDataSet) {
						jdbcBaseDataSetList.add((JdbcBaseDataSet)res);
					}
				}
				try {
					// Metadata building and the table, field and query checks share one try, so a
					// failure while loading metadata skips those checks but not the complex-join
					// checks below.
					Map<String, MetaData> dsMap = buildMetaData(allSchemas, datasources, noJdbcTables);
					validate(schema, dsMap);
				} catch(DomainValidateException dve) {
					errorList.add(dve); // do not throw it, to continue further validation
				} catch(Exception ex) {
					log.error("Domain database validation failed : ", ex);
					errorList.add(new DomainValidateException(ex.getMessage()));
				}
				try {
					validateComplexJoins(errorList, jdbcBaseDataSetList);
				} catch(DomainValidateException dve) {
					// validateComplexJoins records its details in errorList before throwing a
					// summary, so only the summary message is added here and the details come
					// before it in the list.
					errorList.add(new DomainValidateException(dve.getMessage())); // do not throw it, to continue further validation
				} catch(Exception ex) {
					log.error("Domain database validation failed : ", ex);
					errorList.add(new DomainValidateException(ex.getMessage()));
				}
			}
		}
		// The data source is named by its label when it has no name, otherwise by its URI string,
		// and the exception carries every collected error.
		if(!errorList.isEmpty()) {
			throw new DomainValidateException( 
					messages.getMessage("INVALID_DOMAIN_DATASOURCE", 
							new Object[]{semanticLayerDataSource.getName() == null ? 
											semanticLayerDataSource.getLabel() : 
											semanticLayerDataSource.getURIString()}, locale), errorList);
		}
	}
	

	public void validate(Schema schema, String domainUri) throws DomainValidateException {
		Locale locale = LocaleContextHolder.getLocale();
		// Runs structural checks on a parsed schema without database access: presentation-layer
		// checks first, then resource-layer checks, each group wrapped under its own message
		// inside this INVALID_SCHEMA exception, which is thrown only when some group has errors.
		DomainValidateException ex = new DomainValidateException(messages.getMessage("INVALID_SCHEMA", null, locale), new ArrayList<DomainValidateException>());
		List<DomainValidateException> errorList = new ArrayList<DomainValidateException>();
		validatePOIdUniqueness(schema.getPresentationObjectsHolder(), errorList);
		List rootGroups = schema.getPresentationObjectsHolder().getItemGroups();
		List rootItems = schema.getPresentationObjectsHolder().getItems();
		ResourceObject resourceObject = schema.getResourceObjectsHolder();
		// Root-level items and groups may come from different data islands, because this top-level
		// set is filled but never size-checked; only groups are tested for mixing islands in
		// validateGroups.
		Set<String> allDataIslands = new HashSet<String>();
		validateGroups(rootGroups, resourceObject, errorList, allDataIslands);
		validateItems(rootItems, resourceObject, errorList, allDataIslands);
		if(!errorList.isEmpty()) {
			ex.getExceptionSeries().add(new DomainValidateException(messages.getMessage("INVALID_PRESENTATION_LAYER", null, locale), errorList));
		}
		errorList.clear();
		ResourceObject root = schema.getResourceObjectsHolder();
		// Only direct children of the resource root are checked for duplicate ids; a fresh set is
		// passed, so presentation ids and resource ids never clash with each other.
		validateResIdUniquness(root, new LinkedHashSet<String>(),errorList);
		validateResourceIntegrity(root, errorList);
		validateFilters(root, errorList);
		if(!errorList.isEmpty()) {
			ex.getExceptionSeries().add(new DomainValidateException(messages.getMessage("INVALID_RESOURCE_LAYER", null, locale), errorList));
		}

		if(!ex.getExceptionSeries().isEmpty()) {
			throw ex;
		}
	}

	/**
	 * Guards an edit of an existing domain: it loads the stored schema at domainUri, diffs it with
	 * the new one and lets domainDependents report anything that relies on the changed fields. A
	 * domain with no stored schema passes without checks.
	 */
	public void validateDependencies(Schema schema, String domainUri) throws DomainValidateException {
		Locale locale = LocaleContextHolder.getLocale();
		List<DomainValidateException> errorList = new ArrayList<DomainValidateException>();
		// The top message depends on whether dependency problems block the action or only warn;
		// the nested list starts empty.
		String s = messages.getMessage(domainDependents.isBlocking() ? "DOMAIN_DEPENDENCY_PREVENTS_ACTION" : "DOMAIN_DEPENDENCY_DISASTER_WARNING", null, locale);
		DomainValidateException ex = new DomainValidateException(s, errorList);
		Schema existingSchema = null;
		try {
			try {
				// A failed lookup is logged as a warning and leaves existingSchema null, which
				// skips the diff below, so creating a new domain is not treated as an error.
				existingSchema = semanticLayerFactory.getSchemaByURI(domainUri);
			} catch (Exception e) {
				// this is just checking for an existing Domain when validating
				// if the domain exists or not, do not throw an exception to the UI
				// for this.  This will be a WARN message in the logs, and control
				// will fall out of the subsequent if() condition as an empty existingSchema.
				log.warn("Existing " + domainUri + " not found, assume it is being created now.");
			}
		} catch (JSResourceNotFoundException e) {
			// domain not found, this is OK as we are creating a NEW domain.  We just
			// don't need to do any of the below logic that is for editing/overwriting an existing domain.
		} catch(Exception e) {
			log.error("DomainValidator " + domainUri + " ", e);
			ex.getExceptionSeries().add(new DomainValidateException(e.getMessage()));
		}
		if( (ex.getExceptionSeries().isEmpty()) && (null != existingSchema) ) {
			try {
				// domainDiff yields the changed fields grouped under string keys;
				// checkDependencies looks for dependents of domainUri that use them and reports by
				// throwing.
				Map<String, List<Field>> changes = domainDependents.domainDiff(schema, existingSchema);
				domainDependents.checkDependencies(changes, domainUri);
			} catch (DomainValidateException dve) {
				List<DomainValidateException> dependencyErrorList = dve.getExceptionSeries();
				// When no earlier error is recorded, the dependency exception replaces the
				// prepared one, its message included; otherwise it is appended together with its
				// nested errors, which flattens them into one list.
				if (ex.getExceptionSeries().isEmpty()){
					ex = dve;
				} else if (dependencyErrorList.isEmpty()){
					ex.getExceptionSeries().add(dve);
				} else {
					ex.getExceptionSeries().add(dve);
					for (DomainValidateException de : dependencyErrorList){
						ex.getExceptionSeries().add(de);
					}
				}				
			} catch(Exception e) {
				// Any other failure becomes a plain error carrying only its message.
				ex.getExceptionSeries().add(new DomainValidateException(e.getMessage()));
			}
		}

		if(!ex.getExceptionSeries().isEmpty()) {
			throw ex;
		}
	}
	
	
	/**
	 * For each top-level AbstractSemanticLayerDataSet, parses its filter and checks that every
	 * field it names is in the data set's field list. An unparseable filter yields one
	 * INVALID_FILTER error. A parseable filter with unknown fields yields one INVALID_FILTER error
	 * followed by one missing-field error per faulty condition. The given list is filled and
	 * returned.
	 */
	protected List<DomainValidateException> validateFilters(ResourceObject resourceRoot, List<DomainValidateException> errorList) {
		Locale locale = LocaleContextHolder.getLocale();
		List resources = resourceRoot.getResources();
		if (resources != null ) {
			Iterator iter = resources.iterator();
			while(iter.hasNext()) {
				// get top level root
				ResourceObject dataSet = (ResourceObject)iter.next();
				if (dataSet instanceof  AbstractSemanticLayerDataSet) {
					AbstractSemanticLayerDataSet aDataSet = (AbstractSemanticLayerDataSet) dataSet;
					String dataSetId = aDataSet.getId();
					try {
						// A null result means the data set has no filter and there is nothing to
						// check.
						Expression filter = aDataSet.getFilter(null);
						if(null != filter) {
							List<DomainValidateException> exceptions = validateFilterFields(filter, aDataSet.getFieldList());
							if(!exceptions.isEmpty()) {
								errorList.add(invalidFilter(locale, dataSetId, aDataSet.getFilterString()));
								for(DomainValidateException ex : exceptions) {
									errorList.add(ex);
								}
									
							}
						}
					} catch(Exception e) {
						// Parse failures arrive wrapped; when the cause is a
						// FilterParsingException, its own filter string is reported, which may
						// differ from the data set's stored string.
						Throwable t = e.getCause();
						if (t instanceof FilterParsingException) {
							FilterParsingException parsinException = (FilterParsingException) t;
							String filterString = parsinException.getFilterString();
							errorList.add(invalidFilter(locale, dataSetId, filterString));
						} else {
							errorList.add(invalidFilter(locale, dataSetId, aDataSet.getFilterString()));
						}
					}
				}
			}
		}
		return errorList;
		
	}

	/**
	 * Checks one level of a filter: a LogicalOperator contributes its direct operands, and any
	 * other expression is checked alone. Comparison and string-match conditions have every
	 * ResourceVariable operand checked, while In has only its first operand checked, as the tested
	 * field. Operands that are themselves logical operators match neither branch and are not
	 * examined. Example: a = 1 AND b LIKE 'x', where only a is a column, gives one error for b
	 * LIKE 'x' naming b.
	 */
	protected List<DomainValidateException> validateFilterFields(Expression filter, List<ColumnInfo> fieldList) {
		
		List<DomainValidateException> errorList = new ArrayList<DomainValidateException>();
		Locale locale = LocaleContextHolder.getLocale();
		List operatorList = new ArrayList();
		if(filter != null){
			if(filter instanceof LogicalOperator){
				LogicalOperator lo = (LogicalOperator)filter;
				operatorList = lo.getOperands();
			}	
			else{
				operatorList.add(filter);
			}
		}
		for (int i = 0; i < operatorList.size(); i++) {
			Operator operator = (Operator) operatorList.get(i);
			List<String> missingFieldIdList = new ArrayList<String>();
			if(operator instanceof ComparisonOperator || operator instanceof StringMatchOperator){
				// check every operand that is a field reference
				AbstractOperator abstractOperator = (AbstractOperator)operator;
				List operands = abstractOperator.getOperands();
				for (int j = 0; j < operands.size(); j++) {
					Expression operand = (Expression)operands.get(j);
					if(operand instanceof ResourceVariable) {
						boolean isFieldExist = checkResourceVariable((ResourceVariable)operand, fieldList);
						if(!isFieldExist) {
							missingFieldIdList.add(operand.toString());
						}
					}
				}
			}else if(operator instanceof  In){
				// field is first operand
				In inOperator = (In)operator;
				List operands = inOperator.getOperands();
				Expression operand = (Expression)operands.get(0);
				boolean isFieldExist = checkResourceVariable((ResourceVariable)operand, fieldList);
				if(!isFieldExist) {
					missingFieldIdList.add(operand.toString());
				}
			}
			if(!missingFieldIdList.isEmpty()) {
				errorList.add(missingField(locale, missingFieldIdList, operator.toString()));		
			}
			
		}
		return errorList;
		
	}
	
	
	
	

	/**
	 * An exact, case-sensitive match of a column name against the variable's full name; an empty
	 * field list always gives false.
	 */
	protected boolean checkResourceVariable(ResourceVariable rv, List<ColumnInfo> fieldList) {
		
		for(ColumnInfo column : fieldList) {
			if (column.getName().equals(rv.getFullName())) {
				return true;
			}

		}
		return false;
	}
	
	
	/*
	 * Validating unique ids in Schema  
	 */
	
	protected List<DomainValidateException> validatePOIdUniqueness(PresentationObjects pos, List<DomainValidateException> errorList) {
		// One set spans the whole presentation tree, so an id must be unique across all nesting
		// levels, not just among siblings.
		if(pos != null) {
			Set<String> poids = new LinkedHashSet<String>();
			addPOIds(pos.getItems(), pos.getItemGroups(), poids, errorList);
		}
		return errorList;
	}
	
	/**
	 * Walks depth first: at each level items are recorded before groups, and each group's id is
	 * recorded before its children. The first holder of an id keeps it and every later repeat adds
	 * one error, so an id used three times yields two errors. Example: root items a and b plus a
	 * group a holding an item b give errors for a and b. Returns the set of all ids seen.
	 */
	protected Set<String> addPOIds(List items, List itemGroups, Set<String> poids, List<DomainValidateException> errorList) {
		Locale locale = LocaleContextHolder.getLocale();
		if(items != null) {
			Iterator iter = items.iterator();
			while(iter.hasNext()) {
				Item i = (Item)iter.next();
				String id = i.getId();
				if(poids.contains(id)) {
					errorList.add(new UniqueIdContraintViolationException(messages.getMessage("PO_ID_NOT_UNIQUE",
								new Object[]{id}, locale), id));
				} else {
					poids.add(id);
				}
			}
		}
		if(itemGroups != null) {
			Iterator iter = itemGroups.iterator();
			while(iter.hasNext()) {
				ItemGroup g = (ItemGroup)iter.next();
				String id = g.getId();
				if(poids.contains(id)) {
					errorList.add(new UniqueIdContraintViolationException(messages.getMessage("PO_ID_NOT_UNIQUE",
				new Object[]{id}, locale), id));
				} else {
					poids.add(id);
				}
				addPOIds(g.getItems(), g.getItemGroups(), poids, errorList);
			}
		}
		return poids;
	}

	
	/*
	 * Validating groups of Schema
	 */
	
	protected List<DomainValidateException> validateGroups(List itemGroups, ResourceObject resourceObject,
			List<DomainValidateException> errorList, Set<String> dataIslands ) {
		Locale locale = LocaleContextHolder.getLocale();
		if(itemGroups != null) {
			Iterator iter = itemGroups.iterator();
			while(iter.hasNext()) {
				ItemGroup g = (ItemGroup)iter.next();
				// Each group gets its own island set, filled from its own resource, its nested
				// groups and its items; more than one island means the group mixes data islands.
				// The set is then merged into the caller's set, so a group whose two subgroups
				// each use a different single island is flagged, and so is every enclosing group.
				Set<String> myDataIslands = new HashSet<String>();
				validatePO(g, resourceObject, errorList, myDataIslands);
				validateGroups(g.getItemGroups(), resourceObject, errorList, myDataIslands);
				validateItems(g.getItems(), resourceObject, errorList, myDataIslands);
				if(myDataIslands.size() > 1) {
					errorList.add(new MultiDataIslandGroupException(messages.getMessage("MULTIPLE_DATA_ISLANDS_FOR_GROUP",
							new Object[]{g.getFullId()}, locale), g.getFullId()));
				} 
				dataIslands.addAll(myDataIslands);
			}
		}
		return errorList;
	}

	/**
	 * Items have no set of their own; their islands go straight into the enclosing group's set, or
	 * the top-level set for root items.
	 */
	protected List<DomainValidateException> validateItems(List items, ResourceObject resourceObject, List<DomainValidateException> errorList, Set<String> dataIslands) {
		if(items != null) {
			Iterator iter = items.iterator();
			while(iter.hasNext()) {
				Item i = (Item)iter.next();
				validatePO(i, resourceObject, errorList, dataIslands);
			}
		}
		return errorList;
	}
	
	/**
	 * Looks up the resource id anywhere under the resource root; an unknown id yields a
	 * MissingResourceException with the object's full id, otherwise the id of the resource's data
	 * island is recorded unless it is the constant fields level.
	 */
	protected List<DomainValidateException> validatePO(PresentationObject po, ResourceObject resourceObject, List<DomainValidateException> errorList, Set<String> dataIslands) {
		Locale locale = LocaleContextHolder.getLocale();
		String resId = po.getResourceId();
		ResourceObject ro = resourceObject.getResourceObjectById(resId);
		if(ro == null) {
			errorList.add(new MissingResourceException(messages.getMessage("RESOURCE_MISSING_FOR_PO",
					new Object[]{po.getFullId(), resId}, locale), po.getFullId(), resId));
		} else if (!getDataIsland(ro).getId().equals("constant_fields_level")) {
			// It is OK for items and groups to reference resources in the constant fields level (those without dataislands)			
			dataIslands.add(getDataIsland(ro).getId());
		}

		return errorList;
	}
	
	/**
	 * Follows parent links up to the object that has no parent and returns it as the data island;
	 * an object with no parent returns itself.
	 */
	protected ResourceObject getDataIsland(ResourceObject ro) {
		for(; ro.getParent() != null; ro = ro.getParent());
		return ro;
	}

	/*
	 * Validating resIds of Schema 
	 */
	protected List<DomainValidateException> validateResIdUniquness(ResourceObject resourceRoot, Set<String> resIds, List<DomainValidateException> errorList) {
		Locale locale = LocaleContextHolder.getLocale();
		// Duplicates keep the first occurrence and add one error per repeat; the given list is
		// returned.
		if(resourceRoot != null) {
			if(resourceRoot.getResources() != null) {
				for(ResourceObject ro: resourceRoot.getResources()) {
					String id = ro.getId();
					if(resIds.contains(id)) {
						errorList.add(new UniqueIdContraintViolationException(messages.getMessage("RES_ID_NOT_UNIQUE",
								new Object[]{id}, locale), id));
					} else {
						resIds.add(id);
					}
				}
			}
		}
		return errorList;
	}

	/**
	 * For each top-level data set with a joinedDataSetList, checks its joins in declaration order.
	 * The known-alias set is seeded with the data set's own alias, so each join may refer only to
	 * aliases declared before it or to its own. Data sets with only a joinList are left to
	 * validateComplexJoins and just logged here.
	 */
	protected List<DomainValidateException> validateResourceIntegrity(ResourceObject resourceRoot, List<DomainValidateException> errorList) throws DomainValidateException {
		List resources = resourceRoot.getResources();
		if (resources != null ) {
			Iterator iter = resources.iterator();
			while(iter.hasNext()) {
				// get top level root
				ResourceObject dataSet = (ResourceObject)iter.next();
				if(dataSet instanceof AbstractSemanticLayerDataSet) {
					AbstractSemanticLayerDataSet aDataSet = (AbstractSemanticLayerDataSet)dataSet;
					List<GenericDataSet> joinedList = aDataSet.getJoinedDataSetList();
					if(joinedList != null) {
						Set<String> joinedDataSetAliasesKnownSoFar = new LinkedHashSet<String>();
						joinedDataSetAliasesKnownSoFar.add(aDataSet.getAlias());
						for(GenericDataSet gds : joinedList) {
							if(gds instanceof JoinedDataSetReference) {
								JoinedDataSetReference jdsr = (JoinedDataSetReference)gds;
								validateJoin(jdsr, resourceRoot, errorList, joinedDataSetAliasesKnownSoFar);
							}
						}
					} else {
						// complex joins declared in <joinList> are not validated here
						List<Join> joinList = aDataSet.getJoinList();
						if((joinList != null) && (joinList.size() > 0)) {
							log.debug("DataSet '" + aDataSet.getAlias() + "' has complex join style <joinList>");
							log.debug("   need to call new validateJoin");
						}
					}
				}
			}
		}
		return errorList;
	}
	
	/**
	 * Checks one join. The target id must exist under the resource root, and each field in the
	 * join expression must resolve inside the joining data set under an alias already known.
	 * Example: with known aliases {orders}, a join with alias customers and expression
	 * orders.cust_id = customers.id passes, while one using items.id before items is declared
	 * gives an ImproperJoinOrder. Errors accumulate in the given list, which is returned.
	 */
	protected List<DomainValidateException> validateJoin(JoinedDataSetReference jdsr, ResourceObject resourceRoot, List<DomainValidateException> errorList, Set<String> joinedDataSetAliasesKnownSoFar) {
		Locale locale = LocaleContextHolder.getLocale();
		AbstractSemanticLayerDataSet aDataSet = (AbstractSemanticLayerDataSet) jdsr.getJoiningDataSet();
		JoinInfo joinInfo = jdsr.getJoinInfo();
		String toDataSetId = joinInfo.getToDataSetId();
		String alias = joinInfo.getAlias();
		
		// The alias is registered before the check, so the join's own alias counts as known inside
		// its expression.
		joinedDataSetAliasesKnownSoFar.add(alias);
		ResourceObject refRO = resourceRoot.getResourceObjectById(toDataSetId);
		if(refRO == null) {
			errorList.add(missingResource(locale, toDataSetId, aDataSet.getId()));
		} else if (refRO instanceof AbstractSemanticLayerDataSet){
			AbstractSemanticLayerDataSet refADataSet = (AbstractSemanticLayerDataSet)refRO;
			Expression expr = joinInfo.getJoinExpression();
			Set<String> allExpressionResourceIds = getExpressionColumns(expr, new LinkedHashSet<String>());
			for(String resourceId : allExpressionResourceIds) {
				String resAlias = resourceId;
				// The alias is the part before the first dot, so orders.cust_id gives orders; a
				// name with no dot, or one starting with a dot, is used whole.
				int k = resourceId.indexOf(".");
				if (k>0){
					// Removing Field Name from the Alias			
					resAlias = resAlias.substring(0, k);
				}	
				ResourceObject resObj = aDataSet.getResourceObjectById(resAlias); // this will work for sub datasets
				
				if(resObj == null) {
					// resolve references and look it up again
					aDataSet.resolveReferences();
					resObj = aDataSet.getResourceObjectById(resAlias);
				}
				
				if(resObj == null) {
					errorList.add(missingResource(locale, resourceId, aDataSet.getId()));
				} else {
					if (k>0) {
						// Verifying Qualified IDs in ResourceMap
						String dsId = null;
						if (resObj instanceof DataSetReference){
							dsId = ((DataSetReference) resObj).getReferenceId();
						}
						else if (resObj instanceof JdbcBaseDataSet){
							dsId = aDataSet.getJoinInfo().getReferenceId();
						}
						
						if (null != dsId){
							// doing this so it works for 
							// non-custom tables and queries too, with
							// hierarchical references possible
							String refFieldId = dsId + "." + resourceId.substring(k+1);
							ResourceObject resField = resourceRoot.getResourceObjectById(refFieldId);
							if(resField == null) {
								errorList.add(missingResource(locale, refFieldId, aDataSet.getId()));
							}
						}
					}	
					// The ImproperJoinOrder names the joining data set, the alias used too early
					// and the join target.
					if(!joinedDataSetAliasesKnownSoFar.contains(resAlias)) {
						errorList.add(improperResourceJoin(locale, aDataSet.getId(), 
								resAlias,
								refADataSet.getId()));
					}
				}
			}
		} 
		// else do not do anything
		return errorList;
	}
	
	/**
	 * Collects, depth first, every ResourceVariable full name in an expression tree; constants and
	 * other leaves are ignored, repeats collapse, and the LinkedHashSet keeps first-seen order.
	 * The passed set is filled and returned.
	 */
	protected Set<String> getExpressionColumns(Expression expr, Set<String> columnSet) {
		if(expr instanceof Operator) {
			Operator operator = (Operator)expr;
			for(Expression operExp : operator.getOperands()) {
				getExpressionColumns(operExp, columnSet);
			}
		} else if(expr instanceof ResourceVariable) {
			ResourceVariable rVar = (ResourceVariable)expr;
			columnSet.add(rVar.getFullName());
		}
		return columnSet;
	}
	
	/*
	 * datasource validation
	 */
	
	public void validate(Schema schema, Map<String, MetaData> datasourceMap) throws DomainValidateException {
		Locale locale = LocaleContextHolder.getLocale();
		ResourceObject root = schema.getResourceObjectsHolder();
		// Now get jdbc Metadata for all data sources and check schema
		List<DomainValidateException> errorList = new ArrayList<DomainValidateException>();
		// Checks the schema against metadata prebuilt per datasource id; every
		// MissingDatabaseEntity is then given the schema before all errors are thrown together
		// under INVALID_RESOURCE_LAYER.
		validateResource(root, datasourceMap, errorList);
		for (DomainValidateException error : errorList) {
			if (error instanceof MissingDatabaseEntity) {
				((MissingDatabaseEntity) error).setSchema(schema);
			}
		}
		if(!errorList.isEmpty()) {
			throw new DomainValidateException(messages.getMessage("INVALID_RESOURCE_LAYER", null, locale), errorList);
		}
	}

	// Recursive. Also checks whether the join types used by data islands
	// (i.e. FULL OUTER JOIN) are supported by the underlying datasource.
	protected List<DomainValidateException> validateResource(ResourceObject ro, Map datasourceMap, List<DomainValidateException> errorList) {
		
		Locale locale = LocaleContextHolder.getLocale();
		// The instanceof blocks below are independent, so an object of several matching types
		// passes through each matching block in turn; recursion begins at the SchemaImpl root and
		// descends into its children.
		if(ro instanceof AbstractSemanticLayerDataSet) {
			AbstractSemanticLayerDataSet ds = (AbstractSemanticLayerDataSet)ro;
			String dsId = ds.getDatasourceId();
			// A data set that names a datasource absent from the map is reported; a null
			// datasource id is not.
			if ((dsId != null) && !datasourceMap.keySet().contains(dsId)){
				errorList.add(missingDatasource(locale, dsId, ro.getPath()));
			}
			
			// look up the metadata for the datasource (aka 'domain topic').
			MetaData md = (MetaData) datasourceMap.get(dsId);
			
			// if a dataIsland has more than one table, or has any table-to-table joins...
			if ((md != null) && (((ds.getJoinedDataSetList() != null) && (ds.getJoinedDataSetList().size() > 0)) || ((ds.getJoinList() != null) && (ds.getJoinList().size() > 0)))){

				// A missing value and false are treated alike, since only Boolean.TRUE lets full
				// outer joins pass.
				Boolean supportsFullOuterJoins = (Boolean) md.getProperties().get("supportsFullOuterJoins");
				// if not supportsFullOuterJoins...
				if (!Boolean.TRUE.equals(supportsFullOuterJoins)){
					// does dataIsland have at least one fullOuter join?
					boolean hasFullOuterJoins = false;
					// Simple joins are checked first, and the complex joinList is checked only if
					// none was found there.
					for (GenericDataSet joinedDataset : (ds.getJoinedDataSetList() != null ? ds.getJoinedDataSetList() : new ArrayList<GenericDataSet>())){
						if ("fullOuter".equals(joinedDataset.getJoinInfo().getJoinType())){
							hasFullOuterJoins = true;
							break;
						}
					}
					// check the "complex joins" to see if it has a Full Outer
					if ((!hasFullOuterJoins)&&(ds.getJoinList() != null)){
						for(Join j : ds.getJoinList()) {
							if("fullOuter".equals(j.getType())) {
								hasFullOuterJoins = true;
								break;
							}
						}
					}
					
					// if this dataIsland has one or more Full Outers, then we have a validation error.
					if (hasFullOuterJoins){
						boolean errorAlreadyReportedForThisDataSource = false;
						// report this error only once per datasource
						for (DomainValidateException ex : errorList){
							if (ex instanceof UnsupportedJoinType){
								if (dsId.equals(((UnsupportedJoinType)ex).getDatasourceId())){
									errorAlreadyReportedForThisDataSource = true;
									break;
								}
							}
						}
						if (!errorAlreadyReportedForThisDataSource){
							errorList.add(unsupportedJoinType(locale, dsId, joinTypeMap.get("fullOuter")));
						}
					}
				}
			} // end if a dataIsland has more than one table...
		} // end if datIsland type instanceof AbstractSemanticLayerDataSet
		if(ro instanceof JdbcTableDataSet) {
			JdbcTableDataSet tds = (JdbcTableDataSet)ro;
			String dsId = tds.getDatasourceId();
			String tableName = tds.getTableName();
			
			// bypass the validation if the table name is the constant fields level (crossTablesFieldsLevel),
			// which holds the fields of constant (not actual) DataIslands in the domain
			if (!tableName.equals("crossTablesFieldsLevel")){
				// Without metadata for the datasource, nothing is reported in this block.
				MetaData md = (MetaData) datasourceMap.get(dsId);
				if(md!=null){
					// Table lookup ignores case; a schema-qualified name such as sales.orders can
					// match the schema-prefixed tables that buildMetaData registers.
					MetaEntity te = md.getEntityByIdIgnoreCase(tableName);
					if(te == null) {
						errorList.add(missingTable(locale, dsId, tableName, ro.getPath()));
					} else {
						// compare fields with found level
						// Fields are validated through this tree only when the dataset has no joined-list and no joinList.
						List<GenericDataSet> joinedDataSetList = tds.getJoinedDataSetList();
						List<Join> joinList = tds.getJoinList();
						if( ( joinedDataSetList==null || joinedDataSetList.isEmpty() ) && ( joinList == null || joinList.isEmpty() )) {
							Iterator it = tds.getResources().iterator();
							while(it.hasNext()) {
								ResourceObject r = (ResourceObject)it.next();
								validateResource(r, datasourceMap, errorList);
							}
						}
					}
				}
			}
		} 
		
		if(ro instanceof JdbcQueryDataSet) {
			AbstractSemanticLayerDataSet ds = (AbstractSemanticLayerDataSet)ro;
			String dsId = ds.getDatasourceId();
			
			String querySql = ((JdbcQueryDataSet)ds).getQuery();
			// A query data set needs metadata for its datasource, and the map value must be a
			// JdbcMetaDataImpl to supply the DataSource.
			if ((datasourceMap.get(dsId)) == null) {
				errorList.add(new DomainValidateException("Failed to get metadata"));
			} else {
				DataSource dataSource = ((JdbcMetaDataImpl)datasourceMap.get(dsId)).getDataSource();
				MetaDataFactory metaDataFactory = metaDataFactoryFactory.getMetaDataFactory(dataSource.getClass());
				// Only factories based on BaseJdbcMetaDataFactoryImpl can describe a query's
				// columns; with any other factory the query is not checked.
				if (metaDataFactory != null && metaDataFactory instanceof BaseJdbcMetaDataFactoryImpl) {
					try {
						BaseJdbcMetaDataFactoryImpl factory = (BaseJdbcMetaDataFactoryImpl) metaDataFactory;
						// If we can't retrieve the query fields, the query is reported as invalid
						factory.getColumnsFromJDBCQuery(dataSource, querySql);
					} catch (Exception ex) {
						// The error text joins the localized message with the exception's toString
						// and carries the data set id, so the caller can point to the failing
						// query.
						JdbcQueryException queryError = jdbcQueryError(locale, ex.toString());
						queryError.setDataSetId(ds.getId());
						errorList.add(queryError);
					}
				}
			}
		}
		
		if(ro instanceof FieldResource) {
			FieldResource fr = (FieldResource)ro;
			// Calculated fields, those with a data set expression, have no column to look up and
			// are skipped.
			boolean isCalcField = false;
			if(fr instanceof SemanticLayerField) {
				SemanticLayerField sf = (SemanticLayerField)fr;
				if (sf.getDataSetExpression() != null) {
					isCalcField = true;
				} 
			} 
			
			if(!isCalcField) {
				String fid = fr.getId();
				String tid = null;
				String dsid = null;
				ResourceObject parent = fr.getParent();
				
				// Only fields whose parent is a JdbcTableDataSet are checked against the database.
				if(parent instanceof JdbcTableDataSet) {
					JdbcTableDataSet t = (JdbcTableDataSet)parent;
					dsid = t.getDatasourceId();
					// A field id of the form alias.name is split at the first dot. An alias equal
					// to the table's own alias, or no dot at all, means the parent table; any
					// other alias is looked up among the joins. Example: in table orders with
					// alias o, o.id resolves to table orders and name id, while c.name resolves
					// through the join whose alias is c to that join's target data set id.
					int k = fid.indexOf(".");
					
					if(k > 0) {
						String alias = fid.substring(0, k);						
						fid = fid.substring(k + 1);

						if(!t.getAlias().equals(alias)) {
							
							//JoinedList Check
							List joinedDataSetList = t.getJoinedDataSetList();
							
							if(joinedDataSetList != null && joinedDataSetList.size() > 0){
								
								Iterator iter = t.getJoinedDataSetList().iterator();
								while(iter.hasNext()) {
									JoinedDataSetReference jdsr = (JoinedDataSetReference)iter.next();
									JoinInfo joinInfo = jdsr.getJoinInfo();
									// The join's target data set id is then used as the table name
									// in the metadata lookup below.
									if(joinInfo.getAlias().equals(alias)) {
										tid = joinInfo.getToDataSetId();
										break;
									}
								}
							}
							else{
								
								// Taking a joinList Check when joinedDataSetList is empty
								
								List<Join> joinList = t.getJoinList();
								if(joinList != null && joinList.size() > 0) {
									
									for(Join j : joinList) {
										//here we are pushing the Left table in the joinList as the field reference
										//to the table to which it originally belonged.
										if(j.getLeft().equals(alias)) {
											// For a joinList, the matched left alias itself
											// becomes the table name, so the lookup below succeeds
											// only when that alias matches a table id in the
											// metadata.
											tid = j.getLeft();
											break;
										}
									}
								}
							}
						} else {
							tid = t.getTableName();
						}
					} else {
						tid = t.getTableName();
					}
					
					// An alias found in neither join list gives a missing-field error with the
					// literal table name "null" and the unsplit field id.
					if(tid == null) {
						errorList.add(missingField(locale, dsid, "null", fr.getId(), ro.getPath()));
					} else {
						MetaData md = (MetaData)datasourceMap.get(dsid);
						if(md == null) {
							errorList.add(missingField(locale, dsid, tid, fid, ro.getPath()));
						} else {
							MetaEntity te = md.getEntityByIdIgnoreCase(tid);
							if(te == null) {
								errorList.add(missingField(locale, dsid, tid, fid, ro.getPath()));
							} else {
								if(te instanceof MetaLevel) {
									MetaLevel ml = (MetaLevel)te;
									List fields = ml.getItems();
									// lazily loaded levels have no items until loaded
									if(fields == null && ml instanceof MetaLazyLevel) {
										MetaLazyLevel ll = (MetaLazyLevel)ml;
										if(!ll.isLoaded()) { 
											ll.load();
											fields = ml.getItems();
										}
									}
									
									// Fields in the metadata are matched by table-qualified id:
									// tid sales.orders and fid id give sales.orders.id.
									String fullId = tid +"."+ fid;
									
									if( fields != null)
									{
										
										boolean found = false;
										// An exact match is tried first; the case-insensitive
										// fallback applies unless this property is Boolean.TRUE,
										// so a missing property means case is ignored.
										Boolean caseSensitive = (Boolean)md.getProperties().get("supportsMixedCaseQuotedIdentifiers");
										Iterator iter = fields.iterator();
										while(iter.hasNext()) {
											MetaEntity field = (MetaEntity)iter.next();
											
											if(field.getId().equals(fullId)) {
												found = true;
												break;
											}
											else
											{
												// compare case-insensitively unless the database supports mixed case quoted identifiers
												if(!Boolean.TRUE.equals(caseSensitive)) {
													if(field.getId().equalsIgnoreCase(fullId)){
														found = true;
														break;
													}
												}	
											}
										}
										
										if(!found) {
											errorList.add(missingField(locale, dsid, tid, fid, ro.getPath()));
										}
									}
										
									else {
										errorList.add(missingField(locale, dsid, tid, fid, ro.getPath()));
									}
								} else {
									// An entity that is not a MetaLevel has no fields, so the
									// field counts as missing.
									errorList.add(missingField(locale, dsid, tid, fid, ro.getPath()));
								}
							}
						}
					}
				}
			}
		} 
		
		// The schema root itself only recurses; each top-level resource is checked against the
		// same map and error list.
		if(ro instanceof SchemaImpl) {
			if(ro.getResources() != null) {
				for(ResourceObject r : ro.getResources()) {
					validateResource(r, datasourceMap, errorList);
				}
			}				
		}
		return errorList;
	}

	// Checks the tableRefList and joinList of data islands with complex joins.
	private void validateComplexJoins(List<DomainValidateException> errorList, List<JdbcBaseDataSet> tables) throws DomainValidateException {
		
		// For each JDBC data set with join info and a non-empty joinList, runs three checks. The
		// first makes sure its tableRefs name known tables. The second requires each join's left
		// and right alias to appear both in the table map and in the tableRefList, with at most
		// N-1 valid joins for N valid tableRefs. The third checks that the joins are in dependency
		// order. Details go into errorList, and after the first island that adds any, a summary
		// exception is thrown and later islands are not checked.
		if((tables != null) && (tables.size() > 0)) {

			int startErrorListSize = errorList.size();

			// Maps every top-level JDBC table or query by id, since ids are what tableRefs and
			// joins name as aliases; a repeated id keeps the last entry.
			Map<String,JdbcBaseDataSet> tableMap = new HashMap<String,JdbcBaseDataSet>();
			for (JdbcBaseDataSet t : tables) {
				tableMap.put(t.getId(), t);
			}

			// For each DataIsland
			for (JdbcBaseDataSet t : tables) {
				// Get the Root Datalsland Table Info (parent/anchor of joins)
				JoinInfo joinInfo = t.getJoinInfo();
				if ( joinInfo != null){
					// if there is joinList (i.e., this is a complex join)...
					List<Join> joinList = t.getJoinList();
					if((joinList != null) && (joinList.size() > 0)){

						// Part 1 - Do we have any left/right table joins that aren't part of the table list in
						//          domain?
						//       OR - any left/right table joins that aren't part of the tableRefList in domain (data island/gateway table)
						//		 OR - the number of joins exceeds N-1 tables

						// TABLE LIST FIRST
						// 1)
						int tableCount = 0; // this is inclusive of the root/anchor table
						Map<String,TableRef> tableRefMap = new HashMap<String,TableRef>();
						for (TableRef r : t.getTableRefList()){
							// we only care that we have a real table or query that matches the alias.
							String alias = r.getTableAlias();
							
							if(tableMap.get(alias) == null){
								errorList.add(new  DomainValidateException(
										"Data Island '"+t.getId()+"' has a 'tableRef' element " +
										"for 'tableAlias'='"+alias+"', but " +
										"there is no 'jdbcTable' or 'jdbcQuery' element " +
										"with that 'id' in the schema"));
							}else{
								tableRefMap.put(alias, r);
								// Only tableRefs that resolve count toward N, so an unresolved
								// tableRef also lowers the join limit.
								tableCount++;
							}
						}
						// we now have an internal tableMap for this data island (aka domain gateway table).
						
						// 2) Count the valid joins: if there are N tables,
						// only (N-1) joins should be present.
						int joinCount = 0;
						for (Join j : joinList){
							boolean joinListError = false;
							String left = j.getLeft();
							if(left != null){
								if(tableMap.get(left) == null){
									errorList.add(new  DomainValidateException(
											"Data Island '"+t.getId()+"' has a 'join' element " +
											"with 'left' tableAlias = '"+left+"' " +
											"but there is no 'jdbcTable' or 'jdbcQuery' element with that 'id' in the schema"));
									joinListError = true;
								}
								if(tableRefMap.get(left) == null){
									errorList.add(new  DomainValidateException(
											"Data Island '"+t.getId()+"' has a 'join' element " +
											"with 'left' tableAlias = '"+left+"' " +
											"but there is no 'tableRef' element with that 'tableAlias' in the 'tableRefList'"));
									joinListError = true;
								}
							}

							String right = j.getRight();
							if(right != null){
								if(tableMap.get(right) == null){
									errorList.add(new  DomainValidateException(
											"Data Island '"+t.getId()+"' has a 'join' element " +
											"with 'right' tableAlias = '"+right+"' " +
											"but there is no 'jdbcTable' or 'jdbcQuery' element with that id in the schema"));
									joinListError = true;
								}
								if(tableRefMap.get(right) == null){
									errorList.add(new  DomainValidateException(
											"Data Island '"+t.getId()+"' has a 'join' element " +
											"with 'right' tableAlias = '"+right+"' " +
											"but there is no 'tableRef' element with that 'tableAlias' in the 'tableRefList'"));
									joinListError = true;
								}
							}

							// A join counts toward the limit only when neither side failed; a null
							// side is not checked and does not block counting.
							if (!joinListError)
								joinCount++;
						}
						// verify the number of joins does not exceed N-1.
						if (joinCount > (tableCount-1)){
							errorList.add(new  DomainValidateException(
									"Data Island '"+t.getId()+"' " +
									"has N="+tableCount+" tables, and it has "+joinCount+" joins. " +
											"the number joins cannot exceed N-1 tables.  The number of joins " +
											joinCount
									+ " exceeds (N-1)="+(tableCount-1)));
						}						

						// 3) Verify the join order: the left table of each 'join' must be the
						// data island's own alias or the right table of a previous 'join'.
						Set registeredAliases = new HashSet<String>();
						// The island's own alias starts the known set, and each join's right alias
						// is added after its left side is checked. Example: with own alias o, the
						// joins o to c then c to r pass, while c to r then o to c fails at entry 1
						// because c is not yet known.
						String ourAlias = joinInfo.getAlias();
						registeredAliases.add(ourAlias);
						int joinSequence = 0;
						for (Join j : joinList){
							joinSequence++;
							String leftTableAlias = j.getLeft();
							if(!registeredAliases.contains(leftTableAlias)){
								errorList.add(new  DomainValidateException(
										"Data Island '"+t.getId()+"' " +
										"in 'join' entry number "+joinSequence+", the left 'tableAlias'='"+leftTableAlias+"' " +
										"has not been previously declared. " +
										"the 'join' elements in 'joinList' must be in tableAlias dependency order " +
										"with all left tables having been previously declared."));

							}
							String rightTableAlias = j.getRight();
							registeredAliases.add(rightTableAlias);
						}
					} // if(joinList)
				} // if(joinInfo)
				// startErrorListSize is taken once before the loop, so this compares with the list
				// size from before any island was checked.
				if (errorList.size() > startErrorListSize){
					throw new DomainValidateException("Errors found in at least one Data Island in the domain schema.");
				}
			} // for
		}
	}

	/**
	 * Collects, per datasource id, the DB schema prefixes of the top-level JDBC tables: for a
	 * table name such as sales.orders, the part before the first dot, sales, is added. Unqualified
	 * names and names starting with a dot add nothing, so a datasource used only by unqualified
	 * tables gets no entry. The returned map is never null, and each set keeps first-seen order.
	 */
	protected Map<String, Set<String>> findSchemas(Schema schema) {
		Map<String, Set<String>> ret = new HashMap<String, Set<String>>();
		ResourceObject root = schema.getResourceObjectsHolder();
		if(root != null) {
			List<ResourceObject> list = root.getResources();
			if(list != null) {
				for(ResourceObject ro : list) {
					if(ro instanceof JdbcTableDataSet) {
						JdbcTableDataSet tds = (JdbcTableDataSet)ro;
						String dsid = tds.getDatasourceId();
						String tableName = tds.getTableName();
						int k = tableName.indexOf(".");
						if(k > 0) {
							String dbSchema = tableName.substring(0, k);
							Set<String> dsSchemas = ret.get(dsid);
							if(dsSchemas == null) {
								dsSchemas = new LinkedHashSet<String>();
								ret.put(dsid, dsSchemas);
							}
							dsSchemas.add(dbSchema);
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Builds one MetaData per datasource reference in the domain, keyed by the id that data sets
	 * use. With DB schema prefixes from findSchemas, it merges one metadata load per schema into a
	 * JdbcMetaDataImpl whose table and field ids carry the schema name. Without prefixes it loads
	 * metadata once. The exception is a datasource that sets DB_SCHEMAS in a domain with no
	 * tables: there only the properties are kept, under an empty root level.
	 */
	protected Map<String, MetaData> buildMetaData(Map<String, Set<String>> allSchemas,
													Map datasources,
													boolean noJdbcTables) throws DomainValidateException {
		Locale locale = LocaleContextHolder.getLocale();
		Map<String, MetaData> ret = new HashMap<String, MetaData>();
		// One properties map is reused and cleared per datasource, so the SCHEMA key set for one
		// datasource does not carry over to the next, and the loads in the no-schema branch get an
		// empty map.
		Map properties = new HashMap();
		
		if(datasources != null) {
			Iterator iter = datasources.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				String dsid = (String)entry.getKey();
				ResourceReference dsrr = (ResourceReference)entry.getValue();
				DataSource ds;
				// A local reference holds the DataSource itself; otherwise it is read from the
				// repository by its URI.
				if(dsrr.isLocal()) {
					ds = (DataSource)dsrr.getLocalResource();
				} else {
					ds = (DataSource)getSemanticLayerFactory().getRepository().getResource(null, dsrr.getReferenceURI());
				}
				
				Set<String> schemas = allSchemas.get(dsid);
				properties.clear();
				// A VirtualReportDataSource is given the schema set found for it before any
				// metadata is loaded.
				if(schemas != null && ds instanceof VirtualReportDataSource) {
					((VirtualReportDataSource)ds).setSchemas(schemas);
				}
				if(schemas != null && !schemas.isEmpty()) { // SCHEMA PRESENT
					// The factory for the DataSource class is cast to BaseJdbcMetaDataFactoryImpl,
					// and the composite starts with an empty root level that gathers tables from
					// every schema.
					MetaDataImpl dsmd = new JdbcMetaDataImpl(((BaseJdbcMetaDataFactoryImpl)
							getMetaDataFactoryFactory()
							.getMetaDataFactory(ds.getClass())), ds);
					MetaLevelImpl root = new MetaLevelImpl();
					List<MetaLevel> rootTables = new ArrayList<MetaLevel>();
					root.setSubLevels(rootTables);
					dsmd.setRootLevel(root);
					for(String schema : schemas) {
						// Each schema is loaded separately by setting the SCHEMA property, and the
						// properties of every load are merged into the composite.
						properties.put("SCHEMA", schema);
						MetaData md = getMetaDataFactoryFactory().getMetaData(ds, properties);
						dsmd.getProperties().putAll(md.getProperties());
						
						if(md != null && md.getRootLevel() != null &&
								md.getRootLevel().getSubLevels() != null) {
							// Prepending schema names to tables and fields so these tables can be referenced
							// in other data islands
							List tables = md.getRootLevel().getSubLevels();
							Iterator t = tables.iterator();
							while(t.hasNext()) {
								MetaLevelImpl table = (MetaLevelImpl)t.next();
								// Prefixing gives ids such as sales.orders, and field ids gain the
								// same prefix, so validateResource can find schema-qualified table
								// names and same-named tables from two schemas stay apart.
								table.setId(schema+"."+table.getId());
								rootTables.add(table);
								dsmd.addMetaEntityToMap(table);
								if(table.getItems() != null){
									Iterator f = table.getItems().iterator();
									while(f.hasNext()) {
										MetaItemImpl field = (MetaItemImpl)f.next();
										field.setId(schema+"."+field.getId());
										dsmd.addMetaEntityToMap(field);
									}
								}
							}

						}
					}
					
					ret.put(dsid, dsmd);
					
				} else { // SCHEMA NOT PRESENT
					MetaDataFactory mdFactory = getMetaDataFactoryFactory().getMetaDataFactory(ds.getClass());
					Properties props = mdFactory.getDatasourceProperties(ds);
					// The factory reports through the DB_SCHEMAS property whether the datasource
					// itself lists DB schemas.
					if(props.getProperty("DB_SCHEMAS") == null) { // NO DB_SCHEMAS PROPERTY SET
						
						MetaData md = getMetaDataFactoryFactory().getMetaData(ds, properties);
						ret.put(dsid, md);
						
					} else {
						if(!noJdbcTables) { // LOAD METADATA, TABLES AND QUERIES CAN BE ANYWHERE 
								MetaData md = getMetaDataFactoryFactory().getMetaData(ds, properties);
								ret.put(dsid, md);
						} else { // DOMAIN DOES NOT HAVE TABLES, ONLY QUERIES, SO AN EMPTY ROOT LEVEL IS ENOUGH
							MetaDataImpl dsmd = new JdbcMetaDataImpl(((BaseJdbcMetaDataFactoryImpl)
									getMetaDataFactoryFactory()
									.getMetaDataFactory(ds.getClass())), ds); 
							// Metadata is still loaded here, but only its properties are kept,
							// such as supportsFullOuterJoins for validateResource, while the empty
							// root level holds no tables.
							MetaData md = getMetaDataFactoryFactory().getMetaData(ds, properties);
							dsmd.getProperties().putAll(md.getProperties());
							MetaLevelImpl root = new MetaLevelImpl();
							List<MetaLevel> rootTables = new ArrayList<MetaLevel>();
							root.setSubLevels(rootTables);
							dsmd.setRootLevel(root);
							ret.put(dsid, dsmd);
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Each factory method below resolves a message key with its arguments in the given locale and
	 * passes the same ids to the exception, so callers can read them without parsing text; this
	 * one names the datasource id and the path of the object that uses it.
	 */
	protected MissingDatabaseEntity missingDatasource(Locale locale, String dsId, String referencingObjectId) {
		return new MissingDatabaseEntity(messages.getMessage("DATASOURCE_MISSING_FOR_RESOURCE",
				new Object[]{dsId, referencingObjectId}, locale), dsId, referencingObjectId);
	}
	
	protected MissingDatabaseEntity missingTable(Locale locale, String dsId, String tableName, String referencingObjectId) {
		return new MissingDatabaseEntity(messages.getMessage("TABLE_MISSING_FOR_RESOURCE",
				new Object[]{dsId, tableName, referencingObjectId}, locale), dsId, tableName, referencingObjectId);
	}
	
	/**
	 * Table name and field name are passed separately; validateResource passes "null" as the table
	 * when no join alias matched.
	 */
	protected MissingDatabaseEntity missingField(Locale locale, String dsId, String tableName, String fieldName, String referencingObjectId) {
		return new MissingDatabaseEntity(messages.getMessage("FIELD_MISSING_FOR_RESOURCE",
				new Object[]{dsId, tableName, fieldName, referencingObjectId}, locale), dsId, tableName, fieldName, referencingObjectId);
	}
	
	protected MissingResourceException missingResource(Locale locale, String missingResourceId, String referencingResourceId) {
		return new MissingResourceException(messages.getMessage("RESOURCE_MISSING_FOR_RESOURCE",
				new Object[]{missingResourceId, referencingResourceId}, locale), missingResourceId, referencingResourceId);
	}
	
	/**
	 * The message key gets one empty argument, and the driver's text follows on a new line.
	 */
	protected JdbcQueryException jdbcQueryError(Locale locale, String message) {
		return new JdbcQueryException(messages.getMessage("CANNOT_EXECUTE_DOMAIN_QUERY",
				new Object[]{""}, locale)+"\n"+message);

	}
	
	/**
	 * Argument order: the data set whose join is checked, the alias used too early, then the join
	 * target.
	 */
	protected ImproperJoinOrder improperResourceJoin(Locale locale, String parentResourceId, String missingResourceId, String
			referencingResourceId) {
		return new ImproperJoinOrder(messages.getMessage("IMPROPER_JOIN_ORDER",
				new Object[]{parentResourceId, missingResourceId, referencingResourceId}, locale), parentResourceId, missingResourceId, referencingResourceId);
	}
	
	/**
	 * validateResource reports this once per datasource, with the SQL text taken from joinTypeMap.
	 */
	protected UnsupportedJoinType unsupportedJoinType(Locale locale, String dsId, String joinType) {
		return new UnsupportedJoinType(messages.getMessage("JOIN_TYPE_NOT_SUPPORTED",
				new Object[]{dsId, joinType}, locale), dsId, joinType);
	}

	protected MissingDBSchema missingDBSchema(Locale locale, String dsId) {
		return new MissingDBSchema(messages.getMessage("MISSING_DB_SCHEMA",
				new Object[]{dsId}, locale), dsId);
	}
	
	/**
	 * Joins the ids with a comma and a space, so a, b and c give "a, b, c" and a single id has no
	 * separator; the filter condition and the id list are both kept on the exception.
	 */
	protected MissingFieldException missingField(Locale locale, List<String> missingFieldIdList, String filterCondition) {
		StringBuffer idMessage = new StringBuffer();
		int len = missingFieldIdList.size();
		for(int i=0 ; i< len ; i++){
			idMessage.append(missingFieldIdList.get(i)).append((i<len-1)?", ":"");
		}
		return new MissingFieldException(messages.getMessage("INVALID_FILTER_MISSING_FIELD",
				new Object[]{filterCondition,idMessage.toString()}, locale), filterCondition, missingFieldIdList);
	}
	
	/**
	 * Rebuilds a filter's missing-field exception under the security-filter key, reusing its
	 * filter string and id list, so security grant errors read differently from data set filter
	 * errors.
	 */
	protected MissingFieldException missingFieldInSecurityFilter(MissingFieldException ex, Locale locale) {
		StringBuffer idMessage = new StringBuffer();
		int len = ex.getMissingObjectIdList().size();
		for(int i=0 ; i< len ; i++){
			idMessage.append(ex.getMissingObjectIdList().get(i)).append((i<len-1)?", ":"");
		}
		return new MissingFieldException(messages.getMessage("INVALID_SECURITY_FILTER_MISSING_FIELD",
				new Object[]{ex.getFilterString(),idMessage.toString()}, locale), ex.getFilterString(), ex.getMissingObjectIdList());
	}
	
	/**
	 * Takes the data set id and the filter text rather than a parsed expression, so it also works
	 * when parsing failed.
	 */
	protected FilterParsingException invalidFilter(Locale locale, String dataSetId, String filterString) {
			return new FilterParsingException(messages.getMessage("INVALID_FILTER",
					new Object[]{dataSetId, filterString}, locale), dataSetId, filterString);
	}

	protected FilterParsingException invalidSecurityFilter(Locale locale,String dataSetId, String filterString) {
		return new FilterParsingException(messages.getMessage("INVALID_SECURITY_FILTER",
				new Object[]{dataSetId, filterString}, locale), dataSetId, filterString);
	}

	
	/*
	 * security file validation 
	 */
	
	public void validate(Schema schema, SecurityDefinition securityDefinition) throws DomainValidateException {
		// Checks a security definition against a schema. Every item-group grant must name an
		// existing presentation object or the empty id, and every item grant inside it must name
		// an existing presentation object. Every resource grant must name an existing resource
		// whose grant filters use only that resource's fields. All problems are thrown together
		// under INVALID_SECURITY_FILE.
		Locale locale = LocaleContextHolder.getLocale();
		List<DomainValidateException> errorList = new ArrayList<DomainValidateException>();
		PresentationObjects pos =  schema.getPresentationObjectsHolder();
		List groupAccessGrants = securityDefinition.getItemGroupAccessGrants();
		if(groupAccessGrants != null) {
			Iterator iter = groupAccessGrants.iterator();
			while(iter.hasNext()) {
				ItemGroupAccessGrantList grantList = (ItemGroupAccessGrantList)iter.next();
				String itemGroupId = grantList.getItemGroupId();
				// An empty group id is accepted without a lookup, while any other id, null
				// included, must resolve.
				if(pos.getPresentationObjectById(itemGroupId) == null && !"".equals(itemGroupId)) {
					errorList.add(missingSecuredObject(locale, itemGroupId));
				} 
				List accessGrants = grantList.getAccessGrants();
				if(accessGrants != null) {
					Iterator iter2 = accessGrants.iterator();
					while(iter2.hasNext()) {
						ItemGroupAccessGrant accessGrant = (ItemGroupAccessGrant)iter2.next();
						if(accessGrant.getItemAccessGrantList() != null) {
							List itemAccessGrants = accessGrant.getItemAccessGrantList().getAccessGrants();
							if(itemAccessGrants != null) {
								Iterator iter3 = itemAccessGrants.iterator();
								while(iter3.hasNext()) {
									ItemAccessGrant itemAccessGrant = (ItemAccessGrant)iter3.next();
									String itemId = itemAccessGrant.getItemId();
									// Item ids are looked up anywhere in the presentation tree,
									// not only inside the named group.
									if(pos.getPresentationObjectById(itemId) == null) {
										errorList.add(missingSecuredObject(locale, itemId));
									}
								}
							}
						}
					}
				}
			}
		}
		ResourceObject ros = schema.getResourceObjectsHolder();
		List<ResourceAccessGrantList> resourceAccessGrants = securityDefinition.getResourceAccessGrants(); 
		if(resourceAccessGrants != null) {
			for(ResourceAccessGrantList grantList: resourceAccessGrants) {
				String resourceId = grantList.getResourceId();
				// The resource found by id is cast to AbstractSemanticLayerDataSet, so a resource
				// grant is expected to target a data set.
				AbstractSemanticLayerDataSet dataSet = (AbstractSemanticLayerDataSet)ros.getResourceObjectById(resourceId);
				if(dataSet == null) {
					errorList.add(missingSecuredResourceObject(locale, resourceId));
				} else {
					List<ResourceAccessGrant> accessGrants = grantList.getAccessGrants();
					if(accessGrants != null) {
						for(ResourceAccessGrant accessGrant : accessGrants) {
							
							// The grant's filter is parsed with the data set's evaluator, so its
							// field names resolve against that data set.
							Expression filter = accessGrant.getParsedExpression(dataSet.getExpressionEvaluator());
							
							List<DomainValidateException> exceptions = validateFilterFields(filter, dataSet.getFieldList());
							if(!exceptions.isEmpty()) {
								// One INVALID_SECURITY_FILTER error per failing grant is followed
								// by its missing-field errors under the security key; the cast
								// holds because validateFilterFields only produces
								// MissingFieldException.
								errorList.add(invalidSecurityFilter(locale, dataSet.getId(), filter.toString()));
								for(DomainValidateException ex : exceptions) {
									errorList.add(missingFieldInSecurityFilter((MissingFieldException)ex,locale));
								}
								
							}
						}
					}
				}
			}
		}
		if(!errorList.isEmpty()) {
			throw new DomainValidateException(messages.getMessage("INVALID_SECURITY_FILE", null, locale), errorList);
		}
	}
	
	protected MissingSecuredObject missingSecuredObject(Locale locale, String objectId) {
		return new MissingSecuredObject(messages.getMessage("OBJECT_MISSING_FOR_SECURITY",
				new Object[]{objectId}, locale), objectId) ;
	}
	
	protected MissingSecuredObject missingSecuredResourceObject(Locale locale, String objectId) {
		return new MissingSecuredObject(messages.getMessage("RESOURCE_OBJECT_MISSING_FOR_SECURITY",
				new Object[]{objectId}, locale), objectId);
	}
	
	/*
	 * Getters and Setters
	 */
	
	public MessageSource getMessages() {
		return messages;
	}

	public void setMessages(MessageSource messages) {
		this.messages = messages;
	}

	public DomainXMLValidator getDomainXMLValidator() {
		return domainXMLValidator;
	}

	public void setDomainXMLValidator(DomainXMLValidator domainXMLValidator) {
		this.domainXMLValidator = domainXMLValidator;
	}

	public SemanticLayerFactory getSemanticLayerFactory() {
		// Also supplies the config flag and repository that the entry validate and buildMetaData
		// read through this getter.
		return semanticLayerFactory;
	}

	public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
		this.semanticLayerFactory = semanticLayerFactory;
	}

	public MetaDataFactoryFactory getMetaDataFactoryFactory() {
		// buildMetaData reads the factory through this getter rather than the field, so a subclass
		// override changes which factory it uses.
		return metaDataFactoryFactory;
	}

	public void setMetaDataFactoryFactory(MetaDataFactoryFactory metaDataFactoryFactory) {
		this.metaDataFactoryFactory = metaDataFactoryFactory;
	}

	public DomainDependents getDomainDependents() {
		return domainDependents;
	}

	public void setDomainDependents(DomainDependents domainDependents) {
		this.domainDependents = domainDependents;
	}

}
