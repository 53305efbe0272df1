package com.brirenex.ji.adhoc;

import com.brirenex.ji.adhoc.converter.StreamingJsonConverter;

import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.AbstractCachingViewResolver;

/**
 * Handles view names whose type is specified as JSON.
 * Returns the JSON view defined here, configured with the converter matching the view name.
 * 
 */
public class JsonViewResolver extends AbstractCachingViewResolver implements Ordered {

  /**
   * Logger.
   */
  private static final Logger log = Logger.getLogger(JsonView.class);

  private JsonView jsonView;
  private Map<String, StreamingJsonConverter<?>> convertersMap;

  private static final String VIEW_TYPE_JSON = ".json";
  private int order;

  /* (non-Javadoc)
   * @see org.springframework.web.servlet.view.AbstractCachingViewResolver#loadView(java.lang.String, java.util.Locale)
   */
  @Override
  protected View loadView(String viewName, Locale locale) throws Exception {
    log.debug("viewName ==> " + viewName);
    // The converter key is the name before the first dot, e.g. "tableRows.json" gives "tableRows".
    // An unmapped key sets a null converter, and the view then writes nothing.
    if (viewName.endsWith(VIEW_TYPE_JSON)) {
      jsonView.setConverter(this.convertersMap.get(viewName.split("\\.")[0]));
      return jsonView;
    }
    // Non-JSON names return null so resolvers later in the order can handle them. The converter is
    // cleared so a stale one is not used.
    jsonView.setConverter(null);
    return null;
  }

  /**
   * @param jsonView  spring bean jsonView to be set
   */
  public void setJsonView(JsonView jsonView) {
    this.jsonView = jsonView;
  }

  public void setConvertersMap(Map<String, StreamingJsonConverter<?>> convertersMap) {
    this.convertersMap = convertersMap;
  }

  /**
   * Position among Spring view resolvers; lower values are consulted first.
   */
  public void setOrder(int order) {
    this.order = order;
  }

  public int getOrder() {
    return this.order;
  }
}
