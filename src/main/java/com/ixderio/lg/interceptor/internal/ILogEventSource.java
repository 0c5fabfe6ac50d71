/*
 * Read view of one logged event: severity, logger, message, thread, source class and method,
 * categories and time, on top of IBaseEventSource.
 */
package com.ixderio.lg.interceptor.internal;

import java.util.List;

public interface ILogEventSource extends IBaseEventSource {

  int getLogLevelSeverity();
  String getLoggerName();
  String getLogMessage();
  String getLogThreadName();
  String getLogThreadID();
  String getLogClassName();
  String getLogMethodName();
  List getLogCategories();
  long getLogTime();
}
