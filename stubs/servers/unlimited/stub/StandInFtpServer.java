package unlimited.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.AbstractCommand;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.message.MessageResource;
import org.apache.ftpserver.message.MessageResourceFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import unlimited.fc.client.api.FileCatalystClientCallbackHandler;
import unlimited.file.event.FileEvent;
import unlimited.util.FileUtils2;
import unlimited.util.StringUtils;
import unlimited.util.Version;

/**
 * Stand-in for the product's own file-transfer server, which cannot be had: it serves one folder
 * of this machine to one user. Apache FtpServer does the standard FTP work (plain or implicit
 * SSL); this class adds the greeting and SYST reply of the product's server (so that clients run
 * their SETUP path) and the extension commands the client sends: SETUP, MD5 (of the file's bytes,
 * whole or a range), MDTM with a quoted name that also sets the time, and FSEVT (the file events
 * since a time).
 *
 * Run: StandInFtpServer PORT FOLDER [USER PASSWORD] (port 0 takes a free one; the port in use is
 * printed). With -Dstandin.keystore=FILE (a JKS keystore, password in -Dstandin.keystore.password)
 * it speaks implicit SSL.
 */
public class StandInFtpServer {

    /** The product's name, as the client API's own type names carry it. */
    static final String PRODUCT = FileCatalystClientCallbackHandler.class.getSimpleName().replace("ClientCallbackHandler", "");

    private final File root;
    private final List<FileEvent> events = new ArrayList<FileEvent>();
    private FtpServer server;
    private int port;

    public StandInFtpServer(File root) {
        this.root = root;
    }

    public int getPort() {
        return port;
    }

