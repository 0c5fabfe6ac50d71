package com.ixderio.lg.interceptor.sdk;

/**
 * The interface that you must implement for your stabilizer.
 */
public interface IAnalyzer {
  /**
   * @param pOptions - the stabilizer options.
   * @return the stabilizer value.
   */
  Object getStabilizerValue(String pOptions) throws Exception;
}
