/*
 * Buffers serialized agent and log events in a fixed set of queues and writes them to the analyzer
 * over a small pool of sockets. notifyAgent serializes an event and chooses a queue: the one
 * recorded in the event source, or else the least-filled one. queueEvent appends the event to that
 * queue's buffer until it no longer fits, a flush is asked for or the uplink shuts down; it then
 * swaps buffers and passes the full one to send. send takes a socket through acquire, which also
 * reads anything the analyzer sent and refreshes the configuration. A daemon thread started in the
 * constructor flushes aged queues, and a shutdown hook flushes what is left.
 */
package com.ixderio.lg.interceptor.sdk;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.BinarySerializer;
import com.ixderio.lg.interceptor.internal.IAgentEventSource;
import com.ixderio.lg.interceptor.internal.IBaseEventSource;
import com.ixderio.lg.interceptor.internal.ILogEventSource;
import com.ixderio.lg.interceptor.internal.ISocketQueueID;
import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.lg.interceptor.internal.SocketUplinkBase;
import com.ixderio.lg.interceptor.internal.Uplink;
import com.ixderio.lg.interceptor.internal.config.UplinkCfg;
import com.ixderio.sdk.Log;

import java.io.InputStream;
import java.net.Socket;
import java.util.Date;

public class SocketUplink extends SocketUplinkBase implements Uplink, Runnable
{
    /**
     * Number of SocketQueue instances; pick indexes into them, so it must be at least 1.
     */
    final static int QUEUES = GeneralUtil._getInteger("com.ixderio.lg.interceptor.queues", 8, "", "interceptor queue count");
        
    final static int POOL_SIZE = GeneralUtil._getInteger("com.ixderio.lg.interceptor.pool", 2, "", "interceptor pool size");
        // Number of active sockets we keep around.

    final static int MAX_AGE = GeneralUtil._getInteger("com.ixderio.lg.interceptor.maxAge", 15000, "ms", "interceptor maximum event age");
        
    /**
     * When set, no background thread runs, so buffered events leave only when a later event does
     * not fit or through the shutdown hook.
     */
    final static boolean DISABLE_FLUSHING_THREAD = GeneralUtil._getBoolean("com.ixderio.lg.interceptor.disableFlushing", false, "", "disable queue flushing thread", false);
    /**
     * When set, acquire hands out sockets without reading from them, so analyzer data never
     * triggers a refresh or closes other sockets.
     */
    final static boolean DISABLE_READ_AGENT_SOCKET = GeneralUtil._getBoolean("com.ixderio.lg.interceptor.disableReadAgent", false, "", "disable reading the agent socket", false);
        
    /**
     * Slot states kept in itsStatus and changed only under the itsSockets lock. A CLOSED slot gets
     * a new socket in acquireInternal, a LOCKED one is in use by one thread and an AVAILABLE one
     * is open and idle. A CLOSING one is closed on release instead of going back to the pool.
     */
    private static final int CLOSED = 0;
    private static final int AVAILABLE = 1;
    private static final int LOCKED = 2;
    private static final int CLOSING = 3;

    /**
     * Per-queue double buffer: events are appended to itsBuffer under itsBufferLock, and on a swap
     * the old buffer becomes itsSpare until its send completes under itsTransmitLock.
     */
    static class SocketQueue
    {
        Object itsBufferLock = new Object();
        Object itsTransmitLock = new Object();
        byte[] itsSpare = new byte[IntSDK2Constants.BUF_SIZE];
        byte[] itsBuffer = new byte[IntSDK2Constants.BUF_SIZE];
        int itsPos;
        /**
         * Age passed with the first event of the current buffer; run compares it with
         * System.currentTimeMillis() to decide when to flush.
         */
        long itsOldest;
        /**
         * True while a swapped-out buffer is being sent; the next swap waits until it is cleared,
         * so the spare is never reused while still being written.
         */
        boolean itIsTransmitting;
        /**
         * Threads waiting for itIsTransmitting to clear; the sender calls notify only when it is
         * nonzero.
         */
        int itsWaitCount;
        /**
         * Id stored in event sources by notifyAgent so fetch can find this queue again.
         */
        SocketQueueID itsID;
        String itsIDAsStr;
        
