package unlimited.fc.client.transfer;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import unlimited.filelog.com.FCException;
import unlimited.ftp.FtpSession;

/**
 * Uploads local files to the session's current remote directory, each under its own name or
 * under the destination name given for it.
 */
public class UploadTransfer extends AbstractTransfer
{
    private final Vector sourceFiles;
    private final Vector destinationNames;

    public UploadTransfer(FtpSession connection, Vector sourceFiles, int blockSize, int packetSize, int senderThreads,
            int targetRate, boolean verifyBefore, boolean maintainLastModified, boolean maintainPermissions,
            boolean reconnectAllowed)
    {
        this(connection, sourceFiles, null, blockSize, packetSize, senderThreads, targetRate, verifyBefore,
                maintainLastModified, maintainPermissions, reconnectAllowed);
    }

    public UploadTransfer(FtpSession connection, Vector sourceFiles, Vector destinationNames, int blockSize,
            int packetSize, int senderThreads, int targetRate, boolean verifyBefore, boolean maintainLastModified,
            boolean maintainPermissions, boolean reconnectAllowed)
    {
        super(connection, 0, blockSize, packetSize, senderThreads, targetRate, verifyBefore, maintainLastModified,
                maintainPermissions, reconnectAllowed);
        this.sourceFiles = sourceFiles;
        this.destinationNames = destinationNames;
    }

    @Override
    public void run()
    {
        localFileList = new Vector<File>();
        transferList = new Vector<String>();
        for(int i = 0; i < sourceFiles.size(); i++)
        {
            File file = (File)sourceFiles.get(i);
            localFileList.add(file);
            transferList.add(destinationNames != null ? (String)destinationNames.get(i) : file.getName());
            sizeAllFiles += file.length();
        }
        super.run();
    }

    /**
     * Uploads one file: skipped when it is to be verified before and the remote copy matches,
     * resumed from the end of a shorter remote copy when resuming is on and that copy matches the
     * start of the file, else sent whole.
     */
    @Override
    public void transferFile(File file, String remote) throws FCException, IOException
    {
        long remoteSize = -1L;
        try
        {
            remoteSize = Long.parseLong(connection.getSize(remote));
        }
        catch(FCException exception)
        {
            // no remote copy yet
        }
        sizeCurrentFile = file.length();
        sizeTransferredCurrentFile = 0L;
        if(verifyBefore && verifyFile(file, remote, file.length(), remoteSize))
        {
            sizeTransferredCurrentFile = sizeCurrentFile;
            return;
        }
        if(isPreferUdp() && remoteSize > 0L && remoteSize < file.length() && verifyFileRange(file, remote, 0L, remoteSize))
            sizeTransferredCurrentFile = remoteSize;
        connection.uploadFileMode(file.getAbsolutePath(), remote, file.length(), sizeTransferredCurrentFile, parallelFiles,
                0, 0, 0, sizeTransferredCurrentFile > 0L, false, getTransferMode());
        if(maintainLastModified)
            connection.setModificationTime(remote, new Date(file.lastModified()));
    }

    /** Whether the remote copy already matches the local file: the same size and the same MD5. */
    @Override
    boolean verifyFile(File file, String remote, long localSize, long remoteSize) throws FCException, IOException
    {
        return localSize == remoteSize && verifyFileChecksum(file, remote);
    }
}
