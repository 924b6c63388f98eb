package unlimited.fc.client.transfer;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import unlimited.archive.split.SplitZipArchiver;
import unlimited.filelog.com.FCException;
import unlimited.ftp.FtpSession;
import unlimited.util.FileUtils2;
import unlimited.util.Rsync;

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
     * sent in an auto-zip archive, or as deltas against the remote copy when incremental
     * transfers are on and worth it, else resumed from the end of a shorter remote copy when
     * resuming is on and that copy matches the start of the file, else sent whole.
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
        if(!sendZipped(file) && !(isUseIncremental() && shouldUseDelta(file.length(), remoteSize) && checkIncrementalPossible()
                && sendDeltas(file, remote)))
        {
            if(isAutoResume() && remoteSize > 0L && remoteSize < file.length() && verifyFileRange(file, remote, 0L, remoteSize))
                sizeTransferredCurrentFile = remoteSize;
            sendWhole(file, remote);
        }
        if(maintainLastModified)
            connection.setModificationTime(remote, new Date(file.lastModified()));
        if(maintainPermissions)
            keepPermissions(file, remote);
    }

    /**
     * Sends the file from sizeTransferredCurrentFile on: first under a temporary name that is
     * renamed at the end when that option is on, and with progressive transfers also what the
     * file grew by meanwhile.
     */
    private void sendWhole(File file, String remote) throws FCException, IOException
    {
        String target = isTransferWithTempName() && sizeTransferredCurrentFile == 0L ? temporaryName(remote) : remote;
        connection.uploadFileMode(file.getAbsolutePath(), target, file.length(), sizeTransferredCurrentFile, targetRate,
                0, 0, 0, sizeTransferredCurrentFile > 0L, false, getTransferMode());
        for(long sent; isProgressiveTransfers() && file.length() > (sent = Long.parseLong(connection.getSize(target))); )
            connection.uploadFileMode(file.getAbsolutePath(), target, file.length(), sent, targetRate, 0, 0, 0, true,
                    false, getTransferMode());
        if(!target.equals(remote))
            connection.renameFile(target, remote);
    }

    /**
     * Auto-zip: sends the file with the files after it, as many as keep within the zip size
     * limit, in one archive that the server unzips. True when the file went that way.
     */
    private boolean sendZipped(File file) throws FCException, IOException
    {
        if(!isAutoZip() || destinationNames != null)
            return false;
        if(zipped.contains(file))
            return true;
        List<File> group = new ArrayList<File>();
        long size = 0L;
        for(int i = currentStatusIndex; i < localFileList.size() && (group.isEmpty() || size + localFileList.get(i).length() <= getZipFileSizeLimit()); i++)
        {
            group.add(localFileList.get(i));
            size += localFileList.get(i).length();
        }
        if(group.size() < 2)
            return false;
        File zip = new File(workDirectory(), getUniqueId() + "_" + currentStatusIndex + ".zip");
        try
        {
            SplitZipArchiver.compressFilesNoPrefix(zip, true, group, getCompLevel());
            connection.uploadFileMode(zip.getAbsolutePath(), zip.getName(), zip.length(), 0L, targetRate, 0, 0, 0, false,
                    false, getTransferMode());
        }
        finally
        {
            zip.delete();
        }
        connection.unzipRemote(zip.getName(), true);
        while(connection.checkUnzip())
            FtpSession.pause(200L);
        zipped.addAll(group);
        return true;
    }

    /**
     * Incremental transfer: sends the deltas of the file against the signatures of the remote
     * copy, and the server rebuilds its copy from them. False, with nothing sent, when the server
     * has no copy to make signatures of.
     */
    private boolean sendDeltas(File file, String remote) throws FCException, IOException
    {
        String signatures;
        try
        {
            signatures = connection.computeSignature(remote, false, getUniqueId());
        }
        catch(FCException exception)
        {
            if(logger != null)
                logger.logMessage(Level.INFO, "No copy of " + remote + " to compare with (" + exception.getMessage() + "), sending it whole");
            return false;
        }
        File localSignatures = new File(workDirectory(), new File(signatures).getName());
        File deltas = new File(workDirectory(), deltaFileName(getUniqueId(), file.getName()));
        String remoteDeltas = signatures.substring(0, signatures.lastIndexOf('/') + 1) + deltas.getName();
        int deltaBlockSize;
        try
        {
            connection.noopTransfer(localSignatures.getPath(), signatures, 0L, Long.parseLong(connection.getSize(signatures)));
            connection.deleteFile(signatures);
            deltaBlockSize = Rsync.readBlockSize(localSignatures);
            Rsync.createDeltas(file, localSignatures, deltas, deltaBlockSize, isCompressionEnabled());
            connection.uploadFileMode(deltas.getAbsolutePath(), remoteDeltas, deltas.length(), 0L, targetRate, 0, 0, 0,
                    false, false, getTransferMode());
            sizeTransferredCurrentFile = Math.max(0L, file.length() - deltas.length());
        }
        catch(NoSuchAlgorithmException exception)
        {
            throw new FCException(exception);
        }
        finally
        {
            localSignatures.delete();
            deltas.delete();
        }
        connection.sendBlockFileRequest(remote, remoteDeltas, getIncrementalMode(), true, deltaBlockSize, isCompressionEnabled());
        return true;
    }

    /** Gives the remote copy the permissions of the file (SITE CHMOD). */
    private void keepPermissions(File file, String remote) throws FCException, IOException
    {
        String permissions = FileUtils2.getPermissions(file);
        if(permissions != null && !connection.sendSiteCommand("CHMOD " + permissions + " \"" + remote + "\"") && logger != null)
            logger.logMessage(Level.WARNING, "Permissions of " + remote + " not kept");
    }

    /** Whether the remote copy already matches the local file: the same size and the same MD5. */
    @Override
    boolean verifyFile(File file, String remote, long localSize, long remoteSize) throws FCException, IOException
    {
        return localSize == remoteSize && verifyFileChecksum(file, remote);
    }
}
