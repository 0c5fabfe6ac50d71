package com.ixderio.lg.interceptor.sdk.helpers;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.MsgFieldTransportEvaluator;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

/**
 * <P>
 * This class contains the L/Gates SDK helper methods to check global transaction headers when 
 * performing JMS based monitoring. 
 * </P>
 */
public class InterHelpJms extends InterHelpBase {

	/**
	 * The system property is read once, when the class loads. Because of the negation, JMS headers
	 * are included unless the property is set to true.
	 */
	public static final boolean SEND_JMS_HEADERS = ! Boolean.getBoolean( "com.ixderio.lg.interceptor.jms.hideJmsHeaders" );

	public static final String REPLY_TO_ADDR_DEFAULT_ENDING = "(Reply-To)";

	/** The producer's peer address. */
	public static final String PRODUCER_PEER_ADDRESS = "LG_Header_Producer_PeerAddress";

	/** The consumer's reply-to peer address. */
	public static final String REPLY_TO_PEER_ADDRESS = "LG_Header_ReplyTo_PeerAddress";

	/** The name of the reply-to destination, used as a sanity check on the peer address. */
	public static final String REPLY_TO_DEST_NAME = "ReplyTo_DestName";

	/** If the reply-to destination is not a temporary Destination, we don't need to record the peer address.
	 * We do it anyway, but with a bogus value, indicating not to rely on the peer address in the response processing. */
	public static final String DO_NOT_REPLACE = "LG_Header_ReplyTo_Not_Temporary";

	/**
	 * Get L/Gates data from JMS header and put it into the provided
	 * interaction.
	 *
	 * @param message the message to inspect
	 * @param interaction fill in the interaction
	 * @return true iff any headers were found that supply interception
	 * information
	 * @throws Exception
	 */
	public static boolean extractTransportHeaders(Message message,
			ServerInteraction interaction) throws Exception {

		if( interaction == null )
			return false;


		if( message == null )
			return false;

		Map map = new HashMap();

		// All property fields come through as ixderio fields.
		for( Enumeration propNames = message.getPropertyNames(); propNames.hasMoreElements(); ) {
			// LG_Header is skipped here because it is read separately at the end and is not a
			// message field.
			String name = (String) propNames.nextElement();
			// The LG header is in-band.
			if( "LG_Header".equals( name ))
				continue;

			String value = message.getStringProperty( name );
			// We issue all field names as lower case
			name = name.toLowerCase();
			map.put( name, value );
		}
		
		// some other message traits are stored with jms fields
		if( SEND_JMS_HEADERS ) {
			map.put("jmsredelivered", (message.getJMSRedelivered()) ? Boolean.TRUE.toString() : Boolean.FALSE.toString() );
			map.put("jmsdeliverymode", Integer.toString( message.getJMSDeliveryMode() ) );
			map.put("jmsexpiration", Long.toString( message.getJMSExpiration() ) );
			map.put("jmstimestamp", Long.toString( message.getJMSTimestamp() ) );
			map.put("jmspriority", Integer.toString( message.getJMSPriority() ) );

			Object destination = message.getJMSDestination();
			if( destination != null)
				map.put( "jmsdestination", destination.toString() );

			destination = message.getJMSReplyTo();
			if( destination != null)
				map.put( "jmsreplyto", destination.toString() );

			setIfNonNull( map, "jmsmessageid", message.getJMSMessageID() );
			setIfNonNull( map, "jmscorrelationid", message.getJMSCorrelationID() );
			setIfNonNull( map, "jmstype", message.getJMSType() );
		}

		// blend in the jms fields
		if( !GeneralUtil.isBlank(map) ) {
			interaction._addMsgFieldEvaluator( new MsgFieldTransportEvaluator(map) );
		}

		// read the ixderio global transaction fields		
		String value = message.getStringProperty( "LG_Header" );
		// Without LG_Header the result is false, even when message fields were added above.
		if( value == null )
			return false;
		return readHeader(value, interaction);
	}
	
	
	/**
	 * Cache the producer's peer address.
	 * If producer's peer address is not set, nothing happens.
	 */
	public static void extractProducerPeerAddress( Message message, ServerInteraction interaction ) throws Exception {
	    // This reads the property written by writeProducerPeerAddress on the sending side.
	    String producerPeerAddr = message.getStringProperty( PRODUCER_PEER_ADDRESS );

	    if( producerPeerAddr == null )
	        return ;

	    interaction.addDebugInfo( "Peer address from JMS producer: " + producerPeerAddr,
	            Settings.isDebugOn(), true );
	    
	    interaction.setPeerAddr( producerPeerAddr );
	}
	
