/*
 * Spring component that turns client-supplied datasets into in-memory Ad Hoc metadata and keeps
 * each result under a URI for later retrieval. createMetadata converts the client fields and rows
 * into an array dataset, wraps it in live metadata and stores it. The dataset's converter parses
 * string values into the target field types. getMetadata returns what was stored for a URI, or
 * null if nothing was.
 */
package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.adhoc.dto.ClientAdhocField;
import com.brirenex.commons.adhoc.dto.ClientSimpleDataset;
import com.brirenex.commons.datarator.ArrayDataSet;
import com.brirenex.commons.datarator.DataColumnFactory;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.formula.Field;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class LiveMetadataFactory {

	@Resource(name = "adhocEngineService")
	private AdhocEngineServiceImpl adhocEngineService;

	@Resource(name = "dataColumnFactory")
	private DataColumnFactory columnFactory;

	@Resource(name = "expressionEvaluator")
	private ExpressionEvaluator expressionEvaluator;

	/**
	 * Synchronized and insertion-ordered. A later createMetadata call with the same URI replaces
	 * the earlier entry, and this class never removes entries.
	 */
	private Map<String, AdhocLiveMetadata> liveMetaData = Collections.synchronizedMap(new LinkedHashMap<String, AdhocLiveMetadata>());

	public AdhocMetadata createMetadata(String uri, ClientSimpleDataset clientDataset, Locale locale, TimeZone timeZone) {
		List<Field> fieldList = new ArrayList<Field>();
		for (ClientAdhocField field : clientDataset.getFieldList()) {
			fieldList.add(field.getBaseField());
		}

		ArrayDataSet dataSet =  new ArrayDataSet(columnFactory, new ArrayDataSet.DataConverter() {
			// Strings are parsed as literals of the requested type, and a parse failure becomes an
			// unchecked exception; non-string values pass through unchanged.
			public Object convertValue(String toType, Object value) {
				if (value instanceof String) {
					ObjectType objType = expressionEvaluator.getObjectType(toType);
					try {
						return expressionEvaluator.getLiteral((String)value, objType).getValue();
					} catch (ParseException e) {
						throw new RuntimeException("exception changing '" + value + " to type " + objType);
					}
				}
				return value;
			}
		});
		dataSet.setBaseFieldList(fieldList);
		dataSet.setRowData(clientDataset.getData());
		AdhocLiveMetadata metadata = new AdhocLiveMetadata(adhocEngineService, locale, timeZone, dataSet);
		liveMetaData.put(uri, metadata);
		return metadata;
	}

	public AdhocMetadata getMetadata(String uri) {
		return liveMetaData.get(uri);
	}

}
