package com.brirenex.ji.ja;

import mondrian.olap.MondrianException;

/**
 * A Mondrian error whose message has already been localized. I18NAspect returns it in place of
 * the exception Mondrian would build, chaining a previous JasperAnalysisException as the cause.
 */
public class JasperAnalysisException extends MondrianException {

     public JasperAnalysisException(String message) {
          super(message);
     }

     public JasperAnalysisException(String message, JasperAnalysisException cause) {
          super(message, cause);
     }
}