	/**
	 * Cache the reply-to peer address.
	 * If there is no reply-to, nothing happens.
	 * If the message already carries a reply-to peer address, that one is cached.
	 * Else, if reply-to is a temporary Queue or Topic, we construct one from the peer address.
	 */
	public static void cacheReplyToPeerAddress( Message message, ServerInteraction interaction ) throws Exception {
		
		Destination replyTo = message.getJMSReplyTo();
		if( replyTo == null )
			return ;
		
		String replyToPeerAddr = message.getStringProperty(REPLY_TO_PEER_ADDRESS);
		
		// A value set upstream wins, including DO_NOT_REPLACE. The local peer address is then not
		// consulted.
		if( ! GeneralUtil.isBlank(replyToPeerAddr) ) {
			interaction.setContextData( REPLY_TO_PEER_ADDRESS, replyToPeerAddr );
			String replyToDestName = getDestName(replyTo);
			if( replyToDestName != null )
				interaction.setContextData( REPLY_TO_DEST_NAME, replyToDestName );			
			if( Settings.isDebugOn() )
				interaction.addDebugInfo( "Reply-to peer address set from upstream JMS producer: " + replyToPeerAddr,
										  Settings.isDebugOn(), true );

			return;
		}
		
		String peerAddr = interaction.getPeerAddr();
		// A non-temporary reply-to caches nothing here, so retrieveReplyToPeerAddress later
		// returns without changing the peer address.
		if( GeneralUtil.isBlank(peerAddr) ) {
			if( Settings.isDebugOn() )
				interaction.addDebugInfo( "No peer address - cannot create reply-to peer address",
		                Settings.isDebugOn(), true );
			return ;
		}
		
		// Only temporary destinations get a derived address. For example, a peer address
		// "host:61616" becomes "host:61616 (Reply-To)".
		if( replyTo instanceof TemporaryQueue || replyTo instanceof TemporaryTopic) {
			replyToPeerAddr = createReplyToPeerAddress( peerAddr );
			interaction.setContextData( REPLY_TO_PEER_ADDRESS, replyToPeerAddr );
			String replyToDestName = getDestName(replyTo);
			if( replyToDestName != null )
				interaction.setContextData( REPLY_TO_DEST_NAME, replyToDestName );
			if( Settings.isDebugOn() )
				interaction.addDebugInfo( "Reply to peer address set from JMS consumer request processing: " + replyToPeerAddr,
										  Settings.isDebugOn(), true );
		} else {
			if( Settings.isDebugOn() ) {
				// We accept that the reply-to destination name might not be accessible. In this case we write a hint to that effect.
				String replyToDestName = getDestName(replyTo);
				if( replyToDestName == null )
					replyToDestName = "UNKNOWN-NEITHER-TOPIC-NOR-QUEUE";
				interaction.addDebugInfo( "No reply-to peer address cached - reply-to Destination has type " + replyTo.getClass().getName()
										+ " and name " + replyToDestName );
			}
		}
		
	}

