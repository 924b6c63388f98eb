/*
 * Sends FTP-style commands as HTTP requests to a servlet, which runs them against a remote FTP
 * host and answers with line-based text or a raw data body. Most commands build a query string
 * with buildCommandUrl or buildUrl. That string carries a timestamp, the session id, flags, a
 * scrambled user, host and password, the passive flag, the port and the current directory.
 * prepareConnection then adds headers, cookies and a read timeout before the reply is read. The
 * constructor probes the servlet version, which picks the scramble key. login must run first to
 * obtain the session id and working directory. Each call rewrites the shared fields response and
 * lastCommand, and a reply line starting with "5" raises FCException.
 */
package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import unlimited.util.Base64Encoder;
import unlimited.util.ExceptionMessages;
import unlimited.socket.ConnectionHooks;
import unlimited.filelog.com.FCException;
import unlimited.filelog.com.FileLogger;

/**
 * One instance holds one session's state, and every command overwrites response and lastCommand,
 * so calls on one instance are meant to run one after another.
 */
public class HttpFtpConnection {
    /**
     * When closeAfterRequest is true, most request methods call disconnect on the
     * HttpURLConnection once the reply has been read; lastCommand is the text sent to the logger
     * before each reply.
     */
    private boolean closeAfterRequest; boolean debug=false;  public String lastCommand;
    /**
     * baseUrl gets "?" appended by the constructor. currentDir is sent as the d parameter and
     * updated by login, changeDirectory and printWorkingDirectory. response holds a fixed greeting
     * until the first command replaces it. pathSeparator is chosen by login from the PWD reply.
     */
    private String host; public String baseUrl=""; private boolean loggedIn=false; private String currentDir=""; private String response="Connection established.\n";    String pathSeparator="/"; 
    /**
     * currentUrl is set by buildUrl and by the upload methods, and getUrl returns it.
     */
    private URL currentUrl=null; private URLConnection activeConnection=null;
    /**
     * user, password and host are scrambled into every command URL. passiveFlag is "1" or "0",
     * sent as psv. pendingFlag is sent as b and toggled by startTransfer and endTransfer.
     * sessionId comes from the SID line in login and is cleared by quit.
     */
    private String user=""; private String password=""; private String extraArgs=""; private String passiveFlag="1"; private int port; private boolean pendingFlag=true; private String sessionId=""; 
    /**
     * compressed is sent as gz. When it is true, every returned data stream is wrapped in
     * GZIPInputStream. resumeSupported is filled by detectResumeSupport and sent as frs on
     * uploads.
     */
    boolean compressed=false; boolean resumeSupported=true; String statusText="";
    /**
     * listener may be null, so every log call checks it first; timeout is the read timeout in
     * milliseconds, 30000 being 30 seconds.
     */
    private FileLogger listener=null; private int timeout=30000; private String serverName="";
    // sent in the PS header of each request; the session hands in its SSL mode
    boolean psFlag=false; 
    // encoded local address sent with each request
    String localAddress="";
    
