/*
 * Static network helpers: check whether a UDP or TCP port can be bound right now, list local
 * interface addresses and match against them, and convert between int arrays and comma-separated
 * text.
 */
package unlimited.util;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class NetUtils {

    /**
     * Joins the values without a trailing comma, e.g. {80, 443} gives "80,443"; an empty array
     * gives "".
     */
    public static String joinInts(int ints[]) {
        String ret = "";
        for (int i = 0; i < ints.length; i++) {
            if (i == 0)
                ret += ints[i];
            else
                ret += "," + ints[i];
        }
        return ret;
    }

    /**
     * A port counts as free only if a DatagramSocket can bind it at this moment; the socket is
     * closed right away, so another process can still take the port before the caller binds it.
     */
    public static boolean isUdpPortFree(int port) {
        boolean ret = true;
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket(port);
            datagramSocket.setReuseAddress(true);
        }
        catch (IOException ex) {
            ret = false;
        } finally {
            if (datagramSocket != null)
                datagramSocket.close();
        }

        return (ret);
    }

    public static boolean isLocalAddress(String address) {
        boolean ret = false;
        String[] local_addrs = getLocalAddresses();
        // Any address beginning "127.0." counts as local without scanning interfaces; other
        // addresses must exactly match the getHostAddress text of an interface address.
        if (!address.startsWith("127.0.")) {
            for (int i = 0; i < local_addrs.length; i++) {
                if (address.equals(local_addrs[i])) {
                    ret = true;
                    break;
                }
            }
        }
        else {
            ret = true;
        }
        return (ret);
    }

    public static String[] getLocalAddresses() {
        ArrayList addrs = new ArrayList();
        try {
            // If the enumeration throws a SocketException, the addresses gathered so far, possibly
            // none, are still returned.
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                addrs.addAll(Collections.list(intf.getInetAddresses()));
            }
        }
        catch (SocketException ex) {
        }
        String[] addrs_s = new String[addrs.size()];
        for (int i = 0; i < addrs.size(); i++) {
            addrs_s[i] = ((InetAddress) addrs.get(i)).getHostAddress();
        }
        return (addrs_s);
    }

    public static boolean isTcpPortFree(int port) {
        boolean ret = true;
        ServerSocket socket = null;
        try {
            // Same bind-and-close test as the UDP check, done with a ServerSocket.
            socket = new ServerSocket(port);
            socket.setReuseAddress(true);
        }
        catch (IOException ex) {
            ret = false;
        } finally {
            if (socket != null)
                try {
                    socket.close();
                }
                catch (IOException ex) {
                }
        }
        return (ret);
    }

    public static int[] parseIntList(String text_list) {
        // StringTokenizer skips empty tokens, so "1,,2" gives {1, 2}.
        StringTokenizer toks = new StringTokenizer(text_list, ",");
        int[] ret = new int[toks.countTokens()];
        int j = 0;
        while (toks.hasMoreTokens()) {
            try {
                // j is incremented before parseInt runs, so a failed token leaves a 0 in its slot:
                // "1,x,3" gives {1, 0, 3}, and " 2" also fails and gives 0.
                ret[j++] = Integer.parseInt(toks.nextToken());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return (ret);
    }

}
