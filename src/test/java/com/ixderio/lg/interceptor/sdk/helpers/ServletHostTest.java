/*
 * Starts an embedded Jetty on a free local port with two servlets, sends them POST requests
 * through HttpURLConnection, and checks what each server interaction held. One servlet records its
 * request through the InterHelpJ2ee steps, on a request wrapped in MarkableRequest. The other
 * brackets its work with ServletInteraction's before, onthrow and after, on woven host objects.
 * Each servlet puts a Held snapshot into a shared queue before ending its interaction, and each
 * test takes the next snapshot, sending either an LG_Header made by InterHelpBase.writeHeader from
 * a client interaction or none.
 */
package com.ixderio.lg.interceptor.sdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.helpers.http.IHttpServletRequest;
import com.ixderio.lg.interceptor.sdk.helpers.http.IServletContext;
import com.ixderio.lg.interceptor.sdk.helpers.http.ServletInteraction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The servlet helpers inside an embedded Jetty: a caller's LG_Header reaches the server
 * interaction that the servlet records.
 */
public class ServletHostTest {
	/**
	 * Servlets add to this queue on Jetty's threads and tests take from it on theirs, so a
	 * blocking queue carries each Held across threads.
	 */
	private static final BlockingQueue<Held> HELD = new LinkedBlockingQueue<Held>();
	private static Server theServer;
	private static String theBase;

