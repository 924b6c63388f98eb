/*
 * Binds a UDP socket to a port on a given address and retries for a while when the bind fails with
 * a "cannot bind" message.
 */
package unlimited.util;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class DatagramSocketFactory {

  public static DatagramSocket bindDatagramSocket(int port) throws SocketException {

    return bindDatagramSocket(port, "0.0.0.0");
  }

  public static DatagramSocket bindDatagramSocket(int port, String inaddr) throws SocketException {

    DatagramSocket socket = null;
    int totalWait = 0;
    boolean bound = false;

    do {
      try {
        socket = new DatagramSocket(new InetSocketAddress(inaddr, port));
        bound = true; // If no exception - then bound
      } catch (SocketException e) {
        // Only failures whose message contains "cannot bind" (in any case) are retried; every
        // other SocketException is thrown at once.
        if (ExceptionMessages.messageOrClassName(e).toLowerCase().indexOf("cannot bind") == -1) {
          throw e;
        }
        // Retries every 10 ms. totalWait counts the intended sleep time rather than measuring it,
        // and once it reaches 10,000 the last exception is rethrown.
        if (totalWait < 10 * 1000) { // Retry for up to 10 seconds
          try {
            Thread.sleep(10);
          } catch (InterruptedException ie) {
          }
          totalWait += 10;
        } else {
          throw e;
        }
      }
    } while (!bound);
    return socket;
  }
}
