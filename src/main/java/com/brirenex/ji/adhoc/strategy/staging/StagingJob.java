package com.brirenex.ji.adhoc.strategy.staging;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz job that stages one unit. The merged job data map (the job's and its trigger's) must hold
 * "uri" and "userinfo" (a User). The uri is resolved to a full path as that user before loading.
 */
public class StagingJob extends QuartzJobBean {
	private DataDefinerStagingService stagingService;

	public DataDefinerStagingService getStagingService() {
		return stagingService;
	}

	public void setStagingService(DataDefinerStagingService stagingService) {
		this.stagingService = stagingService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		String uri = (String)context.getMergedJobDataMap().get("uri");
		User user = (User)context.getMergedJobDataMap().get("userinfo");
		String fulluri = stagingService.getFullPath(uri,new TenantQualifiedName(user.getTenantId(),user.getUsername()).toString());
		stagingService.loadStagedDataset(fulluri);
	}

}