        SocketQueue(int theID) {itsID = new SocketQueueID(theID); itsIDAsStr = Integer.toString(theID);}
    }


    //
    // Data members
    //

    private final Socket[] itsSockets = new Socket[POOL_SIZE];
    private final int[] itsStatus = new int[POOL_SIZE];
    /**
     * Threads blocked in acquireInternal waiting for a slot; release and closeAll notify only when
     * it is above zero.
     */
    private int itsWaitCnt;
    /**
     * Sockets opened by acquireInternal and not yet closed; a nonzero count makes getAlive report
     * true and lets run poll a socket.
     */
    private int itsOpenCnt;
    boolean itMustContinue;
    /**
     * Time of the last socket probe in acquire, also set by the configuration's refreshIfNeeded,
     * which uses it to throttle refreshes.
     */
    private long itsLastRead;
    /**
     * Time of the last failed connection; newSocket waits AGENT_POLL_INTERVAL after it before
     * trying again.
     */
    private long itsLastRetry;
    private Thread itsThread;
    private boolean itHasContactedAgent = true;
    /**
     * Set by the shutdown hook; makes queueEvent send events directly instead of buffering them.
     */
    boolean itIsShuttingDown;

		final SocketQueue[] itsQueues = new SocketQueue[QUEUES];

    private final UplinkCfg itsUplinkCfg;


    //
    // Ctor
    //

    public SocketUplink()
    {
        itMustContinue = true;
        for (int i = 0; i < QUEUES; i++)
        	itsQueues[i] = new SocketQueue(i);
        
        // The hook flushes every non-empty queue at JVM exit; failure to register it is only
        // logged.
        if (Uplink.GRACE_SHUTDOWN)
        {
            SocketUplinkShutdownHook hook = new SocketUplinkShutdownHook(this);
            try {
                Runtime.getRuntime().addShutdownHook(hook);
                if (Settings.isUplinkConfigDebugOn())
                    Log.DEBUG.log("Agent events will be flushed upon exit.");
            } catch (Throwable th) {
                if (Settings.isUplinkConfigDebugOn())
                    Log.DEBUG.log(th);
                else
                    Log.INFO.log(th);
            }
        }

        if (!DISABLE_FLUSHING_THREAD) {
            // Daemon thread so it does not keep the JVM alive; it executes run.
            itsThread = new Thread(this, "LG.Interceptor");
            itsThread.setDaemon(true);
            itsThread.start();
        }

        if (Settings.isUplinkConfigDebugOn())
            Log.INFO.log("SocketUplink will ", DISABLE_FLUSHING_THREAD ? "not " : "", "periodically flush queues.");
            
        // Refreshes at most once per AGENT_POLL_INTERVAL since itsLastRead, and Math.abs also
        // forces a refresh if the clock moved back by more than that. The method is synchronized
        // on this configuration, the same monitor acquire holds when it sets itsLastRead.
        itsUplinkCfg =
        	new UplinkCfg(UplinkCfg.SOCKET_UPLINK) {
        		protected synchronized void refreshIfNeeded() {
        			long now = System.currentTimeMillis();
        			if (Math.abs(now - SocketUplink.this.itsLastRead) > UplinkConfig.AGENT_POLL_INTERVAL) {
       					refresh();
        				SocketUplink.this.itsLastRead = now;
        			}
        		}
        	};
    }
    

		public void shutdown()
		{
			// Only stops the flushing loop after its current pass; buffered data is not flushed
			// here.
			itMustContinue = false;
		}


    //
    // Standard processing
    //

