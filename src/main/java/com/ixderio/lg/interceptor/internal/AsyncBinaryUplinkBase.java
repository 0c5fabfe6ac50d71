/*
 * Runs an asynchronous uplink that passes events from application threads to a small pool of
 * daemon sender threads, each with its own socket to the agent. notifyAgent picks a sender for
 * each event source and keeps that choice in the source's uplink data. queueEvent appends the
 * event under a monitor to one of two linked queues, and throttles or drops the caller when the
 * queued byte total grows too large. Each sender swaps the two queues and writes the detached
 * batch through a buffered, timestamping stream, reconnecting after a delay when a write fails. A
 * companion downlink thread reads the socket only to detect that the agent closed it. Startup
 * waits for every sender to report that it is running; shutdown signals all senders and then waits
 * a bounded time for each.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.config.UplinkCfg;
import com.ixderio.lg.interceptor.sdk.IntSDK2Constants;
import com.ixderio.sdk.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

public abstract class AsyncBinaryUplinkBase extends SocketUplinkBase implements Uplink {

  /**
   * When tracing is on, DEBUG below is also on, and every dropped event logs why it was dropped.
   */
  private static final boolean TRACING = GeneralUtil._getBoolean("com.ixderio.interceptor.sdk.asyncTracing", false, null, "Trace the execution of the asynchronous binary uplink.");

  private static final boolean DEBUG = TRACING || GeneralUtil._getBoolean("com.ixderio.interceptor.sdk.asyncDebug", false, null, "Debug the execution of the asynchronous binary uplink.");

  private static final int MIN_DUMP_STATS_INTERVAL = 1000;
  /**
   * The default of 0 turns periodic statistics off, because DUMP_STATS is only true at 1000 ms or
   * more.
   */
  private static final int DUMP_STATS_INTERVAL = GeneralUtil._getInteger("com.ixderio.interceptor.sdk.asyncDumpStats", 0, "ms",
      "Interval at which the asynchronous binary uplink will dump statistics about its internal processing (allows to fine tune). This cannot be less than " + MIN_DUMP_STATS_INTERVAL + "ms");
  /**
   * A configured value under the minimum disables dumping rather than being raised to it; for
   * example, 500 gives false.
   */
  private static final boolean DUMP_STATS = DUMP_STATS_INTERVAL >= MIN_DUMP_STATS_INTERVAL;

  /**
   * When set, an event that would overflow a busy queue is dropped at once instead of the producer
   * being throttled.
   */
  private static final boolean DROP_EVENT = Boolean.getBoolean("com.ixderio.interceptor.sdk.asyncDropEvents");
  /**
   * Number of milliseconds an idle sender waits before it polls the queue and flushes its buffered
   * stream again.
   */
  private static final long BUFFER_FLUSH_THRESHOLD = Long.getLong("com.ixderio.interceptor.sdk.asyncBufferFlush", 1000).longValue();
  /**
   * The default is 65536 bytes. The value is used both as the socket send buffer size and as the
   * BufferedOutputStream size.
   */
  private static final int BUFFER_SIZE = Integer.getInteger("com.ixderio.interceptor.sdk.asyncBufferSize", 32 * 1024 * 2).intValue();
  /**
   * The limit is never below four buffers. With the defaults it is 16 × 65536 = 1048576 bytes; a
   * configured 100000 with the default buffer gives max(262144, 100000) = 262144.
   */
  private static final int MAX_QUEUE_SIZE = Math.max(BUFFER_SIZE * 4, Integer.getInteger("com.ixderio.interceptor.sdk.asyncMaxQueueSize", BUFFER_SIZE * 16).intValue());
  /**
   * Once the queued total passes half the limit, producers wake a sleeping sender early.
   */
  private static final int FLUSH_QUEUE_SIZE = MAX_QUEUE_SIZE / 2;
  /**
   * Minimum number of milliseconds after a connection failure before connect tries again.
   */
  private static final long NEXT_CONNECT_DELAY = Long.getLong("com.ixderio.interceptor.sdk.asyncNextConnectDelay", 1000).longValue();
  /**
   * Serves both as the longest a throttled producer waits and as how long a non-sleeping sender
   * may go without starting I/O before producers treat it as blocked.
   */
  private static final long IDLE_TIMEOUT_DETECTION = Long.getLong("com.ixderio.interceptor.sdk.asyncIdleTimeout", 5000).longValue();
  private static final long SHUTDOWN_WAIT = Long.getLong("com.ixderio.interceptor.sdk.asyncShutdownWait", 2000).longValue();
  protected static final long TEST_UPLINK_CFG_FREQUENCY = Long.getLong("com.ixderio.interceptor.sdk.asyncTestFreq", 3 * 1000).longValue();
  private static final int LIST_INCREMENT = Integer.getInteger("com.ixderio.interceptor.sdk.asyncListIncrement", 1000).intValue() * 2;
  /**
   * Any value below 1 makes startSenderThreads derive the count from the processor count.
   */
  private static final int NB_SENDER_THREADS = Integer.getInteger("com.ixderio.interceptor.sdk.asyncNumSenders", -1).intValue();
  /**
   * Minimum number of milliseconds between dropped-event summaries when periodic stats are off.
   */
  private static final int DUMP_DROPPED_STATS_THRESHOLD = Integer.getInteger("com.ixderio.interceptor.sdk.asyncDumpDroppedStatsInterval", 15 * 1000).intValue();
  /**
   * A positive value replaces the count that availableProcessors would otherwise query.
   */
  private static final int LOGICAL_PROCESSORS = Integer.getInteger("com.ixderio.availableLogicalProcessors", -1).intValue();

  /**
   * Singly linked FIFO of events chained through Event.itsNext. It has no locking of its own:
   * producers add only while holding itsEventListMonitor and only to the current queue, while the
   * sender works on the other queue.
   */
  private static final class SenderQueue {
    private Event itsFirstEvent;
    private Event itsLastEvent;
    private int itsNbEvents;

    SenderQueue() {
    }

    /**
     * Appends at the tail in constant time, so events go out in the order they were queued.
     */
    void add(Event theNewEvent) {
      if (itsFirstEvent == null) {
        itsFirstEvent = theNewEvent;
        itsLastEvent = theNewEvent;
      } else {
        itsLastEvent.itsNext = theNewEvent;
        itsLastEvent = theNewEvent;
      }
      itsNbEvents++;
    }

    boolean hasEvents() {
      return itsNbEvents > 0;
    }

    /**
     * Clears only the count. Links are cleared by takeOwnershipOfEvents, so the queue is empty
     * again only after both calls, which is the order sendEvents and run use.
     */
    void reset() {
      itsNbEvents = 0;
    }

    /**
     * Lets queueEvent accept an oversize event while the current queue holds fewer than five
     * events, so a single large event still gets through.
     */
    boolean hasLessThanFiveEvents() {
      return itsNbEvents < 5;
    }

    /**
     * Detaches the whole chain for the caller. The count stays until reset, so hasEvents is still
     * true during sending.
     */
    Event takeOwnershipOfEvents() {
      final Event first = itsFirstEvent;
      itsFirstEvent = null;
      itsLastEvent = null;
      return first;
    }
  }

  /**
   * Reads and discards whatever the agent sends, only to notice end of stream or a read error.
   * When the loop ends, isAgentAlive turns false and the sender reconnects before its next send.
   */
  private final static class AgentNotifications extends Thread {
    private final InputStream itsInputStream;
    private volatile boolean itMustContinue;

    AgentNotifications(int index, InputStream inputStream) {
      super(new StringBuffer().append("Ixderio Downlink #").append(index).toString());
      setDaemon(true);
      itsInputStream = inputStream;
      itMustContinue = true;
    }

    /**
     * Clearing the flag stops the loop after the current read. A blocked socket read also ends
     * when disconnect closes the socket, because the read then fails.
     */
    void shutdown() {
      itMustContinue = false;
      interrupt();
    }

    @Override
    public void run() {
      try {
        // Whatever way doRun ends, the finally block makes isAgentAlive report false.
        doRun();
      } finally {
        itMustContinue = false;
      }
    }

    private void doRun() {
      int r;
      // Small scratch buffer; the bytes read are ignored.
      final byte[] buf = new byte[16];
      final InputStream in = itsInputStream;

      while (itMustContinue) {
        try {
          r = in.read(buf);
          // A negative count means the agent closed its side.
          if (r < 0) return;
        } catch (SocketException t) {
          // A SocketException here is usually the socket being closed, so it is logged only under
          // DEBUG; any other failure is also logged when runtime debugging is on.
          if (DEBUG) printStackTrace(t);
          return;
        } catch (Throwable t) {
          if (debugOn()) printStackTrace(t);
          return;
        }
      }
    }

    boolean isAgentAlive() {
      return itMustContinue;
    }

    private void printStackTrace(Throwable t) {
      Log.WARNING.log(new StringBuffer().append("Problem with ").append(getName()).toString(), t);
    }

  }

  /**
   * Sits under the BufferedOutputStream, so each real socket write or flush first records the time
   * in the sender. Producers compare that time with now to decide whether the sender is stuck in
   * I/O.
   */
  private final static class TimestampOutputStream extends OutputStream {
    private final SenderThread itsSenderThread;
    private final OutputStream itsOutputStream;

    TimestampOutputStream(SenderThread thread, OutputStream os) {
      itsSenderThread = thread;
      itsOutputStream = os;
    }

    public void close() throws IOException {
      itsOutputStream.close();
    }

    public void flush() throws IOException {
      itsSenderThread.timestamp();
      itsOutputStream.flush();
    }

    public void write(byte[] b, int off, int len) throws IOException {
      itsSenderThread.timestamp();
      itsOutputStream.write(b, off, len);
    }

    public void write(byte[] b) throws IOException {
      itsSenderThread.timestamp();
      itsOutputStream.write(b);
    }

    public void write(int b) throws IOException {
      itsSenderThread.timestamp();
      itsOutputStream.write(b);
    }
  }

  protected static abstract class Event {
    /**
     * Links the event into at most one SenderQueue at a time.
     */
    private Event itsNext;

    /**
     * This estimate, not the real byte count, is what queueEvent adds to the queued total and
     * compares with the limits.
     */
    abstract int getApproximativeTotalSize();

    abstract void send(DataOutputStream stream) throws Exception;
  }

  protected static abstract class SenderThread extends Thread {
    private final int itsIndex;
    private Socket itsAgentConnection;
    private DataOutputStream itsOutputStream;
    private long itsLastConnectionFailure;
    private AgentNotifications itsNotificationThread;
    /**
     * Guards the start and shutdown handshake between this thread and the threads that start or
     * stop it.
     */
    private final Object itsStateMonitor;
    private boolean itIsStarted;
    private boolean itIsShutdown;
    private boolean itHasGivenUp;
    private volatile boolean itMustShutdown;
    /**
     * Guards both queues, the queued byte total, the throttle counters and all statistics.
     * Throttled producers also wait on it.
     */
    private final Object itsEventListMonitor;
    private boolean itIsSleeping;
    private int itsTotalEventsSize;
    private int itsNbDroppedEventsStat;
    private long itsDroppedEventsSizeStat;
    private final SenderQueue itsFirstQueue;
    private final SenderQueue itsSecondQueue;
    /**
     * Picks which queue producers currently fill; getQueue flips it each time it hands a batch to
     * the sender.
     */
    private boolean itUsesFirstQueue;
    private int itsNbActiveThrottledThreads;
    private int itsNbThrottledThreadsStat;
    private int itsNbExpiredThrottledTheadsStat;
    private long itsTotalThrottleTimeStat;
    private long itsMaxThrottleTimeStat;
    private long itsLastStatsDump;
    /**
     * Volatile because the sender writes it through timestamp() outside the event-list lock, while
     * producers read it inside that lock.
     */
    private volatile long itsLastWorkStart;
    private boolean itHasWorkToDo;
    /**
     * Guards itHasWorkToDo; the idle sender waits on it and producers notify it.
     */
    private final Object itsSenderThreadMonitor;
    private int itsNbProcessedStat;
    private long itsLastEventsDroppedMsgTimestamp;

    SenderThread(int index) {
      super(new StringBuffer().append("Ixderio Uplink #").append(index).toString());
      setDaemon(true);
      itsIndex = index;
      itsStateMonitor = new Object();
      itsEventListMonitor = new Object();
      itsSenderThreadMonitor = new Object();
      itsFirstQueue = new SenderQueue();
      itsSecondQueue = new SenderQueue();
      itsLastStatsDump = System.currentTimeMillis();
    }

    abstract void queueInteractionEvent(IAgentEventSource interaction);

    void queueLogEvent(ILogEventSource log) {
      // Serialization happens on the calling thread, using the key from the shared uplink config,
      // before the event is queued.
      queueEvent(createLogEvent(new BinarySerializer.Log().serialize(log, itsUplinkCfg.getKey())));
    }

    abstract Event createLogEvent(byte[] buffer);

    void queueEvent(Event theNewEvent) {
      if (itMustShutdown) return;

      // The size is computed before taking the lock so that estimating it does not extend the
      // critical section.
      final int eventSize = theNewEvent.getApproximativeTotalSize();
      final boolean dumpStats;
      boolean throttle;
      //not object.wait() problem here
      synchronized (itsEventListMonitor) {
        int newTotalSize = itsTotalEventsSize + eventSize;
        SenderQueue currentQueue = itUsesFirstQueue ? itsFirstQueue : itsSecondQueue;

        // If other producers are already throttled, this one joins them; below the limit it is
        // accepted; a nearly empty current queue accepts it regardless. An event larger than the
        // whole limit is throttled and never dropped at once. Otherwise, for example a limit of
        // 1048576, 1000000 bytes queued, a 60000-byte event and 20 queued events, the producer is
        // throttled, or the event is dropped when DROP_EVENT is set.
        if (itsNbActiveThrottledThreads > 0)
          throttle = true;
        else if (newTotalSize < MAX_QUEUE_SIZE)
          throttle = false;
        else if (currentQueue.hasLessThanFiveEvents())
          throttle = false;
        else if (eventSize > MAX_QUEUE_SIZE)
          throttle = true;
        else {
          throttle = true;
          if (DROP_EVENT) {
            dropEvent(eventSize, itsLastWorkStart);
            if (TRACING)
              Log.DEBUG.log(new StringBuffer().append(getName()).append(" ==> Dropping event because of size alone.").toString());
            return;
          }
        }

        // Before waiting, the producer checks whether the sender looks blocked. Math.abs keeps a
        // clock that stepped backwards from giving a negative idle time.
        if (throttle) {
          long now = System.currentTimeMillis();
          long lastWorkStart = itsLastWorkStart;
          long idleTime = Math.abs(now - lastWorkStart);
          // A sleeping sender is idle rather than stuck, so a stale timestamp only counts while it
          // is awake.
          if (!itIsSleeping && idleTime > IDLE_TIMEOUT_DETECTION) {
            dropEvent(eventSize, lastWorkStart);
            if (TRACING)
              Log.DEBUG.log(new StringBuffer().append(getName()).append(" ==> Dropping event because sender thread seems ").append("blocked (").append(idleTime).append(
                  " ms).").toString());
            return;
          }

          // While this count is positive, later producers throttle too, and getQueue notifies one
          // waiter each time it polls.
          itsNbActiveThrottledThreads++;
          try {
            //not object.wait() problem here
            //check if the current thread is sleeping because it has nothing to do
            if (itIsSleeping) {
              synchronized (itsSenderThreadMonitor) {
                itHasWorkToDo = true;
                itsSenderThreadMonitor.notify();
              }
            }
            // Releases itsEventListMonitor while waiting. The wait ends on a notify from getQueue
            // or another producer, on notifyAll from a shutdown method, or on the timeout. An
            // interrupt is ignored and the size is rechecked.
            itsEventListMonitor.wait(IDLE_TIMEOUT_DETECTION);
          } catch (InterruptedException e) {

          } finally {
            itsNbActiveThrottledThreads--;
          }

          // Recomputed because the sender may have swapped queues during the wait, which sets
          // itsTotalEventsSize to 0.
          newTotalSize = itsTotalEventsSize + eventSize;
          currentQueue = itUsesFirstQueue ? itsFirstQueue : itsSecondQueue;
          if (newTotalSize < MAX_QUEUE_SIZE) {
            // getQueue notifies only one waiter, so each producer that now fits wakes the next one
            // in a chain.
            if (itsNbActiveThrottledThreads > 0) itsEventListMonitor.notify();
          } else {
            // Still over the limit: after waiting longer than IDLE_TIMEOUT_DETECTION the event is
            // dropped. After a shorter wait, such as an early notify, the event is queued anyway
            // above the limit.
            long waitingTime = Math.abs(System.currentTimeMillis() - now);
            boolean giveUp = waitingTime > IDLE_TIMEOUT_DETECTION;
            dumpStats = DUMP_STATS;
            if (dumpStats) {
              itsNbThrottledThreadsStat++;
              if (giveUp) itsNbExpiredThrottledTheadsStat++;
              itsTotalThrottleTimeStat += waitingTime;
              if (itsMaxThrottleTimeStat < waitingTime) itsMaxThrottleTimeStat = waitingTime;
            }
            if (giveUp) {
              dropEvent(eventSize, itsLastWorkStart);
              if (TRACING)
                Log.DEBUG.log(new StringBuffer().append(getName()).append(" ==> Dropping event because ").append("sender thread is stuck or too slow.").toString());
              return;
            }
          }
        }

        // Commits the size only once the event is certain to be queued.
        itsTotalEventsSize = newTotalSize;
        // When periodic stats are off, any pending dropped count is logged at the first event
        // accepted after the drops.
        if (!DUMP_STATS && itsNbDroppedEventsStat > 0) dumpDroppedEventsStats(itsLastWorkStart);
        currentQueue.add(theNewEvent);
        // Once the total passes half the limit, the sender is woken instead of being left until
        // its flush timer fires.
        if (newTotalSize > FLUSH_QUEUE_SIZE && itIsSleeping) {
          //not object.wait() problem here
          synchronized (itsSenderThreadMonitor) {
            itHasWorkToDo = true;
            itsSenderThreadMonitor.notify();
          }
        }
      } //end synchronized section
    }

    /**
     * Counts a dropped event. With DUMP_STATS on, the counts are left for dumpStats. Otherwise the
     * first drop starts a window, and a later drop more than DUMP_DROPPED_STATS_THRESHOLD ms after
     * it logs the summary; for example, drops at 0 and 16000 ms with 15000 log at the second.
     */
    private void dropEvent(int eventSize, long lastWorkStart) {
      final boolean dumpStats = DUMP_STATS;
      final long now;
      if (!dumpStats) {
        now = System.currentTimeMillis();
      } else now = 0;
      itsNbDroppedEventsStat++;
      itsDroppedEventsSizeStat += eventSize;
      if (dumpStats) return;
      if (itsNbDroppedEventsStat == 1) itsLastEventsDroppedMsgTimestamp = now;
      long delay = Math.abs(now - itsLastEventsDroppedMsgTimestamp);
      if (delay > DUMP_DROPPED_STATS_THRESHOLD) dumpDroppedEventsStats(lastWorkStart);
    }

    /**
     * Resetting the count to 0 makes the next drop start a new window.
     */
    private void dumpDroppedEventsStats(long lastWorkStart) {
      Log.INFO.log(new StringBuffer().append(getName()).append(" ==> ").append(itsNbDroppedEventsStat).append(" events (").append(itsDroppedEventsSizeStat)
          .append(" bytes) were dropped since ").append(new Date(itsLastEventsDroppedMsgTimestamp)).append(". Last I/O operation started at ").append(new Date(lastWorkStart))
          .append('.').toString());
      itsNbDroppedEventsStat = 0;
      itsDroppedEventsSizeStat = 0;
    }

    /**
     * Signals start unless waitForStart has already given up on this thread. Errors inside the
     * loop are logged and the loop continues, so the thread leaves only when getEvents returns
     * null after shutdown is requested.
     */
    public void run() {
      try {
        synchronized (itsStateMonitor) {
          if (itHasGivenUp) return;
          itIsStarted = true;
          itsStateMonitor.notifyAll();
        }

        try {
          if (debugOn()) Log.DEBUG.log(new StringBuffer().append(getName()).append(" started.").toString());
        } catch (Throwable t) {
        }

        SenderQueue events;
        while (true) {
          try {
            events = getEvents();
            if (events == null) { //no events to process means the thread should die
              if (itMustShutdown) {
                break;
              }
            } else { // events != null;
              sendEvents(events);
              // Clears the count only after the batch is sent, so the queue is empty when it
              // becomes current again.
              events.reset();
            }
          } catch (Throwable t) {
            Log.WARNING.log(t);
          }
        }
      } finally {
        // The socket is always closed, and any thread in waitForShutdown is released.
        disconnect();

        synchronized (itsStateMonitor) {
          itIsShutdown = true;
          itsStateMonitor.notifyAll();
        }

        try {
          if (debugOn()) Log.DEBUG.log(new StringBuffer().append(getName()).append(" stopped.").toString());
          if (DUMP_STATS || debugOn()) dumpStats();
        } catch (Throwable t) {
        }
      }
    }

    /**
     * Polls for a batch; when none is queued it first flushes the buffered stream so partly filled
     * data does not linger. Returns null only once the current queue is empty and shutdown is
     * requested, so a shutdown still sends what is queued.
     */
    private SenderQueue getEvents() throws IOException {
      SenderQueue events;

      while (true) {
        events = getQueue();
        if (events != null) return events;

        flush();

        if (itMustShutdown) return null;

        try {
          //not object.wait() problem here
          synchronized (itsSenderThreadMonitor) {
            // itHasWorkToDo closes the gap between getQueue clearing it and this wait: a producer
            // that set it in between stops the sender from sleeping.
            if (!itHasWorkToDo) itsSenderThreadMonitor.wait(BUFFER_FLUSH_THRESHOLD);
          }
        } catch (InterruptedException e) {
          printDebugStackTrace(e);
        }
      }
    }

    /**
     * Called on the sender thread. It also serves as the point where periodic stats are dumped and
     * one throttled producer is woken.
     */
    private SenderQueue getQueue() {
      //not object.wait() problem here
      synchronized (itsEventListMonitor) {

        if (DUMP_STATS) {
          long now = System.currentTimeMillis();
          if (Math.abs(now - itsLastStatsDump) > DUMP_STATS_INTERVAL) {
            dumpStats();
            itsLastStatsDump = now;
          }
        }

        if (itsNbActiveThrottledThreads > 0) itsEventListMonitor.notify();

        SenderQueue currentQueue = itUsesFirstQueue ? itsFirstQueue : itsSecondQueue;

        // Hands over the current queue and flips producers to the other one. The total drops to 0
        // because the batch no longer counts against the limit, and the timestamp starts the
        // blocked-sender timer afresh.
        if (currentQueue.hasEvents()) {
          itUsesFirstQueue = !itUsesFirstQueue;
          itsTotalEventsSize = 0;
          itIsSleeping = false;
          timestamp();
          return currentQueue;
        }

        //not object.wait() problem here
        synchronized (itsSenderThreadMonitor) {
          itHasWorkToDo = false;
        }
        // Marks the sender idle, so producers wake it instead of treating its old timestamp as a
        // stall.
        itIsSleeping = true;
        return null;
      }
    }

    /**
     * Stops at the first event that cannot be sent. The rest of the detached chain is discarded,
     * since the queue no longer references it.
     */
    private void sendEvents(SenderQueue events) {
      Event nextEvent = events.takeOwnershipOfEvents();

      while (nextEvent != null) {
        if (!sendEvent(nextEvent)) {
          if (debugOn()) Log.INFO.log(new StringBuffer().append(getName()).append(" dropping events because of bad connection.").toString());
          return;
        }

        nextEvent = nextEvent.itsNext;
      }
    }

    /**
     * If the downlink saw the agent close, it reconnects before sending. A failed send is retried
     * once on a fresh connection, except when the connection was just replaced; then it records a
     * failure and gives up.
     */
    private boolean sendEvent(Event theEvent) {
      itsNbProcessedStat++;

      boolean checkNotification = false;
      AgentNotifications notificationThread = itsNotificationThread;
      if (notificationThread != null) {
        if (!notificationThread.isAgentAlive()) {
          disconnect();
          checkNotification = true;
        }
      }

      if (itsOutputStream == null) {
        if (!connect()) return false;
      }

      try {
        theEvent.send(itsOutputStream);
        return true;
      } catch (Throwable t) {
        if (t instanceof IOException) {
          printDebugStackTrace(t);
        } else {
          Log.WARNING.log(t);
        }

        disconnect();
        if (checkNotification) {
          // Recording the failure time makes connect refuse new attempts for NEXT_CONNECT_DELAY
          // ms.
          flagConnectionFailure(null);
          return false;
        }

        if (!connect()) return false;

        try {
          theEvent.send(itsOutputStream);
          return true;
        } catch (Throwable t2) {
          if (t2 instanceof IOException) {
            printDebugStackTrace(t2);
          } else {
            Log.WARNING.log(t2);
          }

          flagConnectionFailure(null);
          disconnect();
          return false;
        }
      }
    }

    /**
     * A failed flush drops the connection, and whatever was buffered is lost with it.
     */
    private void flush() {
      if (itsOutputStream == null) return;
      try {
        itsOutputStream.flush();
      } catch (Throwable t) {
        disconnect();
      }
    }

    /**
     * Refuses while the agent is marked down or within NEXT_CONNECT_DELAY of the last failure; for
     * example, a failure at 10000 ms and an attempt at 10500 ms with the default 1000 returns
     * false. The stream stack is DataOutputStream over BufferedOutputStream over
     * TimestampOutputStream over the socket.
     */
    private boolean connect() {
      try {
        if (!itsAgentIsAlive) return false;
        long now = System.currentTimeMillis();
        if (Math.abs(now - itsLastConnectionFailure) < NEXT_CONNECT_DELAY) return false;
        Socket agentConnection = newSocket();
        agentConnection.setSendBufferSize(BUFFER_SIZE);
        connectionHandshaking(agentConnection);
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new TimestampOutputStream(this, agentConnection.getOutputStream()), BUFFER_SIZE));
        final AgentNotifications notifications = new AgentNotifications(itsIndex, agentConnection.getInputStream());
        notifications.start();
        // Fields are assigned only after every step succeeded; the catch block clears them so no
        // half-built connection is used.
        itsOutputStream = out;
        itsAgentConnection = agentConnection;
        itsNotificationThread = notifications;
        // With the failure time at 0, the next failure-free attempt is never delayed.
        itsLastConnectionFailure = 0;
        if (debugOn())
          Log.DEBUG.log(new StringBuffer().append(getName()).append(" opened a connection to ").append(agentConnection.getInetAddress()).toString());
        return true;
      } catch (Throwable t) {
        itsOutputStream = null;
        itsAgentConnection = null;
        itsNotificationThread = null;
        flagConnectionFailure(t);
        return false;
      }
    }

    /**
     * Subclasses return a connected socket; an exception makes connect fail and start the retry
     * delay.
     */
    protected abstract Socket newSocket() throws Exception;

    /**
     * Hook run on each new socket before the streams are built; throwing aborts the connection
     * attempt.
     */
    protected void connectionHandshaking(Socket agentConnection) throws Exception {

    }

    /**
     * With a null cause, a fresh Throwable is logged so the debug output still shows the calling
     * stack.
     */
    private void flagConnectionFailure(Throwable t) {
      if (debugOn()) {
        if (t == null) t = new Throwable();
        Log.DEBUG.log(t);
      }
      itsLastConnectionFailure = System.currentTimeMillis();
    }

    /**
     * Stops the downlink thread first, then closes the stream (flushing what it can) and the
     * socket, ignoring errors. Closing the socket also ends the downlink's blocked read.
     */
    private void disconnect() {
      if (itsNotificationThread != null) {
        itsNotificationThread.shutdown();
        itsNotificationThread = null;
      }

      if (itsAgentConnection == null) return;

      try {
        itsOutputStream.close();
      } catch (Throwable t) {
      }

      try {
        itsAgentConnection.close();
      } catch (Throwable t) {
      }

      itsAgentConnection = null;
      itsOutputStream = null;
    }

    /**
     * Waits once, for at most two seconds. If the thread has not started by then, itHasGivenUp
     * makes run return at once if it starts later.
     */
    boolean waitForStart() {
      synchronized (itsStateMonitor /* synchro OK */) {
        if (itIsShutdown) return false;
        if (itIsStarted) return true;
        try {
          itsStateMonitor.wait(2 * 1000);
          if (!itIsStarted) {
            itHasGivenUp = true;
            return false;
          }
        } catch (InterruptedException e) {
          itHasGivenUp = true;
          return false;
        }
        return true;
      }
    }

    /**
     * Graceful stop: wakes the idle sender and every throttled producer. queueEvent then refuses
     * new events while the sender drains what is queued.
     */
    void triggerShutdown() {
      try {
        synchronized (itsStateMonitor /* synchro OK */) {
          if (itIsShutdown) return;
        }

        itMustShutdown = true;

        //not object.wait() problem here
        synchronized (itsSenderThreadMonitor) {
          itsSenderThreadMonitor.notify();
        }
        //not object.wait() problem here
        synchronized (itsEventListMonitor) {
          itsEventListMonitor.notifyAll();
        }
      } catch (Throwable t) {
        Log.WARNING.log(t);
      }
    }

    /**
     * Same as triggerShutdown but also interrupts the thread; startSenderThreads uses it when
     * startup fails.
     */
    void forceShutdown() {
      try {
        synchronized (itsStateMonitor /* synchro OK */) {
          if (itIsShutdown) return;
        }

        itMustShutdown = true;
        //not object.wait() problem here
        synchronized (itsEventListMonitor) {
          itsEventListMonitor.notifyAll();
        }

        //not object.wait() problem here
        synchronized (itsSenderThreadMonitor) {
          itsSenderThreadMonitor.notify();
        }
        interrupt();
      } catch (Throwable t) {
        Log.WARNING.log(t);
      }
    }

    /**
     * A single bounded wait; it returns at once if the thread already finished or never ran.
     */
    void waitForShutdown() {
      try {
        synchronized (itsStateMonitor /* synchro OK */) {
          if (itIsShutdown) return;
          if (!isAlive()) return;
          itsStateMonitor.wait(SHUTDOWN_WAIT);
        }
      } catch (Throwable t) {
        Log.WARNING.log(t);
      }
    }

    private void timestamp() {
      itsLastWorkStart = System.currentTimeMillis();
    }

    /**
     * Snapshots and resets the counters under the lock, then logs outside it. The average is total
     * time over throttled count, for example 900 ms over 3 gives 300.
     */
    private void dumpStats() {
      int nbProcessed;
      int nbThrottledThreads;
      int nbExpiredThrottledThreads;
      long totalThrottleTime;
      long maxThrottleTime;
      int nbDroppedEvents;
      long droppedEventsSize;
      int nbActiveThrottledThreads;

      //not object.wait() problem here
      synchronized (itsEventListMonitor) {
        nbProcessed = itsNbProcessedStat;
        nbThrottledThreads = itsNbThrottledThreadsStat;
        nbExpiredThrottledThreads = itsNbExpiredThrottledTheadsStat;
        totalThrottleTime = itsTotalThrottleTimeStat;
        maxThrottleTime = itsMaxThrottleTimeStat;
        nbDroppedEvents = itsNbDroppedEventsStat;
        droppedEventsSize = itsDroppedEventsSizeStat;
        nbActiveThrottledThreads = itsNbActiveThrottledThreads;
        itsNbProcessedStat = 0;
        itsNbThrottledThreadsStat = 0;
        itsNbExpiredThrottledTheadsStat = 0;
        itsTotalThrottleTimeStat = 0;
        itsMaxThrottleTimeStat = 0;
        itsNbDroppedEventsStat = 0;
        itsDroppedEventsSizeStat = 0;
      }

      long avgThrottleTime = nbThrottledThreads > 0 ? totalThrottleTime / nbThrottledThreads : 0;
      Log.INFO.log(new StringBuffer().append(getName()).append(" statistics").append("\n\tProcessed ").append(nbProcessed).append(" events.")
          .append("\n\tNumber of threads currently throttling: ").append(nbActiveThrottledThreads)
          .append("\n\tNumber of throttled threads: ").append(nbThrottledThreads)
          .append("\n\tNumber of expired throttled threads: ").append(nbExpiredThrottledThreads)
          .append("\n\tAverage throttle time: ").append(avgThrottleTime)
          .append("\n\tMaximum throttle time: ").append(maxThrottleTime)
          .append("\n\tNumber of dropped events: ").append(nbDroppedEvents)
          .append("\n\tTotal size of dropped events: ").append(droppedEventsSize).toString());
    }

    private void printDebugStackTrace(Throwable t) {
      if (debugOn()) printStackTrace(t);
    }

    private void printStackTrace(Throwable t) {
      Log.WARNING.log("Problem with ", getName(), t);
    }
  }

  private SenderThread itsSenderThreads[];
  /**
   * One preallocated Integer per sender index, stored as uplink data so routing an event does not
   * allocate.
   */
  private Integer[] itsSenderIndexes;
  private int itsNextSenderThread;
  /**
   * While false, notifyAgent discards events and connect refuses to open sockets.
   */
  protected static volatile boolean itsAgentIsAlive;
  protected static final UplinkCfg itsUplinkCfg = new UplinkCfg(UplinkCfg.SOCKET_UPLINK);

  protected AsyncBinaryUplinkBase() {
  }

  /**
   * Returns false when the sender threads cannot all be created and started. The shutdown hook
   * stops the senders so queued events get a chance to be sent; failing to register it is only
   * logged.
   */
  public boolean meetsAllRequirements() {
    itsSenderThreads = startSenderThreads();
    if (itsSenderThreads == null) return false;

    itsSenderIndexes = new Integer[itsSenderThreads.length];
    int max = itsSenderIndexes.length;

    for (int i = 0; i < max; i++)
      itsSenderIndexes[i] = new Integer(i);

    try {
      Runtime.getRuntime().addShutdownHook(new Thread() {
        @Override
        public void run() {
          stopSenderThreads();
        }
      });
    } catch (Throwable t) {
      Log.WARNING.log("Unable to register a shutdown hook. Events might get lost upon the application shutting down.");
    }

    return true;
  }

  public UplinkCfg getConfig() {
    return itsUplinkCfg;
  }

  public boolean isAgentAlive() {
    return itsUplinkCfg.getAlive();
  }

  /**
   * The uplink data is shared, not copied.
   */
  public Object copyUplinkData(Object data) {
    return data;
  }

  /**
   * Sources that are not IAgentEventSource are cast to ILogEventSource, so any other type fails
   * with a ClassCastException.
   */
  public void notifyAgent(IBaseEventSource theBaseEventSource) {
    if (!itsAgentIsAlive) {
      if (DEBUG_DISCARDED_EVENTS) {
        theBaseEventSource.getFlowID();
        String interactionDump = dump(theBaseEventSource);

        Log.DEBUG.log(new StringBuffer().append("Discarding agent event because agent is down.\n").append(interactionDump).toString());
      }

      return;
    } else if (debugOn() && theBaseEventSource.getFlowID() == null) {
      Log.WARNING.log(new StringBuffer().append("FLOWID IS MISSING:\n").append(dump(theBaseEventSource)).toString());
    } else if (IntSDK2Constants.DUMP_INTERACTIONS) Log.DEBUG.log(new StringBuffer().append("Dumping interaction:\n").append(dump(theBaseEventSource)).toString());

    SenderThread thread = getSenderThread(theBaseEventSource);

    if (theBaseEventSource instanceof IAgentEventSource)
      thread.queueInteractionEvent((IAgentEventSource) theBaseEventSource);
    else thread.queueLogEvent((ILogEventSource) theBaseEventSource);
  }

  /**
   * Routing is sticky per source: the first event takes the next round-robin index and stores it,
   * and later events reuse it. For example, with 4 threads and a counter of 6, index 2 is stored.
   * Stored data that is out of range or not an Integer is replaced. Math.abs keeps the index valid
   * after the counter overflows, since a negative remainder such as -3 becomes 3.
   */
  private SenderThread getSenderThread(IBaseEventSource theBaseEventSource) {
    if (itsSenderThreads.length == 1) return itsSenderThreads[0];

    try {
      Object indexObject = theBaseEventSource.getUplinkData();

      if (indexObject == null) {
        int index = Math.abs(itsNextSenderThread++ % itsSenderThreads.length);
        theBaseEventSource.setUplinkData(itsSenderIndexes[index]);
        return itsSenderThreads[index];
      }

      int index = ((Integer) indexObject).intValue();
      if (index >= itsSenderThreads.length) {
        index = Math.abs(itsNextSenderThread++ % itsSenderThreads.length);
        theBaseEventSource.setUplinkData(itsSenderIndexes[index]);
        return itsSenderThreads[index];
      }

      return itsSenderThreads[index];
    } catch (ClassCastException e) {
      int index = Math.abs(itsNextSenderThread++ % itsSenderThreads.length);
      theBaseEventSource.setUplinkData(itsSenderIndexes[index]);
      return itsSenderThreads[index];
    }
  }

  public void shutdown() {
    stopSenderThreads();
  }

  /**
   * Renders the source's interaction dump to a string for the debug and warning logs.
   */
  private static String dump(IBaseEventSource theBaseEventSource) {
    StringBuffer buffer = new StringBuffer();
    synchronized (buffer) {
      theBaseEventSource.dumpInteraction(buffer);
      return buffer.toString();
    }
  }

  /**
   * Two passes let every sender start draining before any wait begins. Each wait is bounded by
   * SHUTDOWN_WAIT, so the total is at most that many milliseconds per thread.
   */
  final void stopSenderThreads() {
    if (debugOn()) Log.INFO.log("Shutting down all the sender threads.");

    for (SenderThread thread : itsSenderThreads) {
      if (thread != null) thread.triggerShutdown();
    }
    for (SenderThread thread : itsSenderThreads) {
      if (thread != null) thread.waitForShutdown();
    }
  }

  /**
   * Uses reflection and caches the Runtime class. Falls back to 1 when the method is absent or the
   * call fails.
   */
  private static int availableProcessors() {
    if (LOGICAL_PROCESSORS > 0) return LOGICAL_PROCESSORS;

    try {
      if (runtimeClass == null) runtimeClass = classForName("java.lang.Runtime");
      Method availableProcessorsMethod = runtimeClass.getMethod("availableProcessors", null);
      return ((Integer) availableProcessorsMethod.invoke(Runtime.getRuntime(), null)).intValue();
    } catch (NoSuchMethodException e) {
      return 1;
    } catch (Throwable t) {
      Log.WARNING.log(new StringBuffer().append("Unable to retrieve the number of available processors. Reason:\n").append(t).toString());
      return 1;
    }
  }

  static Class runtimeClass;

  /**
   * The default count is the processor count clamped to 2..8; for example, 1 gives 2, 4 gives 4
   * and 16 gives 8. Startup is all or nothing: if any thread fails to start or report in, every
   * created thread is force-stopped and null is returned.
   */
  private SenderThread[] startSenderThreads() {
    int nbThreads = NB_SENDER_THREADS;
    if (nbThreads < 1) {
      nbThreads = Math.min(8, Math.max(2, availableProcessors()));
    }

    final SenderThread[] threads = new SenderThread[nbThreads];
    boolean haveToForceShutdown = false;

    try {
      for (int i = 0; i < nbThreads; i++) {
        threads[i] = newSenderThread(i);
        threads[i].start();
      }

      for (int i = 0; i < nbThreads; i++) {
        if (!threads[i].waitForStart()) {
          haveToForceShutdown = true;
          return null;
        }
      }

      if (debugOn()) Log.INFO.log(new StringBuffer().append("Started ").append(nbThreads).append(" sender threads.").toString());

      return threads;
    } catch (SecurityException s) {
      haveToForceShutdown = true;
      if (debugOn()) Log.INFO.log("We are not allowed to create threads.");
      return null;
    } catch (Throwable t) {
      Log.WARNING.log(t);
      haveToForceShutdown = true;
      return null;
    } finally {
      if (haveToForceShutdown) {
        for (int i = 0; i < nbThreads; i++) {
          if (threads[i] != null) threads[i].forceShutdown();
        }
      }
    }
  }

  /**
   * Subclasses create the concrete sender for each index from 0 up to the thread count.
   */
  protected abstract SenderThread newSenderThread(int index);

  /**
   * True when the DEBUG or TRACING property is set, or when Settings reports debug mode on.
   */
  static boolean debugOn() {
    return DEBUG || Settings.isDebugOn();
  }

  /**
   * Converts a missing class into an Error. availableProcessors catches it, logs it and falls back
   * to one processor.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnf) {
      throw new NoClassDefFoundError(cnf.getMessage());
    }
  }
}
