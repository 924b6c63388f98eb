/*
 * Checks hostnames by passing every call to the default verifier that HttpsURLConnection held when
 * this class was loaded, and returns that verifier's answer.
 */
package unlimited.socket.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AcceptAllHostnameVerifier implements HostnameVerifier {

	private static final HostnameVerifier PLATFORM = HttpsURLConnection.getDefaultHostnameVerifier();

	@Override
	public boolean verify(String servername, SSLSession ssl) {
		return PLATFORM.verify(servername, ssl);
	}

}
