package com.ixderio.lg.interceptor.sdk;

import com.ixderio.lg.interceptor.internal.ISocketQueueID;

import java.io.Serializable;

/**
 * Identifies a socket queue by a numeric ID together with a time stamp, so IDs reused after a
 * restart can be told apart by the stamp.
 */
class SocketQueueID implements Serializable, ISocketQueueID
{
  private static final long serialVersionUID = 0L;
  
  // Time this class was loaded; used as the default stamp.
  static final long STAMP = System.currentTimeMillis ();
  
  int itsQueueID;
  
  // Uses the default stamp.
  SocketQueueID(int theID)
  {
    itsQueueID = theID;
    itsStamp = STAMP;
  }

  // Uses the given stamp.
  SocketQueueID (int theID, long theStamp) {
    itsQueueID = theID;
    itsStamp = theStamp;
  }
  
  long itsStamp;
  
  public int id()
  {
    return itsQueueID;
  }

  public long stamp ()
  {
    return itsStamp;
  }
  
}
