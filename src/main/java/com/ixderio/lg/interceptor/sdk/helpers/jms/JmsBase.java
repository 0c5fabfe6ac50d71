/*
 * Gathers a JMS message's user properties and standard header values into one string map. It moves
 * the internal peer and correlation entries out of that map into instance fields, then attaches
 * the rest, read-only, to an Interaction as a MsgFieldTransportEvaluator. Subclasses must call
 * extractTransportHeaders before the peer-address, correlation and peer-type getters, which return
 * whatever the latest call stored. Static helpers turn group, service and operation names into
 * chained MD5 IDs through a cache shared by every instance. They also mark reply-to peer addresses
 * and map a destination to a queue or topic icon.
 */
package com.ixderio.lg.interceptor.sdk.helpers.jms;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.IAgentEventSource;
import com.ixderio.lg.interceptor.sdk.Interaction;
import com.ixderio.lg.interceptor.sdk.MsgFieldTransportEvaluator;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpBase;
import com.ixderio.util.ICache;
import com.ixderio.util.UBCache;

import java.util.Collections;
import java.util.Map;

class JmsBase implements JmsConstants {

    /**
     * Maps text to its MD5 hash so that a repeated name is hashed only once; md5 checks it before
     * hashing.
     */
    private final static ICache MD5_HASH = UBCache.create(true, 128, GeneralUtil.CACHE_SIZE);
    
    protected final static String DUMMY_GROUP_ID    = "genericJmsGroupID=====";
    protected final static String DUMMY_SERVICE_ID  = "genericJmsServiceID===";

    private String itsCorrelationHeaders;
    private String itsReplyToPeerAddr;
    private String itsProducerPeerAddr;
    private int itsProducerPeerType;

    protected final void extractTransportHeaders(final JmsClientInteraction interaction, final Interaction target) throws Exception {
        final Map headers = extractTransportHeaders(interaction);

        // Nothing is attached to the target when no headers remain after filtering.
        if (headers == null) return;
        if (headers.isEmpty()) return;

        target._addMsgFieldEvaluator(new MsgFieldTransportEvaluator(headers));
    }

    private Map extractTransportHeaders(final JmsClientInteraction interaction) throws Exception {
        final JmsPropertyMap properties = new JmsPropertyMap();
        // User properties go in first and the JMS values after them, so for a key present in both,
        // the JMS value is the one put last. Filtering then runs on the combined map.
        interaction.extractJmsUserProperties(properties);

        extractJmsProperties(properties, interaction);

        // filter out internal Ixderio properties
        filterJmsProperties(properties);

        return Collections.unmodifiableMap(properties);
    }

    private void extractJmsProperties(final JmsPropertyMap properties, final JmsClientInteraction interaction) throws Exception {
        if (mustCaptureJmsProperties()) {
            captureJmsProperties(properties, interaction);
        }
    }

    private boolean mustCaptureJmsProperties() throws Exception {
        return true;
    }

    private void captureJmsProperties(final JmsPropertyMap properties, final JmsClientInteraction interaction) throws Exception {
        // all values are folded to strings; the names of the captured properties start with "jms".

        putJmsProperty(properties, "jmsredelivered",     (interaction.getJMSRedelivered() ? Boolean.TRUE : Boolean.FALSE).toString());
        putJmsProperty(properties, "jmsdeliverymode",    Integer.toString(interaction.getJMSDeliveryMode()));
        putJmsProperty(properties, "jmsexpiration",      Long.toString(interaction.getJMSExpiration()));
        putJmsProperty(properties, "jmstimestamp",       Long.toString(interaction.getJMSTimestamp()));
        putJmsProperty(properties, "jmspriority",        Integer.toString(interaction.getJMSPriority()));

        putJmsProperty(properties, "jmsdestination",     interaction.getDestName());
        putJmsProperty(properties, "jmsreplyto",         interaction.getReplyToDestName());

        putJmsProperty(properties, "jmsmessageid",       interaction.getJMSMessageID());
        putJmsProperty(properties, "jmscorrelationid",   interaction.getJMSCorrelationID());
        putJmsProperty(properties, "jmstype",            interaction.getJMSType());
    }

