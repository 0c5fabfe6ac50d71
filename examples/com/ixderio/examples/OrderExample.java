package com.ixderio.examples;

import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.ILogEntry;
import com.ixderio.lg.interceptor.sdk.Interaction;
import com.ixderio.lg.interceptor.sdk.LogEntryFactory;
import com.ixderio.lg.interceptor.sdk.LogLevel;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpBase;

/**
 * The SDK's example: a shop receives an order (a server interaction with an XML payload), calls a
 * stock service while handling it (a client interaction whose header the stock service reads, as
 * the far side of the call would), logs a line, and exits, flushing the uplink. No network call is
 * made: the URLs only name the calls. Run it against the stand-in agent (see README.md).
 */
public class OrderExample {

    /** Records one order and exits. */
    public static void main(String[] args) throws Exception {
        // The payload is encoded explicitly as UTF-8, so its bytes do not depend on the platform's
        // default charset.
        byte[] theOrder = ("<o:order xmlns:o=\"urn:example:orders\" id=\"42\">"
                + "<o:item sku=\"A-7\" qty=\"2\"/></o:order>").getBytes("UTF-8");

        // The incoming request.
        ServerInteraction theShop = ServerInteraction.begin();
        theShop.setUrl("http://127.0.0.1/shop/orders");
        theShop.setPeerAddr("127.0.0.1");
        theShop.setGroupName("Shop");
        theShop.setServiceName("Orders");
        theShop.setOpName("placeOrder");
        theShop.setPayload(theOrder);
        theShop.requestAnalyzed();

        // The outgoing call made while handling it, and the header it carries.
        ClientInteraction theCall = ClientInteraction.begin();
        theCall.setUrl("http://127.0.0.1/stock/reserve");
        theCall.setPeerAddr("127.0.0.1");
        theCall.setGroupName("Stock");
        theCall.setServiceName("Inventory");
        theCall.setOpName("reserve");
        // The header is taken from the client interaction after its names are set; it is final so
        // the far side's Runnable can capture it.
        final String theHeader = InterHelpBase.writeHeader(theCall);
        theCall.requestAnalyzed();

        // The far side of that call, on its own thread: it reads the header.
        Thread theStockSide = new Thread(new Runnable() {
            public void run() {
                ServerInteraction theStock = ServerInteraction.begin();
                // The header is read right after begin, before the far side sets its own fields.
                InterHelpBase.readHeader(theHeader, theStock);
                theStock.setUrl("http://127.0.0.1/stock/reserve");
                theStock.setPeerAddr("127.0.0.1");
                theStock.setGroupName("Stock");
                theStock.setServiceName("Inventory");
                theStock.setOpName("reserve");
                theStock.requestAnalyzed();
                theStock.end();
                System.out.println("stock side: interaction " + theStock.getInteractionID()
                        + ", upstream " + theStock.getUpstreamInteractionID());
            }
        });
        theStockSide.start();
        // Joining before theCall.end() keeps the far side's whole interaction inside the call's,
        // as a real call returns only after the server answers.
        theStockSide.join();
        theCall.end();

        // A log line, tied to the order's interaction.
        ILogEntry theLog = LogEntryFactory.beginLogEntry();
        // beginLogEntry can give null, and then no line is logged.
        if (theLog != null) {
            theLog.setLoggerName("shop.orders");
            theLog.setLogLevel(LogLevel.INFO);
            theLog.setLogMessage("order 42 from Café Zoë: 2 x A-7 reserved");
            theLog.end();
        }
        // The order's interaction ends last, after the call and the log line made while handling
        // it.
        theShop.end();

        System.out.println("shop: flow " + theShop.getFlowID() + ", interaction " + theShop.getInteractionID()
                + "; call: interaction " + theCall.getInteractionID() + "; header " + theHeader);
        // Clean exit: stop the uplink, which sends what it still holds.
        Interaction.stopUplink();
    }
}
