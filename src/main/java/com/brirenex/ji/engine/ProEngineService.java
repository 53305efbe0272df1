/*
 * Engine service interface that adds no members; ProEngineServiceImpl implements it.
 */
package com.brirenex.ji.engine;

import com.brirenex.jasperserver.api.engine.common.service.EngineService;

public interface ProEngineService extends EngineService {


}