	@BeforeClass
	public static void startJetty() throws Exception {
		theServer = new Server();
		ServerConnector connector = new ServerConnector(theServer);
		connector.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, which is read back into theBase once the server
		// has started.
		connector.setPort(0);
		theServer.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new J2eeServlet()), "/j2ee/*");
		context.addServlet(new ServletHolder(new HttpHelpersServlet()), "/http/*");
		theServer.setHandler(context);
		theServer.start();
		theBase = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stopJetty() throws Exception {
		if (theServer != null)
			theServer.stop();
	}

	@Before
	public void forgetEarlierRequests() {
		// Without this, a Held left by an earlier test would be taken as this test's record.
		HELD.clear();
	}

	@Test
	public void j2eeServletHoldsTheCallersIdsUrlPeerAndPayload() throws Exception {
		ClientInteraction ci = ClientInteraction.begin();
		try {
			ci.setUrl(theBase + "/j2ee/orders");
			String body = "<order id=\"7\"/>";
			// the servlet answers with the body it read itself after the helper had taken it
			assertEquals(body, post("/j2ee/orders?lang=en", InterHelpBase.writeHeader(ci), body, 200));

			Held held = next();
			assertTrue(held.hasHeaders);
			assertEquals(ci.getInteractionID(), held.upstreamID);
			assertEquals(ci.getFlowID(), held.flowID);
			assertEquals(theBase + "/j2ee/orders", held.url);
			// The operation name is the HTTP method in parentheses.
			assertEquals("(POST)", held.opName);
			assertEquals("127.0.0.1", held.peer);
			assertEquals(body, new String(held.payload, "UTF-8"));
		} finally {
			ci.end();
		}
	}

	@Test
	public void j2eeServletHoldsAWholeBodyThatTakesSeveralReads() throws Exception {
		StringBuffer body = new StringBuffer("<orders>");
		// Each order adds at least 14 bytes, so 2000 of them pass 28000 bytes, well over the 8192
		// that MarkableRequest hands out per read.
		for (int i = 0; i < 2000; i++)
			body.append("<order id=\"").append(i).append("\"/>");
		body.append("</orders>");
		assertEquals(body.toString(), post("/j2ee/orders", null, body.toString(), 200));

		assertEquals(body.toString(), new String(next().payload, "UTF-8"));
	}

	@Test
	public void httpHelpersRecordTheFailureOfAServletThatThrows() throws Exception {
		ClientInteraction ci = ClientInteraction.begin();
		try {
			// The servlet's ServletException reaches Jetty, which is expected to answer 500; the
			// body of that answer is not checked.
			post("/http/fail", InterHelpBase.writeHeader(ci), "<order/>", 500);

			Held held = next();
			assertTrue(held.hasHeaders);
			assertEquals(ci.getInteractionID(), held.upstreamID);
			assertEquals(ci.getFlowID(), held.flowID);
			assertEquals(theBase + "/http/fail", held.url);
			assertEquals("(POST)", held.opName);
			assertEquals("127.0.0.1", held.peer);
			assertEquals("stock service down", held.failure);
		} finally {
			ci.end();
		}
	}

	@Test
	public void requestWithoutHeaderStartsANewFlow() throws Exception {
		post("/j2ee/orders", null, "<order/>", 200);

		Held held = next();
		assertFalse(held.hasHeaders);
		// With no LG_Header there is no upstream ID, yet a flow ID is still set.
		assertNull(held.upstreamID);
		assertNotNull(held.flowID);
		assertNull(held.failure);
	}

	private static Held next() throws InterruptedException {
		// Waits up to 10 seconds for the servlet to record a snapshot, then fails rather than
		// blocking the run.
		Held held = HELD.poll(10, TimeUnit.SECONDS);
		assertNotNull("the servlet recorded no interaction", held);
		return held;
	}

	private static String post(String path, String lgHeader, String body, int expectedStatus) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(theBase + path).openConnection();
		try {
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			if (lgHeader != null)
				c.setRequestProperty("LG_Header", lgHeader);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			assertEquals(expectedStatus, c.getResponseCode());
			// HttpURLConnection throws from getInputStream on an error status, so error answers
			// are read from the error stream, which may be null.
			InputStream in = expectedStatus < 400 ? c.getInputStream() : c.getErrorStream();
			return in == null ? null : new String(in.readAllBytes(), "UTF-8");
		} finally {
			c.disconnect();
		}
	}

	/** A servlet that records its request through InterHelpJ2ee. */
	static class J2eeServlet extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			// The body is buffered before any helper runs, so the helper and the servlet read the
			// same in-memory bytes.
			HttpServletRequest request = new MarkableRequest(req);
			ServerInteraction si = ServerInteraction.begin();
			try {
				// The steps run in this order: headers, then request data, then payload;
				// applyRqstData also gets the servlet itself.
				InterHelpJ2ee.extractHttpHeaders(si, request);
				InterHelpJ2ee.applyRqstData(si, request, this);
				InterHelpJ2ee.applyRqstPayload(si, request);
				// Whatever is still readable after applyRqstPayload is echoed back, so the caller
				// can tell whether the helper left the body for the servlet.
				byte[] body = request.getInputStream().readAllBytes();
				resp.setContentType("text/xml; charset=UTF-8");
				resp.getOutputStream().write(body);
				InterHelpJ2ee.applyRespData(si, request, resp);
				// The snapshot is taken before si.end() in the finally block drops the request
				// data.
				HELD.add(new Held(si));
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new ServletException(e);
			} finally {
				si.end();
			}
		}
	}

	/** A servlet whose calls are bracketed by ServletInteraction's before, onthrow and after. */
	static class HttpHelpersServlet extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			ServerInteraction si = ServerInteraction.begin();
			// Woven gives the host request and context the ixderio_ interfaces that
			// ServletInteraction takes.
			ServletInteraction http = new ServletInteraction((IHttpServletRequest) Woven.weave(req),
					(IServletContext) Woven.weave(getServletContext()));
			try {
				http.before(si);
				try {
					if (req.getPathInfo().startsWith("/fail"))
						throw new ServletException("stock service down");
					resp.getWriter().write("ok");
					// The status passed on is the response's current status, read after the answer
					// is written.
					http.setStatusCode(resp.getStatus());
				} catch (ServletException e) {
					http.onthrow(si, e);
					throw e;
				} finally {
					// after and the snapshot run on both paths, so the failing request is recorded
					// before its exception reaches Jetty.
					http.after(si);
					HELD.add(new Held(si));
				}
			} catch (ServletException e) {
				throw e;
			} catch (Exception e) {
				throw new ServletException(e);
			} finally {
				si.end();
			}
		}
	}

	/** Keeps the request body in memory so that it can be marked and read again, as a capturing filter does. */
	static class MarkableRequest extends HttpServletRequestWrapper {
		private final ServletInputStream itsBody;

		MarkableRequest(HttpServletRequest request) throws IOException {
			super(request);
			// The whole body is read at construction, so the wrapper must be built before anything
			// else reads the original stream.
			final ByteArrayInputStream in = new ByteArrayInputStream(request.getInputStream().readAllBytes());
			itsBody = new ServletInputStream() {
				public int read() { return in.read(); }
				// at most 8 KB a call, as a stream over a socket hands out what has arrived
				public int read(byte[] b, int off, int len) { return in.read(b, off, Math.min(len, 8192)); }
				public int available() { return in.available(); }
				// Mark and reset pass straight to the ByteArrayInputStream, whose reset returns to
				// the last mark, or to the start if no mark was set.
				public boolean markSupported() { return true; }
				public void mark(int limit) { in.mark(limit); }
				public void reset() { in.reset(); }
				// The stream is finished once no bytes remain; reads never block, so it is always
				// ready, and a read listener is not supported.
				public boolean isFinished() { return in.available() == 0; }
				public boolean isReady() { return true; }
				public void setReadListener(ReadListener listener) { throw new UnsupportedOperationException(); }
			};
		}

		public ServletInputStream getInputStream() {
			return itsBody;
		}
	}
}
