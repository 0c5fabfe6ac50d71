/*
 * Identifies a socket queue by an int id together with a long stamp.
 */
package com.ixderio.lg.interceptor.internal;

public interface ISocketQueueID {
  int id();
  long stamp();
}
