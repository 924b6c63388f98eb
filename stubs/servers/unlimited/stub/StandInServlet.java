package unlimited.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import unlimited.util.FileUtils2;
import unlimited.util.Version;

/**
 * Stand-in for the servlet that the client's HTTP mode talks to (HttpFtpConnection, HttpUploader,
 * FileReceiver), which cannot be had: it serves one folder of this machine to one user with the
 * JDK's HTTP server, greets and answers SYST as the product's server does (as StandInFtpServer),
 * and answers each command the way those classes read the replies, working on the real files.
 *
 * Run: StandInServlet PORT FOLDER USER PASSWORD (port 0 takes a free one; the servlet's URL is printed).
 */
public class StandInServlet {

    static final String BANNER = "220 " + StandInFtpServer.PRODUCT + " Server " + Version.current();

    private final File root;
    private final String user;
    private final String password;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Working directory of each session id handed out by LOGIN. */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

    public StandInServlet(File root, int port, String user, String password) throws IOException {
        this.root = root;
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServlet servlet = new StandInServlet(new File(args[1]), Integer.parseInt(args[0]), args[2], args[3]);
        System.out.println("Serving " + args[1] + " at " + servlet.url());
    }

    /** The servlet location for FCClient.setServletLocation. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/servlet";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Undoes HttpFtpConnection's scrambling; of the few values that scramble alike, the letter wins. */
    static String unscramble(String text, String seed) {
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            int key = seed.charAt(i % seed.length());
            int shifted = text.charAt(i) - key;
            // a shift past '~' wrapped back by 94, and one that then landed on a quote moved on by the key
            plain.append((char) (shifted == 34 || shifted == 39 ? shifted + 94 - key : shifted < 32 ? shifted + 94 : shifted));
        }
        return plain.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = new HashMap<String, String>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String command = q.getOrDefault("c", "");
            if (command.equals("SERVLETVERSION")) {
                reply(exchange, "3.0");
                return;
            } else if (command.equals("SERVER_WELCOME_MESSAGE")) {
                reply(exchange, BANNER);
                return;
            }
            String seed = q.containsKey("r2") ? "8339" + q.get("r2") : q.getOrDefault("r", "");
            boolean loggedIn = unscramble(q.getOrDefault("u", ""), seed).equals(user)
                    && unscramble(q.getOrDefault("p", ""), seed).equals(password);
            if (command.equals("LOGIN")) {
                if (!loggedIn) {
                    reply(exchange, "530 Login incorrect.");
                    return;
                }
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, "/");
                reply(exchange, BANNER + "\nPWD\n257 \"/\" is the current directory.\nSID " + sid);
                return;
            } else if (!loggedIn) {
                reply(exchange, command.equals("PUT") || command.equals("APPE") ? "error 530 Not logged in." : "530 Not logged in.");
                return;
            }
            String sid = q.getOrDefault("sid", "");
            String cwd = sessions.getOrDefault(sid, resolve("/", q.getOrDefault("d", "")));
            boolean gz = "true".equals(q.get("gz"));
            if (command.equals("GET") || command.equals("GETRESUME")) {
                File file = file(resolve(cwd, q.getOrDefault("f", "")));
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                long offset = Long.parseLong(q.getOrDefault("o", "0"));
                exchange.sendResponseHeaders(200, gz ? 0 : Math.max(file.length() - offset, 0));
                OutputStream out = gz ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody();
                RandomAccessFile in = new RandomAccessFile(file, "r");
                try {
                    in.seek(offset);
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                return;
            }
            String text = answer(command, q, body, sid, cwd);
            if (gz && (command.equals("LIST") || command.equals("NLST"))) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream out = new GZIPOutputStream(zipped);
                out.write(text.getBytes("UTF-8"));
                out.close();
                send(exchange, zipped.toByteArray());
            } else {
                reply(exchange, text);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, "550 " + e);
        } finally {
            exchange.close();
        }
    }

    private String answer(String command, Map<String, String> q, byte[] body, String sid, String cwd) throws Exception {
        String dir = resolve(cwd, q.getOrDefault("nd", ""));
        String path = resolve(cwd, q.getOrDefault("f", ""));
        switch (command) {
            case "TESTRESUME":
                return "true";
            case "NOOP":
                return "200 NOOP command successful.";
            case "QUIT":
                sessions.remove(sid);
                return "221 Goodbye.";
            case "PWD":
                return "257 \"" + cwd + "\" is the current directory.";
            case "CDUP":
                dir = resolve(cwd, "..");
                // fall through
            case "CHDIR":
                if (!file(dir).isDirectory()) {
                    return "550 " + dir + ": no such directory.";
                }
                sessions.put(sid, dir);
                return "250 Directory changed to " + dir;
            case "MKDIR":
                return file(dir).mkdirs() ? "257 \"" + dir + "\" created." : "550 " + dir + ": cannot create.";
            case "RMDIR":
                return file(dir).isDirectory() && file(dir).delete() ? "250 " + dir + " removed." : "550 " + dir + ": cannot remove.";
            case "DELE":
                return file(path).isFile() && file(path).delete() ? "250 " + path + " deleted." : "550 " + path + ": cannot delete.";
            case "RENAME":
                File from = file(resolve(cwd, q.getOrDefault("of", "")));
                return from.exists() && from.renameTo(file(resolve(cwd, q.getOrDefault("nf", ""))))
                        ? "250 Rename successful." : "550 Cannot rename " + q.get("of");
            case "LIST":
            case "NLST":
                StringBuilder listing = new StringBuilder();
                File[] entries = file(cwd).listFiles();
                Arrays.sort(entries);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                for (File entry : entries) {
                    if (command.equals("LIST")) {
                        listing.append(entry.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--").append(" 1 owner group ")
                                .append(entry.isDirectory() ? 0 : entry.length()).append(' ')
                                .append(format.format(new Date(entry.lastModified()))).append(' ');
                    }
                    listing.append(entry.getName()).append('\n');
                }
                return listing.toString();
            case "PUT":
            case "APPE":
                if (file(path).isDirectory() || !file(path).getParentFile().isDirectory()) {
                    return "error 550 " + path + ": cannot write.";
                }
                FileOutputStream out = new FileOutputStream(file(path), command.equals("APPE"));
                out.write(body);
                out.close();
                return "226 " + body.length + " bytes stored.";
            case "QUOTE":
                return quote(q.getOrDefault("qc", ""), cwd);
            default:
                return "502 " + command + " not implemented.";
        }
    }

    /** The FTP-style commands FtpSession2 sends through QUOTE, as "VERB arg" or VERB "path" args. */
    private String quote(String line, String cwd) throws Exception {
        String verb = line.split(" ")[0].toUpperCase();
        String rest = line.substring(verb.length()).trim();
        String name = rest;
        String[] args = new String[0];
        if (rest.startsWith("\"") && rest.indexOf('"', 1) > 0) {
            name = rest.substring(1, rest.indexOf('"', 1));
            String tail = rest.substring(rest.indexOf('"', 1) + 1).trim();
            args = tail.isEmpty() ? args : tail.split(" +");
        }
        File file = file(resolve(cwd, name));
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
        switch (verb) {
            case "SYST":
                return "215 UNIX Type: L8 " + StandInFtpServer.PRODUCT + " Server";
            case "SETUP":
                // the options this server offers, none of them on
                return "0 0 0 0 0 0 0";
            case "SIZE":
                return file.isFile() ? "213 " + file.length() : "550 " + name + ": no such file.";
            case "MDTM":
                if (!file.exists()) {
                    return "550 " + name + ": no such file.";
                }
                if (args.length > 0) {
                    file.setLastModified(time.parse(args[0]).getTime());
                }
                return "213 " + time.format(new Date(file.lastModified()));
            case "MD5":
                if (!file.isFile()) {
                    return "550 " + name + ": no such file.";
                }
                byte[] data = Files.readAllBytes(file.toPath());
                int start = args.length > 1 ? (int) Long.parseLong(args[0]) : 0;
                int end = args.length > 1 ? (int) Math.min(data.length, start + Long.parseLong(args[1])) : data.length;
                return "213 " + FileUtils2.toHexString(MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(data, start, end)));
            default:
                return "500 " + verb + ": command not understood.";
        }
    }

    /** A path of the served folder, "/" being its top; ".." never climbs above it. */
    private static String resolve(String cwd, String name) {
        Deque<String> parts = new ArrayDeque<String>();
        for (String part : ((name.startsWith("/") ? "" : cwd + "/") + name).split("[/\\\\]")) {
            if (part.equals("..")) {
                parts.pollLast();
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.addLast(part);
            }
        }
        return "/" + String.join("/", parts);
    }

    private File file(String path) {
        return new File(root, path.substring(1));
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        send(exchange, (text.endsWith("\n") || text.isEmpty() ? text : text + "\n").getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            exchange.getResponseBody().write(data);
        }
    }
}