    public void run()
    {
        while (itMustContinue) {
            try {
                try {
                    Thread.sleep(FLUSH_INTERVAL);
                } catch (InterruptedException e) {}
                    
                // Cleared when a queue is flushed, since the flush already goes through acquire
                // and probes a socket; otherwise one socket is acquired and released at the end of
                // the pass just to check it for analyzer data.
                boolean canTouchAgent = true;
                for (int i = 0; i < QUEUES; i++) {
	                long now = System.currentTimeMillis();
              SocketQueue eq = itsQueues[i];
	                boolean isOld = false;
	                synchronized (eq.itsBufferLock) {
		                if (eq.itsPos != 0) {
		                	// Flagged one interval early: a queue found MAX_AGE - FLUSH_INTERVAL -
		                	// 1 ms old is about MAX_AGE - 1 ms old at the next pass, so it is sent
		                	// before reaching MAX_AGE. Only the check holds the buffer lock; flush
		                	// runs after it is released.
		                	if (Math.abs(now - eq.itsOldest) >= (MAX_AGE - FLUSH_INTERVAL))
		                		isOld = true;
		                }
	                }
	                
	                if (isOld) {
	                	canTouchAgent = false;
	                	flush(eq);
	                }
                }
                
                // Polls only while at least one socket is open; a negative index means no socket
                // could be acquired.
                if (canTouchAgent && itsOpenCnt > 0)
                {
                    int i = acquire();
                    if (i >= 0) release(i, false);
                }
            } catch (Throwable e) {
            	Log.WARNING.log(e);
            }
        }
    }
    

    //
    // Agent API
    //

    public boolean getAlive()
    {
        // While sockets are open the analyzer is taken as alive, whatever the configuration says.
        if (itsOpenCnt == 0)
            return itsUplinkCfg.getAlive();
        else
            return true;
    }

		/**
		 * Returns the queue with the smallest itsPos, the lowest index on ties; positions 40, 0, 0
		 * pick queue 1. itsPos is read without the buffer locks, so the choice is a snapshot, and
		 * the lock on itsQueues only serializes concurrent pickers.
		 */
		private SocketQueue pick()
		{
			synchronized (itsQueues)
			{
				int fewestBytes = Integer.MAX_VALUE;
				int fewestIndex = -1;
					
				for (int i = 0; i < QUEUES; i++) {
					if (itsQueues[i].itsPos < fewestBytes) {
						fewestBytes = itsQueues[i].itsPos;
						fewestIndex = i;
					}
				}

				return itsQueues[fewestIndex];
			}
		}
		
    //
    // Agent notification
    //

    public void notifyAgent(IBaseEventSource theEventSource)
    {
    	// Handle the disabled case.
        if (!getAlive())
        {
        	// The event is dropped; with DEBUG_DISCARDED_EVENTS its dump is logged first.
        	if (Uplink.DEBUG_DISCARDED_EVENTS) {
        		theEventSource.getFlowID();
		            Log.DEBUG.log("*** Discarding agent event because agent is down.\n", dump(theEventSource));
					}
        	return;
        }


        if (Settings.isDebugOn())
        	if (theEventSource.getFlowID() == null) 
        		Log.WARNING.log("***** FLOWID IS MISSING *****\n", dump(theEventSource));

			byte[] data;

			// A source that is not an IAgentEventSource must be an ILogEventSource, or the cast
			// throws; both serializers take the configuration key.
			if (theEventSource instanceof IAgentEventSource)
				data = (new BinarySerializer.SinglePayload(false)).serialize((IAgentEventSource) theEventSource, itsUplinkCfg.getKey());
			else
				data = (new BinarySerializer.Log()).serialize((ILogEventSource) theEventSource, itsUplinkCfg.getKey());
				
			// The source keeps its queue id so its later events go to the same queue; a missing or
			// rejected id leads to pick and a new id being stored.
			SocketQueueID uplinkData = (SocketQueueID) theEventSource.getUplinkData();
			SocketQueue eventQueue = null;
			if (uplinkData != null)
				eventQueue = fetch(uplinkData);
			if (eventQueue == null) {
				eventQueue = pick();
        theEventSource.setUplinkData(eventQueue.itsID);
			}

        if (Settings.isUplinkConfigDebugOn())
            theEventSource.addDebugInfo(new StringBuffer().append("Queuing message now to ").append(eventQueue.itsIDAsStr).toString(), false, true);

				if (IntSDK2Constants.DUMP_INTERACTIONS) {
	        StringBuffer sb = new StringBuffer(512);
					synchronized (sb) {
						sb.append("[queue=").append(eventQueue.itsIDAsStr).append(']');
						theEventSource.dumpInteraction(sb);
		        Log.DEBUG.log(sb);
	        }
        }

				// followup true allows one retry into the freshly swapped buffer when the event
				// does not fit.
				queueEvent(eventQueue, theEventSource.getAge(), data, true);
        // Clearing the id makes the source's next event choose a queue through pick again.
        if (theEventSource.isFinishedWithEventQueue())
			    theEventSource.setUplinkData(null); 
    }