    /**
     * Constructor: stores the logger, the FTP host and port, resolves and Base64-encodes the local
     * address, then asks the servlet for its version. An IOException from that probe is logged and
     * leaves versionOk false rather than failing construction. resumeEnabled and resumeForced
     * steer testResume.
     */
    private boolean testMode; private boolean resumeEnabled=true; private boolean resumeForced=false; public HttpFtpConnection(String host, int port, String baseUrl, FileLogger logger){
        // Appending "?" lets buildCommandUrl add "r=..." straight after baseUrl with no separator
        // check.
        this.listener=logger; this.baseUrl=baseUrl+"?"; this.host=host; this.port=port;
        try{
            // Only the first address returned for the local host name is used.
            InetAddress[] addresses=InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());  localAddress=addresses[0].getHostAddress();
            // encode the address before sending it; this isnt secret
            Base64Encoder encoder=new Base64Encoder(); localAddress=Base64Encoder.encodeString(encoder.encode(ByteBuffer.wrap(localAddress.getBytes())));
        } catch(Exception nohostname){
            // The fallback keeps the IP header non-empty when the local name cannot be resolved or
            // encoded.
            localAddress="unknown";
            nohostname.printStackTrace();
        } 
        try {
            // versionOk is declared after this constructor, but field initializers run before the
            // constructor body, so the value set here is not overwritten. At this point user,
            // password and sessionId are still empty, which checkServerVersion does not need,
            // since it uses only baseUrl.
            versionOk=checkServerVersion();
        } catch (IOException ex) {
            if(logger!=null){
                logger.info("VERSION"); logger.info(ExceptionMessages.messageOrClassName(ex));
            }
            // With versionOk false, URLs omit r2 and use the bare timestamp as the scramble key.
            versionOk=false;
        }
    } private boolean versionOk=false;
    
    /**
     * Same steps as the other constructor, but port is never set, so it stays 0 and every URL
     * carries prt=0.
     */
    public HttpFtpConnection(String host, String baseUrl, FileLogger logger){
        this.listener=logger; this.baseUrl=baseUrl+"?"; this.host=host;
        try{
            InetAddress[] addresses=InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());  localAddress=addresses[0].getHostAddress();
            // encode the address before sending it; this isnt secret
            Base64Encoder encoder=new Base64Encoder(); localAddress=Base64Encoder.encodeString(encoder.encode(ByteBuffer.wrap(localAddress.getBytes())));
        } catch(Exception nohostname){
            localAddress="unknown";
            nohostname.printStackTrace();
        } 
        try {
            versionOk=checkServerVersion();
        } catch (IOException ex) {
            if(logger!=null){
                logger.info("VERSION"); logger.info(ExceptionMessages.messageOrClassName(ex));
            }
            versionOk=false;
        }
    }
    
     /**
      * Standalone demo that builds a complete GET query by hand, prints it, opens it and prints
      * the URL the connection reports; the reader it creates is never read.
      */
     public static void main(String[] args) throws Exception{
        // The seed is the current time in milliseconds as decimal text, so each run scrambles the
        // same values differently.
        String seed=""+new Date().getTime();
        String comd="http://www.transfer-host.example/uftps/ftpservlet?r="+seed
                +"&sid=SESSION_ID_PLACEHOLDER&gz=false&b=true&u="
                +URLEncoder.encode(scramble("demo_account",seed),"UTF-8")+"&h="
                +URLEncoder.encode(scramble("www.transfer-host.example",seed),"UTF-8")+"&p="
                +URLEncoder.encode(scramble("demo_account",seed),"UTF-8")+"&psv=1&prt=21&d="+URLEncoder.encode("","UTF-8")
                +"&c=GET&f="+URLEncoder.encode("/filesdfgsdfg.wav","UTF-8");
        System.out.println("\noriginal: "+comd);
        URL url=new URL(comd);
        System.out.println("\nURL object: "+url.toExternalForm());
        URLConnection connection=url.openConnection();
        // getInputStream sends the request and throws IOException on connection failure or an HTTP
        // error status.
        new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
        System.out.println("\nURL object: "+connection.getURL());
    }
    
    /**
     * Returns src unchanged when transId is empty. Otherwise each char is shifted by the code of
     * the key char at the same position, cycling the key, and the result is forced into codes 33
     * to 126 while avoiding 34 and 39. Example: src char 'a' (97) with key char '1' (49) gives
     * 146, which is above 126, so 94 is subtracted to give 52, the char '4'.
     */
    private static String scramble(String src, String transId){
        if(!transId.equals("")){
            // shift each char by the matching key char, keeping it printable and free of quotes
            char[] key=transId.toCharArray();
            char[] expr=src.toCharArray(); int ordinal=0;
            for(int k=0; k<expr.length; k++){
                ordinal=((int)expr[k])+((int)key[k%key.length]);
                // The loop repeats because one correction can land on another excluded value, so
                // every output char ends up printable and is never a double or single quote.
                while(ordinal<=32||ordinal>126||ordinal==34||ordinal==39){
                    if(ordinal<=32){
                        // A sum of 32 or below wraps down from the top, for example 20 becomes 126
                        // minus 12, which is 114.
                        ordinal=126-Math.abs(32-ordinal);
                    } else if(ordinal>126){
                        ordinal=ordinal-94;
                    } else
                    {
                        // A sum equal to 34 or 39 is shifted again by the same key char, for
                        // example 34 with key char '5' (53) becomes 87.
                        ordinal=ordinal+key[k%key.length];
                    }
                }
                expr[k]=(char)ordinal;
            }
            // The shifted array is turned back into a String one char at a time, so the output
            // always has the same length as the input.
            src=""; for(int k=0; k<expr.length; k++){
                src=src+expr[k];
            }
        }
        return src;
    }
    
    /**
     * When resume is disabled this returns false without a request, and when it is forced it
     * returns true. Otherwise it sends TESTRESUME and accepts only a first reply line that equals
     * "true" after trimming.
     */
    private boolean testResume() throws IOException{
        boolean supported=false; if(testMode){}
        if(!resumeEnabled){
            supported=false;
        } else if(resumeForced){
            supported=true;
        } else {
            String _comd=this.buildCommandUrl();
  
            _comd=_comd+"&c=TESTRESUME";
            if(debug) System.out.println("TESTRESUME");
            // create a connection object to load some bytes
            URL main=new URL(_comd);
            URLConnection connect=main.openConnection();
            prepareConnection(connect);
            BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));

            // If the body is empty, readLine returns null and trim throws; the empty catch leaves
            // where as "", so the result is false.
            String where=""; // the first line holds the answer
            try {
                where=ins.readLine().trim();
            } catch(Exception strangeDataError){

            } finally {
                ins.close();
            }

            // The cast requires baseUrl to use http or https, since only then does openConnection
            // return an HttpURLConnection.
            if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
            supported=where.equals("true");
        } return supported;
    }
    
    /**
     * Sends SERVLETVERSION on the bare baseUrl with no session parameters. It collects the whole
     * body into response and reports whether that text sorts at or above "2.8".
     */
    private boolean checkServerVersion() throws IOException{
        String comd=this.baseUrl;        
        comd=comd+"c=SERVLETVERSION";
        if(debug) System.out.println("SERVLETVERSION");
        // create a connection object to load some bytes
        URL main=new URL(comd);
        URLConnection connect=main.openConnection();
        prepareConnection(connect);
        BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));

        String inb=""; response="";
        while((inb=ins.readLine())!=null){
            if(debug) System.out.println(inb); 
            response=response+inb+"\n";
        } if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
        if(listener!=null){
            listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
        }
        // The check is a lexicographic String comparison on the full body, including its trailing
        // newline. "2.9\n" and "2.8\n" both pass, because "2.8\n" extends "2.8"; "2.7\n" fails.
        return response.compareTo("2.8")>=0;
    }
    
    /**
     * Requests GETRESUME with the offset transferred as o and returns the raw body. No reply code
     * is read, so the fixed 150 text stored in response is what callers see.
     */
    public BufferedInputStream getResumeStream(String file, long transferred) throws IOException{
        if(testMode){}
        String _comd=this.buildCommandUrl();
        
        _comd=_comd+"&f="+URLEncoder.encode(file,"UTF-8")+"&c=GETRESUME&o="+transferred;
        if(debug) System.out.println("GETRESUME");
        // create a connection object to load some bytes
        URL main=new URL(_comd);
        URLConnection connect=main.openConnection();
        prepareConnection(connect);
        // GZIPInputStream reads the gzip header in its constructor, so when compressed is true a
        // body that is not gzip fails here with an IOException.
        DataInputStream sock=compressed?new DataInputStream(new GZIPInputStream(connect.getInputStream())):new DataInputStream(connect.getInputStream());

        lastCommand="GETRESUME "+file; response="150 Opening data connection.\n";
        if(listener!=null){
            listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
        } return new BufferedInputStream(sock);
    }
    
    /**
     * Sends the same GETRESUME request as getResumeStream, with from as the offset, and prints the
     * full URL in debug mode.
     */
    public BufferedInputStream getResumeStreamRange(String file, long from, long till) throws IOException{
        if(testMode){}
        String _comd=this.buildCommandUrl();
        
        _comd=_comd+"&f="+URLEncoder.encode(file,"UTF-8")+"&c=GETRESUME&o="+from;
        if(debug) System.out.println(_comd);
        // create a connection object to load some bytes
        URL main=new URL(_comd);
        URLConnection connect=main.openConnection();
        prepareConnection(connect);
        DataInputStream sock=compressed?new DataInputStream(new GZIPInputStream(connect.getInputStream())):new DataInputStream(connect.getInputStream());

        lastCommand="GETRESUME "+file; response="150 Opening data connection.\n";
        if(listener!=null){
            listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
        } return new BufferedInputStream(sock);
    }
    
    // builds a command URL that also carries a target directory, a file and a site text
    public URL buildUrl(String commd, String dst, String file, String message) throws MalformedURLException, UnsupportedEncodingException{
        // r is the current time in milliseconds and also the default scramble key.
        String begin=this.baseUrl; String _comd=""; long big=new Date().getTime(); String scrambleSeed=""+big; 
        
        _comd=begin+"r="+big+"&sid="+this.sessionId
                +"&gz="+this.compressed+"&b="+this.pendingFlag;

        if(versionOk){
            // With a newer servlet, r2 repeats the timestamp and the key becomes the text 8339
            // followed by the timestamp; a timestamp of 123 gives the key "8339123".
            _comd=_comd+"&r2="+big; scrambleSeed=8339+""+big;
        }

        // The scrambled text can contain characters such as &, = or +, so each scrambled value is
        // URL-encoded before it goes into the query. dst goes in as nd, file as f, message as st,
        // and commd is appended unencoded as c.
        _comd=_comd+"&u="+ URLEncoder.encode(scramble(user,scrambleSeed),"UTF-8")+"&h="+
        URLEncoder.encode(scramble(host,scrambleSeed),"UTF-8")+
        "&p="+URLEncoder.encode(scramble(password,scrambleSeed),"UTF-8")+
        "&psv="+this.passiveFlag+"&prt="+port+"&d="+
        URLEncoder.encode(currentDir,"UTF-8")+"&nd="+URLEncoder.encode(dst,"UTF-8")+"&f="+URLEncoder.encode(file,"UTF-8")+"&st="+URLEncoder.encode(message,"UTF-8")+"&c="+commd;

        // Storing the URL means getUrl afterwards returns the last LOGIN, DELE or RMDIR URL as
        // well as upload URLs.
        currentUrl=new URL(_comd); return currentUrl;
    }
    
    public void setMode(int n){
        
    }
    
    /**
     * Sends ALLO with size as o. Each reply line resets ok, so only the last line decides: a last
     * line starting with "5", or an empty body, throws FCException.
     */
    public void allocate(long size) throws IOException, FCException{
        if(testMode){}
        lastCommand="ALLO "+size; String comd=buildCommandUrl();
        comd=comd+"&c=ALLO&o="+size+"";
        URL main=new URL(comd);
        URLConnection connect=main.openConnection();
        prepareConnection(connect);
        BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
        String inb=""; response=""; boolean ok=false; 
        while((inb=ins.readLine())!=null){
            if(debug) System.out.println(inb);
            if(inb.startsWith("5")) ok=false; else ok=true;
            response=response+inb+"\n";
        }
        if(listener!=null){
            listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
        } if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
        if(!ok){
            // The exception text is lastCommand, here "ALLO " plus the size.
            throw new FCException(lastCommand);
        }
    }
    
    public void setUser(String user){
        this.user=user;
    }
    
    public void setHostKey(String s, int port2) throws IOException, UnknownHostException{
    }
    
    /**
     * Recipient and id go into the query as ea and es, while the message body is POSTed as "en="
     * followed by the trimmed text. Only the last reply line decides success, as in allocate.
     */
    public void sendEmail(String to, int id, String text) throws IOException, FCException{
        lastCommand="SNDEML "+to+" "+id+" "+text;
        
        String comd=buildCommandUrl(); 
        comd=comd+"&ea="+URLEncoder.encode(to,"UTF-8"); comd=comd+"&es="+id;
        comd=comd+"&c=SNDEML";
        if(debug) System.out.println(lastCommand);
          // create a connection object to load some bytes
         URL main=new URL(comd);
         URLConnection connect=main.openConnection();
         prepareConnection(connect);
         // Enabling output and then calling getOutputStream turns the HttpURLConnection request
         // from GET into POST.
         connect.setDoInput(true); connect.setDoOutput(true);	
         connect.setUseCaches(false); connect.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
					
          // The body must be written and closed before getInputStream, which completes the request
          // and starts reading the reply.
          DataOutputStream outs=new DataOutputStream(connect.getOutputStream());
               outs.writeBytes("en="+text.trim());
               outs.flush(); outs.close();
         // now read the output
          BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
               String inb=""; response=""; boolean ok=false;
               while((inb=ins.readLine())!=null){
                      if(debug) System.out.println(inb); 
                      if(inb.startsWith("5")) ok=false; else ok=true;
                      response=response+inb+"\n"; 
               } if(listener!=null){
                    listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
               } if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
               if(!ok){
                       throw new FCException(lastCommand);
               }
    }
    
    
    /**
     * Stores the credentials, then sends LOGIN through buildUrl. It scans the reply for a "220"
     * banner, a "PWD" marker and a "SID" line. A line starting with "5" throws before loggedIn is
     * set.
     */
    public void login(String user, String password) throws IOException, FCException{
        if(testMode){}
        setUser(user); setPassword(password);
        URL main=this.buildUrl("LOGIN","","","");
        if(debug) System.out.println(main.toString());
        URLConnection connect=main.openConnection();
        prepareConnection(connect);
        BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
        // read the banner, the working directory and the session id
        String inb=""; response="";  
        while((inb=ins.readLine())!=null){
            response=response+inb+"\n";
            // The whole banner line, code included, becomes the server name.
            if(inb.startsWith("220")){
                setServerName(inb);
            } else if(inb.indexOf("PWD")==0){
                // The line after the PWD marker holds the directory between its first and last
                // double quote; for example a line with "/home/u" in quotes yields /home/u. A
                // backslash anywhere in it switches pathSeparator to "\".
                currentDir=ins.readLine(); response=response+currentDir+"\n";
                currentDir=currentDir.substring(currentDir.indexOf("\"")+1,currentDir.lastIndexOf("\""));
                if(currentDir.indexOf("\\")!=-1){
                    pathSeparator="\\";
                } else pathSeparator="/";
            } else if(inb.indexOf("SID")==0){
                // The id is taken from index 4 of a line that starts with SID, so "SID:ab12"
                // yields "ab12".
                sessionId=inb.substring(inb.indexOf("SID")+4,inb.length());
            } else if(inb.startsWith("5")){
                    throw new FCException("Can't login");
            }
        } loggedIn=true; lastCommand="LOGIN"+"\n"; int n=0;
        while(true){
            String header=connect.getHeaderField(n++);
            if(header!=null){
                if(debug) System.out.println(header);
            } else break;
        } if(debug) System.out.println("closing server");
        ins.close(); if(debug) System.out.println("server closed"); 
        if(listener!=null){
            listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
        } if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
    }
    
    /**
     * Asks the servlet to zip files: compressionLevel, the URL-encoded zipName and trial go into
     * the query as zfc, zfn and zfl. The trimmed file list is POSTed URL-encoded as zipFiles. Only
     * the last reply line decides success.
     */
    public void zipFiles(String zipName, String lines, int compressionLevel, long trial) throws IOException, FCException{
        if(testMode){} lastCommand="ZIP";
        
        String comd=buildCommandUrl(); comd=comd+"&zfc="+compressionLevel;
        comd=comd+"&zfn="+URLEncoder.encode(zipName,"UTF-8"); 
        comd=comd+"&zfl="+trial;
        comd=comd+"&c=ZIP";
        if(debug) System.out.println(lastCommand);
          // create a connection object to load some bytes
         URL main=new URL(comd);
         URLConnection connect=main.openConnection();
         prepareConnection(connect);
         connect.setDoInput(true); connect.setDoOutput(true);	
         connect.setUseCaches(false); 
         connect.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
         
        DataOutputStream outs=new DataOutputStream(connect.getOutputStream());
             outs.writeBytes("zipFiles="+URLEncoder.encode(lines.trim(),"UTF-8"));
             outs.flush(); outs.close();
         // now read the output
          BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
               String inb=""; response=""; boolean ok=false;
               while((inb=ins.readLine())!=null){
                      if(debug) System.out.println(inb); 
                      if(inb.startsWith("5")) ok=false; else ok=true;
                      response=response+inb+"\n"; 
               } 
               if(listener!=null){
                  listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
               } if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
               if(!ok){
                    throw new FCException(lastCommand);
               }
        
    }
    
    /**
     * Sends FXP, or TRIANGLE when triangle is true, with the other session's id and both file
     * names. ok starts true, so an empty reply passes. The reader is closed, but this method never
     * calls disconnect.
     */
    public void storeFxp(String fxpSessionId, String file, String fxpFile, boolean triangle) throws IOException, FCException{
        if(testMode){} lastCommand="FXP";
        
        String comd=buildCommandUrl();
        if(!triangle)
            comd=comd+"&fxpsid="+fxpSessionId+"&f="+URLEncoder.encode(file)+"&fxpfile="+URLEncoder.encode(fxpFile)+"&c=FXP";
        else
            comd=comd+"&fxpsid="+fxpSessionId+"&f="+URLEncoder.encode(file)+"&fxpfile="+URLEncoder.encode(fxpFile)+"&c=TRIANGLE";         
        if(debug) System.out.println(lastCommand);
          // create a connection object to load some bytes
         URL main=new URL(comd);
         URLConnection connect=main.openConnection();
         prepareConnection(connect);
         
         BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
               String inb=""; response=""; boolean ok=true;
               while((inb=ins.readLine())!=null){
                      if(debug) System.out.println(inb); 
                      if(inb.startsWith("5")) ok=false; else ok=true;
                      response=response+inb+"\n"; 
               } ins.close();
               if(listener!=null){
                    listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
               }
               if(!ok){
                       throw new FCException(lastCommand);
               }
    }
    
    /**
     * Sends DELE through buildUrl with the name as f. With nameOnly, only the text after the last
     * "/" is sent: "/a/b/c.txt" becomes "c.txt", and a path without "/" is sent whole, because
     * lastIndexOf returns -1.
     */
    public void deleteFile(String path, boolean nameOnly) throws IOException, FCException{
        if(testMode){}
        if(debug) System.out.println("DELE "+path); 
        URL main=this.buildUrl("DELE","",nameOnly?path.substring(path.lastIndexOf("/")+1,path.length()):path,""); 
        URLConnection connect=main.openConnection();
        prepareConnection(connect);
        BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
        String inb=""; response=""; lastCommand="DELE "+path; boolean ok=false;
        while((inb=ins.readLine())!=null){
            if(debug) System.out.println(inb);
            if(inb.startsWith("5")) ok=false; else ok=true;
            response=response+inb+"\n";
        } if(listener!=null){
            listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
        } if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
        if(!ok){
            throw new FCException(lastCommand);
        } 
    }
    
    /**
     * Must run before getInputStream or getOutputStream, since request properties and timeouts can
     * only be set before the connection is made. It adds the PS and IP headers and the shared
     * cookies from the ConnectionHooks singleton, and sets the read timeout.
     */
    public void prepareConnection(URLConnection connect) throws IOException{
        connect.setRequestProperty("PS",""+this.psFlag);
      connect.setRequestProperty("IP",""+localAddress);
      if(debug) System.out.println("OP: Setting cookie");
      ConnectionHooks.getInstance().applyCookies(connect);
      if(debug) System.out.println("OP: Cookies set "+connect.getRequestProperty("Cookie"));
      connect.setDoInput (true); connect.setAllowUserInteraction (false); connect.setUseCaches(false);
      // A timeout of 0 means reads wait indefinitely; no connect timeout is set here.
      connect.setReadTimeout(timeout);
    }
    
    public void setCloseAfterRequest(boolean flag){
        closeAfterRequest=flag;
    }
    
    public boolean isLoggedIn(){
        return loggedIn;
    }
    
    /**
     * Makes no request: it records a CONC URL with frs and the encoded file in currentUrl, logs a
     * fixed 150 reply and returns null.
     */
    public BufferedOutputStream openConcurrentOutput(String file, int n) throws IOException{
        lastCommand="CONC "+file; response="150 Opening data connection.\n";

        String _comd=this.buildCommandUrl();
        _comd=_comd+"&frs="+this.resumeSupported;
        
        _comd=_comd+"&f="+URLEncoder.encode(file,"UTF-8")+"&c=CONC";
        currentUrl=new URL(_comd);
      
        if(debug) System.out.println(lastCommand);  

        if(listener!=null){listener.logMessage(Level.INFO,lastCommand);
            listener.logMessage(Level.INFO, response);
        } return null;
    }
    
    /**
     * Makes no request: it records a PUTSEGMENT URL with offset as so and length as ss in
     * currentUrl, logs, and returns null.
     */
    public BufferedOutputStream storeSegment(String file, long offset, long length) throws IOException{
        lastCommand="STOS "+file+" "+offset+" "+length; response="150 Opening data connection.\n";

        String _comd=this.buildCommandUrl();
        _comd=_comd+"&frs="+this.resumeSupported;
        
        _comd=_comd+"&f="+URLEncoder.encode(file,"UTF-8")+"&c=PUTSEGMENT&so="+offset+"&ss="+length;
        currentUrl=new URL(_comd);
        if(debug) System.out.println(lastCommand);

        if(listener!=null){listener.logMessage(Level.INFO,lastCommand);
            listener.logMessage(Level.INFO, response);
        } return null;
    }

    public void setUnused(int cushion){
        
    }
    
    public void setSessionId(String id){
        this.sessionId=id;
    }
    
    public void setDebug(boolean flag){
        this.debug=flag;
    }
    
    public void setTimeout(int timeout){
        this.timeout=timeout;
    }
    
    public void setLocale(String url){
       
    }
     
     /**
      * Sends RENAME with the encoded old and new paths as of and nf. lastCommand holds both FTP
      * lines, and only the last reply line decides success.
      */
     public void renameFile(String fromPath, String toPath) throws IOException, FCException{
        if(testMode){}
        lastCommand="RNFR "+fromPath+"\nRNTO "+toPath;
        String comd=buildCommandUrl();
        comd=comd+"&c=RENAME&of="+URLEncoder.encode(fromPath,"UTF-8")+"&nf="+URLEncoder.encode(toPath,"UTF-8");
         // create a connection object to load some bytes
        URL main=new URL(comd);
        URLConnection connect=main.openConnection();
        prepareConnection(connect);
         
        BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
        String inb=""; response=""; boolean ok=false;
        while((inb=ins.readLine())!=null){
            if(debug) System.out.println(inb);
            if(inb.startsWith("5")) ok=false; else ok=true;
            response=response+inb+"\n"; 
        } if(listener!=null){
            listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
        } if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
        if(!ok){
            throw new FCException(lastCommand);
        }
    }
    
    public void setCompressed(boolean flag){
         this.compressed=flag;
    }
    
    public boolean isSessionOpen(){
        return loggedIn;
    }
    
    public String getServerName(){
        return serverName;
    }
    
    /**
     * Sends RMDIR through buildUrl, passing the name as the nd parameter rather than f.
     */
    public void removeDirectory(String name) throws IOException, FCException{
        if(testMode){}
        URL main=null; if(debug) System.out.println("RMD "+name);
        main=buildUrl("RMDIR",name,"",""); 
        URLConnection connect=main.openConnection();
        prepareConnection(connect);

        BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
        String inb=""; response=""; lastCommand="RMD "+name; boolean ok=false;
        while((inb=ins.readLine())!=null){
            if(debug) System.out.println(inb); 
            if(inb.startsWith("5")) ok=false; else ok=true;
            response=response+inb+"\n";
        } 

        if(listener!=null){
            listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
        } if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
        if(!ok){
            throw new FCException(lastCommand);
        }
    }
    
     /**
      * Changes only the psv value sent with later requests and the logged command text; no request
      * is made.
      */
     public void setPassive(boolean passive){
        if(passive){
           this.passiveFlag="1";
           lastCommand="PASSIVE";
        } else {
            this.passiveFlag="0";
            lastCommand="PORT";
        }
    }

    public String getSessionId(){
        return this.sessionId;
    }
    
    public void setServerName(String newName){
        serverName=newName;
    }
   
   public void setTestMode(boolean flag){
       this.testMode=flag;
   }
   
    /**
     * An empty folder is sent as la="", leaving the listing to the servlet's default for the
     * current directory.
     */
    public BufferedInputStream listAllNames() throws IOException{
        return listNames("");
    }

      /**
       * Makes no request: it records a PUT URL for the encoded location, with frs, in currentUrl,
       * logs a fixed 150 reply and returns null.
       */
      public BufferedOutputStream storeFile(String location) throws IOException{
       lastCommand="STOR "+location; 
        response="150 Opening data connection.\n";
       
        String _comd=this.buildCommandUrl();
        _comd=_comd+"&frs="+this.resumeSupported;
        
       _comd=_comd+"&f="+URLEncoder.encode(location,"UTF-8")+"&c=PUT";
       
      currentUrl=new URL(_comd);
      
      if(debug) System.out.println(lastCommand);  

       if(listener!=null){listener.logMessage(Level.INFO,lastCommand);
          listener.logMessage(Level.INFO, response);
       } 
       return null;
       
   }
   
   public void setResumeForced(boolean flag){
       this.resumeForced=flag;
   }
   
     /**
      * Sends QUIT and ignores the reply codes. sessionId and loggedIn are cleared only after the
      * reply is read, so an IOException from the request leaves them as they were.
      */
     public void quit() throws IOException{
         if(testMode){} lastCommand="QUIT";
         
         String comd=buildCommandUrl();
         comd=comd+"&c=QUIT"; 
         if(debug) System.out.println(lastCommand);
          // create a connection object to load some bytes
          URL main=new URL(comd);
          URLConnection connect=main.openConnection();
          prepareConnection(connect);
               BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
               String inb=""; response="";
               while((inb=ins.readLine())!=null){
                      if(debug) System.out.println(inb);
                      response=response+inb+"\n"; 
               } if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
               if(listener!=null){
                    listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
               } 
               sessionId=""; loggedIn=false;
    }
     
     public void setDataHost(String hostName) throws IOException, UnknownHostException{
     }
     
        public void setResumeEnabled(boolean enabled){
        this.resumeEnabled=enabled;
    }
  
      /**
       * Sends MOVE. response is not cleared first, so the reply is appended to the previous one.
       * Unlike allocate, ok starts true and never turns back, so any line starting with "5" fails
       * the call.
       */
      public void moveFiles() throws IOException, FCException{
        if(testMode){}
          String comd=buildCommandUrl();
          comd=comd+"&c=MOVE";
          if(debug) System.out.println("MOVE");
          // create a connection object to load some bytes
          URL main=new URL(comd);
          URLConnection connect=main.openConnection();
          prepareConnection(connect);

          BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
          String inb=""; lastCommand ="MOVE "; boolean ok=true;
          while((inb=ins.readLine())!=null){
                 if(debug) System.out.println(inb);
                 if(inb.startsWith("5")) ok=false;
                 response=response+inb+"\n";
          } if(listener!=null){
               listener.logMessage(Level.INFO,"Moving files to server...");
               listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
          } if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
          if(!ok){
              throw new FCException(lastCommand);
          }
      }

     
     /**
      * Sends CHDIR with the target as nd. After success, currentDir takes the argument exactly as
      * given, not a path resolved by the server.
      */
     public void changeDirectory(String directory) throws IOException, FCException{
        if(testMode){} lastCommand="CWD "+directory; String comd=buildCommandUrl();
        comd=comd+"&c=CHDIR&nd="+URLEncoder.encode(directory,"UTF-8");
        if(debug) System.out.println(lastCommand);
          // create a connection object to load some bytes
        URL main=new URL(comd);
        URLConnection connect=main.openConnection();
        prepareConnection(connect);

        BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
        String inb=""; response=""; boolean ok=false;
        while((inb=ins.readLine())!=null){
               if(debug) System.out.println(inb);
               if(inb.startsWith("5")) ok=false; else ok=true;
              response=response+inb+"\n";
          } if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
          if(listener!=null){
              listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
          }
          if(!ok){
              throw new FCException(lastCommand);
          } currentDir=directory;
    }
  
  public void setPsFlag(boolean flag){
      this.psFlag=flag;
   }
  
   /**
    * Sends LIST for the directory carried in d and returns the raw body, gunzipped when
    * compressed.
    */
   public BufferedInputStream listDirectory(String path) throws IOException{
      if(testMode){}
      if(debug) System.out.println("LIST");  String comd=buildCommandUrl();
          
      comd=comd+"&c=LIST";  
      
      URL main=new URL(comd);
      URLConnection connect=main.openConnection();
      prepareConnection(connect);
      DataInputStream sock=compressed?new DataInputStream(new GZIPInputStream(connect.getInputStream())):new DataInputStream(connect.getInputStream());

      lastCommand="LIST"; response="150 Opening ASCII data connection for file list.\n";

        if(listener!=null){
            listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
        } return new BufferedInputStream(sock);
   }

    public boolean isTestMode() {
        return testMode;
    }
    
    /**
     * Builds the shared query prefix the same way as buildUrl, without nd, f, st and c, and
     * returns it as text without touching currentUrl. Callers append their own parameters and then
     * "&c=" with the command name.
     */
    public String buildCommandUrl() throws MalformedURLException, UnsupportedEncodingException{
        String begin=this.baseUrl; String _comd="";long big=new java.util.Date().getTime(); String scrambleSeed=""+big;

        _comd=begin + "r="+big+"&sid="+this.sessionId
                +"&gz="+this.compressed+"&b="+this.pendingFlag;

        if(versionOk){
            _comd=_comd+"&r2="+big; scrambleSeed=8339+""+big;
        }
        
        _comd=_comd+ "&u="+ URLEncoder.encode(scramble(user,scrambleSeed),"UTF-8")+"&h="+
        URLEncoder.encode(scramble(host,scrambleSeed),"UTF-8")+"&p="+
        URLEncoder.encode(scramble(password,scrambleSeed),"UTF-8")+"&psv="+this.passiveFlag+"&prt="+port+"&d="+URLEncoder.encode(currentDir,"UTF-8");
        
        return _comd;
    }

    /**
     * Logs in with an empty password.
     */
    public void loginUser(String userName) throws IOException, FCException{
        this.login(userName, "");
    } public BufferedWriter openWriter(String nameFile) throws IOException{
        return null;
    } public void printWorkingDirectory() throws IOException, FCException {
        // Sends PWD and takes the text between the first and last double quote of the whole reply,
        // then strips one trailing separator. A reply quoting /pub/ yields "/pub", and a bare "/"
        // becomes "". A reply without quotes gives substring(0,-1), which throws
        // StringIndexOutOfBoundsException.
        if(testMode){}
        lastCommand="PWD";
        String comd=buildCommandUrl();
        comd=comd+"&c=PWD";
         // create a connection object to load some bytes
                URL main=new URL(comd);
                URLConnection connect=main.openConnection();
                prepareConnection(connect);
                BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
               String inb=""; response=""; boolean ok=false;
               while((inb=ins.readLine())!=null){
                      if(debug) System.out.println(inb); 
                      if(inb.startsWith("5")) ok=false; else ok=true;
                      response=response+inb+"\n"; 
               } if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
               if(listener!=null){
                   listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
               }
               if(ok==false){
                   throw new FCException(lastCommand);
               }
               String directory=response.substring(response.indexOf("\"")+1,response.lastIndexOf("\""));
               // remove trailing separator if any
               if(directory.endsWith(pathSeparator)){
                   directory=directory.substring(0,directory.length()-1);
               } currentDir=directory;
    } public BufferedWriter openRemoteWriter(String path) throws IOException{
       return null;
    } public boolean isResumeSupported(){
        return resumeSupported;
    } public void  reset() throws IOException{
        
    } public void setPassword(String password){
        this.password=password;
    } public URL getUrl(){
        return currentUrl;
    } public void makeDirectory(String name) throws IOException, FCException{
        if(testMode){}
        lastCommand="MKDIR "+name; String comd=buildCommandUrl();
         
        comd=comd+"&nd="+URLEncoder.encode(name,"UTF-8")+"&c=MKDIR";
        if(debug) System.out.println(lastCommand);
          // create a connection object to load some bytes
        URL main=new URL(comd);
        URLConnection connect=main.openConnection();
        prepareConnection(connect);

        BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
        String inb=""; response="";
        while((inb=ins.readLine())!=null){
                    if(debug) System.out.println(inb); 
                     if(inb.startsWith("5")){
                          throw new FCException(lastCommand);
                     }
        }
        if(listener!=null){
              listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, inb);
        }
    } public int getRemainingBytes(){
        return -1;
    }public void site(String quote) throws IOException, FCException{
        if(testMode){}
        lastCommand="SITE "+quote;
        String comd="";

        comd=buildCommandUrl();

        comd=comd+"&c=SITE&st="+URLEncoder.encode(quote,"UTF-8");
         // create a connection object to load some bytes
        URL main=new URL(comd);
        URLConnection connect=main.openConnection();
        prepareConnection(connect);

         BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
         String inb=""; response="";  boolean ok=false;
         while((inb=ins.readLine())!=null){
               if(debug) System.out.println(inb); 
               if(inb.startsWith("5")) ok=false; else ok=true;
               response=response+inb+"\n";
               
         } 
         if(listener!=null){
            listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
         } if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
         if(!ok){
             throw new FCException(lastCommand);
         }
    } public int getResumeOffset() throws IOException{
        return 0;
    }
     /**
      * Requests the file with GET and wraps the body in a reader. InputStreamReader without a
      * charset decodes with the platform default, unlike the UTF-8 readers used for replies.
      */
     public BufferedReader getAsciiStream(String locatedFile) throws IOException{
        if(testMode){}
        String _comd=buildCommandUrl(); 
        
         _comd=_comd+"&c=GET&f="+URLEncoder.encode(locatedFile,"UTF-8");
         if(debug) System.out.println("GETASCII");
         // create a connection object to load some bytes
         URL main=new URL(_comd);
         URLConnection connect=main.openConnection();
         prepareConnection(connect);
         DataInputStream sock=compressed?new DataInputStream(new GZIPInputStream(connect.getInputStream())):new DataInputStream(connect.getInputStream());
         lastCommand="GET "+locatedFile;response="150 Opening data connection.\n";
   
         if(listener!=null){
             listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
         }
         
         return new BufferedReader(new InputStreamReader(sock));
    } public void quote(String command) throws IOException, FCException{
        if(testMode){}
        lastCommand=command;
         String comd="";

        comd=buildCommandUrl();
                 
         comd=comd+"&c=QUOTE&qc="+URLEncoder.encode(command,"UTF-8");
         if(debug) System.out.println("QUOTE:"+lastCommand);
         // create a connection object to load some bytes

         URL main=new URL(comd);
         URLConnection connect=main.openConnection();
         prepareConnection(connect);

        BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
        String inb=""; response="";  boolean ok=false;
        while((inb=ins.readLine())!=null){
            if(debug) System.out.println(inb); 
            if(inb.startsWith("5")) ok=false; else ok=true;
            response=response+inb+"\n";
               
        }  
        
        // FSEVT commands are not logged
        if(listener!=null&&lastCommand.indexOf("FSEVT")==-1){
             listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
        }
        
        if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();

        if(!ok){
            throw new FCException(lastCommand);
        }
    }
    /**
     * Requests the file with GET and returns the raw body, gunzipped when compressed. No reply
     * code is checked, so transfer errors surface only as HTTP or stream exceptions.
     */
    public BufferedInputStream getBinaryStream(String locatedFile) throws IOException{
        if(testMode){}
        String _comd=buildCommandUrl();
        
        _comd=_comd+"&f="+URLEncoder.encode(locatedFile,"UTF-8")+"&c=GET";
        if(debug) System.out.println("GETBINARY");
        // create a connection object to load some bytes
        URL main=new URL(_comd);
        URLConnection connect=main.openConnection();
        prepareConnection(connect);

        DataInputStream sock=compressed?new DataInputStream(new GZIPInputStream(connect.getInputStream())):new DataInputStream(connect.getInputStream());
        lastCommand="GET "+locatedFile; response="150 Opening data connection.\n";
        if(listener!=null){
            listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
        } return new BufferedInputStream(sock);
    } 
    /**
     * Sends NOOP and throws when the last reply line starts with "5" or the body is empty.
     */
    public void noop() throws IOException, FCException{
       if(testMode){}
         lastCommand="NOOP";
         String comd="";

         comd=buildCommandUrl();
         
         comd=comd+"&c=NOOP";
         // create a connection object to load some bytes
         URL main=new URL(comd);
         URLConnection connect=main.openConnection();
         prepareConnection(connect);
        BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
        String inb=""; response="";  boolean ok=false;
        while((inb=ins.readLine())!=null){
            if(debug) System.out.println(inb);
            if(inb.startsWith("5")) ok=false; else ok=true;

            response=response+inb+"\n";
               
        } if(listener!=null){
            listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
        } if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
        if(!ok){
            throw new FCException(lastCommand);
        }
    }
    /**
     * Makes no request: it records an APPE URL with frs in currentUrl, logs a fixed 150 reply and
     * returns null.
     */
    public BufferedOutputStream appendFile(String location) throws IOException{
        lastCommand="APPE "+location;
        response="150 Opening data connection.\n";
        
        String _comd=this.buildCommandUrl();
        _comd=_comd+"&frs="+this.resumeSupported;
        _comd=_comd+"&f="+URLEncoder.encode(location,"UTF-8")+"&c=APPE";
        currentUrl=new URL(_comd);
        
        if(debug) System.out.println(lastCommand);
        if(listener!=null){
            listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
        } return null;
    } public void changeToParent() throws IOException, FCException{
        if(testMode){}
        lastCommand="CDUP";
        String comd="";
        comd=buildCommandUrl();

        comd=comd+"&c=CDUP";
        if(debug) System.out.println(lastCommand);
        URL main=new URL(comd);
        URLConnection connect=main.openConnection();
        prepareConnection(connect);

        BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));
        String inb=""; response="";  boolean ok=false;
        while((inb=ins.readLine())!=null){
            if(debug) System.out.println(inb); 
            if(inb.startsWith("5")) ok=false; else ok=true;
            response=response+inb+"\n";
        } if(listener!=null){
            listener.logMessage(Level.INFO,lastCommand); listener.logMessage(Level.INFO, response);
        } if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
        if(!ok){
            throw new FCException(lastCommand);
        }
    }
    
    /**
     * Sends NLST with folder as la and returns the raw name list. The one-argument
     * URLEncoder.encode uses the platform default charset.
     */
    public BufferedInputStream listNames(String folder) throws IOException{
        if(testMode){}
        String comd=buildCommandUrl();

        comd=comd+"&la="+URLEncoder.encode(folder);

        comd=comd+"&c=NLST";
        if(debug) System.out.println("NLST "+folder);
          // create a connection object to load some bytes
        URL main=new URL(comd);
        URLConnection connect=main.openConnection();
        prepareConnection(connect);
         
        DataInputStream sock=compressed?new DataInputStream(new GZIPInputStream(connect.getInputStream())):new DataInputStream(connect.getInputStream());
        String command="NLST "+folder; response="150 Opening ASCII data connection for file list.\n";
        if(listener!=null){
            listener.logMessage(Level.INFO,command); listener.logMessage(Level.INFO, response);
        } return new BufferedInputStream(sock);
    }
	 
    /**
     * Sends SAVELOCAL and appends the reply to the previous response. Any line starting with "5"
     * fails, and an empty reply passes.
     */
    public void saveLocal() throws IOException, FCException { 
        if (testMode) { }
        if (debug) {
            System.out.println("SAVELOCAL");
        }

         String comd = buildCommandUrl();

         comd = comd + "&c=SAVELOCAL";

          URL main = new URL(comd);

          URLConnection connect = main.openConnection();
          prepareConnection(connect);

          BufferedReader ins = new BufferedReader(
            new InputStreamReader(
                connect.getInputStream(), "UTF-8"));
          String inb = "";
          lastCommand = "SAVELOCAL ";
          boolean ok = true;
          while ((inb = ins.readLine()) != null) {
            if (debug)
              System.out.println(inb);
            if (inb.startsWith("5"))
              ok = false;
            response = response + inb + "\n";
          }if (!ok)
            throw new FCException(lastCommand);
      }
	 
    public int getTotalBytes(){
        return -1;
    } public boolean isCloseAfterRequest(){
        return closeAfterRequest;
    }
    
    /**
     * Sends CERTINFO on the bare baseUrl without prepareConnection, so no PS or IP headers,
     * cookies or read timeout are applied. The whole body becomes response and is returned.
     */
    public String getCertificateInfo() throws IOException{ 
        if(testMode){}
        String comd=baseUrl+"c=CERTINFO";

        URL main=new URL(comd);
        URLConnection connect=main.openConnection();
        BufferedReader ins=new BufferedReader(new InputStreamReader(connect.getInputStream(),"UTF-8"));

        String inb=""; response="";
        while((inb=ins.readLine())!=null){
            response=response+inb+"\n";
        } if(isCloseAfterRequest()) ((HttpURLConnection)connect).disconnect();
        return response;
    }
    /**
     * Returns the last reply and clears it, so a second call right after returns "".
     */
    public String takeResponse(){
        String r=response; response=""; return r;
    } public boolean isCompressed(){
        return compressed;
    } 
    /**
     * Must run after login for the TESTRESUME request to carry a session id; the result is sent
     * later as frs on uploads.
     */
    public void detectResumeSupport() throws IOException{
        if(debug) System.out.print("Testing if resume supported... ");
        resumeSupported=testResume();
        if(debug) System.out.println(resumeSupported);
    }
    
    public boolean isResumeForced(){
        return resumeForced;
    }
    
    public String getResponse(){
        return response;
    }
    public boolean isPsFlag(){
        return psFlag;
    }
    public String getUser(){
        return user;
    } public BufferedInputStream listDefault() throws IOException{
        return listDirectory("");
    }
   public void closeSession() throws IOException{
      quit();
   }
   
   /**
    * Sets pendingFlag to true and returns true only if it was false; a second call in a row
    * returns false and changes nothing. endTransfer is the mirror image, and the flag travels as b
    * in later URLs.
    */
   public boolean startTransfer() throws IOException{
       boolean ok=true;
       if(pendingFlag==false){
           pendingFlag=true;
       } else {
           ok=false;
       } return ok;
   }
   
   public String getLastCommand() {
       return lastCommand;
   }
   
    public boolean endTransfer() throws IOException{
        boolean ok=false;
        if(pendingFlag==true){
         pendingFlag=false; ok=true;
       }
       return ok;
    }
    
      /**
       * Sends DELETELOCAL and appends the reply to the previous response. Any line starting with
       * "5" fails, and an empty reply passes.
       */
      public void deleteLocal() throws IOException, FCException { if (testMode) { }
        if (debug) {
            System.out.println("DELETELOCAL");
        }

         String comd = buildCommandUrl();

         comd = comd + "&c=DELETELOCAL";

          URL main = new URL(comd);

          URLConnection connect = main.openConnection();
          prepareConnection(connect);

          BufferedReader ins = new BufferedReader(
            new InputStreamReader(
                connect.getInputStream(), "UTF-8"));
          String inb = "";
          lastCommand = "DELETELOCAL ";
          boolean ok = true;
          while ((inb = ins.readLine()) != null) {
            if (debug)
              System.out.println(inb);
            if (inb.startsWith("5"))
              ok = false;
            response = response + inb + "\n";
          }if (isCloseAfterRequest())
            ((HttpURLConnection) connect).disconnect();
          if (!ok)
            throw new FCException(lastCommand);
      }
    
    public boolean isResumeEnabled(){
        return resumeEnabled;
    } public String getPassword(){
        return password;
    }
    public int getMaxTransfers(){
        return -1;
    } public int getDefaultMode(){
        return 1;
    }

    /**
     * A fixed label naming the transport, the same for every instance.
     */
    @Override
    public String toString() {
        return "HTTP";
    }
}
