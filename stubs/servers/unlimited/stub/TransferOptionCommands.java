package unlimited.stub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.command.AbstractCommand;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;

import unlimited.archive.split.SplitZipArchiver;
import unlimited.archive.split.UnzipWorker;
import unlimited.util.FileUtils2;
import unlimited.util.Rsync;

/**
 * The stand-in server's side of the client's transfer options, done with the project's own Rsync
 * and zip classes: MKSIG and RBFIL (incremental transfers), UNZIP and CHKUNZIP (auto-zip uploads),
 * ZIP and CHKZIP (auto-zip downloads), SITE CHMOD (kept permissions) and MKFILE (the client's
 * probe of its upload permission).
 */
class TransferOptionCommands {

    static void register(CommandFactoryFactory commands) {
        commands.addCommand("MKSIG", new MakeSignatures());
        commands.addCommand("RBFIL", new RebuildFile());
        commands.addCommand("UNZIP", new Unzip());
        commands.addCommand("CHKUNZIP", new Check("unzip"));
        commands.addCommand("ZIP", new Zip());
        commands.addCommand("CHKZIP", new Check("zip"));
        commands.addCommand("SITE_CHMOD", new Chmod());
        commands.addCommand("MKFILE", new MakeFile());
    }

    /** The file of this machine behind a name the client sent. */
    private static File local(FtpIoSession session, String name) throws IOException {
        return (File) StandInFtpServer.file(session, name).getPhysicalFile();
    }

    /** The name the client sees for a file beside the one it named. */
    private static String besides(FtpIoSession session, String name, String sibling) throws IOException {
        String path = StandInFtpServer.file(session, name).getAbsolutePath();
        return path.substring(0, path.lastIndexOf('/') + 1) + sibling;
    }

    /**
     * MKSIG "file" "isDir" "processor": writes the signatures of file beside it, under a name made
     * from processor, with blocks of the square root of its size; the reply names them.
     */
    static class MakeSignatures extends AbstractCommand {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            session.resetState();
            String[] words = StandInFtpServer.words(request);
            File file = local(session, words[0]);
            if (!file.isFile()) {
                StandInFtpServer.reply(session, 550, "No such file");
                return;
            }
            String name = Rsync.signatureFileName(words[2], file.getName());
            try {
                Rsync.createSignatures(file, new File(file.getParentFile(), name), (int) Math.sqrt(file.length()));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            StandInFtpServer.reply(session, 250, besides(session, words[0], name));
        }
    }

    /**
     * RBFIL "file" "deltas" "mode" "keepName" blockSize 0 compressed: rebuilds file from the deltas,
     * in place, or as a new version beside it when keepName is false.
     */
    static class RebuildFile extends AbstractCommand {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            session.resetState();
            String[] words = StandInFtpServer.words(request);
            File file = local(session, words[0]);
            File deltas = local(session, words[1]);
            if (!file.isFile() || !deltas.isFile()) {
                StandInFtpServer.reply(session, 550, "No such file");
                return;
            }
            String rebuilt = Rsync.rebuildFile(file, deltas, Integer.parseInt(words[4]), words[6].equals("1"),
                    !Boolean.parseBoolean(words[3]), null);
            StandInFtpServer.reply(session, 250, "Rebuilt: " + besides(session, words[0], new File(rebuilt).getName()));
        }
    }

    /** UNZIP "zip" [overwrite]: unzips the archive beside it in the background, then deletes it. */
    static class Unzip extends AbstractCommand {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            session.resetState();
            String[] words = StandInFtpServer.words(request);
            File zip = local(session, words[0]);
            final UnzipWorker worker = new UnzipWorker(null);
            worker.setOverwrite(words.length < 2 || Boolean.parseBoolean(words[1]));
            worker.enqueue(zip, zip.getParent());
            start(session, "unzip", new Runnable() {
                public void run() {
                    // the worker drains its queue and stops; the interrupt it sends is its own
                    worker.requestStop();
                    worker.run();
                    if (worker.hasFailures()) {
                        throw new IllegalStateException(worker.getFailureMessages()[0]);
                    }
                }
            });
            StandInFtpServer.reply(session, 250, "Unzipping " + words[0]);
        }
    }

    /** ZIP "zip" level "entry"...: zips the entries under their bare names in the background. */
    static class Zip extends AbstractCommand {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            session.resetState();
            String[] words = StandInFtpServer.words(request);
            final File zip = local(session, words[0]);
            final int level = Integer.parseInt(words[1]);
            final List<File> entries = new ArrayList<File>();
            for (int i = 2; i < words.length; i++) {
                entries.add(local(session, words[i]));
            }
            start(session, "zip", new Runnable() {
                public void run() {
                    try {
                        SplitZipArchiver.compressFilesNoPrefix(zip, true, entries, level);
                    } catch (IOException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                }
            });
            StandInFtpServer.reply(session, 150, "Zipping " + words[0]);
        }
    }

    /** Runs work of the session in the background; CHKZIP and CHKUNZIP report on it. */
    private static void start(FtpIoSession session, String name, Runnable work) {
        final String[] failure = new String[1];
        Thread thread = new Thread(work, name);
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                failure[0] = e.getMessage();
            }
        });
        session.setAttribute(name, thread);
        session.setAttribute(name + ".failure", failure);
        thread.start();
    }

    /** CHKZIP, CHKUNZIP: 150 while the work runs, 550 with the reason when it failed, else 250. */
    static class Check extends AbstractCommand {
        private final String name;

        Check(String name) {
            this.name = name;
        }

        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            session.resetState();
            Thread thread = (Thread) session.getAttribute(name);
            String[] failure = (String[]) session.getAttribute(name + ".failure");
            if (thread != null && thread.isAlive()) {
                StandInFtpServer.reply(session, 150, "Still running");
            } else if (failure != null && failure[0] != null) {
                StandInFtpServer.reply(session, 550, failure[0]);
            } else {
                StandInFtpServer.reply(session, 250, "Done");
            }
        }
    }

    /** SITE CHMOD permissions "file": sets the permissions as the client's FileUtils2 encodes them. */
    static class Chmod extends AbstractCommand {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            session.resetState();
            String[] words = StandInFtpServer.words(request);
            boolean set = FileUtils2.setPermissions(local(session, words[2]), words[1]);
            StandInFtpServer.reply(session, set ? 200 : 550, set ? "Permissions set" : "Permissions not set");
        }
    }

    /** MKFILE name: makes an empty file. */
    static class MakeFile extends AbstractCommand {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            session.resetState();
            boolean made = request.hasArgument() && local(session, request.getArgument()).createNewFile();
            StandInFtpServer.reply(session, made ? 200 : 550, made ? "File made" : "File not made");
        }
    }
}