    private static String dump(IBaseEventSource theEventSource)
    {
    	StringBuffer sb = new StringBuffer();
    	synchronized (sb) {
				theEventSource.dumpInteraction(sb);
				return sb.toString();
			}
    }




    //
    // Queuing
    //


    final void flush(SocketQueue theEventQueue)
    {
        // A null payload forces the swap branch, and with followup true even an empty buffer is
        // swapped and sent as a zero-length write.
        queueEvent(theEventQueue, 0L, null, true);
    }


    /**
     * Adds data to the queue's buffer, or, if it does not fit, data is null or the uplink is
     * shutting down, swaps out the full buffer and sends it. Data still pending after the swap is
     * retried once with followup false, and otherwise written directly.
     */
    private void queueEvent(SocketQueue theEventQueue, long age, byte[] data, boolean followup)
    {
        // Set only when a swap happened; the swapped buffer is sent after the buffer lock is
        // released.
        byte[] buffer = null;
        int len = 0;

        synchronized (theEventQueue.itsBufferLock)
        {
            // During shutdown an event is not put in the buffer, which may never be flushed again:
            // the buffer is sent and the event is then written directly below, once.
            if (data == null || itIsShuttingDown || theEventQueue.itsPos + data.length  > IntSDK2Constants.BUF_SIZE)
            {
            	// On the retry pass (followup false) an empty buffer is not swapped, so the event
            	// falls through to a direct send.
            	if (followup || theEventQueue.itsPos != 0) {
		                synchronized (theEventQueue.itsTransmitLock)
		                {
		                    // The buffer lock stays held while waiting, so other producers on this
		                    // queue block until the previous send ends.
		                    while (theEventQueue.itIsTransmitting)
		                    {
		                        theEventQueue.itsWaitCount ++;
		                        try {
		                            theEventQueue.itsTransmitLock.wait();
		                        } catch (InterruptedException e) {
		                        } finally {
		                            theEventQueue.itsWaitCount --;
		                        }
		                    }
		                    
		                    theEventQueue.itIsTransmitting = true;
		                    buffer = theEventQueue.itsBuffer;
		                    len = theEventQueue.itsPos;
		                    // The outgoing buffer becomes the spare; itIsTransmitting stays true
		                    // until it is sent, so the next swap cannot hand it back mid-write.
		                    theEventQueue.itsBuffer = theEventQueue.itsSpare;
		                    theEventQueue.itsSpare = buffer;
		                    theEventQueue.itsPos = 0;
		                }
		            }
            } else {
                // Only the first event of a buffer sets itsOldest, so the flush age counts from
                // the oldest one.
                if (theEventQueue.itsPos == 0)
	                theEventQueue.itsOldest = age;
                System.arraycopy(data, 0, theEventQueue.itsBuffer, theEventQueue.itsPos, data.length);
                theEventQueue.itsPos += data.length;
                // Cleared so the code below does not send it again.
                data = null;
            }
        }
        
        if (buffer != null)
        {
            // The send holds itsTransmitLock but not the buffer lock, so producers can keep
            // appending to the new buffer meanwhile.
            synchronized (theEventQueue.itsTransmitLock)
            {
                send(buffer, len);
                theEventQueue.itIsTransmitting = false;
                if (theEventQueue.itsWaitCount != 0)
                    theEventQueue.itsTransmitLock.notify();
            }
        }
        
        // With a buffer at BUF_SIZE - 10 bytes and a 50-byte event, the buffer is swapped and
        // sent, then the retry appends the event at position 0 and itsPos becomes 50. Events of
        // BUF_SIZE bytes or more, and events left over on the retry pass, are written directly.
        if (data != null) {
        	if (data.length < IntSDK2Constants.BUF_SIZE && followup)
        		queueEvent(theEventQueue, age, data, false);
        	else
        		send(data, data.length);
        }
    }


