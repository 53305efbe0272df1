/*
 * Creates temporary repository resources in /temp for one dashboard export, named from its
 * execution id. saveTmpFile stores the screenshot bytes as an image file resource and returns its
 * URI. saveTmpReport builds and saves a report unit from the bundled A4_Landscape template, a bean
 * data source and an input control named "image", and returns that unit's URI string. Both save
 * with a null execution context.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.metadata.common.domain.DataType;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.DataTypeImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.InputControlImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.BeanReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.BeanReportDataSourceImpl;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;
import com.brirenex.jasperserver.dto.dashboard.DashboardExportExecution;

public class DashboardExportTemporalResourcesHelper {

    public static String saveTmpFile(byte[] raw, DashboardExportExecution params, RepositoryService repositoryService) {
        FileResource fr = new FileResourceImpl();
        fr.setData(raw);
        fr.setFileType("img");
        fr.setLabel(params.getId());
        fr.setName(params.getId());
        fr.setParentFolder("/temp");
        repositoryService.saveResource(null, fr);
        return fr.getURI();
    }

    public static String saveTmpReport(DashboardExportExecution params, RepositoryService repositoryService) {
        FileResource defaultTemplate = new FileResourceImpl();
        defaultTemplate.setFileType("jrxml");
        defaultTemplate.setName("A4_Landscape");
        defaultTemplate.setLabel("A4_Landscape");
        // Loaded from the classpath, so the template file must be packaged with the application.
        defaultTemplate.readData(DashboardExportTemporalResourcesHelper.class.getClassLoader().getResourceAsStream("dashboard/templates/A4_Landscape.jrxml"));

        BeanReportDataSource dataSource = new BeanReportDataSourceImpl();
        dataSource.setLabel("ds");
        dataSource.setName("ds");
        // Matches Spring's default bean name for DummyDataSourceService, whose data source yields
        // a single blank row.
        dataSource.setBeanName("dummyDataSourceService");

        DataType dataType = new DataTypeImpl();
        dataType.setLabel("dt");
        dataType.setName("dt");
        dataType.setDataTypeType((byte) 1);

        InputControl control = new InputControlImpl();
        control.setName("image");
        control.setLabel("image");
        control.setDataType(dataType);

        ReportUnit reportUnit = new ReportUnitImpl();
        // The "_report" suffix keeps the unit apart from the image file saved under the bare id in
        // the same folder: id "42" gives file "42" and report "42_report".
        reportUnit.setName(params.getId() + "_report");
        reportUnit.setLabel(reportUnit.getName());
        reportUnit.setParentFolder("/temp");
        reportUnit.setMainReport(defaultTemplate);
        reportUnit.setDataSource(dataSource);
        reportUnit.addInputControl(control);

        repositoryService.saveResource(null, reportUnit);

        return reportUnit.getURIString();
    }
}
