/*
 * Builds TLS contexts, client sockets and server sockets, and keeps a process-wide cipher setting
 * in static fields guarded by lock. The static initializer registers an extra security provider
 * when Platform supplies one. setAllowedCiphers records the wanted suites. Each later
 * createServerSocket caches the JVM's supported suites on first use, logs the restriction once,
 * and enables those wanted suites that the socket supports. Client sockets are layered over a
 * plain TCP connection and limited to TLSv1.2.
 */
package unlimited.socket.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import unlimited.util.Platform;

public class SslFactories {
	private static Logger log = Logger.getLogger("unlimited.socket.ssl.SslFactories");
	private static final Object lock = new Object(); // For synchronizing changes to supported or enabled ciphers.
	/**
	 * Null until setAllowedCiphers runs or the first server socket is created; the first server
	 * socket then fills it with every supported suite.
	 */
	private static String[] allowedCiphers	  = null;
	private static String[] supportedCiphers 	  = null;
	/**
	 * Set by setAllowedCiphers; restrictionLogged keeps the restriction log to one occurrence.
	 */
	private static boolean  restricted    		  = false;
	private static boolean  restrictionLogged 	  = false;
	
	static {
		// No provider is loaded where the platform's own already serves (null).
		Provider provider = Platform.createSslProvider();
		if (provider != null)
			Security.addProvider(provider);
	}
	
	public static SSLContext createContext (KeyManager[] key, TrustManager[] trust, SecureRandom random) throws KeyManagementException {		
		// If TLS is not available, the stack trace is printed and null is returned, and the
		// factory getters below then return null too; a KeyManagementException from init still
		// reaches the caller.
		SSLContext context = null;
		
		try {
			context = SSLContext.getInstance("TLS");
			context.init(key, trust, random);
		} catch (NoSuchAlgorithmException ignore) {
			ignore.printStackTrace();
		}
		
		return context;
	}
	
	// Creates a SSL server socket, telling it to filter out certain ciphers if necessary.
	public static SSLServerSocket createServerSocket (int port, InetAddress addr, SSLServerSocketFactory factory) throws Exception {
		SSLServerSocket result = null;
		ServerSocket sock = null;
		
		// create server socket
		if (factory != null)
			if (addr == null)
				sock = factory.createServerSocket(port);
			else sock = factory.createServerSocket(port, 0, addr);
    	
    	// limit ciphers if required
		synchronized (lock) {
			// The first server socket fixes the cached supported list returned by
			// getSupportedCiphers.
			if (supportedCiphers == null) {
				supportedCiphers = ((SSLServerSocket)sock).getSupportedCipherSuites();
			}
	    	logCipherRestrictions();
	    	// With no list set, the first socket keeps the factory's default enabled suites, and
	    	// its full supported list becomes the allowed list, so later sockets go through the
	    	// filter and get every supported suite enabled.
	    	if (allowedCiphers == null) {
	    		allowedCiphers = ((SSLServerSocket)sock).getSupportedCipherSuites();
			} else {	    			    		
				String[] ciphers = filterCiphers(((SSLServerSocket)sock).getSupportedCipherSuites());
				// When none of the allowed suites is supported, null is returned to the caller in
				// place of a socket.
				if (ciphers.length == 0) {
					return result;
				} else {
					((SSLServerSocket)sock).setEnabledCipherSuites(ciphers);
				}
			}
		}
    	
    	result = (SSLServerSocket)sock;
		return result;
    }
    
    // Creates a SSL server socket, telling it to filter out certain ciphers if necessary.
    public static SSLServerSocket createServerSocket (int port, SSLServerSocketFactory factory) throws Exception {
    	return createServerSocket(port, null, factory);
    }
    
    
    public static SSLSocket createSocket (String hostname, int port, SSLSocketFactory factory) throws IOException {
    	// Opens a blocking TCP connection first and then wraps it in TLS.
    	Socket sock = new Socket(hostname, port);
    	return createSocket(sock, hostname, port, factory);
    }
    
    public static SSLSocket createSocket (Socket sock, String hostname, int port, SSLSocketFactory factory) throws IOException {
    	// create socket
    	Socket rs = null;
    	if (factory != null) {
    		// autoClose true makes closing the SSL socket also close the plain socket beneath it.
    		rs = factory.createSocket(sock, hostname, port, true);
    	}
    	
    	// limit protocols
    	((SSLSocket)rs).setEnabledProtocols(new String[] {"TLSv1.2"});
    	
    	return (SSLSocket)rs;    	
    }
    