    /**
     * Makes up to POOL_SIZE attempts; each failed write closes that socket through release(index,
     * true) and acquire supplies another. If the first acquire fails, the data is dropped without
     * a warning.
     */
    private void send(byte[] buffer, int len)
    {
    	boolean failedSocket = false;
        for (int i = 0; i < POOL_SIZE; i++) {
            int index = acquire();	// check the socket first if dead
            if (index < 0)
            	break;
            else
            	failedSocket = true;
            try {
                itsSockets[index].getOutputStream().write(buffer, 0, len);
                release(index, false); 
                return;
            } catch (Throwable e) {
                // We are going to try another socket.
                if (Settings.isUplinkConfigDebugOn()) 
                    Log.WARNING.log(new StringBuffer().append("***SOCKET*** FAILED TO WRITE: ").append(index).toString(), e);
                release(index, true);
            }
        }
        // We got at least one socket but could not write to any of them.
        if (failedSocket)
        	Log.WARNING.log("***** Could not get a connection to the analyzer to send the agent events. Assuming that analyzer is gone (", new Date().toString(), ").");
    }

    /**
     * Returns a LOCKED slot: an AVAILABLE socket first, else a new socket in the first CLOSED
     * slot, else it waits for release or closeAll and tries again. It returns -1 only when a new
     * socket cannot be made; the retry recurses under the itsSockets lock, which wait released
     * meanwhile.
     */
    private int acquireInternal()
    {
        synchronized (itsSockets)
        {
            int firstEmpty = -1;
            for (int i = 0; i < POOL_SIZE; i++) {
                if (itsStatus[i] == AVAILABLE) {
                    itsStatus[i] = LOCKED;
                    return i;
                } else if (firstEmpty == -1 && itsStatus[i] == CLOSED) 
                    firstEmpty = i;
            }
            
            if (firstEmpty >= 0) {
                // newSocket runs under the itsSockets lock, so connecting blocks other acquire and
                // release calls.
                itsSockets[firstEmpty] = newSocket();
                if (itsSockets[firstEmpty] == null)
                    return -1;
                itsStatus[firstEmpty] = LOCKED;
                itsOpenCnt++;
                return firstEmpty;
            }

            // Reached only when every slot is LOCKED or CLOSING.
            itsWaitCnt++;
            try {
                itsSockets.wait();
            } catch (InterruptedException e) {
            } finally {
                itsWaitCnt--;
            }
            
            return acquireInternal();
        }
    }
    
    /**
     * Zero-length target used by acquire to probe the stream.
     */
    private static final byte[] ZERO_SIZE_BUFFER = new byte[0];

    private int acquire()
    {
    	/*
    	 * Acquires a socket and checks it for data sent by the analyzer. Any data read triggers
    	 * a configuration refresh and closes the other idle sockets; a closed stream, a failed
    	 * refresh or a 0xFE byte marks the socket as broken, so it is released and another one is tried.
    	 */
    	
        int i;
        // Loops until a socket passes the checks or acquireInternal returns -1, which is then
        // returned.
        while ((i = acquireInternal()) >= 0) {
            if (itsStatus[i] == CLOSED)
                release(i, true);
            else {
                if (DISABLE_READ_AGENT_SOCKET)
                    return i;

                try {
                    InputStream is = itsSockets[i].getInputStream();
                    boolean isOK = true;
                    
                    // A negative result from the probe is treated below as a closed stream; an
                    // exception releases the socket as broken.
                    int availCount = is.available();
                    if (availCount == 0) {
                    	// Java returns 0, but with a blocking stream, we try to read to find out.
                    	availCount = is.read(ZERO_SIZE_BUFFER);
									 	}

                    // Synchronized on the configuration, the monitor refreshIfNeeded holds when it
                    // reads and writes itsLastRead.
                    synchronized (itsUplinkCfg)
                    {
                        itsLastRead = System.currentTimeMillis();
                    }

                    if (availCount > 0)
                    {
                        // Reads at most availCount bytes; any bytes received close the other idle
                        // sockets and force a refresh.
                        byte[] buffer = new byte[availCount];
                        int len = is.read(buffer);
                        if (len <= 0)
                            isOK = false;
                        // Idle sockets are closed and busy ones marked CLOSING, so after analyzer
                        // data only this socket stays in use.
                        closeAll(i);
                        if (!itsUplinkCfg.refresh())
                            isOK = false;
                        else if (len > 0)
                            for (int j = 0; j < len; j++)
                                if (buffer[j] == (byte) 0xFE) { isOK = false; break; }
                    } else if (availCount < 0)
                        isOK = false;

                    if (isOK)
                        return i;
                } catch (Exception e) {Log.DEBUG.log("EXCEPTION acquire FAILED TO ACQUIRE", e);}
                // Reached on a failed check or an exception: the socket is closed and the loop
                // acquires another.
                release(i, true);
            }
        }

        return i;
    }
    

