package com.ixderio;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Set;

public class GeneralUtilJDK14 implements GeneralUtil.IGeneralUtilJDK14 {

    /**
     * Method gets the canonical hostname for the specified address.
     *
     * Returns the fully qualified hostname for this address, or if
     * that fails, the hostname as specified in the constructor or the
     * dotted-quad format of the IP address.
     */
    public String doGetCanonicalHostName(InetAddress theAddress) {
        // This may trigger a reverse DNS lookup and block.
        return theAddress.getCanonicalHostName();
    }

    /**
     * Adds both the plain and the canonical name of every interface address, skipping local-host
     * names. A SocketException stops the scan quietly and leaves whatever was already added in the
     * set.
     */
    public void doGetAllHostNamesFromNetworkInterfaces(boolean theGetFQDN, Set theHostNames) {
        try {
            Enumeration anInterfaces = NetworkInterface.getNetworkInterfaces();
            if (anInterfaces == null) {
                return;
            }

            String   aName;
            for (; anInterfaces.hasMoreElements(); ) {
                Enumeration anAddresses
                    = ((NetworkInterface) anInterfaces.nextElement()).getInetAddresses();

                if (anAddresses == null)
                    continue;

                InetAddress anInetAddr;
                while (anAddresses.hasMoreElements()) {
                    anInetAddr = (InetAddress) anAddresses.nextElement();

                    aName = anInetAddr.getHostName();
                    if (!GeneralUtil.isLocalHost(aName)) {
                        theHostNames.add(aName);
                    }

                    aName = anInetAddr.getCanonicalHostName();
                    if (!GeneralUtil.isLocalHost(aName)) {
                        theHostNames.add(aName);
                    }
                }
            }

        } catch (SocketException ignore) {
        }
    }

    /**
     * Given an API-style IP address(IPv4 or IPv6), creates an <b>InetAddress</b> object from the byte array.
     * This method does not validate the provided address.
     */
    public InetAddress doGetByAddress(byte[] theApiIp) throws UnknownHostException{
        // Throws UnknownHostException unless the array is 4 or 16 bytes long.
        return InetAddress.getByAddress(theApiIp);
    }

    public String doGetHost(String theUri) throws Exception{
        // Returns null for a URI that has no host part, such as a relative one.
        URI anUri = new URI(theUri);
        return anUri.getHost();
    }

    public String doGetPath(String theUri) throws Exception {
        // normalize() removes "." segments and resolves "..", so "/a/./b/../c" yields "/a/c".
        return new URI(theUri).normalize().getPath();
    }

}
