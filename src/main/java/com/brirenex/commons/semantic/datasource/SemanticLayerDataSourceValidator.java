/*
 * Spring validator for semantic layer data sources. It requires a schema reference, then loads the
 * schema through the factory. A load failure, and each message from schema validation, becomes a
 * field error on the schema property.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.commons.semantic.impl.SchemaImpl;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class SemanticLayerDataSourceValidator implements Validator {

	private static Logger log = Logger.getLogger(SemanticLayerDataSourceValidator.class);
	private SemanticLayerFactory semanticLayerFactory;

	public void validate(Object o, Errors errors) {
		SemanticLayerDataSource ds = (SemanticLayerDataSource)o;
		// Checking continues after this error, so a missing reference can also produce a load
		// error below.
		if (ds.getSchema() == null){
			errors.rejectValue(getPropPath("schema"), 
					"semanticLayerDataSource.schema.required",
					"semantic layer xml exception");
		}
		
		// The schema is read through the domain's own URI, with or without a schema reference. A
		// throwable the lookup raises is caught and recorded as an error.
		SchemaImpl schema = null;
		try {
			schema = (SchemaImpl) semanticLayerFactory.getSchemaByURI(ds.getURIString());
		} catch (Throwable t) {
			errors.rejectValue(getPropPath("schema"), 
					"semanticLayerDataSource.schema.exception",
					new Object[] { t.getMessage() },
					"semantic layer xml exception");
			log.error("Exception on semanticLayerFactory.getSchemaByURI", t);
		}
		if (schema != null) {
			// Each validation message becomes its own error, so three messages give three
			// rejections.
			List errList = schema.validate();
			Iterator ei = errList.iterator();
			while (ei.hasNext()) {
				String e = (String) ei.next();
				errors.rejectValue(getPropPath("schema"), "semanticLayerDataSource.schema.validationError",
						new Object[] { e },
						"semantic layer validation error: " + e);
			}
		}
	}
	
	
	/**
	 * Only the interface class itself matches; a class that implements it does not equal it.
	 */
	public boolean supports(Class classz) {
		return classz.equals(SemanticLayerDataSource.class);
	}

	private String getPropPath(String propName)
	{
		// For example, schema becomes semanticLayerDataSource.schema.
		return "semanticLayerDataSource." + propName;
	}

	public SemanticLayerFactory getSemanticLayerFactory() {
		return semanticLayerFactory;
	}

	public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
		this.semanticLayerFactory = semanticLayerFactory;
	}

}