    /**
     * Starts serving root to user on port (0 for a free one). With a keystore the listener speaks
     * implicit SSL, data connections included. A session idle for idleSeconds is closed.
     */
    public StandInFtpServer start(int port, String user, String password, File keystore, String keystorePassword,
            int idleSeconds) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        listener.setIdleTimeout(idleSeconds);
        if (keystore != null) {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore);
            ssl.setKeystorePassword(keystorePassword);
            listener.setSslConfiguration(ssl.createSslConfiguration());
            listener.setImplicitSsl(true);
            DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
            data.setImplicitSsl(true);
            data.setSslConfiguration(listener.getSslConfiguration());
            listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        }
        factory.addListener("default", listener.createListener());

        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(root.getAbsolutePath());
        account.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(account);

        factory.setMessageResource(new Messages(new MessageResourceFactory().createMessageResource()));
        CommandFactoryFactory commands = new CommandFactoryFactory();
        TransferOptionCommands.register(commands);
        commands.addCommand("SETUP", new Setup());
        commands.addCommand("MD5", new Md5());
        commands.addCommand("MDTM", new Mdtm());
        commands.addCommand("FSEVT", new Events());
        StandInUdp.register(commands);
        factory.setCommandFactory(commands.createCommandFactory());
        factory.getFtplets().put("events", new EventRecorder());

        server = factory.createServer();
        server.start();
        this.port = ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
        return this;
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        String keystore = System.getProperty("standin.keystore");
        StandInFtpServer server = new StandInFtpServer(new File(args[1])).start(Integer.parseInt(args[0]),
                args.length > 2 ? args[2] : "user", args.length > 3 ? args[3] : "password",
                keystore == null ? null : new File(keystore), System.getProperty("standin.keystore.password"), 300);
        System.out.println("Serving " + args[1] + " on port " + server.getPort());
    }

    /** The greeting names the product's server and its release; SYST names the product. */
    static class Messages implements MessageResource {
        private final MessageResource standard;

        Messages(MessageResource standard) {
            this.standard = standard;
        }

        public List<String> getAvailableLanguages() {
            return standard.getAvailableLanguages();
        }

        public String getMessage(int code, String subId, String language) {
            if (code == 220 && subId == null) {
                return PRODUCT + " Server " + Version.current();
            }
            if (code == 215) {
                return "UNIX Type: L8 " + PRODUCT + " Server";
            }
            return standard.getMessage(code, subId, language);
        }

        public Map<String, String> getMessages(String language) {
            return standard.getMessages(language);
        }
    }

    static void reply(FtpIoSession session, int code, String message) {
        session.write(new DefaultFtpReply(code, message));
    }

    /** The quoted or plain words of a command's argument. */
    static String[] words(FtpRequest request) {
        return request.hasArgument() ? StringUtils.splitArguments(request.getArgument()) : new String[0];
    }

    static FtpFile file(FtpIoSession session, String name) throws IOException {
        try {
            return session.getFileSystemView().getFile(name);
        } catch (org.apache.ftpserver.ftplet.FtpException e) {
            throw new IOException(e);
        }
    }

    /** SETUP: the client's release and settings; the reply lists this server's options, none of them on. */
    static class Setup extends AbstractCommand {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) {
            session.resetState();
            reply(session, 200, "0 0 0 0 0 0 0");
        }
    }

    /** MD5 "name" [start length]: the MD5 of the file's bytes, or of length bytes from start. */
    static class Md5 extends AbstractCommand {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            session.resetState();
            String[] words = words(request);
            FtpFile file = words.length == 0 ? null : file(session, words[0]);
            if (file == null || !file.isFile()) {
                reply(session, 550, "No such file");
                return;
            }
            long start = words.length > 2 ? Long.parseLong(words[1]) : 0;
            long length = words.length > 2 ? Long.parseLong(words[2]) : Long.MAX_VALUE;
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                InputStream in = file.createInputStream(start);
                try {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; length > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length))) != -1; length -= n) {
                        md5.update(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                reply(session, 213, FileUtils2.toHexString(md5.digest()));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
    }

    /** MDTM "name" [yyyyMMddHHmmss]: reads, or sets, the modification time, in this machine's time zone. */
    static class Mdtm extends AbstractCommand {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            session.resetState();
            String[] words = words(request);
            FtpFile file = words.length == 0 ? null : file(session, words[0]);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            if (file == null || !file.doesExist()) {
                reply(session, 550, "No such file");
            } else if (words.length == 1) {
                reply(session, 213, format.format(file.getLastModified()));
            } else {
                try {
                    file.setLastModified(format.parse(words[1]).getTime());
                    reply(session, 213, words[1]);
                } catch (java.text.ParseException e) {
                    reply(session, 501, "Bad time " + words[1]);
                }
            }
        }
    }

    /** FSEVT time: the file events at or after time (ms), one a line. */
    class Events extends AbstractCommand {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) {
            session.resetState();
            long since = Long.parseLong(request.getArgument().trim());
            StringBuilder lines = new StringBuilder("File events\n");
            synchronized (events) {
                for (FileEvent event : events) {
                    if (event.getTimestamp() >= since) {
                        lines.append(event).append('\n');
                    }
                }
            }
            reply(session, 250, lines.append("End of events").toString());
        }
    }

    /** Records each change that a command made to the served files. */
    class EventRecorder extends DefaultFtplet {
        public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) throws IOException {
            String command = request.getCommand().toUpperCase();
            int type = command.equals("STOR") || command.equals("MKD") ? FileEvent.CREATED
                    : command.equals("APPE") ? FileEvent.MODIFIED
                    : command.equals("DELE") || command.equals("RMD") ? FileEvent.DELETED
                    : command.equals("RNTO") ? FileEvent.RENAMED : -1;
            if (command.equals("RNFR")) {
                session.setAttribute("renameFrom", path(session, request.getArgument()));
            }
            if (type < 0 || !reply.isPositive()) {
                return FtpletResult.DEFAULT;
            }
            try {
                String path = path(session, request.getArgument());
                long size = new File(root, path).length();
                long now = System.currentTimeMillis();
                FileEvent event = type == FileEvent.RENAMED
                        ? new FileEvent(type, root.getPath(), (String) session.getAttribute("renameFrom"), path, now, size)
                        : new FileEvent(type, root.getPath(), path, now, size);
                synchronized (events) {
                    events.add(event);
                }
            } catch (unlimited.file.event.StoreException e) {
                throw new IOException(e);
            }
            return FtpletResult.DEFAULT;
        }

        private String path(FtpSession session, String name) throws IOException {
            try {
                return session.getFileSystemView().getFile(name).getAbsolutePath();
            } catch (org.apache.ftpserver.ftplet.FtpException e) {
                throw new IOException(e);
            }
        }
    }
}
