package unlimited.ftp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.StringTokenizer;
import unlimited.util.Platform;

/**
 * Provides network information for a given host.
 */

public class ConnectionTester extends Observable {

  private int progress = 0;
  private String status ="";
  String host;
  int port;
  boolean passive;
  String password;
  String user;
  /**
   * Tried from largest to smallest by findMaxPacketSize, so the order must stay descending.
   */
  static int blockSizes[] = {32768,16384,8192,4096,2048,1024,512,256,128};
  String localHost = "";
  int packetLimit = 0;
  /**
   * Starts true and changes only when connect() runs outside servlet mode.
   */
  private boolean verified = true;
  String servletUrl;
  boolean servletMode;
  boolean useCredentials;

  /**
   * Creates a tester for the given server using an explicit servlet URL.
   *
   * @param host the host to probe
   */

  public ConnectionTester(String host, int port, boolean passive, boolean useCredentials, String username,  String password, boolean servletMode, String servletUrl) {
    this.host = host;
    this.port = port;
    this.passive = passive;
    this.useCredentials=useCredentials;
    this.password = password;
    this.user = username;
    this.servletMode = servletMode;
    this.servletUrl = servletUrl;
  }

  /**
   * Creates a tester for the given server.
   *
   * @param host the host to probe
   */

  public ConnectionTester(String host, int port, boolean passive, boolean useCredentials, String username,  String password, boolean servletMode) {
    this.host = host;
    this.port = port;
    this.passive = passive;
    this.useCredentials=useCredentials;
    this.password = password;
    this.user = username;
    this.servletMode = servletMode;
    if (servletMode) {
      this.servletUrl = host + "/servlet/ftpservlet";
      URL url = null;
      try {
        url = new URL(host);
        url.getHost();
      }
      catch(MalformedURLException e) {
      }
    }
  }

  /**
   * Main
   *
   * @param args not used
   */

  public static void main(String[] args)  throws Exception {

    //For simple testing of the class
    ConnectionTester c = new ConnectionTester("203.0.113.10",2123,false, true,"user", "pwd" , false);

    System.out.println("outgoing: "+c.isOutgoingUdpBlocked());
    System.out.println("incoming: "+c.isIncomingUdpBlocked(2057));
  }

  /**
   *
   * @param size the size to test
   * @return true if it can send size
   * @throws Exception Unable to close the traceroute output
   */