	/**
	 * Set the peer address from the reply-to peer address.
	 */
	public static void retrieveReplyToPeerAddress( Message response, Destination actualDestination, ClientInteraction interaction ) throws Exception {
		
		String ctxtIndicatingReplyToPeerAddr = (String) interaction.getServerContextData( REPLY_TO_PEER_ADDRESS );
		if (ctxtIndicatingReplyToPeerAddr == null)
			return ;
		
		// DO_NOT_REPLACE marks a reply-to that is not temporary. The current peer address is kept.
		if ( DO_NOT_REPLACE.equals(ctxtIndicatingReplyToPeerAddr) ) {
			if( Settings.isDebugOn() )
				interaction.addDebugInfo( "JMS producer hint: reply-to is not a temporary Destination" );
			return;
		}
		
		// If we know the name of the reply-to destination, we expect that if it is for this response, it should match up.
		String ctxtExpectedReplyToDestName = (String) interaction.getServerContextData( REPLY_TO_DEST_NAME );
		String actualReplyToDestName = getDestName(actualDestination);
		// When the stored destination name does not match the response destination, the peer
		// address is left unchanged.
		if( !GeneralUtil.equals( ctxtExpectedReplyToDestName, actualReplyToDestName ) ) {
			if( Settings.isDebugOn() )
				interaction.addDebugInfo( "This does not look like the reply-to destination we're looking for.\n"
						+ "Looking for \"" + ctxtExpectedReplyToDestName + "\"\n"
						+ "Found \"" + actualReplyToDestName + "\".\n"
						+ "Note: this is a debug trace; it does not mean that something is wrong.",
										  Settings.isDebugOn(), true );
			return;
		}

		if( Settings.isDebugOn() )
			interaction.addDebugInfo( "Reply to peer address for JMS response processing: " + ctxtIndicatingReplyToPeerAddr,
									  Settings.isDebugOn(), true );
		interaction.setPeerAddr( ctxtIndicatingReplyToPeerAddr );
	}
	
	/**
	 * Put LG header into JMS message headers. Note that this can only be done
	 * before the message is sent.
	 *
	 * @param interaction	contains the interception context
	 * @param message the message to decorate
	 * @throws Exception on failure
	 */
	public static void writeHeaders(ClientInteraction interaction,
			Message message) throws Exception {
		String value = writeHeader(interaction);
		message.setStringProperty("LG_Header", value);
	}

	/**
	 * Write the producer's peer address.
	 * If peer address is not cached, nothing happens.
	 */
	public static void writeProducerPeerAddress( Message message, String producerPeerAddress ) throws Exception {
	    // A null address writes nothing, so no earlier value is cleared.
	    if (producerPeerAddress == null)
	        return;
        message.setStringProperty( PRODUCER_PEER_ADDRESS, producerPeerAddress );
	}
	
	/**
	 * Write the consumer's reply-to peer address.
	 * If there is no peer address or no reply-to, nothing happens.
	 * If reply-to is not a temporary Queue or Topic, we write a header merely to *avoid* creating a peer address later.
	 */
	public static void writeReplyToPeerAddress( Message message, String consumerPeerAddress ) throws Exception {
		
		if( consumerPeerAddress == null )
			return ;
		
		Destination replyTo = message.getJMSReplyTo();
		if( replyTo == null )
			return ;
		
		String replyToPeerAddr;
		
		// Non-temporary destinations get the DO_NOT_REPLACE marker instead of an address. This
		// stops the receiver from building one from its own peer address.
		if( replyTo instanceof TemporaryQueue || replyTo instanceof TemporaryTopic)
			replyToPeerAddr = createReplyToPeerAddress(consumerPeerAddress);
		else
			replyToPeerAddr = DO_NOT_REPLACE;
		
		message.setStringProperty( REPLY_TO_PEER_ADDRESS, replyToPeerAddr );
	}

	private static String createReplyToPeerAddress(String consumerPeerAddress) {
		// The capacity is the exact result length: the address, one space, and the ending.
		StringBuffer sb = new StringBuffer( consumerPeerAddress.length() + REPLY_TO_ADDR_DEFAULT_ENDING.length() + 1 );
		synchronized(sb) {
			sb.append(consumerPeerAddress).append(" ");
			sb.append( REPLY_TO_ADDR_DEFAULT_ENDING );
			return sb.toString();
		}
	}

	private static void setIfNonNull(Map map, String fieldName, String value) {
		if( value != null )
			map.put( fieldName, value );
	}

	/**
	 * This returns null for a null destination and for any destination that is neither a Queue nor
	 * a Topic.
	 */
	private static String getDestName(Destination dest) throws JMSException {
		if( dest instanceof Queue ) {
			Queue queue = (Queue) dest;
			return queue.getQueueName();
		}
		if( dest instanceof Topic ) {
			Topic topic = (Topic) dest;
			return topic.getTopicName();
		}
		return null;
	}

}
