/*
 * Runs the JMS client helpers against an embedded ActiveMQ broker that is started once for the
 * class, and gives each test a fresh connection, session and "orders" queue. A client interaction
 * puts its header on an outgoing message, either through MessageSide.clientSendsToBroker or
 * through InterHelpJms.writeHeaders. The broker delivers the message, and a server interaction
 * reads the header back, so each test compares the upstream ID and flow ID on the two sides.
 * MessageSide fits one javax.jms message, its destination and its producer to
 * JmsClientInteraction's abstract accessors. The reply test adds a listener on a second session
 * and a ReqRespCorr that ties the reply to its request.
 */
package com.ixderio.lg.interceptor.sdk.helpers.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.helpers.Held;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpJms;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JMS client helpers against an embedded ActiveMQ broker: the sender's LG_Header travels as a
 * message property into the receiver's server interaction.
 */
public class JmsHostTest {
	private static BrokerService theBroker;

	private Connection itsConnection;
	private Session itsSession;
	private Queue itsOrders;

	@BeforeClass
	public static void startBroker() throws Exception {
		theBroker = new BrokerService();
		theBroker.setBrokerName("helpers");
		// Messages stay in memory only, and the broker registers no JMX beans and no shutdown
		// hook, so stopBroker alone ends it.
		theBroker.setPersistent(false);
		theBroker.setUseJmx(false);
		theBroker.setUseShutdownHook(false);
		theBroker.start();
		// Blocks until the broker runs, because connect() uses create=false and would not start a
		// broker on its own.
		theBroker.waitUntilStarted();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		// Null when the broker could not even be constructed, so a failed setup still lets this
		// method finish.
		if (theBroker != null) {
			theBroker.stop();
			theBroker.waitUntilStopped();
		}
	}

	@Before
	public void connect() throws Exception {
		// create=false attaches the in-VM transport to the running broker named helpers instead of
		// creating an empty broker of that name.
		itsConnection = new ActiveMQConnectionFactory("vm://helpers?create=false").createConnection();
		// A JMS connection delivers no messages until it is started, so without this call every
		// receive below would wait out its timeout.
		itsConnection.start();
		// Non-transacted with auto-acknowledge, so each send is visible at once and each received
		// message is acknowledged by its receive.
		itsSession = itsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		itsOrders = itsSession.createQueue("orders");
	}

	@After
	public void disconnect() throws Exception {
		// Closing the connection also closes its sessions, producers and consumers, including the
		// responder session of the reply test, and deletes its temporary queues.
		if (itsConnection != null)
			itsConnection.close();
	}

	@Test
	public void factoryMadeProducerAndConsumerCarryTheHeader() throws Exception {
		TextMessage request = itsSession.createTextMessage("<order id=\"7\"/>");
		// The client interaction stays open during the send, and its IDs are compared later with
		// what the receiver reads.
		ClientInteraction ci = ClientInteraction.begin();
		// The session-made producer sends to itsOrders. No ReqRespCorr is passed because no reply
		// is expected.
		new MessageSide(request, itsOrders, itsSession.createProducer(itsOrders), null).clientSendsToBroker(ci);
		ci.end();

		// receive gives null after the 10-second timeout, hence the assertNotNull.
		Message received = itsSession.createConsumer(itsOrders).receive(10000);
		assertNotNull(received);
		ServerInteraction si = ServerInteraction.begin();
		try {
			// The receiving side takes its destination from the delivered message and needs no
			// producer.
			new MessageSide(received, received.getJMSDestination(), null, null).clientReceivesFromBroker(si);
			Held held = new Held(si);
			assertTrue(held.hasHeaders);
			assertEquals(ci.getInteractionID(), held.upstreamID);
			assertEquals(ci.getFlowID(), held.flowID);
			// The peer is the destination name, which name() takes from getQueueName.
			assertEquals("orders", held.peer);
			// getMessageBytes encodes the text as UTF-8, so decoding the payload the same way
			// gives back the sent XML.
			assertEquals("<order id=\"7\"/>", new String(held.payload, "UTF-8"));
		} finally {
			// Ending in finally closes the server interaction even when an assertion above fails.
			si.end();
		}
	}

	@Test
	public void interHelpJmsCarriesTheHeaderInAMessageProperty() throws Exception {
		TextMessage request = itsSession.createTextMessage("<order/>");
		ClientInteraction ci = ClientInteraction.begin();
		// Writes the header straight onto the message, without MessageSide.
		InterHelpJms.writeHeaders(ci, request);
		InterHelpJms.writeProducerPeerAddress(request, "till-3");
		// The interaction ends before the send; the header is already on the message as a
		// property, so this order still works.
		ci.end();
		itsSession.createProducer(itsOrders).send(request);

		Message received = itsSession.createConsumer(itsOrders).receive(10000);
		assertNotNull(received);
		ServerInteraction si = ServerInteraction.begin();
		try {
			// true means a header was found, unlike the headerless case in
			// messageWithoutHeaderStartsANewFlow.
			assertTrue(InterHelpJms.extractTransportHeaders(received, si));
			InterHelpJms.extractProducerPeerAddress(received, si);
			assertTrue(si.getHasHeaders());
			assertEquals(ci.getInteractionID(), si.getUpstreamInteractionID());
			assertEquals(ci.getFlowID(), si.getFlowID());
			assertEquals("till-3", si.getPeerAddr());
		} finally {
			si.end();
		}
	}

