/*
 * Stand-in for the web server of a "web" site, which cannot be had: a small HTTP server (JDK
 * com.sun.net.httpserver) that speaks the protocol HotFolderConnection speaks. It checks the user and
 * password it is started with, offers the job forms and file areas of a small forms file, creates jobs
 * whose files go to a folder of the stand-in file-transfer server, checks on finalize that the files
 * arrived with the given sizes, and lists and hands out the jobs it created for download.
 *
 * Settings (a properties file, overridden by -D system properties of the same names): port (0 = a free
 * one), user, password, forms (the forms file), ftp.host, ftp.port, ftp.user, ftp.password, ftp.root
 * (the folder the file-transfer server serves), ftp.mode (FTP, UDP, HTTP or AUTO).
 */
package unlimited.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInWebServer {

    /** A job the server created. */
    public static class Job {
        public final String id;
        public final String form;
        public final String path;
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        public boolean finalized;

        Job(String id, String form, String path) {
            this.id = id;
            this.form = form;
            this.path = path;
        }
    }

    private static class Form {
        String name, displayName, type;
        List<Map<String, String>> fields = new ArrayList<Map<String, String>>();
    }

    private static final String[] FIELD_ATTRIBUTES = {"type", "name", "header", "description", "value", "help", "required"};

    private final Properties settings;
    private final List<Form> forms = new ArrayList<Form>();
    private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();
    private final Map<String, byte[]> posted = new HashMap<String, byte[]>();
    private final Set<String> sessions = new HashSet<String>();
    private final HttpServer server;

    public StandInWebServer(Properties settings) throws IOException {
        this.settings = settings;
        readForms(new File(settings.getProperty("forms")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(settings.getProperty("port", "0"))), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized Job getJob(String id) {
        return jobs.get(id);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The forms file: a line "form|job or filearea|name|display name" starts a form; each line
     * "field|type|name|header|description|default value|help text|required|choice,choice" below it
     * adds a field. Lines starting with # are comments.
     */
    private void readForms(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.split("\\|", -1);
            if (parts[0].equals("form")) {
                Form form = new Form();
                form.type = parts[1];
                form.name = parts[2];
                form.displayName = parts[3];
                forms.add(form);
            } else if (parts[0].equals("field")) {
                Map<String, String> field = new LinkedHashMap<String, String>();
                for (int i = 0; i < FIELD_ATTRIBUTES.length; i++) {
                    field.put(FIELD_ATTRIBUTES[i], parts[i + 1]);
                }
                field.put("items", parts[8]);
                forms.get(forms.size() - 1).fields.add(field);
            }
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> params = parseForm(new String(body, StandardCharsets.US_ASCII));
        String key = params.get("k");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        boolean inSession = cookie != null && sessions.contains(cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1"));
        boolean loggedIn = settings.getProperty("user").equals(unscramble(params.get("u"), key))
                && settings.getProperty("password").equals(unscramble(params.get("p"), key));
        String status = "<status success=\"false\" comments=\"Invalid username or password\"/>";
        String ok = "<status success=\"true\" comments=\"\" version=\"2.0\"/>";
        String reply;

        if (path.equals("getHotFolderSettings.do")) {
            if (loggedIn) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
                status = ok + ftp() + orderForms();
            }
            reply = scramble(URLEncoder.encode("<result>" + status + "</result>", "UTF-8"), key);
        } else if (path.equals("createHotFolderJob.do")) {
            if (inSession) {
                status = createJob(params, key);
            }
            reply = scramble(URLEncoder.encode(URLEncoder.encode("<result>" + status + "</result>", "UTF-8"), "UTF-8"), key);
        } else if (path.equals("finalizeHotFolderJob.do")) {
            if (inSession) {
                status = finalizeJob(params);
            }
            reply = URLEncoder.encode("<result>" + status + "</result>", "UTF-8");
        } else if (path.equals("getJobsForDownloadHotFolder.do")) {
            if (loggedIn) {
                status = ok + "<jobstodownload>";
                for (Job job : jobs.values()) {
                    status += job.finalized ? "<job id=\"" + job.id + "\"/>" : "";
                }
                status += "</jobstodownload>";
            }
            reply = scramble(URLEncoder.encode(URLEncoder.encode("<result>" + status + "</result>", "UTF-8"), "UTF-8"), key);
        } else if (path.equals("downloadJobHotFolder.do")) {
            Job job = jobs.get(unscramble(params.get("jobid"), key));
            if (loggedIn || inSession) {
                status = job == null || !job.finalized ? "<status success=\"false\" comments=\"No such job\"/>"
                        : ok + "<job id=\"" + job.id + "\" downloadPath=\"" + xml(job.path) + "\"/>" + ftp();
            }
            reply = scramble(URLEncoder.encode(URLEncoder.encode("<result>" + status + "</result>", "UTF-8"), "UTF-8"), key);
        } else if (exchange.getRequestMethod().equals("POST") && inSession) {
            // Any other path keeps what is posted to it, for a later GET.
            posted.put(path, body);
            reply = "";
        } else if (posted.containsKey(path)) {
            reply = new String(posted.get(path), StandardCharsets.UTF_8);
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private String createJob(Map<String, String> params, String key) throws IOException {
        Form form = null;
        for (Form f : forms) {
            if (!params.containsKey("fcnjc") && (params.containsKey("fcof") ? f.name.equals(params.get("fcof")) : f.type.equals("job"))) {
                form = f;
                break;
            }
        }
        if (form == null && !params.containsKey("fcnjc")) {
            return "<status success=\"false\" comments=\"No such form\"/>";
        }
        String id = String.valueOf(jobs.size() + 1);
        Job job = new Job(id, form == null ? "" : form.name, "/job" + id);
        if (form != null) {
            for (Map<String, String> field : form.fields) {
                String entry = unscramble(params.get(field.get("name")), key);
                if (entry != null) {
                    job.fields.put(field.get("name"), entry);
                }
            }
        }
        new File(settings.getProperty("ftp.root"), job.path).mkdirs();
        jobs.put(id, job);
        return "<status success=\"true\" comments=\"\"/><job id=\"" + id + "\" uploadPath=\"" + xml(job.path) + "\"/>" + ftp();
    }

    private String finalizeJob(Map<String, String> params) {
        Job job = jobs.get(params.get("jobid"));
        if (job == null) {
            return "<status success=\"false\" comments=\"No such job\"/>";
        }
        String[] names = params.get("f").split("#,#");
        String[] sizes = params.get("s").split(",");
        for (int i = 0; i < names.length; i++) {
            File file = new File(new File(settings.getProperty("ftp.root"), job.path), names[i]);
            if (!file.isFile() || file.length() != Long.parseLong(sizes[i])) {
                return "<status success=\"false\" comments=\"" + xml(names[i]) + " did not arrive\"/>";
            }
        }
        job.finalized = "true".equals(params.get("c"));
        return "<status success=\"true\" comments=\"\"/>";
    }

    private String ftp() {
        return "<ftp path=\"\" s=\"" + xml(settings.getProperty("ftp.host")) + "\" p1=\"" + settings.getProperty("ftp.port")
                + "\" u=\"" + xml(settings.getProperty("ftp.user")) + "\" p=\"" + xml(settings.getProperty("ftp.password"))
                + "\" p2=\"false\" initdir=\"/\" isFCServer=\"true\" useSSL=\"false\" transferMode=\""
                + settings.getProperty("ftp.mode", "FTP") + "\"/>";
    }

    /** The forms, and the first job form's fields alone as the older single-form servers sent them. */
    private String orderForms() throws IOException {
        StringBuilder all = new StringBuilder("<orderforms>");
        String first = null;
        for (Form form : forms) {
            StringBuilder fields = new StringBuilder("<fields>");
            for (Map<String, String> field : form.fields) {
                fields.append("<field");
                for (String name : FIELD_ATTRIBUTES) {
                    if (!field.get(name).isEmpty())
                        fields.append(' ').append(name).append("=\"").append(URLEncoder.encode(field.get(name), "UTF-8")).append('"');
                }
                fields.append('>');
                for (String item : field.get("items").split(",")) {
                    fields.append(item.isEmpty() ? "" : "<item>" + URLEncoder.encode(item, "UTF-8") + "</item>");
                }
                fields.append("</field>");
            }
            fields.append("</fields>");
            if (first == null && form.type.equals("job")) {
                first = fields.toString();
            }
            all.append("<orderform name=\"").append(URLEncoder.encode(form.name, "UTF-8")).append("\" displayName=\"")
                    .append(URLEncoder.encode(form.displayName, "UTF-8")).append("\" type=\"").append(form.type).append("\">")
                    .append(form.type.equals("job") ? fields : "").append("</orderform>");
        }
        return all.append("</orderforms>").append(first == null ? "" : first).toString();
    }

    /**
     * The protocol's scrambling: each character is shifted by the key's character at its position,
     * within the printable range and past the quotes; {@code sign} -1 reverses it.
     */
    private static String shift(String input, String key, int sign) {
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k = key.charAt(i % key.length());
            int c = chars[i] + sign * k;
            while (c <= 32 || c > 126 || c == 34 || c == 39) {
                c = c <= 32 ? c + 94 : c > 126 ? c - 94 : c + sign * k;
            }
            chars[i] = (char) c;
        }
        return new String(chars);
    }

    private static String scramble(String text, String key) {
        return shift(text, key, 1);
    }

    private static String unscramble(String param, String key) throws IOException {
        return param == null || key == null ? null : URLDecoder.decode(shift(param, key, -1), "UTF-8");
    }

    private static String xml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : body.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Starts the server with the settings file given (default stubs/servers/web.properties). */
    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/servers/web.properties")) {
            settings.load(in);
        }
        for (String name : settings.stringPropertyNames()) {
            settings.setProperty(name, System.getProperty(name, settings.getProperty(name)));
        }
        StandInWebServer server = new StandInWebServer(settings);
        System.out.println("Web server stand-in on http://localhost:" + server.getPort() + "/");
    }
}
