package com.brirenex.ji.adhoc.datasource;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceServiceFactory;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.AdhocMetadataFactory;
import com.brirenex.ji.adhoc.presenter.report.HighChartsDatasetGenerator;
import com.brirenex.ji.adhoc.strategy.DataStrategyService;
import com.brirenex.ji.license.LicenseException;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Builds a new AdhocDataSourceService for each data view. Metadata, state, data strategy and data view
 * are set on the bean returned by getBean, so a shared singleton bean would be overwritten by concurrent
 * calls.
 */
public class AdhocDataSourceServiceFactory implements ReportDataSourceServiceFactory, ApplicationContextAware {
	private ApplicationContext ctx;
	private AdhocMetadataFactory metadataFactory;
	private String serviceBeanName;
	private DataStrategyService dataStrategyService;
	
	@Override
	public ReportDataSourceService createService(ReportDataSource reportDataSource) {
		// The data source must be an AdhocDataView. Any other type fails with a
		// ClassCastException.
		AdhocDataView dataView = (AdhocDataView) reportDataSource;
		AdhocDataSourceService adss = (AdhocDataSourceService) ctx.getBean(serviceBeanName);
		
		try {
			// Metadata is resolved for the current thread's locale and time zone.
			AdhocMetadata metadata = metadataFactory.getRuntimeDataViewMetadata(
					dataView.getURI(), LocaleContextHolder.getLocale(), 
					TimeZoneContextHolder.getTimeZone());
			adss.setMetadata(metadata);
			// the strategy the program chooses for the view's metadata and state
			adss.setDataStrategy(dataStrategyService.getDataStrategy(metadata, dataView.getAdhocState()));
		} catch (LicenseException e) {
			// wrapped so that only the license message is shown
			throw new JSShowOnlyErrorMessage(e.getMessage());
		} catch (Exception e) {
			// Every other failure is wrapped with its cause kept.
			throw new JSException("exception creating metadata", e);
		}
		
		// the data view's state is handed to the service as an +AdhocUnifiedState+
		adss.setState((AdhocUnifiedState) dataView.getAdhocState());
		// a chart view's data is made by the chart generator, a table's or crosstab's by the bean's own
		if (((AdhocUnifiedState) dataView.getAdhocState()).printsIChart()) {
			adss.setDatasetGenerator(ctx.getBean(HighChartsDatasetGenerator.class));
		}
		adss.setDataView(dataView);
		return adss;
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx)
			throws BeansException {
		this.ctx = ctx;
	}

	public String getServiceBeanName() {
		return serviceBeanName;
	}

	public void setServiceBeanName(String serviceBeanName) {
		this.serviceBeanName = serviceBeanName;
	}

	public AdhocMetadataFactory getMetadataFactory() {
		return metadataFactory;
	}

	public void setMetadataFactory(AdhocMetadataFactory metadataFactory) {
		this.metadataFactory = metadataFactory;
	}

	public void setDataStrategyService(DataStrategyService dataStrategyService) {
		this.dataStrategyService = dataStrategyService;
	}
}
