package unlimited.ftp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;

import unlimited.util.DatagramSocketFactory;

/**
 * Helpers for finding a UDP source port and for opening a "hole" in a
 * firewall by sending UDP traffic to a remote host.
 */

public class PortProbe {
  /**
   * Listens on the given port until no packet arrives for five seconds
   * and returns the source port of the last packet received.
   *
   * @param port the port to listen on
   * @return the src port of the last packet received, or -1 if none arrived
   */
  public static int listenForPort(int port){
    
    byte[] buf = new byte[16];
    DatagramPacket packet = new DatagramPacket(buf,buf.length );
    int returnPort = -1;
    DatagramSocket socket = null;
    try{
      socket = new DatagramSocket(port);
      socket.setSoTimeout(5000);
      // The loop only ends through the receive timeout exception, so the last sender's port is
      // returned after 5 s of silence.
      while(true){
        socket.receive(packet);
        returnPort = packet.getPort();
      }
    }
    catch (IOException ex)
      {
      ex.printStackTrace();
      try{
        // If the bind failed, the socket is null and close throws, which is caught here.
        socket.close();
      }catch(Exception e){
        e.printStackTrace();
      }
      return returnPort;
    }
  }
  
   /**
   * Opens a socket on the given local port, connects it to a host and
   * sends a bunch of small packets to it, so that a firewall opens a hole
   * for packets from that host.
   *
   * @param localPort the local port to bind
   * @param host the host being connected to
   * @param port the dport to connect to
   * @return the local port that was used
   */
  public static int punchHole(int localPort, String host, int port) 
      throws SocketException, IOException{
    DatagramSocket socket = null;
    try{
      socket = DatagramSocketFactory.bindDatagramSocket (localPort);
      // The actual port is read back so that a 0 argument reports the port the system chose.
      localPort = socket.getLocalPort();
      socket.connect(new InetSocketAddress(host, port));
      byte[] buf = new byte[16];
      buf[3] = 5;
      // Sends 50 small packets. Port-unreachable replies are ignored so every send is attempted.
      for(int i=0; i<50; i++){
        try{
          socket.send(new DatagramPacket(buf, buf.length));
        }catch(PortUnreachableException e){
          
        }
      }
    }finally{
      if(socket != null){
        socket.disconnect();
        socket.close();
      }
    }
    return localPort;
  }

  public static void main(String[] args) {
  }

}