    private void putJmsProperty(final JmsPropertyMap properties, final String key, final String value) throws Exception {
        properties.put(key, value);
    }

    private void filterJmsProperties(final JmsPropertyMap headers) throws Exception {
        // Each internal key is removed, not just read, so it never reaches the transport headers;
        // a missing key leaves its field null.
        itsReplyToPeerAddr = (String) headers.remove(JmsConstants.REPLY_TO_PEER_ADDRESS_LC);
        itsProducerPeerAddr = (String) headers.remove(JmsConstants.PRODUCER_PEER_ADDRESS_LC);

        // kept aside to correlate req/resp messages
        itsCorrelationHeaders = (String) headers.remove(JmsConstants.LG_HEADER_LC);

        final String peerType = (String) headers.remove(JmsConstants.PRODUCER_PEER_TYPE_LC);
        // Integer.MIN_VALUE marks an absent peer type, while "3" becomes 3. A present but
        // non-numeric value makes parseInt throw NumberFormatException, which propagates out of
        // extractTransportHeaders.
        if (peerType == null) {
            itsProducerPeerType = Integer.MIN_VALUE;
        } else {
            itsProducerPeerType = Integer.parseInt(peerType);
        }
    }

    protected String getReplyToPeerAddr() {
        return itsReplyToPeerAddr;
    }

    protected String getProducerPeerAddr() {
        return itsProducerPeerAddr;
    }

    protected String getCorrelationHeaders() {
        return itsCorrelationHeaders;
    }

    protected int getProducerPeerType() {
        return itsProducerPeerType;
    }

    /**
     * Two threads that miss the cache for the same text both hash it and store equal results.
     */
    protected static String md5(final String text) {
        String md5 = (String) MD5_HASH.get(text);
        if (md5 != null) {
            return md5;
        }
        md5 = GeneralUtil.md5hash(text);
        MD5_HASH.put(text, md5);
        return md5;
    }

    protected static String createReplyToPeerAddress(final String address) {
        // already marked with "Reply-To"
        if (address.endsWith(" (Reply-To)")) {
            return address;
        }

        final StringBuffer buffer = new StringBuffer(address.length() + " (Reply-To)".length());
        synchronized (buffer) {
            buffer.append(address).append(" (Reply-To)");
            return buffer.toString();
        }
    }

    protected final short getDestType(final JmsClientInteraction interaction) throws Exception {
        // queue : topic
        return interaction.isDestQueue() ? InterHelpBase.QUEUE_ICON : InterHelpBase.TOPIC_ICON;
    }

    protected final boolean isDebugOn() {
        return false;
    }

    protected static void computeIDs(final Interaction interaction) {
        final String groupName = interaction.getGroupName();
        if (groupName == null) {
            interaction.setGroupID(null);
        } else {
            interaction.setGroupID(md5(groupName));
        }

        final String serviceName = interaction.getServiceName();
        // The interaction must also implement IAgentEventSource, which carries the service ID;
        // otherwise this cast throws ClassCastException.
        final IAgentEventSource source = (IAgentEventSource) interaction;
        if (serviceName == null) {
            source.setServiceID(null);
        } else {
            final String uniqueName = new StringBuffer().append(interaction.getGroupID()).append('@').append(serviceName).toString();
            source.setServiceID(md5(uniqueName));
        }

        final String opName = interaction.getOpName();
        if (opName == null) {
            interaction.setOpID(null);
        }
        else {
            final String uniqueName = new StringBuffer().append(source.getServiceID()).append('@').append(opName).toString();
            interaction.setOpID(md5(uniqueName));
        }
    }
    
}
