/*
 * Finds the local address that shares a subnet with a given remote address. The first call to
 * getNetworkInterfaces builds a list of interfaces that are up, not loopback and not
 * point-to-point, and caches it under the lock. Later calls return that same list, so interfaces
 * that change afterwards are not seen. getLocalAddressFor walks each address of those interfaces
 * and compares both addresses after masking them with that address's prefix length.
 */
package com.lanlarex.janoslib.utils;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtils {

    private static final Object LOCK = new Object();
    private static ArrayList<NetworkInterface> _networkInterfaces = null;

    public static ArrayList<NetworkInterface> getNetworkInterfaces() throws SocketException {
        synchronized(LOCK) {
            if(null == _networkInterfaces) {
                ArrayList<NetworkInterface> networkInterfaces = new ArrayList<NetworkInterface>();
                final Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
                for (NetworkInterface networkInterface : Collections.list(nets)) {
                    if(!networkInterface.isLoopback() && networkInterface.isUp() && !networkInterface.isPointToPoint()) {
                        networkInterfaces.add(networkInterface);
                    }
                }
                _networkInterfaces = networkInterfaces;
            }

            return _networkInterfaces;
        }
    }

    public static InetAddress getLocalAddressFor(InetAddress remoteAddress) throws SocketException {

        final ArrayList<NetworkInterface> networkInterfaces = getNetworkInterfaces();
        for(NetworkInterface networkInterface : networkInterfaces) {
            List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
            for(InterfaceAddress interfaceAddress : interfaceAddresses) {
                int mask = -1;
                final int networkPrefixLength = interfaceAddress.getNetworkPrefixLength();
                // For a prefix length of 24 the shift is 8, so the mask becomes 0xFFFFFF00 and
                // keeps the network part.
                mask <<= 32 - networkPrefixLength;
                final byte[] localAddressBytes = interfaceAddress.getAddress().getAddress();
                int localAddressValue = ArrayUtils.getInt(localAddressBytes);
                localAddressValue &= mask;
                final byte[] remoteAddressBytes = remoteAddress.getAddress();
                int remoteAddressValue = ArrayUtils.getInt(remoteAddressBytes);
                remoteAddressValue &= mask;
                if(localAddressValue == remoteAddressValue) {
                    return interfaceAddress.getAddress();
                }
            }
        }
        // Null means no cached interface address shares a subnet with the remote address.
        return null;
    }

}
