/*
 * Creates ILogEntry instances on demand through a single create method.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.lg.interceptor.sdk.ILogEntry;

public interface ILogEntryFactory {
  ILogEntry create();
}
