/*
 * Fixed set of region outcomes as singleton constants compared by identity; parse maps the exact
 * code "ERROR", "CACHE", "NONE" or "AGG" to its constant and returns null for null, unknown or
 * differently cased codes.
 */
package com.brirenex.ji.util.profiling.api;

public class ProfilingResult {

  private ProfilingResult() {
  }

  public static ProfilingResult parse( String code ) {
    if ( code == null ) return null;
    if ( "ERROR".equals( code ) ) {
      return ERROR;
    }
    else if ( "CACHE".equals( code ) ) {
      return CACHE;
    }
    else if ( "NONE".equals( code ) ) {
      return NONE;
    }
    else if ( "AGG".equals( code ) ) {
      return AGG;
    }
    return null;
  }

  public static final ProfilingResult ERROR = new ProfilingResult();
  public static final ProfilingResult CACHE = new ProfilingResult();
  public static final ProfilingResult NONE = new ProfilingResult();
  public static final ProfilingResult AGG = new ProfilingResult();
}
