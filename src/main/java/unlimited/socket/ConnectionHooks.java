package unlimited.socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The hooks every HTTP request of the client passes through: the cookies a server sets (a web
 * server's or a servlet's session) are kept here and sent back with the following requests.
 */
public class ConnectionHooks {

    private static final ConnectionHooks INSTANCE = new ConnectionHooks();

    /**
     * Cookie values by name in the order first set. A later Set-Cookie with the same name replaces
     * the value but keeps its place. The map is shared by every request, so all access is
     * synchronized.
     */
    private final Map<String, String> cookies = new LinkedHashMap<String, String>();

    public static ConnectionHooks getInstance() {
        return INSTANCE;
    }

    /** Called before a request is sent. */
    public void prepare(URLConnection conn) {
        applyCookies(conn);
    }

    /** Called before a request is sent. */
    public void apply(URLConnection conn) {
        applyCookies(conn);
    }

    public synchronized void applyCookies(URLConnection conn) {
        // With no cookies the request gets no Cookie header at all, not an empty one.
        if (cookies.isEmpty()) {
            return;
        }
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            if (header.length() > 0) {
                header.append("; ");
            }
            // Example: cookies a=1 and then b=2 give the header "a=1; b=2".
            header.append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        conn.setRequestProperty("Cookie", header.toString());
    }

    /** Called once the response has been read: keeps the cookies it sets. */
    public synchronized void release(URLConnection conn) {
        for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
            // The status line comes back under a null key, so it is skipped before the name test.
            // Header names are matched ignoring case.
            if (field.getKey() == null || !field.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            for (String value : field.getValue()) {
                for (HttpCookie cookie : HttpCookie.parse(value)) {
                    // An expired cookie, such as one with Max-Age=0, removes the stored one
                    // instead of being kept.
                    if (cookie.hasExpired()) {
                        cookies.remove(cookie.getName());
                    } else {
                        cookies.put(cookie.getName(), cookie.getValue());
                    }
                }
            }
        }
    }

    /** Sends a GET with the cookies (and the geo code id, if any) and returns the body as text. */
    public String fetchContent(URLConnection conn, boolean useCaches, String geoCodeId) throws IOException {
        prepare(conn);
        conn.setUseCaches(useCaches);
        if (geoCodeId != null) {
            conn.setRequestProperty("geoCodeId", geoCodeId);
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        InputStream in = conn.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                content.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Cookies are taken only after the whole body was read, so a read that throws keeps none
        // of this response's cookies.
        release(conn);
        return content.toString("UTF-8");
    }
}