    /**
     * Closes every AVAILABLE socket except skip and marks LOCKED ones CLOSING so their holders
     * close them in release. One waiter is woken if exactly one slot was freed, otherwise all are.
     */
    private void closeAll(int skip)
    {
        synchronized (itsSockets)
        {
            int count = 0;
            for (int i = 0; i < POOL_SIZE; i++) {
                if (i == skip)
                    continue;
                else if (itsStatus[i] == AVAILABLE) {
                    try {
                        itsSockets[i].close();
                    } catch (Exception e) {}
                    itsStatus[i] = CLOSED;
                    itsOpenCnt--;
                    count++;
                } else if (itsStatus[i] == LOCKED)
                    itsStatus[i] = CLOSING;
            }

            if (itsWaitCnt > 0) {
                if (count == 1)
                    itsSockets.notify();
                else
                    itsSockets.notifyAll();
            }
        }
    }


    /**
     * Closes the socket when it is broken or marked CLOSING, otherwise returns it to the pool; one
     * waiter is notified since one slot changed.
     */
    private void release(int index, boolean isBroken)
    {
        synchronized (itsSockets) {
            if (itsStatus[index] == CLOSING || isBroken) {
                itsOpenCnt--;
                try {
                    itsSockets[index].close();
                } catch (Exception e) {}
                itsStatus[index] = CLOSED;
            } else
                itsStatus[index] = AVAILABLE;

            if (itsWaitCnt > 0) 
                itsSockets.notify();
        }
    }


    private Socket newSocket()
    {
        if (!isAgentAlive())
        	// the configuration to talk to the analyzer may not be complete.
            return null;

        long now = System.currentTimeMillis();
        // After a failed attempt no new connection is tried for AGENT_POLL_INTERVAL; itsLastRetry
        // is set only on failure.
        if (Math.abs(now - itsLastRetry) < UplinkConfig.AGENT_POLL_INTERVAL)
            return null;

        try {
            Socket s = SocketUplinkBase.newSocket(itsUplinkCfg);
            // Send buffer sized to one queue buffer.
            s.setSendBufferSize(IntSDK2Constants.BUF_SIZE);
            if (Settings.isUplinkConfigDebugOn() && !itHasContactedAgent)
            		itHasContactedAgent = true;
            return s;
        } catch (Exception e) {
            itsLastRetry = now;
            if (Settings.isUplinkConfigDebugOn() && itHasContactedAgent)
                itHasContactedAgent = false;
            Log.DEBUG.log("Exception while opening socket: ", e);
        }

        return null;
    }

			public UplinkCfg getConfig()
			{
				return itsUplinkCfg;
			}
			
			/**
			 * Reports only the configuration's liveness; getAlive also counts open sockets.
			 */
			public boolean isAgentAlive() {
				return itsUplinkCfg.getAlive();
			}

			/**
			 * Returns the same object, so a copy shares the queue id.
			 */
			public Object copyUplinkData(Object d)
			{
				return d;
			}
			
			/**
			 * Ids with a different STAMP or a queue number not below QUEUES give null, and
			 * notifyAgent then picks a queue.
			 */
			private SocketQueue fetch(SocketQueueID data) {
				if (SocketQueueID.STAMP != data.itsStamp)
					return null;
				else {
					int qid = data.itsQueueID;
					return qid < QUEUES ? itsQueues[qid] : null;
				}
			}


			/**
			 * fetch later accepts the id only if stamp equals SocketQueueID.STAMP.
			 */
			public static ISocketQueueID createSocketQueueID(int id, long stamp)
			{
				return new SocketQueueID(id, stamp);
			}
}
