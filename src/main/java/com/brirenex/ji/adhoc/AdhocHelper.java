/*
 * Declares the helper operations ad hoc reporting relies on: filling parameter maps with defaults,
 * reading a report's user parameters, turning values into expressions, cloning repository
 * resources, building ad hoc trees, resolving parameter values from filters and input controls,
 * and loading ad hoc metadata. Only signatures are given, so every result and side effect depends
 * on the implementing class.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.jasperserver.api.metadata.common.domain.DataType;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValues;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.ji.adhoc.metadata.AdhocMetadataFactory;
import com.brirenex.ji.adhoc.presenter.InteractiveDataLayoutEngine;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRReport;

public interface AdhocHelper 
{

	/**
	 * Completes parameter values to defaults.
	 */
	Map<String, AdhocParameter> completeParameterValuesToDefaults(List parameters);

	/**
	 * Pairs the report's JRParameter list with input controls and may throw any checked exception.
	 */
	Map<String, DashboardParameter> completeDashboardParameterValuesToDefaults(List<JRParameter> parameters, List<InputControl> inputControls) throws Exception;

    List<JRParameter> getUserParameters(JRReport report);

	/**
	 * Declares IllegalArgumentException, so callers must expect values for which no expression can
	 * be written.
	 */
	String getExpressionForValue(Object value) throws IllegalArgumentException;
	
	/**
	 * Declares ArithmeticException, so a conversion to the target type may fail and callers must
	 * handle it.
	 */
	Object castBigDecimalToTargetType(Object bigDecimalValue, Class targetType) throws ArithmeticException;

	// ---------------------------------------
	// Resource cloning
	// ---------------------------------------
	InputControl cloneInputControl(InputControl inputControl, RepositoryService repositoryService, boolean includeDataType);

	FileResource cloneFileResource(FileResource fileResource, RepositoryService repositoryService);

	DataType cloneDataType(DataType inputControl, RepositoryService repositoryService);

	ListOfValues cloneListOfValues(ListOfValues tempListOfValues, RepositoryService repositoryService);
	
	/**
	 * The boolean decides, through the implementation, whether the query part is included in the
	 * clone; includeDataType plays the same role for input controls.
	 */
	Query cloneQuery(Query tempQuery, RepositoryService repositoryService, boolean includeQuery);

	ReportDataSource cloneReportDataSource(ReportDataSource resource, RepositoryService repositoryService);

	// ---------------------------------------
	// AdHoc Tree Specific
	// ---------------------------------------
    Map<String, Object> getAdhocTrees(InteractiveDataLayoutEngine interactiveDataLayoutEngine, AdhocEngineServiceImpl engine) throws Exception;
    
    /**
     * Both this method and the sub-filter variant return names drawn from the given parameter map
     * and may throw any checked exception.
     */
    Set<String> parametersFromDynamicFilters(Map<String, AdhocParameter> parameters, List<DynamicFilterObject> dynamicFilters) throws Exception;

    /**
     * Returns the names of the parameters that belong to the given sub-filters.
     */
    Set<String> parametersFromSubFilters(Map<String, AdhocParameter> parameterMap, List<SubFilter> subFilterList) throws Exception;
    
    /**
     * Takes an untyped values map, so key and value types are not checked at compile time.
     */
    void resolveBuiltInParameters(Map<String, AdhocParameter> atp, Map values);
    
    void resolveInputControlValues(Map<String, AdhocParameter> atp, Map values);
    
    void resolveInputControls(Map<String, AdhocParameter> atp, List<InputControl> inputControls);
    
    /**
     * Uses raw Collection and Map types, so the keys passed must match the key type the maps
     * actually hold.
     */
    void removeFromMaps(Collection keys, Map[] maps);


	/**
	 * One overload locates the resource through the repository service, and the other starts from
	 * a Resource object already at hand.
	 */
	AdhocMetadata getAdhocMetadata(RepositoryService repositoryService, AdhocMetadataFactory metadataFactory, String resourceUri) throws Exception;
	
	AdhocMetadata getAdhocMetadata(AdhocMetadataFactory metadataFactory, Resource original) throws Exception;
}
