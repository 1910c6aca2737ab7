/*
 * Opens a TCP connection to a host name by trying each resolved address in turn, with the same
 * connect timeout for every attempt.
 */
package com.privitra.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketTool {

    public static Socket createSocket(String dstName, int dstPort, int timeout) throws IOException {
        InetAddress[] dstAddresses = InetAddress.getAllByName(dstName);
        Socket socket = new Socket();
        // Every address except the last is tried inside a catch, so a failure moves on to the next
        // one.
        for (int i = 0; i < dstAddresses.length - 1; i++) {
            InetAddress dstAddress = dstAddresses[i];
            try {
                socket.connect(new InetSocketAddress(dstAddress, dstPort), timeout);
                return socket;
            } catch (Throwable e) {
                // a failed connect leaves the socket unusable, try the next address with a fresh one
                socket.close();
                socket = new Socket();
            }
        }
        // The last address is tried outside any catch, so when every address fails, this attempt's
        // exception reaches the caller.
        InetAddress dstAddress = dstAddresses[dstAddresses.length - 1];
        socket.connect(new InetSocketAddress(dstAddress, dstPort), timeout);
        return socket;
    }
}
