/*
 * Supplies cascade input-control logic for saved report options, taking the controls and data
 * source from the report unit that the options point to. Each lookup loads that report unit
 * through the cached repository service by the options' report reference URI. Default values merge
 * those from the base logic with the options' stored input values, after ReportOptionsValuesFilter
 * has filtered them. getReportInputControlsInformation then copies these merged values onto the
 * matching controls as their defaults.
 */
package com.brirenex.ji.war.action.cascade;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlInformation;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.inputcontrols.cascade.CascadeResourceNotFoundException;
import com.brirenex.jasperserver.inputcontrols.cascade.GenericInputControlLogic;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsValuesFilter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ReportOptionsInputControlLogic extends GenericInputControlLogic<ReportOptions> {
    @Resource
    protected EngineService engineService;
    @Resource
    private ReportOptionsValuesFilter reportOptionsValuesFilter;

    protected ReportUnit getReportUnit(ReportOptions container) throws CascadeResourceNotFoundException {
        // container.getReport() must not be null; the unit is looked up again on every call, so
        // callers rely on the cache.
        return cachedRepositoryService.getResource(ReportUnit.class, container.getReport().getReferenceURI());
    }

    @Override
    protected List<InputControl> getAllInputControls(ReportOptions container) throws CascadeResourceNotFoundException {
        // The controls come from the report unit itself, not from the options.
        return cachedEngineService.getInputControls(getReportUnit(container));
    }

    @Override
    protected ReportInputControlsInformation getReportInputControlsInformation(ReportOptions container) throws CascadeResourceNotFoundException {
        ReportUnit reportUnit = getReportUnit(container);
        // initial parameters are used to get a data source filtered accordingly to the filter values declared in the
        // initial parameters of this query.
        Map<String, Object> initialParameters = getDefaultValues(container);
        ExecutionContext context = ExecutionContextImpl.getRuntimeExecutionContext();
        ReportInputControlsInformation infos = engineService.getReportInputControlsInformation(context, reportUnit, initialParameters);
        // use the initial parameters as default values of the matching controls
        Set<String> controlNames = infos.getControlNames();
        for (String controlName : controlNames) {
            ReportInputControlInformation info = infos.getInputControlInformation(controlName);
            // Only controls whose name is a key are changed; a key mapped to null still sets a
            // null default.
            if (initialParameters.containsKey(controlName)) {
                info.setDefaultValue(initialParameters.get(controlName));
            }
        }
        return infos;
    }

    @Override
    protected ResourceReference getMainDataSource(ReportOptions container) throws CascadeResourceNotFoundException {
        // The data source of the referenced report unit, since options carry none of their own.
        return getReportUnit(container).getDataSource();
    }

    @Override
    protected Map<String, Object> getDefaultValues(ReportOptions container) throws CascadeResourceNotFoundException {
        Map<String, Object> defaultValues = super.getDefaultValues(container);
        // If the base logic returns null, stored option values are not applied and null is
        // returned.
        if (defaultValues != null) {
            Map<String, Object> filteredValues = reportOptionsValuesFilter.
                    getFilteredValues(container.getInputValues(), getAllInputControls(container));
            // Filtered option values override base defaults with the same name: base {a=1, b=2}
            // and filtered {b=5} give {a=1, b=5}.
            defaultValues.putAll(filteredValues);
        }
        return defaultValues;
    }
}
