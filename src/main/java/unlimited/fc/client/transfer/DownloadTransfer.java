package unlimited.fc.client.transfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unlimited.archive.split.UnzipWorker;
import unlimited.fc.client.api.ErrorCodes;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.filelog.com.FCException;
import unlimited.ftp.FtpSession;
import unlimited.util.ExceptionMessages;

/**
 * Downloads remote files into a local directory, each under its own name or under the local
 * name given for it. A remote name that ends with "/" is a directory, downloaded with all it
 * holds.
 */
public class DownloadTransfer extends AbstractTransfer
{
    private final Vector sourceFiles;
    private final String destinationDirectory;
    private final Vector localNames;

    public DownloadTransfer(FtpSession connection, Vector sourceFiles, String destinationDirectory, int blockSize,
            int packetSize, int senderThreads, int targetRate, boolean verifyBefore, boolean maintainLastModified,
            boolean maintainPermissions, boolean reconnectAllowed, Vector localNames)
    {
        super(connection, 1, blockSize, packetSize, senderThreads, targetRate, verifyBefore, maintainLastModified,
                maintainPermissions, reconnectAllowed);
        this.sourceFiles = sourceFiles;
        this.destinationDirectory = destinationDirectory;
        this.localNames = localNames;
    }

    @Override
    public void run()
    {
        localFileList = new Vector<File>();
        transferList = new Vector<String>();
        try
        {
            for(int i = 0; i < sourceFiles.size(); i++)
            {
                String remote = (String)sourceFiles.get(i);
                String name = localNames != null ? (String)localNames.get(i) : new File(remote).getName();
                add(remote, new File(destinationDirectory, name));
            }
        }
        catch(IOException exception)
        {
            transferError = true;
            addError(new ErrorCodes(10, ExceptionMessages.messageOrClassName(exception)));
        }
        super.run();
    }

    private void add(String remote, File local) throws IOException
    {
        if(remote.endsWith("/"))
        {
            FileListData items = connection.listFiles("", true, null, remote);
            for(int i = 0; i < items.size(); i++)
            {
                FileListDataItem item = items.getItem(i);
                String name = item.getName().endsWith("/") ? item.getName().substring(0, item.getName().length() - 1) : item.getName();
                if(!name.equals(".") && !name.equals(".."))
                    add(remote + name + (item.isDirectory() ? "/" : ""), new File(local, name));
            }
            return;
        }
        localFileList.add(local);
        transferList.add(remote);
        try
        {
            sizeAllFiles += Long.parseLong(connection.getSize(remote));
        }
        catch(FCException exception)
        {
            // reported when the file's turn comes
        }
    }

    /**
     * Downloads one file: skipped when it is to be verified before and the local copy matches,
     * fetched in an auto-zip archive, else resumed from the end of a shorter local copy when
     * resuming is on and that copy matches the start of the remote file, else fetched whole.
     */
    @Override
    public void transferFile(File file, String remote) throws FCException, IOException
    {
        long remoteSize = Long.parseLong(connection.getSize(remote));
        sizeCurrentFile = remoteSize;
        sizeTransferredCurrentFile = 0L;
        if(verifyBefore && file.exists() && verifyFile(file, remote, file.length(), remoteSize))
        {
            sizeTransferredCurrentFile = sizeCurrentFile;
            return;
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        if(!fetchZipped(file, remote))
        {
            if(isAutoResume() && file.length() > 0L && file.length() < remoteSize && verifyFileRange(file, remote, 0L, file.length()))
                sizeTransferredCurrentFile = file.length();
            fetchWhole(file, remote, remoteSize);
        }
        if(maintainLastModified)
            file.setLastModified(connection.getModificationTime(remote).getTime());
    }

    /** Whether the local copy already matches the remote file: the same size and the same MD5. */
    @Override
    boolean verifyFile(File file, String remote, long localSize, long remoteSize) throws FCException, IOException
    {
        return localSize == remoteSize && verifyFileChecksum(file, remote);
    }

    /**
     * Fetches the remote file from sizeTransferredCurrentFile on: first under a temporary name
     * that is renamed at the end when that option is on, and with progressive transfers also what
     * the remote file grew by meanwhile.
     */
    private void fetchWhole(File file, String remote, long remoteSize) throws FCException, IOException
    {
        File target = isTransferWithTempName() && sizeTransferredCurrentFile == 0L ? new File(file.getAbsoluteFile().getParentFile(), temporaryName(file.getName())) : file;
        connection.downloadFileMode(target.getPath(), remote, sizeTransferredCurrentFile, remoteSize, getTransferMode());
        for(long size; isProgressiveTransfers() && (size = Long.parseLong(connection.getSize(remote))) > target.length(); )
            connection.downloadFileMode(target.getPath(), remote, target.length(), size, getTransferMode());
        if(target != file)
        {
            file.delete();
            target.renameTo(file);
        }
    }

    /**
     * Auto-zip: has the server zip the file with the files after it that go to the same folder
     * here under their remote names, as many as keep within the zip size limit, then fetches the
     * archive and unzips it. True when the file came that way.
     */
    private boolean fetchZipped(File file, String remote) throws FCException, IOException
    {
        if(!isAutoZip())
            return false;
        if(zipped.contains(file))
            return true;
        String folder = remote.substring(0, remote.lastIndexOf('/') + 1);
        List<File> group = new ArrayList<File>();
        List<String> entries = new ArrayList<String>();
        long size = 0L;
        for(int i = currentStatusIndex; i < localFileList.size(); i++)
        {
            File local = localFileList.get(i);
            String name = (String)transferList.get(i);
            long length = Long.parseLong(connection.getSize(name));
            if(!name.equals(folder + local.getName()) || !local.getParentFile().equals(file.getParentFile())
                    || !group.isEmpty() && size + length > getZipFileSizeLimit())
                break;
            group.add(local);
            entries.add(name);
            size += length;
        }
        if(group.size() < 2)
            return false;
        String zipName = folder + getUniqueId() + "_" + currentStatusIndex + ".zip";
        File zip = new File(workDirectory(), zipName.substring(folder.length()));
        connection.zipEntriesFull(zipName, entries, 0L, true, false);
        try
        {
            connection.noopTransfer(zip.getPath(), zipName, 0L, Long.parseLong(connection.getSize(zipName)));
        }
        finally
        {
            connection.deleteFile(zipName);
        }
        UnzipWorker unzipper = new UnzipWorker(this);
        unzipper.setOverwrite(true);
        unzipper.enqueue(zip, file.getAbsoluteFile().getParent());
        // The worker drains its queue in this thread and stops.
        unzipper.requestStop();
        unzipper.run();
        if(unzipper.hasFailures())
            throw new FCException(unzipper.getFailureMessages()[0]);
        zipped.addAll(group);
        return true;
    }
}
