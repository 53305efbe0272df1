/*
 * Fixed set of region kinds as singleton constants compared by identity; parse returns the
 * constant for the exact code "CODE", "SQL", "MDX" or "XMLA", and null for null or any other
 * string, lowercase included.
 */
package com.brirenex.ji.util.profiling.api;

public class ProfilingType {

  private ProfilingType() {
  }

  public static ProfilingType parse( String code ) {
    if ( code == null ) return null;
    if ( "CODE".equals( code ) ) {
      return CODE;
    }
    else if ( "SQL".equals( code ) ) {
      return SQL;
    }
    else if ( "MDX".equals( code ) ) {
      return MDX;
    }
    else if ( "XMLA".equals( code ) ) {
      return XMLA;
    }
    return null;
  }

  public static final ProfilingType CODE = new ProfilingType();
  public static final ProfilingType SQL = new ProfilingType();
  public static final ProfilingType MDX = new ProfilingType();
  public static final ProfilingType XMLA = new ProfilingType();
}
