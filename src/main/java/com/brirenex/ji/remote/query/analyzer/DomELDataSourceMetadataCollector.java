/*
 * A DomEL expression visitor typed to DataSourceField that adds nothing to its base.
 */
package com.brirenex.ji.remote.query.analyzer;

import com.brirenex.ji.adhoc_engine.appquery.DomELExpressionVisitor;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;

public class DomELDataSourceMetadataCollector extends DomELExpressionVisitor<DataSourceField> {
}
