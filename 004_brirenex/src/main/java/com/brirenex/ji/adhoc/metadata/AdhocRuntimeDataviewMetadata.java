/*
 * Data view metadata for runtime use, built either from a stored data view or directly from a
 * JasperReports dataset. The dataset path wraps each dataset field in an AdhocField, copies the
 * query language and text when a query exists, and then creates the expression evaluator from the
 * engine's bean factory and configured bean name.
 */
package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRQuery;

public class AdhocRuntimeDataviewMetadata extends AdhocDataviewMetadata
{
	/**
	 * Taken from the static runtime execution context when each instance is created.
	 */
	private ExecutionContext runtimeContext = ExecutionContextImpl.getRuntimeExecutionContext();
	
	AdhocRuntimeDataviewMetadata(AdhocEngineServiceImpl adhocEngine, AdhocDataView dataView, Locale locale, TimeZone timeZone)
	{
		super(adhocEngine, dataView, locale, timeZone);
	}
	
	AdhocRuntimeDataviewMetadata(AdhocEngineServiceImpl adhocEngine, JRDataset dataset, Locale locale, TimeZone timeZone)
	{
		super(adhocEngine, locale, timeZone);
		setDataset(dataset);
		// fields
		List<AdhocField> adhocFields = new ArrayList<AdhocField>();
		for (JRField field : dataset.getFields())
			adhocFields.add(new AdhocField(field, null));
		setFieldList(adhocFields);
		// query
		JRQuery query = dataset.getQuery();
		// Without a query, the query language and text keep whatever the superclass constructor
		// set.
		if (query != null)
		{
			setQueryLanguage(query.getLanguage());
			setQueryText(query.getText());
		}
		
		// Created last, after the field list and query are in place, using the engine's bean
		// factory and evaluator bean name.
		createExpressionEvaluator(adhocEngine.getBeanFactory(), adhocEngine.getExpressionEvaluatorBeanName());
	}
}
