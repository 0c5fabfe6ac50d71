package com.ixderio.lg.interceptor.internal;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.config.UplinkCfg;
import com.ixderio.sdk.Log;
import com.ixderio.util.B64Code;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class provides the single Uplink class for the Interceptor SDK.
 * It is responsible for periodically uplinking buffered data to the agent.
 */

public class XMLUplink
  implements Uplink, Runnable
{
  private static final String XML_ELEMENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
  private static final String EVENTS_OPEN = "<n:e xmlns:n=\"http://ixderio.com/lg/interceptor/1.0/interactions/\">\n";
  private static final String EVENTS_CLOSE = "</n:e>\n";

  private static final String XMLSERVLET_URL = GeneralUtil._getString("com.ixderio.lg.interceptor.xmlServletUrl","/interceptor/data","URL","URL for connecting to agent's XML servlet");

  /**
   * Interceptor SDK throttles back logical event creation if this size
   * is reached.
   */
  private static final int MAX_BUF_SIZE = GeneralUtil._getInteger("com.ixderio.lg.interceptor.XMLUplink.limit",50*1024*1024,"bytes","Maximum Buffer Size");
  
  /** Initialized in STATIC constructor. */
  private static final String BASIC_AUTH_VALUE;
  
  static {
    // Init BASIC_AUTH_VALUE:
    String theUser     = GeneralUtil._getString("com.ixderio.lg.interceptor.xmlServletUser","admin","user","User for connecting to agent's XML servlet");
    String thePassword = GeneralUtil._getString("com.ixderio.lg.interceptor.xmlServletPwd","changeme","pwd","Password for connecting to agent's XML servlet");
    // The encoded "user:password" pair is computed once at class load, so changing the properties
    // afterwards has no effect on requests.
    BASIC_AUTH_VALUE = B64Code.encode(theUser + ':' + thePassword);
  }
  
  /**
   * Marks whether we're shutting down.
   * Defined as a boolean because a single bool access should be atomic
   * and this allows us to minimize the use of synchronize blocks on it.
   */
  volatile boolean itIsShuttingDown = false;
  /**
   * True state is the default state.
   * Changed to false in shutdown(), so the infinite-loop-thread
   * in run() will stop.
   */
  volatile boolean itMustContinue = true;

  
  /** Buffered data ready to be sent (pending). */
  private StringBuffer itsPendingBuffer;

  /** Lock used to protect buffer operations from send operations. */
  private final Object itsPendingLock = new Object();
  
  /** Buffered data subject to being sent (or may have been sent). */
  private StringBuffer itsSendingBuffer;
  
  /**
   * Lock used to ensure synchronous sending and to prevent confusing
   * data buffers. */
  private final Object itsSendingLock = new Object();
  
  /** Canonical hostname of physical node associated with message data. */
  private String itsSelfAddr;

  /** Logical subnode associated with message data */
  private String itsSubnode;
  
  /**
   * Set after the missing-URL warning has been logged once; cleared when a URL is present again,
   * so the warning repeats only after a gap in configuration.
   */
  private boolean itHasPrintedNoUrlMessage;

  /** Thread that periodically uplinks agent event data. */
  private final Thread itsThread;

  /** Configuration info for the uplink */
  private final UplinkCfg itsUplinkCfg;

  /** Create the uplink. Creates a Thread for the periodic uplinking */
  public XMLUplink()
  {
    // Hook registration happens before the thread starts; a failure only loses the final flush on
    // exit and does not stop construction.
    if ( GRACE_SHUTDOWN ) {
      final ShutdownHook shutdownHook = new ShutdownHook(this);
      try {
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        if (Settings.isUplinkConfigDebugOn()) {
          Log.DEBUG.log("Agent events will be sent upon exit.");
        }
      } catch (final Throwable anException) {
        Log.WARNING.log("XMLUplink failed to register shutdown hook. Agent events will not be sended automatically upon exit.",anException);
      }
    }

    // The thread starts before itsUplinkCfg is assigned, so run() relies on FLUSH_INTERVAL
    // sleeping long enough for the constructor to finish before send() reads the config.
    itsThread = new Thread(this,"LG.Interceptor.XMLUplink");
    // Daemon, so this thread never keeps the JVM alive; data still pending at exit is sent only
    // through the shutdown hook.
    itsThread.setDaemon(true);
    itsThread.start();
    if (Settings.isUplinkConfigDebugOn()) {
      Log.DEBUG.log("***XMLUplink*** XMLUplink will periodically flush buffer data.");
    }
    
    itsUplinkCfg = new UplinkCfg(UplinkCfg.XML_UPLINK);
  }

  public UplinkCfg getConfig() {return itsUplinkCfg;}
  
  /** Proxy for UplinkCfg method of the same name. */
  public boolean isAgentAlive() {
    return itsUplinkCfg.getAlive();
  }
  
  /** Serialize the logical event data. */
  public void notifyAgent(final IBaseEventSource anEventSource)
  {
    // Events arriving after the hook has started are dropped rather than buffered, since sendAll()
    // may already be draining.
    if ( itIsShuttingDown ) {
      debugDiscardedEvent(anEventSource,"*** Discarding event - interceptor SDK shutting down.");
      return;
    }
    if ( !getAlive() ) {
      debugDiscardedEvent(anEventSource,"*** Discarding event because agent is down.");
      return;
    }

    if (Settings.isUplinkConfigDebugOn()) {
      anEventSource.addDebugInfo("Doing XML serialization and enqueuing of message now.",false,true);
    }
    
    if ( Settings.isDebugOn() && anEventSource.getFlowID() == null ) {
      anEventSource.ensureLoaded();
      Log.WARNING.log("***** FLOWID IS MISSING *****\n" + dump(anEventSource));
    }
    
    final XMLAgentEventSerializer serializer = new XMLAgentEventSerializer(false);
    final String data = serializer.serialize(anEventSource,itsUplinkCfg.getKey());
    
    // Take the node address and subnode from the event source while they are still unknown:
    if ( GeneralUtil.isBlank(itsSelfAddr) ) {
      itsSelfAddr = anEventSource.getSelfAddr();
    }
    if ( GeneralUtil.isBlank(itsSubnode)  ) {
      itsSubnode  = anEventSource.getSubnode();
    }

    // Avoid data buffer size ridiculously high by back up due to agent being down:
    while ( !bufferAvailable() ) {
      if ( !itMustContinue ) {
        break;
      } else {
        try {
          Thread.sleep(100);
        }
        catch (final InterruptedException anInterrupt) {
          // Keeps the interrupt for the caller and stops waiting for buffer space; the event is still buffered.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    
    // After a shutdown break the buffer may still be full; bufferData then rejects the data
    // because itMustContinue is false.
    bufferData(data);
  }
  
  public void shutdown() 
  { itMustContinue = false; }

  public Object copyUplinkData(@SuppressWarnings("unused") final Object forData) {
    return null;
  }

  private boolean bufferAvailable() {
    synchronized (itsPendingLock) {
      // The limit is checked before appending, so one large event can push the buffer past
      // MAX_BUF_SIZE.
      return ( itsPendingBuffer == null || itsPendingBuffer.length() < MAX_BUF_SIZE );
    }
  }

  private static String dump(final IBaseEventSource anEventSource) {
    final StringBuffer sb = new StringBuffer();
    synchronized (sb) {
      anEventSource.dumpInteraction(sb);
      return sb.toString();
    }
  }
  
  /**
   * Formatting and debug messaging utility for discarded events.
   */
  private void debugDiscardedEvent(final IBaseEventSource anEventSource, 
				   final String aDiscardReason) {
    if ( DEBUG_DISCARDED_EVENTS ) {
      anEventSource.ensureLoaded();
      anEventSource.getFlowID();
      Log.DEBUG.log(aDiscardReason,"\n",dump(anEventSource));
    }
  }

  private void bufferData(final String theData) {
    synchronized (itsPendingLock) {
      // Checked under the lock so nothing is appended after shutdown begins draining.
      if ( !itMustContinue ) {
        if (Settings.isDebugOn()) {
          Log.DEBUG.log("*** Shutting down - cannot buffer agent event");
        }
        return;
      }
      
      if ( GeneralUtil.isBlank(theData) ) {
        return;
      }
      // Created lazily; send() hands the whole buffer off and sets it back to null.
      if ( itsPendingBuffer == null ) {
        itsPendingBuffer = new StringBuffer(theData.length());
      }
      itsPendingBuffer.append(theData);
    }
  }
  
  
  private void send()
  {
    final boolean debugOn = Settings.isDebugOn();
    if (debugOn) {Log.DEBUG.log("XMLUplink::send before itsSendingLock" + Thread.currentThread());}
    
    // The sending lock serializes the periodic thread and the shutdown hook; the pending lock is
    // held only for the swap so producers are never blocked by network I/O.
    synchronized (itsSendingLock) {
      if (debugOn) {Log.DEBUG.log("XMLUplink::send inside itsSendingLock" + Thread.currentThread());}

      synchronized (itsPendingLock) {
        // The swap takes every buffered event at once; events that fail below are not put back, so
        // each batch is sent at most once.
        itsSendingBuffer = itsPendingBuffer;
        itsPendingBuffer = null;
      }

      if ( itsSendingBuffer == null || itsSendingBuffer.length() == 0 ) {
        if (debugOn) {
          Log.DEBUG.log("No agent events to send.");
        }
        return;
      }
      // When the agent is down the swapped batch is discarded, not re-queued.
      if (! getAlive()) {
        if (debugOn) {
          Log.DEBUG.log("Agent is down; some agent events lost");
        }
        return;
      }
    
      final StringBuffer sb;
      try
	{
	  // The 512 extra chars leave room for the header elements added before the events.
	  sb = new StringBuffer(itsSendingBuffer.length() + 512);
          sb.append(XML_ELEMENT);
          sb.append(EVENTS_OPEN);
          
          // Add the element for the LG key associated with these events:
          XMLAgentEventSerializer.Utils.addRequiredElem(sb,"k",itsUplinkCfg.getKey());
          
	  sb.append("<n");

          // Fall back to the local canonical host name if no node address is known:
          String nodeName = itsSelfAddr;
	  if ( nodeName == null ) {
            nodeName = GeneralUtil.getCanonicalHostName();
          }
          XMLAgentEventSerializer.Utils.addOptionalAttr(sb,"n",nodeName);
          
          XMLAgentEventSerializer.Utils.addOptionalAttr(sb,"s",itsSubnode);
	  sb.append("/>\n");

          final String fVersion = Integer.toString(1);
	  sb.append("<platform>\n");
          XMLAgentEventSerializer.Utils.addRequiredElem(sb,"name","Test Platform");
          XMLAgentEventSerializer.Utils.addRequiredElem(sb,"description","Test Platform");
          XMLAgentEventSerializer.Utils.addRequiredElem(sb,"version",fVersion);
          sb.append("</platform>\n");

          sb.append("<ii>\n");
          XMLAgentEventSerializer.Utils.addRequiredElem(sb,"name","Interceptor SDK");
          XMLAgentEventSerializer.Utils.addRequiredElem(sb,"description","Testing XML agent events from Interceptor SDK");
          XMLAgentEventSerializer.Utils.addRequiredElem(sb,"version",fVersion);
          sb.append("</ii>\n");
          
          sb.append(itsSendingBuffer);
          
          sb.append(EVENTS_CLOSE);
	}
      catch (final Throwable t) {
        Log.WARNING.log("*** Exception serializing agent events", t);
        return;
      }
      
      if ( sb == null ) {
        return;
      }
      
      try {
        postAgentEvents(sb);
      }
      catch(final Throwable t) {
        Log.WARNING.log("*** Exception posting agent events to XML servlet: events lost.",t);
      }
    }
    if (debugOn) {Log.DEBUG.log("XMLUplink::send after itsSendingLock" + Thread.currentThread());}
  }
  
  /** Just loop through the send() method until the buffer is empty */
  final void sendAll() {
    // Reads both fields without a lock; itsSendingBuffer is never reset to null by send(), so
    // after any non-empty send this loop keeps calling send() until the process ends.
    while (itsPendingBuffer != null || itsSendingBuffer != null) {
      send();
    }
  }
  
  /** Post the buffer data to the agent's configured analyzer URL. */
  private boolean postAgentEvents(final StringBuffer sb) throws IOException {
    return postAgentEvents(sb,itsUplinkCfg.getAnalyzerURL());
  }
  
  /** @return True if the response code is 200: OK. Otherwise false.  */
  private boolean postAgentEvents(final StringBuffer sb, final String aURL) throws IOException {
    // A missing analyzer URL makes the batch count as sent: it is already taken out of the pending
    // buffer and is lost.
    if (aURL==null || aURL.length()==0) {
      if (!itHasPrintedNoUrlMessage) {
        if (Settings.isDebugOn()) {
          Log.WARNING.log("No URL specified to communicate with the analyzer.");
        }
        itHasPrintedNoUrlMessage = true;
      }
      return false;
    }
    itHasPrintedNoUrlMessage = false;
    // The servlet path is appended directly, so the configured URL should not end with a slash.
    final URL url = new URL(aURL + XMLSERVLET_URL);
    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestProperty("Authorization", "Basic " + BASIC_AUTH_VALUE);
    conn.setDoOutput(true);
    conn.setDoInput(true);
    final String data = sb.toString();
    final BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
    wr.write(data);
    wr.flush();
    wr.close();
    
    if (Settings.isDebugOn()) {
      Log.DEBUG.log("*** XMLUplink sent " + data.length()  + " chars to XMLServlet.***");
    }
    
    // Reading the response code is what completes the request; only non-200 replies disconnect
    // explicitly.
    final int respCode = conn.getResponseCode();
    if ( respCode != 200 ) {
      if (Settings.isDebugOn()) {
        Log.DEBUG.log("HTTP status " + respCode + " for " + url);
      }
      conn.disconnect();
      return false;
    }
    return true;
  }
  
  /** Determine if Agent is up through the UplinkCfg.  */
  private boolean getAlive() {
    return itsUplinkCfg.getAlive();
  }

  /**
   * This is our periodic uplink thread. It periodically sends agent
   * event data to the agent, every FLUSH_INTERVAL milliseconds.
   */
  @Override
  public void run()
  {
    // Main infinite loop:
    while ( itMustContinue ) {
      try {
	// An interrupt only cuts the sleep short; the loop still ends only through itMustContinue or
	// itIsShuttingDown.
	Thread.sleep(FLUSH_INTERVAL);
      } catch (final InterruptedException ie) {
        // eat it
      }
      send();
      // if we've been shutting down then stop:
      if (itIsShuttingDown) return;
    }
  }
  
  /** Posts the XML content of a file to an analyzer URL: FILEPATH ANALYZERURL [ITERATIONS [SLEEP]]. */
  public static void main(final String[] args) {
    try {
      if ( args==null || args.length < 2 || args.length > 4 ) {
        throw new Exception("Usage: XMLUplink FILEPATH ANALYZERURL [ITERATIONS [SLEEP]]");
      }
      if ( args[0]==null || args[1]==null ) {
        throw new Exception("Usage: XMLUplink FILEPATH ANALYZERURL [ITERATIONS [SLEEP]]");
      }
      final String input = args[0];
      final String analyzerURL = args[1];
      int iterations = 1;
      if ( args.length >= 3 ) {
        try {
          iterations = Integer.parseInt(args[2]);
        }
        catch (final NumberFormatException nfe) {
          System.err.println("Invalid iterations parameter :" + args[2] + ": defaulting to 1");
          iterations = 1;
        }
      }
      int sleep = 1000;
      if ( args.length == 4 ) {
        try {
          sleep = Integer.parseInt(args[3]);
        }
        catch (final NumberFormatException nfe) {
          System.err.println("Invalid sleep parameter :" + args[3] + ": defaulting to 1000");
          sleep = 1000;
        }
      }
      
      if ( sleep < 1 ) {
          System.err.println("Invalid sleep parameter :" + sleep + ": defaulting to 1000");
          sleep = 1000;
      }
      
      System.out.println("Input file: " + input + ": agent URL: " + analyzerURL + " iterations: " + iterations + " sleep (ms): " + sleep);
      
      final File inputFile = new File(args[0]);
      if ( !inputFile.exists() || !inputFile.canRead() ) {
        throw new Exception("Usage: XMLUplink FILEPATH ANALYZERURL [ITERATIONS [SLEEP]]");
      }
      
      // Each line keeps a line break, so tags and text that span lines stay as they are; the file is
      // read in UTF-8, as it is posted.
      final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), "UTF-8"));
      final StringBuffer sb = new StringBuffer();
      String line = reader.readLine();
      while ( line != null ) {
        sb.append(line).append('\n');
        line = reader.readLine();
      }
      reader.close();
      if (Settings.isDebugOn()) {
        System.out.println("XML to post: " + sb.toString());
      }
      
      XMLUplink xu = null;
      // Iterations of 0 loop forever; N posts N times.
      for ( int i = 0; iterations == 0 || i < iterations; i++ ) {
        if ( xu == null ) {
          xu = new XMLUplink();
        }
        if ( !xu.postAgentEvents(sb,analyzerURL) ) {
          throw new Exception("The post to " + analyzerURL + " was not accepted");
        }
        Thread.sleep(sleep);
      }
      
      return;
    }
    catch (final Throwable t) {
      t.printStackTrace();
      System.exit(-1);
    }
  }

}
