package com.brirenex.ji.jrio.scheduler;

import com.brirenex.jasperserver.api.engine.scheduling.quartz.InternalReportExecutor;

/**
 * Report executor for scheduled jobs that the JRIO rules approved. It is a prototype bean
 * (mtJRIOReportExecutor): each job gets a new instance, initialised with the job's context.
 * The report is run and its outputs are written as by the internal executor.
 */
public class JRIOReportExecutor extends InternalReportExecutor {
}
