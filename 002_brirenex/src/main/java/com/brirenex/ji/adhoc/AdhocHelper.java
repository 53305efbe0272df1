/*
 * Declares helper operations that an ad hoc implementation supplies: filling and resolving report
 * parameter maps, listing a report's user parameters, turning values into expressions, cloning
 * repository resources against a RepositoryService, and loading ad hoc metadata through a metadata
 * factory. The interface holds no code or state, so every behavior, including any needed order of
 * calls and the handling of null input, comes from the implementing class.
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
import com.brirenex.ji.adhoc.metadata.IAdhocMetadataFactory;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRReport;

@SuppressWarnings("unchecked")
public interface AdhocHelper {

    /**
     * Takes a raw List, so the compiler does not check its element type; the result maps String
     * keys to AdhocParameter values.
     */
    public Map<String, AdhocParameter> completeParameterValuesToDefaults(List parameterList);

    public List<JRParameter> getUserParameters(JRReport jasperReport);

    public String getExpressionForValue(Object value) throws IllegalArgumentException;

    /**
     * ArithmeticException is unchecked, so declaring it here informs callers without forcing them
     * to catch it.
     */
    public Object castBigDecimalToTargetType(Object obj, Class newClass) throws ArithmeticException;

    public InputControl cloneInputControl( InputControl inputControl, RepositoryService repository, boolean deepCopy);

    public FileResource cloneFileResource( FileResource orig, RepositoryService repository);

    public DataType cloneDataType( DataType orig, RepositoryService repository);

    public ListOfValues cloneListOfValues( ListOfValues orig, RepositoryService repository);

    public Query cloneQuery(Query orig, RepositoryService repository, boolean cloneParent);

    public ReportDataSource cloneReportDataSource(ReportDataSource orig, RepositoryService repository);

    public Set<String> parametersFromSubFilters(Map<String, AdhocParameter> parameterMap, List<SubFilter> subFilterList)
             throws Exception;

    /**
     * Returns void, like the two resolve methods below, so whatever it resolves can reach the
     * caller only through the given parameter map or the objects in it.
     */
    public void resolveBuiltInParameters(Map<String, AdhocParameter> parameterMap, Map builtInValues);

    public void resolveInputControlValues(Map<String, AdhocParameter> parameterMap, Map paramValues);

    public void resolveInputControls(Map<String, AdhocParameter> parameterMap, List<InputControl> inputControls);

    public void removeFromMaps(Collection key,Map[] maps);

    /**
     * Both overloads take the same factory; this one is given a repository service and a URI
     * string, the other an already held Resource.
     */
    public AdhocMetadata getAdhocMetadata(RepositoryService repositoryService, IAdhocMetadataFactory adhocMetadataFactory, String uri) throws Exception;

    public AdhocMetadata getAdhocMetadata(IAdhocMetadataFactory adhocMetadataFactory, Resource ds) throws Exception;
}