	@Test
	public void replyOverATemporaryQueueIsCorrelatedWithItsRequest() throws Exception {
		// Carries the responder's outcome from the listener thread to the test thread: either
		// {Held, reply interaction ID} or {Exception}.
		final BlockingQueue<Object[]> served = new LinkedBlockingQueue<Object[]>();
		// A session that runs a message listener is given over to asynchronous delivery, so the
		// responder needs a session apart from itsSession.
		final Session responderSession = itsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// A producer with no destination; MessageSide passes each message's destination to send,
		// here the request's reply-to.
		final MessageProducer replier = responderSession.createProducer(null);
		responderSession.createConsumer(itsOrders).setMessageListener(new MessageListener() {
			public void onMessage(Message request) {
				ServerInteraction si = ServerInteraction.begin();
				try {
					new MessageSide(request, request.getJMSDestination(), null, null).clientReceivesFromBroker(si);
					Held held = new Held(si);
					ClientInteraction ci = ClientInteraction.begin();
					// The reply goes to the request's JMSReplyTo, the temporary queue made below.
					new MessageSide(responderSession.createTextMessage("<accepted/>"), request.getJMSReplyTo(), replier, null)
							.clientSendsToBroker(ci);
					ci.end();
					served.add(new Object[] { held, ci.getInteractionID() });
				} catch (Exception e) {
					// An exception thrown in the listener would not fail the test, so it is handed
					// over and rethrown on the test thread.
					served.add(new Object[] { e });
				} finally {
					si.end();
				}
			}
		});

		// the requester is itself serving a call, whose description the reply is tied to
		ServerInteraction checkout = ServerInteraction.begin();
		// The URL and op name are set on the enclosing call so that the reply's server interaction
		// can later report them.
		checkout.setUrl("http://127.0.0.1/shop/checkout");
		checkout.setOpName("checkout");
		// The temporary queue lives only as long as itsConnection, and isReplyToTempDest reports
		// true for it.
		TemporaryQueue replies = itsSession.createTemporaryQueue();
		TextMessage request = itsSession.createTextMessage("<order/>");
		// The reply-to is set before the send so that it travels with the request.
		request.setJMSReplyTo(replies);
		MessageSide requester = new MessageSide(request, itsOrders, itsSession.createProducer(itsOrders), null);
		ClientInteraction ci = ClientInteraction.begin();
		requester.clientSendsToBroker(ci);
		ci.end();
		// The enclosing call ends before the reply arrives; its description must still reach the
		// reply through the correlation.
		checkout.end();
		assertNotNull(requester.getReqRespCorr());

		// Waits up to 10 seconds for the listener; null means the responder never ran.
		Object[] atResponder = served.poll(10, TimeUnit.SECONDS);
		assertNotNull("the responder got no request", atResponder);
		if (atResponder[0] instanceof Exception)
			throw (Exception) atResponder[0];
		Held atRequest = (Held) atResponder[0];
		assertEquals(ci.getInteractionID(), atRequest.upstreamID);
		assertEquals(ci.getFlowID(), atRequest.flowID);

		// A consumer on a temporary queue must come from the connection that created the queue, so
		// it is created on itsSession.
		Message reply = itsSession.createConsumer(replies).receive(10000);
		assertNotNull(reply);
		ServerInteraction si = ServerInteraction.begin();
		try {
			// Passing the requester's correlation is what links this reply to the request and to
			// the checkout call.
			new MessageSide(reply, reply.getJMSDestination(), null, requester.getReqRespCorr()).clientReceivesFromBroker(si);
			Held held = new Held(si);
			// The reply's upstream is the responder's client interaction, not the requester's.
			assertEquals(atResponder[1], held.upstreamID);
			// The flow ID stays the same across the request, the responder and the reply.
			assertEquals(ci.getFlowID(), held.flowID);
			// The peer names the request's destination with a Reply-To suffix, not the temporary
			// queue's generated name.
			assertEquals("orders (Reply-To)", held.peer);
			// the request's sender, kept in its ReqRespCorr, is who the reply is for
			assertEquals("checkout", held.opName);
			assertEquals("http://127.0.0.1/shop/checkout", held.url);
		} finally {
			si.end();
		}
	}

