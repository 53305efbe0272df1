/*
 * Stand-in for the host server's cache of compiled reports (com.brirenex.jasperserver): the repository cache and its
 * cacheable item that report loading services are given (beans ${bean.engineService.compiledReportsCache} and
 * ${bean.cacheableCompiledReports}). The report loading stand-in compiles a report each time it is asked, so nothing
 * is kept here and no part calls a member of it.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryCache;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryCacheableItem;

public class CompiledReportsCache implements RepositoryCache, RepositoryCacheableItem {
}
