/*
 * Renders the request's "viewModel" model entry as UTF-8 JSON, streamed straight to the response
 * through a converter stored per thread. The converter must be set with setConverter on the same
 * thread that later renders, because each thread sees only its own value. With no converter,
 * rendering writes nothing; otherwise it logs the write time at debug level and logs then rethrows
 * any failure.
 */
package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.brirenex.ji.adhoc.converter.StreamingJsonConverter;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.view.AbstractView;

/**
 * Implementation of view interface for generating JSON string corresponding to the data in the model passed through.
 * If no converter is set up, then the action is not recognized, so does nothing.
 * 
 */
public class JsonView extends AbstractView {

  private static Logger log = Logger.getLogger(JsonView.class);

  /**
   * Per-thread slot, so one shared view instance can carry a different converter for each request
   * thread.
   */
  private ThreadLocal<StreamingJsonConverter> converter = new ThreadLocal<StreamingJsonConverter>();

  private static JsonFactory jsonFactory = new JsonFactory();

  /* (non-Javadoc)
   * @see org.springframework.web.servlet.view.AbstractView#renderMergedOutputModel(java.util.Map, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected void renderMergedOutputModel(
      Map<String, Object> map,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    // Returns before the content type is set, so the response is left untouched.
    if(getConverter() == null) { // Action not recognized
      return;
    }

    response.setContentType("application/json; charset=UTF-8");
    JsonGenerator jg = jsonFactory.createJsonGenerator(response.getOutputStream(), JsonEncoding.UTF8);

    try {
      long start = System.currentTimeMillis();
      // The request's "action" parameter goes to the converter as is, and is null when absent.
      getConverter().write(jg, map.get("viewModel"), request.getParameter("action"));
      
      jg.close(); // force output of partial cells
      
      long toStream = System.currentTimeMillis();
      log.debug("toStream: " + (toStream - start) + "ms");
    } catch (IOException ex) {
      log.error("IO Exception occurred when trying to write model to output stream", ex);
      throw ex;
    } catch (Throwable t) {
      log.error("Unknown JSON View conversion error [action=" + request.getParameter("action") + "]", t);
      // Checked exceptions and errors are rethrown unchanged; only other throwables are wrapped in
      // a new Exception.
      if (t instanceof Exception) {
        throw (Exception) t;
      }
      if (t instanceof Error) {
        throw (Error) t;
      }
      throw new Exception(t);
    }
  }

  public StreamingJsonConverter getConverter() {
    return converter.get();
  }

  public void setConverter(StreamingJsonConverter converter) {
    this.converter.set(converter);
  }
}
