/*
 * Produces the client result data of type T for a query result.
 */
package com.brirenex.ji.remote.converter.dataset;

import com.brirenex.jasperserver.dto.executions.ClientQueryResultData;

public interface DatasetGenerator<T extends ClientQueryResultData> {
    T getDataset();
}