	@Test
	public void messageWithoutHeaderStartsANewFlow() throws Exception {
		// Sent without any helper, so the message carries no header property.
		itsSession.createProducer(itsOrders).send(itsSession.createTextMessage("<order/>"));

		Message received = itsSession.createConsumer(itsOrders).receive(10000);
		assertNotNull(received);
		ServerInteraction si = ServerInteraction.begin();
		try {
			// With no header found, the interaction reports no headers and no upstream, yet still
			// gets a flow ID, as the start of a new flow.
			assertFalse(InterHelpJms.extractTransportHeaders(received, si));
			assertFalse(si.getHasHeaders());
			assertNull(si.getUpstreamInteractionID());
			assertNotNull(si.getFlowID());
		} finally {
			si.end();
		}
	}

	/** One message as the JMS client helpers see it, on its way out through a producer or in from a consumer. */
	static class MessageSide extends JmsClientInteraction {
		/**
		 * The source of every JMS header getter below and the target of every property write.
		 */
		private final Message itsMessage;
		private final Destination itsDestination;
		/**
		 * Null on the receiving side, where doClientSendsToBroker is not called.
		 */
		private final MessageProducer itsProducer;

		/**
		 * reqRespCorr goes to the superclass; callers pass null except when reading a reply.
		 */
		MessageSide(Message message, Destination destination, MessageProducer producer, IReqRespCorr reqRespCorr) {
			super(reqRespCorr);
			itsMessage = message;
			itsDestination = destination;
			itsProducer = producer;
		}

		protected void doClientSendsToBroker() throws Exception {
			itsProducer.send(itsDestination, itsMessage);
		}

		protected String getBrokerMachineName() { return null; }
		protected String getBrokerName() { return "helpers"; }

		protected String getDestName() throws Exception { return name(itsDestination); }
		/**
		 * A TemporaryQueue is a Queue too, so a temporary reply destination also counts as a
		 * queue.
		 */
		protected boolean isDestQueue() { return itsDestination instanceof Queue; }

		protected String getJMSType() throws Exception { return itsMessage.getJMSType(); }
		protected String getJMSMessageID() throws Exception { return itsMessage.getJMSMessageID(); }
		protected String getJMSCorrelationID() throws Exception { return itsMessage.getJMSCorrelationID(); }

		/**
		 * null when the message has no reply-to, because name(null) matches neither instanceof
		 * test.
		 */
		protected String getReplyToDestName() throws Exception { return name(itsMessage.getJMSReplyTo()); }
		protected boolean isReplyToTempDest() throws Exception {
			Destination replyTo = itsMessage.getJMSReplyTo();
			return replyTo instanceof TemporaryQueue || replyTo instanceof TemporaryTopic;
		}

		protected boolean getJMSRedelivered() throws Exception { return itsMessage.getJMSRedelivered(); }
		protected int getJMSDeliveryMode() throws Exception { return itsMessage.getJMSDeliveryMode(); }
		protected int getJMSPriority() throws Exception { return itsMessage.getJMSPriority(); }
		protected long getJMSExpiration() throws Exception { return itsMessage.getJMSExpiration(); }
		protected long getJMSTimestamp() throws Exception { return itsMessage.getJMSTimestamp(); }

		protected void setStringProperty(String name, String value) throws Exception {
			itsMessage.setStringProperty(name, value);
		}

		/**
		 * JMS cannot remove a single property, so every property is copied out, the named ones are
		 * dropped, all are cleared, and the rest are written back. clearProperties also makes the
		 * properties of a received message writable again. Example: {A, B, C} with names {B, X}
		 * clears and rewrites A and C; X is ignored.
		 */
		protected void removeStringProperties(String[] names) throws Exception {
			Map kept = new HashMap();
			for (Enumeration e = itsMessage.getPropertyNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				// getObjectProperty keeps each value's type, so a numeric property is rewritten as
				// a number, not as text.
				kept.put(name, itsMessage.getObjectProperty(name));
			}
			for (int i = 0; i < names.length; i++)
				kept.remove(names[i]);
			itsMessage.clearProperties();
			for (Iterator i = kept.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				itsMessage.setObjectProperty((String) entry.getKey(), entry.getValue());
			}
		}

		protected void extractJmsUserProperties(IJmsUserPropertyMap map) throws Exception {
			for (Enumeration e = itsMessage.getPropertyNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				// getStringProperty converts primitive properties to their string form, so the map
				// gets every property as a String.
				map.put(name, itsMessage.getStringProperty(name));
			}
		}

		protected byte[] getMessageBytes() throws Exception {
			// Only text messages yield payload bytes; any other message type gives null.
			return itsMessage instanceof TextMessage ? ((TextMessage) itsMessage).getText().getBytes("UTF-8") : null;
		}

		/**
		 * Returns null for a null destination or for one that is neither a Queue nor a Topic.
		 */
		private static String name(Destination destination) throws Exception {
			if (destination instanceof Queue)
				return ((Queue) destination).getQueueName();
			if (destination instanceof Topic)
				return ((Topic) destination).getTopicName();
			return null;
		}
	}
}