    public static SSLSocketFactory getSocketFactory (SSLContext context) {
    	return context != null ? context.getSocketFactory() : null;
    }
    
    private static void logCipherRestrictions() {
    	// Logs the allowed list once, and only after setAllowedCiphers has been called.
    	if (restricted && !restrictionLogged) {
    		log.info("SSL ciphers restricted by configuration.");
    		for (int i = 0; i < allowedCiphers.length; i++)
    			log.info("SSL cipher enabled: ("+i+") " + allowedCiphers[i]);
    		restrictionLogged = true;
    	}
    }

    /**
     * Sets the cipher suites enabled on server sockets created afterwards. If
     * this is never called, all supported ciphers (from
     * {@link #getSupportedCiphers()}) are enabled.
     */
    public static void setAllowedCiphers(String[] ciphers) throws Exception {
		synchronized (lock) {
			// Stores the caller's array itself; it applies to server sockets created after this
			// call.
			allowedCiphers = ciphers;
		}
		restricted = true;
    }
    
    
    public static SSLServerSocketFactory getServerSocketFactory(SSLContext context) {
    	return context != null ? context.getServerSocketFactory() : null;
    }
    
    
    public static String[] getSupportedCiphers() {
		// Returns a copy, so callers cannot change the cached list; null until a server socket has
		// been created.
		synchronized (lock) {
			if (supportedCiphers == null)
				return null;
			String[] temp = new String[supportedCiphers.length];
			for (int i = 0; i < supportedCiphers.length; i++)
				temp[i] = new String(supportedCiphers[i]);
			return temp;
		}
    }
    
    
    /**
     * Keeps allowed suites in their allowed order, drops any the socket lacks and warns about each
     * one dropped. Example: allowed [A, B, C], supported [C, A] gives [A, C] with a warning for B.
     */
    private static String[] filterCiphers (String[] ciphersToFilterFrom) {
    	LinkedList ciphers = new LinkedList();

		// Iterate through all allowed ciphers.
		for (int i = 0; i < allowedCiphers.length; i++) {
			String cipher = allowedCiphers[i];
			
			// Determine if in list of supported ciphers.  If present, add to the enabled list.  If not, log warning.
			boolean found = false;
			for (int j = 0; j < ciphersToFilterFrom.length; j++) {
				if (cipher.equals(ciphersToFilterFrom[j])) {
					found = true;
					break;
				}
			}
			
			if (found) {
				ciphers.addLast(cipher);
			} else {
				log.warning("Cipher requested (" + cipher + ") was not found as a supported cipher.  Removing cipher from the list.");
			}
		}

		// If nothing matches, logs every suite the socket offers and returns an empty array, which
		// createServerSocket treats as failure.
		if (ciphers.isEmpty()) {
    		log.severe("No ciphers listed are currently supported by the JVM.  Please revise the allowable ciphers in the configuration.");
    		for (int i = 0; i < ciphersToFilterFrom.length; i++) {
    			log.info("Available SSL cipher supported by JVM: ("+i+") " + ciphersToFilterFrom[i]);
    		}
			return new String[0];
		}

    	// Convert the list to an array of ciphers.
    	String[] result = new String[ciphers.size()];
    	for (int j = 0; j < ciphers.size(); j++) {
    		result[j] = (String)ciphers.get(j);
    		// Each enabled suite is logged only when some allowed suites were dropped; in the
    		// example 3 differs from 2, so A and C are logged.
    		if (allowedCiphers.length != result.length) {
        		log.info("SSL cipher supported and enabled: ("+j+") " + result[j]);
    		}
    	}
    	return result;
    }
	
	public static String[] getAllowedCiphers() {
		// Returns a copy under the lock, or null while no allowed list exists.
		synchronized (lock) {
			if (allowedCiphers == null)
				return null;
			String[] temp = new String[allowedCiphers.length];
			for (int i = 0; i < allowedCiphers.length; i++)
				temp[i] = new String(allowedCiphers[i]);
			return temp;
		}
	}
}
