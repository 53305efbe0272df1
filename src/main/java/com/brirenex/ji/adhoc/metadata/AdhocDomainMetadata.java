package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.ji.adhoc.service.AdhocEngineService;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class is used to process a specified domain and create a query around 
 * it.<br>
 */
public class AdhocDomainMetadata extends AdhocDomainMetadataBase
{
  /**
   * Class constructor for when a domain is specified
   */
	public AdhocDomainMetadata(AdhocEngineService adhocEngine, SemanticLayerDataSource sl, Locale currentLocale, TimeZone timeZone, Map<String, ?> reportParameters)
	{
	  // The URI is left empty because the base constructor reads it only when sl is null; with sl
	  // given, fields come from the semantic layer instead.
	  super(adhocEngine, "", sl, currentLocale, timeZone, reportParameters);
    setQueryLanguage("domain");
	}
	
  public AdhocDomainMetadata(SchemaImpl schema) {
    super(schema);
    // The schema-only base constructor builds no fields, so they are created here from the
    // supplied schema.
    initAllFields();
  }

  /**
   * Strict mode comes from the metadata's own setting.
   */
  protected MetadataRetriever getMetadataRetriever() {
    return new DomainMetadataRetriever(this, isCheckSourcesInStrictMode());
  }
  
  public boolean isDomain()
  {
    return true;
  }
}