  private boolean traceroute(String host, int size) throws Exception {

    BufferedReader output = null;
    Process process = null;
    try {

      //flags description:
      //F: Set the DONT FRAGMENT bit

      //w: Set the time (in seconds) to wait for a response to a probe

      //(-I instead of -P) Use ICMP ECHO for probes.
      //q: Set the number of probes per "ttl" to nqueries

      //Q: sets the "TOS" for the packets
      String[] command = {"/usr/sbin/traceroute", "-F", "-w", "2", "-I", "-q", "1", "-Q", "1", host, String.valueOf(size)};

      // The arguments are passed as an array, so the host is never split or read by a shell.
      process = Runtime.getRuntime().exec(command);
      output = new BufferedReader(new InputStreamReader(process.getInputStream()));
      BufferedReader br = new BufferedReader(new InputStreamReader(process.getErrorStream()));

      String line;
      while((line = output.readLine()) != null)
      {
        line = line.trim();

        // A "!F" (needs fragmentation) or "*" (no reply) on any hop means the size cannot pass
        // unfragmented.
        if ((line.indexOf("!F") != -1) || (line.indexOf("*") != -1)) {
          return false;
        }
      }
      // Standard error is read only after standard output reaches end of stream, and it is checked
      // with the same rules.
      while((line = br.readLine()) != null)
      {
        line = line.trim();
        if ((line.indexOf("!F") != -1) || (line.indexOf("*") != -1)) {
          return false;
        }
      }
      return true;
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    finally {
      // Each close is tried on its own and its failure is ignored, so one failing stream never
      // stops the others from closing.
      if (output != null) {
        output.close();
      }
      if (process != null) {
        try {
          process.getErrorStream().close();
        }
        catch (Exception e) { //Does nothing
        }
        try {
          process.getInputStream().close();
        }
        catch (Exception e) { //Does nothing
        }
        try {
          process.getOutputStream().close();
        }
        catch (Exception e) { //Does nothing
        }
      }
    }
    return true;
  }

  /*
   * Attempts to find the maximum MTU using Ping and the Message too Long error
   * @param host the host or ip address to try and ping
   * @return The MTU reported by ping, or the starting payload size if none was reported
   * @throws Exception
   */
  private int probeMtuPing(String host) throws Exception {
    // Starts at the largest ping payload, so the first probe sends 65507 - 28 = 65479 bytes of
    // data.
    int mtu = this.maxPingPayload;
    boolean run = true;
    while(run) {
      String[] command = {"ping", host, "-M", "do", "-s", String.valueOf(mtu-icmpHeaderSize), "-w", "5"};
      Process process = null;
      try {
        process = Runtime.getRuntime().exec(command);
        BufferedReader br = null;
        try {
          br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
          BufferedReader bw = new BufferedReader(new InputStreamReader(process.getInputStream()));
          String line;
          // The loop repeats only if this round reported an MTU, and then it retries with the
          // reported value.
          run = false;
          //If response contains "Frag needed and DF set (mtu = 1400)" then attempt to parse mtu
          while((line = br.readLine()) != null) {
            // A line on standard error asks for another round only when it reports an MTU, unless a
            // timeout line follows it.
            line = line.trim();
            if (line.indexOf("Frag needed and DF set") != -1) {
              StringTokenizer tokens = new StringTokenizer(line);
              // For "Frag needed and DF set (mtu = 1400)" the tokens skip up to "(" and then "=",
              // leaving " 1400", which is trimmed and parsed.
              tokens.nextToken("(");
              tokens.nextToken("=");
              mtu = Integer.parseInt(tokens.nextToken("=)").trim());
              run = true;
            }
            if (line.indexOf("Message too long") != -1) {
              StringTokenizer tokens = new StringTokenizer(line);
              // The value after the first "=" is taken as the new MTU.
              tokens.nextToken("=");
              mtu = Integer.parseInt(tokens.nextToken("=").trim());
              run = true;
            }
            if (line.indexOf("Request timed out") != -1) {
              //Do not test anymore if the host is not replying
              run = false;
            }
          }
          while((line = bw.readLine()) != null) {
            line = line.trim();
            if (line.indexOf("Frag needed and DF set") != -1) {
              StringTokenizer tokens = new StringTokenizer(line);
              tokens.nextToken("(");
              tokens.nextToken("=");
              mtu = Integer.parseInt(tokens.nextToken("=)").trim());
              run = true;
            }
            if (line.indexOf("Message too long") != -1) {
              StringTokenizer tokens = new StringTokenizer(line);
              tokens.nextToken("=");
              mtu = Integer.parseInt(tokens.nextToken("=").trim());
              run = true;
            }
            if (line.indexOf("Request timed out") != -1) {
              //Do not test anymore if the host is not replying
              run = false;
            }
          }
        }
        catch(Exception e) {
          e.printStackTrace();
        }
        finally {
          if (br != null) {
            br.close();
          }
        }
      }
      finally {
        if (process != null) {
          try {
            process.getErrorStream().close();
          }
          catch(Exception e) { //Does nothing
          }
          try {
            process.getInputStream().close();
          }
          catch(Exception e) { //Does nothing
          }
          try {
            process.getOutputStream().close();
          }
          catch(Exception e) { //Does nothing
          }
        }
      }
    }
    return mtu;
  }

  private boolean sendPingWindows(String host, int size) throws Exception {
    Process process = null;
    try {
      // The size includes 28 bytes of IP and ICMP headers, so 1500 sends a 1472-byte payload; -f
      // sets Don't Fragment.
      String[] command = {"ping", host, "-f", "-n", "5", "-l", String.valueOf(size-icmpHeaderSize)};
      process = Runtime.getRuntime().exec(command);
      BufferedReader bw = null;
      try {
        bw = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while( (line = bw.readLine()) != null)
        {
          line = line.trim();
          //output from "command line" windows: Packet needs to be fragmented but DF set.
          if (line.indexOf("Request timed out.")!= -1) {
            return false;
          }
          if (line.indexOf("fragmented")!= -1) {
            return false;
          }
        }
      }
      finally {
        if (bw != null) {
          bw.close();
        }
      }
    }
    finally {
      if (process != null) {
        try {
          process.getErrorStream().close();
        }
        catch(Exception e) { //Does nothing
        }
        try {
          process.getInputStream().close();
        }
        catch(Exception e) { //Does nothing
        }
        try {
          process.getOutputStream().close();
        }
        catch(Exception e) { //Does nothing
        }
      }
    }
    return true;
  }

  private boolean pingLinuxSize(String host, int size) throws Exception {
    Process process = null;
    try {
      // -D sets Don't Fragment, so a size above the path MTU fails instead of passing in fragments.
      String[] command = {"ping", "-D", "-c", "1", "-s", String.valueOf(size-icmpHeaderSize), host};
      process = Runtime.getRuntime().exec(command);
      BufferedReader bw = null;
      try {
        bw = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while( (line = bw.readLine()) != null) {
          // Only a "0 packets received" summary fails the size; if ping prints nothing, the size
          // still counts as sendable.
          if (line.trim().indexOf("0 packets received")!= -1) {
            return false;
          }
        }
      }
      finally {
        if (bw != null) {
          bw.close();
        }
      }
    }
    finally { //Not used but we want to close these open handles.
      if (process != null) {
        try {
          process.getErrorStream().close();
        }
        catch(Exception e) { //Does nothing
        }
        try {
          process.getInputStream().close();
        }
        catch(Exception e) { //Does nothing
        }
        try {
          process.getOutputStream().close();
        }
        catch(Exception e) { //Does nothing
        }
      }
    }
    return true;
  }

  static int maxPingPayload = 65507;
  static int icmpHeaderSize = 28;
  /**
   * The probe tool depends on the platform, and any platform not listed here throws instead of
   * guessing.
   */
  private boolean canSendSize(String host, int size) throws Exception {
    if (Platform.isWindows()) {
      return sendPingWindows(host, size);
    }
    else if(Platform.isSolaris()) {
      return traceroute(host, size);
    }
    else if(Platform.isMac()) {
      return pingLinuxSize(host, size);
    }
    else  {
      throw new Exception("don't know how to get path MTU for os " + Platform.getOsName());
    }
  }

  /**
  * Will send packets of specified size to destination
  * @param packetSize the size of the packets being sent.
  * @param packets the number of packets to send
  * @return the combined packet loss percentage for all successful ping
  * @throws Exception Failed to create session or delivery failure
  */

  public double packetLossPercent(int packetSize, int packets, int rate) throws Exception {
    FtpSession fsession = FtpSession.openFtpSession(host, port, passive, null , 30000, false);
    fsession.setLocalHost(localHost);
    fsession.setPacketLimit(packetLimit);
    fsession.login(user, password);
    // Loss is the share of packets that did not come back, e.g. 45 received of 50 packets gives
    // 100 - 90 = 10 percent.
    double loss = 100-(double)fsession.probeUdpThroughput(packetSize, packets, rate)/packets * 100;
    fsession.disconnect();
    return loss;
  }

  /**
   * Observers are notified with progress 0 at the start and 100 on success; setChanged must come
   * before each notifyObservers or nothing is sent.
   */
  public int discoverMtu(String host) throws Exception {
    int icmpSize = 64;
    progress = 0;
    setChanged();
    notifyObservers();
    // Linux asks ping for the MTU directly instead of using the binary search.
    if (Platform.isLinux()) {
      int mtu = probeMtuPing(host);
      progress = 100;
      setChanged();
      notifyObservers();
      return mtu;
    }
    //Binary search for the largest size that can be sent unfragmented

    int lowerbound = icmpSize;
    // The search runs between 64 and 16436 bytes, both including headers.
    int upperbound = 16436;

    //Try ping with lowest value to make sure that the host can be contacted

    if (!canSendSize(host, lowerbound)) {
      throw new Exception("Timeout trying to ping server");
    }
    //Find highest value possible
    while(true) {
      //Testing of the slider bar (the Mtu)
      progress += 6;
      if (progress > 100) {
        progress = 100;
      }
      setChanged();
      notifyObservers();
      // The midpoint, e.g. (16436 - 64) / 2 + 64 = 8250 on the first step.
      int best = ((upperbound-lowerbound)/2) + lowerbound;
      if (canSendSize(host, best)) {
        // A result is returned only after a successful probe once the bounds are at most 1 apart;
        // a failed probe only lowers the upper bound.
        if ((upperbound - lowerbound) <= 1) {
          progress = 100;
          setChanged();
          notifyObservers();
          return best;
        }
        lowerbound = best;
      }
      else {
        upperbound = best;
      }
    }
  }

  public String getStatus() {
    return status;
  }

  /*
  * Set the limit which can be sent in one packet
  * @param limit
  */
  public void setPacketLimit(int limit) {
    packetLimit = limit;
  }

  /**
   * Checks if a server is listening at host and port passed in
   *
   * @param active also try an active data connection when the passive one fails
   * @return true if connection successful of received correct packet
   */

  public boolean testConnect(boolean active) {
    try {
      FtpSession fsession = FtpSession.openFtpSession(host, port, passive, null, 30000, false);
      fsession.setLocalHost(localHost);
      fsession.setPacketLimit(packetLimit);
      fsession.login(user, password);
      fsession.checkDataConnection(active);
      fsession.disconnect();
      return true;
    }
    catch(Exception exception) {
      //Not a filecatalyst server or server not reached
      return false;
    }
  }

  public int[] calculateBlockSize(int throughput, int latency) {
    progress = 15;
    status = "Calculating Optimal Block Size...";
    setChanged();
    notifyObservers();

    // Growth is staged: size grows by 10240 up to 4096000, then the count grows up to 12, then
    // size grows up to the 32768000 cap.
    int block = 3;
    int blockSize = 1024000;

    //bandwidth-delay product plus 10%
    long max = (long)(((long) throughput * latency) * 1.1);

    int increment_step_block = 10240; //10K increase every step. for a simpler output

    int blocks[] = new int[2];

    while(block * blockSize < max) {
      // With both limits reached, the loop returns here, since neither value can grow any more.
      if ((block==12) && (blockSize==32768000)) {
        blocks[0]=32768000;
        blocks[1]=12;
        return blocks;
      }
      if (blockSize<4096000) {
        blockSize+=increment_step_block;
      }
      else if (blockSize>=4096000) {
        //We increase by the block instead (max 12)
        if (block<12) {
          block++;
        }
        else {
          blockSize+=increment_step_block;
        }
      }
      if (blockSize>32768000) {
        blockSize=32768000;
      }
      if (block>12) {
        block=12;
      }
    }

    blocks[0]=blockSize;//Block size
    blocks[1]=block;

    return blocks;
  }

  public String getHost() {
    return host;
  }

  /**
   * Has the server send probe packets to the given local port
   *
   * @param localPort the local port to receive on
   * @return true if no probe came back or the check failed
   */

  public boolean isIncomingUdpBlocked(int localPort) {
    try {
      FtpSession fsession = FtpSession.openFtpSession(host, port, passive, null ,30000, false);
      fsession.setLocalHost(localHost);
      fsession.setPacketLimit(packetLimit);
      fsession.login(user, password);
      // This returns true when no probe came back, and also when any step throws.
      int received = fsession.receiveUdpProbe(32, 20, 56, localPort);
      fsession.disconnect();
      return (received <= 0);
    }
    catch(Exception exception) {
      return true;
    }
  }

  /**
   * Checks if file catalyst verification can be sent
   *
   * @throws Exception sending our packet failed or no response received
   */

  public void connect() throws Exception {
    if (servletMode) {
      FtpSession2 fsession = new FtpSession2(host,port, servletUrl, null, false);
      fsession.setLocalHost(localHost);
      fsession.setPacketLimit(packetLimit);
      fsession.login(user, password);
      fsession.disconnect();
    }
    else {
      FtpSession fsession = FtpSession.openFtpSession(host, port, passive, null , 60000, false);
      fsession.setLocalHost(localHost);
      fsession.setPacketLimit(packetLimit);
      // Without credentials, an anonymous login is used instead of the stored user.
      if (!useCredentials) {
        fsession.login("anonymous", "pwd");
      }
      else {
        fsession.login(user, password);
      }
      // The verification flag comes from the server session in this mode only.
      this.verified = fsession.isFileCatalystOnly();
      fsession.disconnect();
    }
  }

  public void setLocalHost(String localHost) {
    this.localHost = localHost;
  }

  public int getProgress() {
    return progress;
  }

  /**
   * Roundtrip time for sending simple request to server
   *
   * @return number of milliseconds to get response
   */

  public long measureLatency() throws Exception {
    FtpSession fsession = FtpSession.openFtpSession(host, port, passive, null, 30000, false);
    fsession.setLocalHost(localHost);
    fsession.setPacketLimit(packetLimit);
    fsession.login(user, password);
    int pingCount = 5;
    long total = 0L;
    // The one-second pause lies outside the timed window, so only NOOP round trips are averaged,
    // e.g. 40+60+50+50+50 = 250 ms over 5 probes gives 50.
    for (int i=0; i < pingCount; i++) {
      long start = System.currentTimeMillis();
      fsession.sendNoop();
      long end = System.currentTimeMillis();
      long diff = end - start;
      total += diff;
      Thread.sleep(1000);
    }
    long average_ping = Math.round((double)total/pingCount);
    fsession.disconnect();
    return average_ping;
  }

  /**
   * Returns the maximum packet size that can be sent through this host
   *
   * @return the size of our packet which was sent without issue
   * @throws Exception sending our packet failed or no response received
   */

  public int findMaxPacketSize() throws Exception {
    FtpSession fsession = FtpSession.openFtpSession(host, port, passive, null, 30000, false);
    fsession.setLocalHost(localHost);
    fsession.setPacketLimit(packetLimit);
    fsession.login(user, password);
    // The first size with any throughput wins; if every size fails, the smallest, 128, is
    // returned.
    for (int i=0; i < blockSizes.length; i++ ) {
      int received = fsession.probeUdpThroughput(blockSizes[i], 5, 56);
      if (received > 0) {
        fsession.disconnect();
        return blockSizes[i];
      }
    }
    fsession.disconnect();
    return 128;
  }

  public int getPacketLimit() {
    return packetLimit;
  }

  /*
   * Return if outgoing UDP probe packets fail to reach the server.
   * @return boolean true if no probe arrived or the check failed
   */
  public boolean isOutgoingUdpBlocked() {
    try {
      FtpSession fsession = FtpSession.openFtpSession(host, port, passive, null, 30000, false);
      fsession.setLocalHost(localHost);
      fsession.setPacketLimit(packetLimit);
      fsession.login(user, password);
      int received = fsession.probeUdpThroughput(32, 20, 56);
      fsession.disconnect();
      // A probe with no throughput, or any exception, counts as down.
      return (received <= 0);
    }
    catch(Exception exception) {
      exception.printStackTrace();
      return true;
    }
  }

  /*
   * Check if the did the verification pass or not
   * @return boolean
   */
  public boolean isVerified() {
    return verified;
  }

  public boolean isFileCatalyst() throws Exception {

    boolean fileCatalyst = false;
    FtpSession fsession = null;

    // In servlet mode only the hostname part of the URL goes to the session, while the full URL
    // builds the servlet path.
    if (servletMode) {
      URL url = new URL(host);
      String hostname = url.getHost();
      fsession = new FtpSession2(hostname, port, host + "/servlet/ftpservlet",null, false);
    }
    else {
      fsession = FtpSession.openFtpSession(host, port, passive, null, 30000, false);
    }

    String systemType = fsession.getSystemType();
    // The match ignores case, so any system type containing "filecatalyst" counts.
    if (systemType.toLowerCase().indexOf("filecatalyst") != -1) {
      fileCatalyst=true;
    }
    fsession.disconnect();
    return fileCatalyst;
  }

  public boolean canConnectPassive() {
    // Passes true to testConnect, which then also tries an active data connection.
    return testConnect(true);
  }

  public boolean canUpload() {
    boolean uploadable = false;
    try {
      FtpSession fsession = FtpSession.openFtpSession(host, port, passive, null, 30000, false);
      fsession.setLocalHost(localHost);
      fsession.setPacketLimit(packetLimit);
      fsession.login(user, password);
      // Success means login and opening and closing the data streams raised nothing; no data is actually
      // uploaded here.
      fsession.checkDataStreams();
      fsession.disconnect();
      uploadable = true;
    }
    catch(Exception exception) {
    }
    return uploadable;
  }
}
