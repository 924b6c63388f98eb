/*
 * Runs one session that moves a list of local files to or from the remote side over an FtpSession,
 * one file at a time, through the subclass's transferFile. run drives the loop: it gives each file
 * a status code, retries a failed file after handleTransferError reconnects, and at the end
 * deletes sources, sends the report and fixes the final status and rates. Progress getters combine
 * the connection's live byte count with the counters that run updates, and observers are told
 * after each file. When the session asks for integrity checks, an inner FileVerifier thread drains
 * verifyQueue, which run fills after each successful file, and compares each pair over its own
 * client. Static helpers size blocks, build names and decide when a delta transfer is worth
 * making.
 */
package unlimited.fc.client.transfer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import unlimited.util.ExceptionMessages;
import unlimited.util.FileUtils2;
import unlimited.util.Md5Cache;
import unlimited.util.Platform;
import unlimited.util.StringUtils;
import unlimited.fc.udp.TransferParams;
import unlimited.ftp.FtpSession;
import unlimited.fc.client.api.CancelHandler;
import unlimited.fc.client.api.ErrorCodes;
import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileCatalystClientCallbackHandler;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.UDPTransferMetricsContainer;
import unlimited.filelog.com.FCException;
import unlimited.filelog.com.FileLogger;

public abstract class AbstractTransfer extends TransferHook implements Runnable, Observer, CancelHandler
{
    /**
     * DecimalFormat's default half-even rounding to one decimal place, so 1234.56 prints as
     * "1234.6" and 8.0 prints as "8".
     */
    private static final DecimalFormat rateFormat = new DecimalFormat("#.#");
    /**
     * 200 * 1024 = 204800 bytes; shouldUseDelta checks this bound before anything else.
     */
    static final long deltaThreshold = 200L * 1024L;   // files at or above this size may use deltas.
    
    /**
     * Takes the options both directions get from the client; the packet size and the sender
     * threads are the UDP transfer's.
     */
    AbstractTransfer(FtpSession connection, int direction, int blockSize, int packetSize, int senderThreads,
            int targetRate, boolean verifyBefore, boolean maintainLastModified, boolean maintainPermissions,
            boolean reconnectAllowed)
    {
        this.connection = connection;
        this.direction = direction;
        this.packetSize = packetSize;
        this.senderThreads = senderThreads;
        this.verifyBefore = verifyBefore;
        this.maintainLastModified = maintainLastModified;
        this.maintainPermissions = maintainPermissions;
        // blockSize, targetRate and reconnectAllowed go through their setters, while the five
        // final fields can be set only here.
        setBlockSize(blockSize);
        setTargetRate(targetRate);
        setReconnectAllowed(reconnectAllowed);
    }

    /**
     * Returns the file size when the file is smaller than one block, so an empty file gives 0.
     * Otherwise the remainder is spread over the whole blocks so that the same number of blocks
     * covers the file. For example, fileSize 1000 and blockSize 300 give rem 100, blocks 3 and
     * extra 33, so the block grows by 100 % 3 + 33 = 34 to 334, and 3 * 334 = 1002 covers all 1000
     * bytes. blockSize must be positive, because zero reaches the modulo and throws
     * ArithmeticException.
     */
    public static int computeBlockSize(long fileSize, int blockSize)
    {
        if (fileSize < blockSize)
        {
            blockSize = (int)fileSize;
        }
        else
        {
            int rem = (int)(fileSize % blockSize);
            if (rem != 0)  // if not an even multiple then make the blocks a bit larger
            {
                int blocks = (int)(fileSize / blockSize);
                int extra = rem / blocks;
                blockSize += rem % blocks + extra;
            }
        }
        return blockSize;
    }

    /**
     * Caps a payload at what fits in one packet after the 18 reserved bytes. With packetSize 1500
     * the room is 1482, so a length of 1000 gives 1000 and a length of 5000 gives 1482.
     */
    protected static int safeLength(long length, int packetSize, int unused)
    {
        int room = packetSize - (18);  // 18 bytes reserved
        return length < room ? (int) length : room;
    }

    /**
     * Scales the source size by (5 + s) / s, where s is the truncated square root of the block
     * size. blockSize 10000 gives s = 100, so a 1,000,000 byte source estimates 1,050,000.
     * blockSize below 1 makes s zero, and the long division then throws ArithmeticException.
     */
    public static long estimateDelta(long srcSize, long blockSize)
    {
        long size = (long) Math.sqrt(blockSize);
        return (srcSize) * (5 + size) / size;
    }

    /**
     * Pairs the two fixed arrays by index (17 entries each), runs shouldUseDelta on each pair and
     * prints one line per pair to standard output.
     */
    public static void printDeltas(String[] args)
    {
        long[] srcSizes = {0L, 1L, 100L, 250L, 10000L, 100000L, 1000000L, 500000000L, 500000000L, 500000000L, 500000000L, 500000000L, 500000000L, 500000000L, 1000000000L, 2000000000L, 100000000234L};
        long[] dstSizes = {500000000L, 500000000L, 500000000L, 500000000L, 500000000L, 500000000L, 500000000L, 0L, 1L, 100L, 250L, 10000L, 100000L, 1000000L, 10000000234L, 100000000234L, 2000000000L};
        for (int i = 0; i < srcSizes.length; i++)
        {
            long srcSize = srcSizes[i];
            long dstSize = dstSizes[i];
            boolean useDelta = shouldUseDelta(srcSize, dstSize);
            System.out.println("source: " + srcSize + " dest: " + dstSize + " perform deltas: " + useDelta);
        }
    }

    /**
     * Takes the larger of two costs. The first is 13 bytes per destination block of size
     * floor(sqrt(dstSize)) across the source. The second is the bytes by which the source outgrows
     * the destination. For src 500,000,000 and dst 1,000,000 the block is 1000, A = 6,500,000 and
     * B = 499,000,000, so the result is 499,000,000. dstSize below 1 makes the divisor zero.
     */
    public static long deltaSize(long srcSize, long dstSize)
    {
    	long blockSize = (long) Math.sqrt(dstSize);
        long A = (long) (13L * srcSize / blockSize);
        long B = (srcSize - dstSize);
        return Math.max(A, B);
    }

    /**
     * The checks run in order and short-circuit. A source under deltaThreshold fails first. A
     * destination no larger than sqrt(srcSize) fails next, which also keeps deltaSize's divisor at
     * 21 or more, since sqrt(204800) is about 452. For src 1,000,000 and dst 500,000,000,
     * deltaSize is 13,000,000 / 22360 = 581, so the answer is true.
     */
    public static boolean shouldUseDelta(long srcSize, long dstSize)
    {
    	return srcSize >= deltaThreshold && !(dstSize <= Math.sqrt(srcSize)) &&
    		   (deltaSize(srcSize, dstSize) <= srcSize);
    }
    
    // on Dalvik, fall back to the last non-zero size when the connection reports zero
    private long resolveFileSize(long bytes)
    {
        // Away from Dalvik the connection's count passes through unchanged.
        if (Platform.isDalvik())
        {
            // The last non-zero reading is kept in a field that setFilesSoFar and run reset
            // between files, so one file's count never stands in for the next file's.
            if (bytes != 0)
            {
                lastNonZeroSize = bytes;
            }

            // Across all three branches a reading of zero becomes the remembered value and any
            // other reading is returned as is. Readings of 500, 0 and 800 therefore report 500,
            // 500 and 800.
            if (connection.isIdle())
            {
                bytes = lastNonZeroSize;
            }
            else if (connection.isRateFixed())
            {
                if (bytes == 0)
                {
                    bytes = lastNonZeroSize;
                }
            }
            else if (!connection.isRateFixed() && bytes == 0 && lastNonZeroSize > 0)
            {
                bytes = lastNonZeroSize;
            }
        }

        return bytes;

    }

    /**
     * Both this and signatureFileName build "<uniqueId>_<fileName>" plus a suffix, so a file's
     * delta and signature names share one prefix. For example, "7_a.bin" becomes
     * "7_a.bin.fcdeltas".
     */
    public static String deltaFileName(String uniqueId, String fileName)
    {
        return uniqueId + "_" + fileName + ".fcdeltas";       

    }

    public static String signatureFileName(String uniqueId, String fileName)
    {
        return uniqueId + "_" + fileName + ".fcsigs";
    }

    /**
     * Writes the id plus a line separator to uniqueid.txt in a hidden directory under user.home,
     * creating the directory when needed. An IOException is only printed, so the id stays in use
     * for this session but is not found again by loadUniqueId.
     */
    private void saveUniqueId(String id)
    {
         String dirPath = System.getProperty("user.home")+"/" + ".filecatalyst";
         File dir = new File(dirPath);
         if (!dir.exists()) {
             dir.mkdirs();
         }
         File file = new File(dir, "uniqueid.txt");

        try
        {
            PrintWriter writer = new PrintWriter(new FileWriter(file));
            writer.println(id);
            writer.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    /**
     * Reads the first line of the same file and trims it. Any failure, including a missing file or
     * an empty one whose readLine result is null, is caught and gives null, and getUniqueId then
     * generates a fresh id.
     */
    private String loadUniqueId()
    {     
        String dirPath = System.getProperty("user.home")+"/" + ".filecatalyst";
        File dir = new File(dirPath);
        File file = new File(dir, "uniqueid.txt");

        String id = null;
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            id = reader.readLine().trim();
            reader.close();
        }
        catch(Exception exception) { }
        return id;
    }

    /**
     * Acts only on local names ending in ".RDY" in any case. The remote file is renamed first, to
     * the first part of its StringUtils.splitExtension split plus ".PKD", so an exception there
     * leaves the local file unchanged. The local rename's boolean result is not checked.
     */
    protected void convertReadyFile(File file, String remoteName)
        throws FCException, IOException
    {
        if(file.getName().toUpperCase().endsWith(".RDY"))
        {
            String parts[] = StringUtils.splitExtension(remoteName);
            String packedName = parts[0] + ".PKD";
            connection.renameFile(remoteName, packedName);
            file.renameTo(new File(file.getParent(), StringUtils.splitExtension(file.getName())[0] + ".PKD"));
        }
    }

    public void setFileTimestamps(HashMap<String, Long> fileTimestamps)
    {
        this.fileTimestamps = fileTimestamps;
    }

    /**
     * Empties the list. Each failed delete is swallowed so the remaining names are still tried.
     */
    protected void removeRemoteFiles(LinkedList<String> remoteNames)
    {
        while(!remoteNames.isEmpty())
            try
            {
                String remoteName = remoteNames.removeFirst();
                connection.deleteFile(remoteName);
            }
            catch(Exception exception) { }
    }

    public void setPendingList(Vector pendingList)
    {
        this.pendingList = pendingList;
    }

    public void setSettings(TransferParams settings)
    {
        this.settings = settings;
    }

    /**
     * New errors go to the head. getLatestError and getErrors therefore see the newest first,
     * while getErrorMessage reads the tail, the oldest. The lock is shared with those readers and
     * with the worker threads in the verify methods and FileVerifier.
     */
    protected void addError(ErrorCodes error)
    {
        synchronized(errorList)
        {
            errorList.addFirst(error);
        }
    }

    public void setCallbackHandler(FileCatalystClientCallbackHandler callbackHandler)
    {
        this.callbackHandler = callbackHandler;
    }

    /**
     * Returns false when compression is off, and true when it is on with a blank exclude list.
     * Otherwise the exclude list is split on commas, each trimmed token is tried as a
     * StringUtils.wildcardMatch pattern against the bare file name, and the first match gives
     * false. With "*.zip, *.jpg", the file "photo.jpg" is not compressed.
     */
    public boolean shouldCompress(File file)
    {
        if (!compressionEnabled || fileExcludeList.trim().length() == 0)
        {
            return compressionEnabled;
        }
        StringTokenizer patterns = new StringTokenizer(fileExcludeList, ",");
        do
        {
            if (!patterns.hasMoreTokens())
            {
                return compressionEnabled;
            }
            String pattern = patterns.nextToken().trim();
            if (StringUtils.wildcardMatch(file.getName(), pattern))
            {
                return false;
            }
        }
        while (true);
    }

    abstract boolean verifyFile(File file, String remote, long localSize, long remoteSize)
        throws Exception;

    /**
     * Hashes the local file and the remote copy at the same time on two threads, then joins both.
     * Interrupts during the joins are ignored. The local hash is cached in Md5Cache under
     * lastModified plus absolute path, so touching the file forces a rehash. Passing this as the
     * cancel handler lets setCancelled stop the local hash, and a null result is not cached. Hash
     * failures set transferError with code 10, except a NoSuchAlgorithmException, which only
     * leaves the hash null.
     */
    protected boolean verifyChecksum(File file, final String remoteName, boolean backdateOnMismatch)
        throws FCException, IOException
    {
        final String[] hashes = new String[2];
        long startTime = System.currentTimeMillis();
        Thread localHash = new Thread() {
                @Override
                public void run()
                {
                    Md5Cache md5cache = Md5Cache.getInstance();
                    String key = file.lastModified() + file.getAbsolutePath();
                    if (md5cache.contains(key))
                    {
                        hashes[0] = md5cache.lookup(key).toString();
                    }
                    else
                    {
                        try
                        {
                            hashes[0] = FileUtils2.hashFileCancellable(file, AbstractTransfer.this, blockSize);
                            if (hashes[0] != null)
                            {
                                md5cache.put(key, hashes[0]);
                            }
                        }
                        catch(IOException ioexception)
                        {
                            transferError = true;
                            addError(new ErrorCodes(10, ExceptionMessages.messageOrClassName(ioexception)));
                        }
                        catch(NoSuchAlgorithmException nosuchalgorithmexception) { }
                        catch(Exception exception)
                        {
                            transferError = true;
                            addError(new ErrorCodes(10, ExceptionMessages.messageOrClassName(exception)));
                        }
                    }
                }

            };
        localHash.start();
        Thread remoteHash = new Thread() {
                @Override
                public void run()
                {
                    try
                    {
                        hashes[1] = connection.computeMd5(remoteName);
                    }
                    catch(FCException fcexception)
                    {
                        // A remote failure that comes from a cancel is not recorded as an error.
                        if(!transferCancelled)
                        {
                            transferError = true;
                            addError(new ErrorCodes(10, ExceptionMessages.messageOrClassName(fcexception)));
                        }
                    }
                    catch(IOException ioexception)
                    {
                        transferError = true;
                        addError(new ErrorCodes(10, ExceptionMessages.messageOrClassName(ioexception)));
                    }
                }

            };
        remoteHash.start();
        try
        {
            localHash.join();
        }
        catch(InterruptedException interruptedexception) { }

        try
        {
            remoteHash.join();
        }
        catch(InterruptedException interruptedexception1) { }

        // The control connection may have gone idle during a long hash, so it is checked and
        // revived unless a hash already failed.
        if (!transferError)
            reconnectIfDropped();

        long elapsed = System.currentTimeMillis() - startTime;
        // Keeps the slowest rate seen, in whole milliseconds per KiB. A 2 MiB file hashed in 4000
        // ms gives 4000 / 2048 = 1. Files under 1 KiB count their whole elapsed time.
        // getAdjustedRtt adds this value when a verifier is used.
        checksumTime = Math.max(file.length() >= 1024L ? elapsed / (file.length() / 1024L) : elapsed, checksumTime);
        if(isCancelled())
        {
            logger.logMessage(Level.INFO, "MD5 cancelled");
        }
        // Only two non-null, equal hashes return true. A mismatch evicts the cached local hash so
        // the next check rehashes. When asked, it also sets the remote time 600000 ms (10 minutes)
        // before the local one, and a failure there is logged as code 1 but does not change the
        // false result.
        if(hashes[0] != null && hashes[1] != null)
            if(!hashes[1].equals(hashes[0]))
            {
                Md5Cache.getInstance().remove(file.lastModified() + file.getAbsolutePath());
                if(backdateOnMismatch)
                    try
                    {
                        connection.setModificationTime(remoteName, new Date(file.lastModified() - 600000L));
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                        addError(new ErrorCodes(1, ExceptionMessages.messageOrClassName(exception)));
                    }
                return false;
            }
            else
            {
                return true;
            }
        return false;
    }

    boolean isSslError(Exception exception)
    {
        // Matches on toString, which includes the class name, so javax.net.ssl.SSLException
        // matches. A subclass such as SSLHandshakeException does not, because
        // "sslhandshakeexception" lacks the substring.
        return exception.toString().toLowerCase().indexOf("sslexception") != -1;
    }

    /**
     * Treats connection, timeout and SSL errors as recoverable, and also every error in transfer
     * mode 3. Anything else is only logged and returns false. Recovery sleeps retryDelayMs before
     * each reconnect and tries up to maxRetries times, stopping early once the transfer completes
     * or is cancelled. The defaults of 10 tries and 3000 ms allow 30 s of sleeping before giving
     * up. run calls this again for each failed attempt, so the two limits multiply.
     */
    boolean handleTransferError(Exception exception, boolean keepDirectory)
    {
        boolean succeeded = false;
        if(isConnectionError(exception) || isTimeoutError(exception) || isSslError(exception) || getTransferMode() == 3)
        {
            transferWarning = true;
            String message = ExceptionMessages.messageOrClassName(exception);
            if(isConnectionError(exception) || isSslError(exception))
            {
                transferWarningMessage = "Control connection lost: " + message;
                if(logger != null)
                    logger.logMessage(Level.SEVERE, "Control connection lost: " + message);
            }
            else
            if(isTimeoutError(exception))
            {
                transferWarningMessage = "Data connection lost: " + message;
                if(logger != null)
                    logger.logMessage(Level.SEVERE, "Data connection lost: " + message);
            }
            boolean retrying = true;
            int attempt = 1;
            while(retrying && attempt <= maxRetries && !isTransferComplete() && !isTransferCancelled())
            {
                if(logger != null)
                {
                    logger.logMessage(Level.SEVERE, "Attempting to reconnect... (attempt " + attempt + " of " + maxRetries + ")");
                    transferWarningMessage = "Attempting to reconnect... (attempt " + attempt + " of " + maxRetries + ")";
                }
                try
                {
                    Thread.sleep(retryDelayMs);
                }
                catch(InterruptedException interruptedexception) { }
                try
                {
                    // keepDirectory is passed to the reconnect, and run always passes true.
                    connection.reconnect(keepDirectory);
                    succeeded = true;
                    retrying = false;
                }
                catch(Exception reconnectError)
                {
                    attempt++;
                    if(logger != null)
                    {
                        logger.logMessage(Level.SEVERE, "Failed to reconnect: " + ExceptionMessages.messageOrClassName(reconnectError));
                        transferWarningMessage = "Failed to reconnect: " + ExceptionMessages.messageOrClassName(reconnectError);
                    }
                    retrying = true;
                }
            }
            
            if(succeeded)
            {
                reconnected = true;
                // Measured from reconnectStartTime. When at most 600000 ms have passed,
                // downgradeMode runs if downgradeModeOnReConnect is set.
                if(System.currentTimeMillis() - reconnectStartTime > 600000L)
                    //was sustained for > 10mins previously, don't downgrade
                {
                    if(logger != null && attempt > 1)
                        logger.logMessage(Level.SEVERE, "Previous transfer was sustained for more than 10 minutes, resetting retries to 1");
                } else
                if(isDowngradeModeOnReConnect())
                    downgradeMode();
                if(logger != null)
                {
                    logger.logMessage(Level.SEVERE, "Reconnected");
                    transferWarning = false;
                    transferWarningMessage = "Reconnected";
                }
            }
            else
            if(logger != null)
                logger.logMessage(Level.SEVERE, "Unable to reconnect after retrying: " + exception.toString());
        }
        else
        if(logger != null)
            logger.logMessage(Level.SEVERE, "Saw unrecoverable error: " + exception.toString());
        return succeeded;
    }

    public void setRoundTripTime(long roundTripTime)
    {
        this.roundTripTime = roundTripTime;
    }

    /**
     * Rate is bytes * 8 / ms, which is kilobits per second. A 10,000,000 byte file over 8000 ms
     * logs 10000 Kbps (1250 KB/s). The size is the whole file, including any part already present,
     * and the last rate is the one run computed from the bytes actually sent. Packet loss and RTT
     * are appended only in mode 4.
     */
    public void logTransferSummary(File file)
    {
          getOverallRate();
          long elapsed = System.currentTimeMillis() - getCurrentFileStartTime();
          double averageRate = getSizeCurrentFile() * 8D / elapsed;
          StringBuffer summary = (new StringBuffer("Done transferring " + file.getName() + ". ")).append("Average rate = " + rateFormat.format(averageRate) + " Kbps (" + rateFormat.format(averageRate / 8D) + " KB/s)").append(", Last rate = " + lastRateKbps + " Kbps (" + rateFormat.format(lastRateKbps / 8D) + " KB/s)").append(", Transfer Time " + StringUtils.formatDuration(elapsed));
          if(getTransferMode() == 4)
              summary.append("\nPacket Loss = " + rateFormat.format(getPacketLossPercent()) + "%").append(", RTT = " + roundTripTime + " ms");
          if(logger != null)
              logger.logBuffer(Level.INFO, summary);
    }

    protected void addToVerifyQueue(File file, String remotePath) throws FCException, IOException
    {
        // FileVerifier.run splits entries on ';' and reads the first two parts, so neither path
        // may contain a ';'.
        String entry = file.getAbsolutePath() + ";" + remotePath;
        verifyQueue.addElement(entry);
    }

    /**
     * Empties the list and deletes only entries that still exist as regular files. A failure is
     * printed and the loop moves on.
     */
    protected void deleteFiles(LinkedList<File> localFiles)
    {
        while(!localFiles.isEmpty()) 
        try
        {
            File file = localFiles.removeFirst();
            if(file.exists() && file.isFile())
                file.delete();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void setLogger(FileLogger logger)
    {
        this.logger = logger;
    }

    /**
     * Works like verifyChecksum but on the range between start and end. The range is part of the
     * cache key, so each range is cached apart from the others and from the whole-file hash. Local
     * failures go to logger, which must then be set, and leave the hash null. Remote failures set
     * transferError with code 10. There is no cancel handler, reconnect or timing here, and any
     * missing hash gives false.
     */
    protected boolean verifyFileRange(File file, final String remoteName, final long start, final long end)
    {
        final String[] hashes = new String[2];
        Thread localHash = new Thread() {

            @Override
            public void run()
            {
                Md5Cache md5cache = Md5Cache.getInstance();
                String key = file.lastModified() + file.getAbsolutePath() + start + end;
                if(md5cache.contains(key))
                {
                    hashes[0] = md5cache.lookup(key).toString();
                } else
                {
                    try
                    {
                        hashes[0] = FileUtils2.hashRange(file, start, end);
                        md5cache.put(key, hashes[0]);
                    }
                    catch(IOException ioexception)
                    {
                    	logger.logException(ioexception.getCause());
                    	ioexception.printStackTrace();
                    }
                    catch(NoSuchAlgorithmException nosuchalgorithmexception) { }
                    catch(Exception exception)
                    {
                    	logger.logException(exception.getCause());
                    	exception.printStackTrace();
                    }
                }
            }

        }
;
        localHash.start();
        Thread remoteHash = new Thread() {

            @Override
            public void run()
            {
                try
                {
                	 hashes[1] = connection.getRemoteMd5Range(remoteName, start, end);
                }
                catch(FCException fcexception)
                {
                    transferError = true;
                    addError(new ErrorCodes(10, ExceptionMessages.messageOrClassName(fcexception)));
                }
                catch(IOException ioexception)
                {
                    transferError = true;
                    addError(new ErrorCodes(10, ExceptionMessages.messageOrClassName(ioexception)));
                }
            }

        }
;
        remoteHash.start();
        try
        {
            localHash.join();
        }
        catch(InterruptedException interruptedexception) { }
        try
        {
            remoteHash.join();
        }
        catch(InterruptedException interruptedexception1) { }
        return hashes[0] == null || hashes[1] == null ? false : hashes[1].equals(hashes[0]);
    }

    boolean isConnectionError(Exception exception)
    {
        // Compares substrings of the lower-cased message, except ClosedChannelException, which is
        // matched against the unlowered text. "null" and "unknown" match any message containing
        // those words, such as "Unknown host". handleTransferError reports any match as a lost
        // control connection.
        return ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("null") != -1 
        ||  ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("connection reset") != -1 
        || ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("connection was forcibly closed") != -1 
        || ExceptionMessages.messageOrClassName(exception).indexOf("java.nio.channels.ClosedChannelException") != -1 
        || ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("read timed out") != -1 
        || ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("socket is closed") != -1 
        || ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("socket closed") != -1 
        || ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("software caused connection abort") != -1 
        || ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("no route to host") != -1 
        || ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("broken pipe") != -1 
        || ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("connection has been shutdown") != -1 
        || ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("didn't receive an ack in a reasonable amount of time.") != -1
        || ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("received close_notify during handshake") != -1
        || ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("ssl peer shut down incorrectly") != -1
        || ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("syntax error") != -1
        || ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("unknown") != -1
        ;
    }

    public void setSizeCurrentFile(long sizeCurrentFile)
    {
        this.sizeCurrentFile = sizeCurrentFile;
    }

    protected boolean verifyFileChecksum(File file, String remoteName)
        throws FCException, IOException
    {
        return verifyChecksum(file, remoteName, false);
    }

    boolean isTimeoutError(Exception exception)
    {
        // "ETIMEDOUT" is matched case-sensitively, and the other two phrases in any case.
        return ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("no data received") != -1 
        || ExceptionMessages.messageOrClassName(exception).toLowerCase().indexOf("data receive timed out") != -1
        || ExceptionMessages.messageOrClassName(exception).indexOf("ETIMEDOUT") != -1;
    }

    public abstract void transferFile(File file, String remote)
        throws FCException, IOException;

    boolean isDiskFullError(Exception exception)
    {
        // Both phrases are matched case-sensitively against the message.
        return ExceptionMessages.messageOrClassName(exception).indexOf("not enough space on the disk") != -1 
        || ExceptionMessages.messageOrClassName(exception).indexOf("Disk quota exceeded") != -1;
    }

    public void setZipFileSizeLimit(long zipFileSizeLimit)
    {
        this.zipFileSizeLimit = zipFileSizeLimit;
    }

    public void setDeleteAfterTransfer(boolean deleteAfterTransfer)
    {
        // Clears permissionsChecked each time the flag is set.
        permissionsChecked = false;
        this.deleteAfterTransfer = deleteAfterTransfer;
    }

    public void setProgressiveTransfers(boolean progressiveTransfers)
    {
        this.progressiveTransfers = progressiveTransfers;
    }

    public void setDeltaEnabled(boolean deltaEnabled)
    {
        this.deltaEnabled = deltaEnabled;
    }

    public void setPartialTransfer(boolean partialTransfer)
    {
        this.partialTransfer = partialTransfer;
    }

    public void setResumable(boolean resumable)
    {
        this.resumable = resumable;
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public void setTransferWithTempName(boolean transferWithTempName)
    {
    	// Each call adds 2 whatever the argument, just as setUseIncremental adds 1. From the
    	// default of 2, one call to each gives 5, and with a 40 ms round trip getAdjustedRtt
    	// becomes 200 ms.
    	timeoutFactor += 2;
        this.transferWithTempName = transferWithTempName;
    }

    public void setDowngradeModeOnReConnect(boolean downgradeModeOnReConnect)
    {
        this.downgradeModeOnReConnect = downgradeModeOnReConnect;
    }

    public void setChecksumEnabled(boolean checksumEnabled)
    {
        this.checksumEnabled = checksumEnabled;
    }

    public void setFilesSoFar(int filesSoFar)
    {
        this.filesSoFar = filesSoFar;
        // Starting a new file count also drops the remembered Dalvik byte count.
        lastNonZeroSize = 0L;
    }

    public void setReconnectAllowed(boolean reconnectAllowed)
    {
        this.reconnectAllowed = reconnectAllowed;
    }

    public void setMaxRetries(int maxRetries)
    {
        this.maxRetries = maxRetries;
    }

    public void setCompressionEnabled(boolean compressionEnabled)
    {
        this.compressionEnabled = compressionEnabled;
    }

    public void setRetryDelayMs(int retryDelayMs)
    {
        this.retryDelayMs = retryDelayMs;
    }

    public void setAutoZip(boolean autoZip)
    {
        this.autoZip = autoZip;
    }

    public Integer getStatusCodeAt(int index)
    {
        // statusCodes is created by run, so this may be called only after run has started and with
        // index below the files begun.
        return statusCodes.get(index);
    }

    public void setOptimizeBlockSize(boolean optimizeBlockSize)
    {
        this.optimizeBlockSize = optimizeBlockSize;
    }

    public void setCompLevel(int compLevel)
    {
        this.compLevel = compLevel;
    }

    public void setUseIncremental(boolean useIncremental)
    {
    	timeoutFactor++;
        this.useIncremental = useIncremental;
    }
    
    public void setBlockSize(int blockSize)
    {
        this.blockSize = blockSize;
    }

    @Override
    public synchronized void addObserver(Observer observer)
    {
        super.addObserver(observer);
    }

    public void setTransferMode(int transferMode)
    {
        this.transferMode = transferMode;
    }

    public void setLastStatusCode(int lastStatusCode)
    {
        this.lastStatusCode = lastStatusCode;
    }

    public void setTargetRate(int targetRate)
    {
        this.targetRate = targetRate;
    }

    public void setIncrementalMode(int incrementalMode)
    {
        this.incrementalMode = incrementalMode;
    }
    
    public boolean matchesFilePattern(String name)
    {
    	// Pattern.matches needs the whole name to match, so "\.txt" rejects "a.txt" while
    	// ".*\.txt" accepts it. A null or empty pattern accepts every name.
    	return (filePattern != null && !filePattern.equals("")) ? Pattern.matches(filePattern, name) : true;
    }

    public void setCompMethod(int compMethod)
    {
        this.compMethod = compMethod;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    @Override
    public long getBytesSoFarAllFiles()
    {
        // bytesFromCompletedFiles holds only the bytes sent for finished files, not parts that
        // were already present, and the current file adds its live count.
        return bytesFromCompletedFiles + getBytesSoFarCurrentFile();
    }

    @Override
    public long getBytesSoFarCurrentFile()
    {
        return resolveFileSize(connection.getCurrentFileBytes());
    }

    @Override
    public int getCountTransferred()
    {
        return countTransferred;
    }

    @Override
    public long getCurrentFileTransferTime()
    {
        return System.currentTimeMillis() - getCurrentFileStartTime();
    }

    @Override
    public String getCurrentFilename()
    {
        return currentFilename;
    }

    @Override
    public int getCurrentPercent()
    {
        // Adds the bytes already present to the live count. 300 sent plus 200 present of 1000
        // gives 50. With a size of 0 and nothing counted, the 0/0 NaN casts to 0.
        return (int)(((double)(getBytesSoFarCurrentFile() + getSizeTransferredAlreadyCurrentFile()) / (double)getSizeCurrentFile()) * 100D);
    }

    @Override
    public int getDirection()
    {
        return direction;
    }

    @Override
    public String getErrorMessage()
    {
        String message = "";
        // The size check is done outside the lock, and the tail read inside it returns the oldest
        // error message, or "" when there are none.
        if(errorList.size() > 0)
            synchronized(errorList)
            {
                message = errorList.getLast().getErrorMessage();
            }
        return message;
    }

    @Override
    public int getFilesSoFar()
    {
        return filesSoFar;
    }

    @Override
    public List<String> getFilesTransferredLocal()
    {
        return filesTransferredLocal;
    }

    @Override
    public List<String> getFilesTransferredRemote()
    {
        return filesTransferredRemote;
    }

    @Override
    public String getFormattedOverallTransferTime()
    {
        return StringUtils.formatClock(getOverallTransferTime());
    }

    @Override
    public String getFormattedTransferTime()
    {
        return StringUtils.formatClock(getTransferTime());
    }

    @Override
    public String getLocalFilename()
    {
        return localFilename;
    }

    @Override
    public int getOverallRate()
    {
        return overallRate;
    }

    @Override
    public double getOverallRateInKBperSecond()
    {
        return ((double)getOverallRate()) / 8D;
    }

    @Override
    public String getOverallTimeRemaining()
    {
        String rate = "" + getRateAverageInKBperSecond();
        // Remaining bytes over the average rate give the data time, and the adjusted RTT for each
        // file not yet done is added. 10,240,000 bytes left is 10000 KB, which at 1000 KB/s is 10
        // s, and 4 files at 500 ms add 2 s, so the result is 12 s. Both rate reads may take a new
        // sample.
        int dataSeconds = (int)(((double)(getSizeAllFiles() - getBytesSoFarAllFiles() - getSizeTransferredAlreadyAllFiles()) / 1024D) / (getRateAverageInKBperSecond()));

        int rttSeconds = (int)((getAdjustedRtt() / 1000.0f) * (getTotalFiles() - getFilesSoFar()));
        
        String remaining = StringUtils.formatClock((dataSeconds + rttSeconds) * 1000);
        // A zero, infinite or NaN rate, or an unknown total size, leaves only the per-file RTT
        // part. Those cases are spotted by their Double.toString text.
        if((rate.equals("Infinity") || rate.equals("0.0") || getSizeAllFiles() <= 0L) || rate.equals("NaN"))
            remaining = StringUtils.formatClock(rttSeconds * 1000);
        return remaining;
    }

    @Override
    public long getOverallTimeRemainingMillis()
    {
        // The seconds are truncated before the multiplication by 1000, so 12.7 s gives 12000.
        return (long)(((double)(getSizeAllFiles() - getBytesSoFarAllFiles() - getSizeTransferredAlreadyAllFiles()) / 1024D) / (getRateAverageInKBperSecond())) * 1000L;
    }

    @Override
    public long getOverallTransferTime()
    {
        // The time stays live until the transfer is complete and then keeps the last value, which
        // run also sets at the end. It counts from construction, not from run.
        if(!isTransferComplete())
        {
        	overallTransferTime = System.currentTimeMillis() - overallStartTime;
        }
        return overallTransferTime;
    }

    @Override
    public double getPacketLossPercent()
    {
        return connection != null ? connection.getPacketLossPercent() : 0.0D;
    }

    @Override
    public int getPercent()
    {
        // The float divisor makes a total of 0 give NaN or Infinity, which cast to 0 or
        // Integer.MAX_VALUE.
        return (int)(((double)(getBytesSoFarAllFiles() + getSizeTransferredAlreadyAllFiles())/ (float)getSizeAllFiles()) * 100D);
    }

    @Override
    public int getRate()
    {
        return connection != null ? connection.getRate() : 0;
    }

    /**
     * Samples the connection about once a second and returns the average of the last 30 samples.
     * @return rate average.
     */
    @Override
    public int getRateAverage()
    {
        long currentTime = System.currentTimeMillis();

        // A new sample is taken only if more than 1000 ms have passed since the last one, so
        // calling more often does not add samples. The index wraps, overwriting the oldest slot.
        if(currentTime - lastSampleTime > 1000)
        {
            rateSamples[sampleIndex] = connection.getCurrentRate();
            sampleIndex = (sampleIndex + 1) % rateSamples.length;
            sampleCount++;
            lastSampleTime = System.currentTimeMillis();
        }
        double sum = 0.0;
        for (int i = 0; i < rateSamples.length; i++)
            sum += rateSamples[i];

        //fewer samples than the buffer holds
        if (sampleCount < rateSamples.length)
        {
            return (int) (sum / sampleCount);
        }
        else
        {
            return (int) (sum / rateSamples.length);
        }
    }

    @Override
    public double getRateAverageInKBperSecond()
    {
        return ((double)getRateAverage()) / 8D;
    }

    @Override
    public double getRateInKBperSecond()
    {
    	return ((double)getRate() / 8D);
    }

    @Override
    public String getRemoteFilename()
    {
        return remoteFilename;
    }

    @Override
    public int getRoundTripTime()
    {
        // Every call takes a sample into a running integer mean stored in roundTripTime, which
        // overrides setRoundTripTime. The raw reading is what gets returned. Samples of 40, 60 and
        // 50 leave a mean of 50.
        int rtt = 0;
        if(connection != null){rtt = connection.getRoundTripTime();}
        rttCount ++;
        rttTotal += rtt;
        roundTripTime = rttTotal / rttCount;
        
        return rtt;
    }

    @Override
    public long getSizeAllFiles()
    {
        return sizeAllFiles;
    }

    @Override
    public long getSizeCurrentFile()
    {
        return sizeCurrentFile;
    }

    @Override
    public long getSizeTransferredAlreadyAllFiles()
    {
        return sizeTransferredAllFiles;
    }

    @Override
    public long getSizeTransferredAlreadyCurrentFile()
    {
        return sizeTransferredCurrentFile;
    }

    @Override
    public int getStatusCode()
    {
        return statusCode;
    }

    @Override
    public String getStatusMessage()
    {
        return statusMessage;
    }

    @Override
    public String getTimeRemaining()
    {
        String rate = "" + getRateAverageInKBperSecond();
        // Works like getOverallTimeRemaining for the current file only: 5120 KB left at 512 KB/s
        // formats 10 s. The "unknown" guard tests the total size, not the current file's size.
        String remaining = StringUtils.formatClock((int)(((double)(getSizeCurrentFile() - getBytesSoFarCurrentFile()  - getSizeTransferredAlreadyCurrentFile()) / 1024D) / (getRateAverageInKBperSecond())) * 1000);
        if((rate.equals("Infinity") || rate.equals("0.0") || getSizeAllFiles() <= 0L) || rate.equals("NaN"))
            remaining = "unknown";
        return remaining;
    }

    @Override
    public long getTimeRemainingMillis()
    {
        return (long)(((double)(getSizeCurrentFile() - getBytesSoFarCurrentFile() - getSizeTransferredAlreadyCurrentFile()) / 1024D) / (getRateAverageInKBperSecond())) * 1000L;
    }

    @Override
    public int getTotalFiles()
    {
        return totalFiles;
    }

    @Override
    public UDPTransferMetricsContainer getTransferMetrics()
    {
        return connection.getTransferMetrics();
    }

    @Override
    public int getTransferMode()
    {
        return transferMode;
    }

    @Override
    public long getTransferTime()
    {
        // The time is 0 before run starts, live while it runs, and frozen at the value run stores
        // at the end.
        long time = 0L;
        if (transferStartTime != 0L) {
            if (!isTransferComplete()) {
                transferTime = System.currentTimeMillis() - transferStartTime;
                time = transferTime;
            } else {
                time = transferTime;
            }
        }
        return time;
    }

    @Override
    public String getTransferWarningMessage()
    {
        return transferWarningMessage;
    }

    public void setTempNameMode(int tempNameMode)
    {
        this.tempNameMode = tempNameMode;
    }

    public void setPostUrl(String postUrl)
    {
        this.postUrl = postUrl;
    }

    public void removeStatusCode(int index)
    {
        // Indexes at or past the end are ignored.
        if(index < statusCodes.size())
            statusCodes.remove(index);
    }

    protected void runCommand(String commandString)
        throws IOException
    {
        // Splits only on whitespace, with no quoting, so no argument can contain a space.
        StringTokenizer tokenizer = new StringTokenizer(commandString);
        String[] command = new String[tokenizer.countTokens()];
        for(int i = 0; i < command.length; i++)
            command[i] = tokenizer.nextToken();
        runCommand(command);
    }

    /**
     * Starts the process and closes its three streams at once, without waiting for it or reading
     * its exit status. Failures to close are ignored, and a failure to start propagates as
     * IOException.
     */
    private void runCommand(String[] command)
        throws IOException
    {
        Process process = null;
        try
        {
            Runtime runtime = Runtime.getRuntime();
            process = runtime.exec(command);
        }
        finally
        {
            if(process != null)
            {
                try
                {
                    process.getErrorStream().close();
                }
                catch(Exception exception) { }
                try
                {
                    process.getInputStream().close();
                }
                catch(Exception exception1) { }
                try
                {
                    process.getOutputStream().close();
                }
                catch(Exception exception2) { }
            }
        }
    }

    @Override
    public boolean isCancelled()
    {
        // A plain read. The local request flag makes it true as soon as setCancelled is entered.
        return transferCancelled || cancelRequested;
    }

    @Override
    public boolean isCancelledDueToError()
    {
        return cancelledDueToError;
    }

    @Override
    public boolean isSecure()
    {
        // Mode 3 is judged by an "https" prefix on the connection's description, and every other
        // mode by the connection's SSL flag.
        return getTransferMode() == 3 ? connection.getDescriptionText().toLowerCase().startsWith("https") : connection.isSslEnabled();
    }

    @Override
    public boolean isTransferCancelled()
    {
        // Polls the connection, and once it reports a cancel request the flag stays set.
        if(connection != null && connection.hasCancelRequest())
            transferCancelled = true;
        return transferCancelled;
    }

    @Override
    public boolean isTransferComplete()
    {
        // After finishing or cancelling, the transfer still counts as incomplete while the
        // verifier is running.
        return (transferFinished || transferCancelled) && !isVerifierRunning();
    }

    @Override
    public boolean isTransferError()
    {
        return transferError;
    }

    @Override
    public boolean isTransferWarning()
    {
        return transferWarning;
    }

    public void setFilePattern(String filePattern)
    {
        this.filePattern = filePattern;
    }

    public void setLocalWorkingDirectory(String localWorkingDirectory)
    {
        this.localWorkingDirectory = localWorkingDirectory;
    }

    public void setRemoteDirectory(String remoteDirectory)
    {
        this.remoteDirectory = remoteDirectory;
    }

    public void setFileExcludeList(String fileExcludeList)
    {
        this.fileExcludeList = fileExcludeList;
    }

    @Override
    public void notifyObservers()
    {
        super.notifyObservers();
    }

    @Override
    public void notifyObservers(Object obj)
    {
        super.notifyObservers(obj);
    }

    /**
     * Moves each file of localFileList to or from the name at the same place in transferList,
     * one at a time with transferFile. Each file gets a status code: 1 transferred (or found to
     * match its copy already), 2 cancelled, 3 failed. A file that fails on a lost connection is
     * tried again after a reconnect, up to maxRetries times, when reconnecting is allowed.
     * The files are verified against their copies afterwards when the session asks for it, and
     * the sources are deleted at the end when deleteAfterTransfer is on.
     */
    @Override
    public void run()
    {
        // The lists are made fresh here, so their getters return null before run starts.
        statusCodes = new Vector<Integer>();
        filesTransferredLocal = new Vector<String>();
        filesTransferredRemote = new Vector<String>();
        LinkedList<File> localDone = new LinkedList<File>();
        LinkedList<String> remoteDone = new LinkedList<String>();
        String remoteBase = "";
        totalFiles = localFileList.size();
        transferStarted = true;
        transferStartTime = System.currentTimeMillis();
        try
        {
            // The base with a trailing '/' turns relative names into full paths for the verifier.
            // If this fails the error is recorded but the loop still runs, with an empty base and
            // no verifier.
            remoteBase = connection.getCurrentDirectory();
            remoteBase = remoteBase.endsWith("/") ? remoteBase : remoteBase + "/";
            if(connection.isVerifyIntegrity())
            {
                // The verifier works through its own client from connection.createClient and runs
                // alongside the transfers.
                verifier = new FileVerifier();
                verifierUsed = true;
                new Thread(verifier).start();
            }
        }
        catch(IOException exception)
        {
            transferError = true;
            addError(new ErrorCodes(10, ExceptionMessages.messageOrClassName(exception)));
        }
        // A cancel stops the loop before the next file, and later files get no status entry.
        for(int i = 0; i < totalFiles && !isTransferCancelled() && !isCancelled(); i++)
        {
            File file = localFileList.get(i);
            // transferList is read by the same index, so it must be at least as long as
            // localFileList.
            String remote = (String)transferList.get(i);
            // setCancelled uses this index to mark the current file 2. Each entry starts at 0
            // while its file is in progress.
            currentStatusIndex = i;
            statusCodes.add(Integer.valueOf(0));
            currentFilename = file.getName();
            localFilename = file.getAbsolutePath();
            remoteFilename = remote;
            notifyListeners();
            // Each attempt restarts the file's clock, so rates and times cover only the last
            // attempt.
            for(attempts = 0; ; attempts++)
            {
                currentFileStartTime = System.currentTimeMillis();
                try
                {
                    transferFile(file, remote);
                    if(verifier != null)
                        addToVerifyQueue(file, remote.startsWith("/") ? remote : remoteBase + remote);
                }
                catch(Exception exception)
                {
                    boolean cancelled = isTransferCancelled() || isCancelled();
                    // A retry needs all of these: no cancel, reconnecting allowed, attempts below
                    // maxRetries, and a successful reconnect in handleTransferError. With
                    // maxRetries 10, transferFile can be called up to 11 times for one file.
                    if(!cancelled && isReconnectAllowed() && attempts < maxRetries && handleTransferError(exception, true))
                        continue;
                    // A cancel gives 2 and any other failure gives 3. Only the latter is recorded
                    // as an error.
                    statusCodes.set(i, Integer.valueOf(cancelled ? 2 : 3));
                    if(!cancelled)
                    {
                        transferError = true;
                        addError(new ErrorCodes(10, ExceptionMessages.messageOrClassName(exception)));
                    }
                    break;
                }
                // Bytes already present are excluded. A file resumed at 400 of 1000 sends 600, and
                // 600 * 8 over 100 ms is 48 Kbps. The max avoids dividing by zero.
                long sent = sizeCurrentFile - sizeTransferredCurrentFile;
                lastRateKbps = (int)(sent * 8L / Math.max(1L, System.currentTimeMillis() - currentFileStartTime));
                lastNonZeroSize = 0L;
                bytesFromCompletedFiles += sent;
                sizeTransferredAllFiles += sizeTransferredCurrentFile;
                countTransferred++;
                statusCodes.set(i, Integer.valueOf(1));
                filesTransferredLocal.add(file.getAbsolutePath());
                filesTransferredRemote.add(remote);
                localDone.add(file);
                remoteDone.add(remote);
                logTransferSummary(file);
                break;
            }
            // Failed and cancelled files count too, since this tracks files attempted.
            setFilesSoFar(i + 1);
            notifyListeners();
        }
        if(verifier != null)
        {
            // The verifier drains what is queued and then stops. Setting state 2 lets
            // isVerifierRunning report it, which holds off isTransferComplete until it ends.
            verifier.markInputClosed();
            state = 2;
        }
        // Only files that succeeded are in the two lists, and nothing is deleted after a cancel.
        // Direction 0 deletes the local sources, and any other direction deletes the remote ones.
        if(isDeleteAfterTransfer() && !isCancelled())
            if(direction == 0)
                deleteFiles(localDone);
            else
                removeRemoteFiles(remoteDone);
        sendTransferReport();
        transferTime = System.currentTimeMillis() - transferStartTime;
        overallTransferTime = System.currentTimeMillis() - overallStartTime;
        // Bits per millisecond equal Kbps. 50,000,000 bytes over 40,000 ms gives 10000.
        overallRate = (int)(bytesFromCompletedFiles * 8L / Math.max(1L, transferTime));
        // A cancel outweighs an error in both the code and the message.
        statusCode = isCancelled() ? 2 : transferError ? 3 : 1;
        statusMessage = isCancelled() ? "Cancelled" : transferError ? getErrorMessage() : "Done";
        // The finished flag is set last, so an observer that sees the transfer complete also sees
        // the final times, rates and status.
        transferFinished = true;
        notifyListeners();
    }

    @Override
    public void setCancelled()
    {
        // The local flag is set before the connection call so isCancelled turns true at once. The
        // connection's reply decides transferCancelled, and the current file's entry is marked 2
        // only once run has made the list.
        cancelRequested = true;
        transferCancelled = connection.cancelAndReport();
        if(isVerifierRunning())
            verifier.cancel();
        if(statusCodes != null && statusCodes.size() > 0)
            statusCodes.set(getCurrentStatusIndex(), Integer.valueOf(2));
    }

    @Override
    public void update(Observable observable, Object obj)
    {
    }

    public boolean isUseIncremental()
    {
        return useIncremental;
    }

    /**
     * Observable.notifyObservers does nothing unless setChanged was called first.
     */
    public void notifyListeners()
    {
        setChanged();
        notifyObservers();
    }

    public int getMaxRetries()
    {
        return maxRetries;
    }

    public int getCompLevel()
    {
        return compLevel;
    }

    public int getRetryDelayMs()
    {
        return retryDelayMs;
    }

    public long getSentBytes()
    {
        return sentBytes;
    }

    public String getFilePattern()
    {
        return filePattern;
    }

    public TransferParams getSettings()
    {
        return settings;
    }

    public boolean isChecksumEnabled()
    {
        return checksumEnabled;
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    public boolean isCompressionEnabled()
    {
        return compressionEnabled;
    }

    public FileCatalystClientCallbackHandler getCallbackHandler()
    {
        return callbackHandler;
    }

    public boolean isResumable()
    {
        return resumable;
    }

    /**
     * Return the time a file has been transferred.
     * @return time is formatted readable.
     */
    public String getFormattedCurrentFileTime(){
        // Formats zero until run has started the first file.
        if(getCurrentFileStartTime() != 0)
        {
            return StringUtils.formatClock(System.currentTimeMillis() - getCurrentFileStartTime());
        }
        else
            return StringUtils.formatClock(0L);
    }

    public boolean isOptimizeBlockSize()
    {
        return optimizeBlockSize;
    }

    public boolean isProgressiveTransfers()
    {
        return progressiveTransfers;
    }

    /**
     * The result is computed on the first call and then cached. The download probe runs only when
     * the upload check passed. permitIncremental starts true and can only be set false here, so
     * one failure lasts for the object's life.
     */
    protected boolean checkIncrementalPossible()
    {
        if(permissionsKnown)
            return permitIncremental;
        if(logger != null)
            logger.logMessage(Level.INFO, "Checking if incremental transfer possible...");
        permissionsKnown = true;
        if(connection.checkUploadPermission())
        {
            if(logger != null)
                logger.info("Upload/modify permissions - OK");
        } else
        {
            if(logger != null)
                logger.info("Upload/modify permissions - NOT OK");
            permitIncremental = false;
        }
        if(permitIncremental)
            if(connection.probeRetrievePermission())
            {
                if(logger != null)
                    logger.info("Download permissions - OK");
            } else
            {
                if(logger != null)
                    logger.info("Download permissions - NOT OK");
                permitIncremental = false;
            }
        if(logger != null)
            if(permitIncremental)
                logger.logMessage(Level.INFO, "Permissions OK, incremental transfer possible.");
            else
                logger.logMessage(Level.INFO, "Permissions NOT OK, incremental transfer not possible.");
        return permitIncremental;
    }

    // ---- transfer options: auto-zip, temporary names ----

    /** The files that reached their destination inside an auto-zip archive. */
    final Set<File> zipped = new HashSet<File>();

    /** Where archives, signatures and deltas are made: the local working directory. */
    File workDirectory()
    {
        return new File(localWorkingDirectory.equals("") ? "." : localWorkingDirectory);
    }

    /** The name a file travels under when it goes with a temporary name: ".fctmp." before its own, which file filters pass over. */
    static String temporaryName(String name)
    {
        // Only '/' counts as a separator. "out/sub/a.txt" becomes "out/sub/.fctmp.a.txt", and
        // "a.txt" becomes ".fctmp.a.txt".
        int folder = name.lastIndexOf('/') + 1;
        return name.substring(0, folder) + ".fctmp." + name.substring(folder);
    }

    public String getPostUrl()
    {
        return postUrl;
    }

    public String getFileExcludeList()
    {
        return fileExcludeList;
    }

    public String getRemoteDirectory()
    {
        return remoteDirectory;
    }

    public boolean isDowngradeModeOnReConnect()
    {
        return downgradeModeOnReConnect;
    }

    public long getZipFileSizeLimit()
    {
        return zipFileSizeLimit;
    }

    public String getUniqueId()
    {
        // Looks for an id in memory first, then in the saved file, and only then generates and
        // saves a new one, so the same id is kept across runs while the file exists.
        if(uniqueId == null || uniqueId.equals(""))
        {
            uniqueId = loadUniqueId();
            if(uniqueId == null || uniqueId.equals(""))
            {
                uniqueId = generateUniqueId();
                saveUniqueId(uniqueId);
            }
        }
        return uniqueId;
    }

    /**
     * Returns true only after a successful reconnectNow, so false means either no reconnect was
     * needed or every try failed.
     */
    public boolean reconnectIfDropped()
        throws IOException, FCException
    {
        boolean succeeded = false;
        boolean stale = false;
        try
        {
            stale = connection.isConnectionStale();
        }
        catch(IOException ioexception)
        {
            // If the staleness check itself throws, its message decides, matched case-sensitively
            // on "reset" or "recv failed".
            stale = ExceptionMessages.messageOrClassName(ioexception).indexOf("reset") != -1 || ExceptionMessages.messageOrClassName(ioexception).indexOf("recv failed") != -1;
        }
        if(stale)
        {
            int i = 0;
            // Up to maxRetries tries, sleeping retryDelayMs after each IOException, including the
            // last. Other exceptions propagate to the caller.
            for(; i < maxRetries; i++)
                try
                {
                    if(logger != null)
                        logger.logMessage(Level.INFO, "Server disconnected, reconnecting (attempt " + (i + 1) + " of " + maxRetries + ")...");
                    connection.reconnectNow();
                    if(logger != null)
                        logger.logMessage(Level.INFO, "reconnected.");
                    succeeded = true;
                    break;
                }
                catch(IOException ioexception1)
                {
                    try
                    {
                        Thread.sleep(retryDelayMs);
                    }
                    catch(InterruptedException interruptedexception) { }
                }

        }
        return succeeded;
    }

    public int getIncrementalMode()
    {
        return incrementalMode;
    }

    public String getLocalWorkingDirectory()
    {
        return localWorkingDirectory;
    }

    public boolean isAutoZip()
    {
        return autoZip;
    }

    public int getLastStatusCode()
    {
        return lastStatusCode;
    }

    public boolean isPartialTransfer()
    {
        return partialTransfer;
    }

    public long getCurrentFileStartTime() {
        // The value is 0 until run starts the first file.
        if(currentFileStartTime != 0 ){
            return currentFileStartTime;
        } else {
            return 0;
        }
    }

    /**
     * Falls back from UDP to TCP, or from multi-stream to single-stream TCP.
     */
    protected void downgradeMode()
    {
        // Mode 4 becomes 1 and the stream count is left as it was, which the log message reflects.
        // A later call in mode 1 with several streams cuts them to one. Any other mode is left
        // unchanged.
        if(transferMode == 4)
        {
            transferMode = 1;
            if(logger != null)
                if(connection.getStreamCount() > 1)
                    logger.logMessage(Level.INFO, "Downgraded mode to multi-stream TCP");
                else
                    logger.logMessage(Level.INFO, "Downgraded mode to single-stream TCP");
        } else
        if(transferMode == 1 && connection != null && connection.getStreamCount() > 1)
        {
            if(logger != null)
                logger.logMessage(Level.INFO, "Downgraded mode to single-stream TCP");
            connection.setStreamCount(1);
        }
    }

    /**
     * Reports the transferred files to the post URL, or runs it as a command
     * with its placeholders filled in when it is not an http(s) URL.
     */
    boolean sendTransferReport()
    {
        // Sends nothing without a URL, a transfer list and at least one successful file. The
        // status string covers every file begun, with no separators, such as "1131" for four
        // files, while the three '|'-joined lists hold only the files that succeeded. Each size is
        // the local file's length at report time.
        if(!postUrl.equals("") && transferList.size() > 0 && getCountTransferred() > 0)
        {
            List<String> remoteFiles = getFilesTransferredRemote();
            List<String> localFiles = getFilesTransferredLocal();
            String sizes = "";
            ListIterator<Integer> statusIterator = getStatusCodes().listIterator();
            String statuses = "";
            while(statusIterator.hasNext())
                statuses = statuses + statusIterator.next().toString();
            ListIterator<String> remoteIterator = remoteFiles.listIterator();
            ListIterator<String> localIterator = localFiles.listIterator();
            String remoteList = "";
            String localList = "";
            while(remoteIterator.hasNext())
            {
                String remoteName = remoteIterator.next();
                try
                {
                    remoteList = remoteList + URLEncoder.encode(remoteName, "UTF-8");
                }
                catch(UnsupportedEncodingException e)
                {
                    remoteList = remoteList + URLEncoder.encode(remoteName);
                }
                String localName = localIterator.next();
                try
                {
                    localList = localList + URLEncoder.encode(localName, "UTF-8");
                }
                catch(UnsupportedEncodingException e)
                {
                    localList = localList + URLEncoder.encode(localName);
                }
                sizes = sizes + new File(localName).length();
                if(remoteIterator.hasNext())
                {
                    remoteList = remoteList + "|";
                    localList = localList + "|";
                    sizes = sizes + "|";
                }
            }
            // Any value without an http or https prefix is run as a command. The lists are decoded
            // back and substituted into each whitespace token, so "<statuscodes>" becomes "1131".
            if(!postUrl.toLowerCase().startsWith("http://") && !postUrl.toLowerCase().startsWith("https://"))
            {
                try
                {
                    String decodedLocal = URLDecoder.decode(localList);
                    String decodedRemote = URLDecoder.decode(remoteList);
                    StringTokenizer tokenizer = new StringTokenizer(postUrl);
                    String[] command = new String[tokenizer.countTokens()];
                    for(int i = 0; i < command.length; i++)
                    {
                        String token = tokenizer.nextToken();
                        token = StringUtils.replaceAll(token, "<localfiles>", decodedLocal);
                        token = StringUtils.replaceAll(token, "<remotefiles>", decodedRemote);
                        token = StringUtils.replaceAll(token, "<sizes>", sizes);
                        token = StringUtils.replaceAll(token, "<statuscodes>", statuses);
                        command[i] = token;
                    }
                    runCommand(command);
                    return true;
                }
                catch(Exception exception)
                {
                    transferError = true;
                    addError(new ErrorCodes(10, exception.toString() + " " + postUrl));
                    return false;
                }
            }
            else
            {
                // The HTTP form posts f, lf, s and status with UTF-8 URL-encoded names, followed
                // by CRLF. The response is read to the end and discarded. Any exception sets
                // transferError with code 10 and returns false.
                String files = "f=" + remoteList;
                String local = "lf=" + localList;
                String sizeParam = "s=" + sizes;
                String statusParam = "status=" + statuses;
                String body = files + "&" + local + "&" + sizeParam + "&" + statusParam;
                try
                {
                    URLConnection urlConnection = new URL(postUrl).openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                    out.writeBytes(body);
                    out.writeBytes("\r\n");
                    out.flush();
                    out.close();
                    InputStream inputStream = urlConnection.getInputStream();
                    BufferedInputStream in = new BufferedInputStream(inputStream);
                    StringBuffer response = new StringBuffer();
                    while(true)
                    {
                        int read = in.read();
                        if(read == -1)
                            break;
                        response.append((char)read);
                    }
                    new String(response).trim();
                    in.close();
                    return true;
                }
                catch(Exception exception)
                {
                    transferError = true;
                    addError(new ErrorCodes(10, exception.toString() + " " + postUrl));
                    return false;
                }
            }
        }
        return false;
    }

    public boolean isReconnectAllowed()
    {
        return reconnectAllowed;
    }

    public boolean isVerifierRunning()
    {
        // State 2 is set by run only after the last file is queued, so this is false while the
        // verifier works during the loop.
        return verifierUsed && state == 2 && verifier != null && verifier.isRunning();
    }

    public int getTempNameMode()
    {
        return tempNameMode;
    }

    public ErrorCodes getLatestError()
    {
        ErrorCodes codes = null;
        if(errorList.size() > 0)
            synchronized(errorList)
            {
                // The head holds the newest error, because addError inserts at the front.
                codes = errorList.getFirst();
            }
        return codes;
    }

    public boolean isTransferWithTempName()
    {
        return transferWithTempName;
    }

    public int getState()
    {
        return state;
    }

    public List<Integer> getStatusCodes()
    {
        return statusCodes;
    }

    public long getAdjustedRtt()
    {
        // The RTT mean is scaled by timeoutFactor, and the slowest checksum rate per KiB is added
        // when a verifier is used. A factor of 2, an RTT of 50 and a checksumTime of 3 give 103.
        long adjusted = timeoutFactor * roundTripTime;
        return verifierUsed ? adjusted + checksumTime : adjusted;
    }

    public boolean isDeltaEnabled()
    {
        return deltaEnabled;
    }

    public String generateUniqueId()
    {
        // Builds "<millis>_<counter>". The static counter starts at a random value below 0x186a0
        // and grows with each call, so two ids made in the same millisecond still differ.
        return System.currentTimeMillis() + "_" + uniqueIdCounter++;
    }

    public boolean isAutoResume()
    {
        return autoResume;
    }

    public FileLogger getLogger()
    {
        return logger;
    }

    public int getCompMethod()
    {
        return compMethod;
    }

    public ErrorCodes[] getErrors()
    {
        // Copies the list under its lock into an array, newest first.
        synchronized(errorList)
        {
            ErrorCodes[] errors = new ErrorCodes[errorList.size()];
            Iterator<ErrorCodes> iterator = errorList.listIterator();
            int i = 0;
            while(iterator.hasNext())
            {
                errors[i] = iterator.next();
                i++;
            }
            return errors;
        }
    }

    public int getCurrentStatusIndex()
    {
        return currentStatusIndex;
    }

    public boolean isDeleteAfterTransfer()
    {
        return deleteAfterTransfer;
    }
    
    /**
     * Compares queued local and remote pairs on its own thread and its own client, so verifying
     * overlaps the next transfers. Mismatches and failures go to the outer error list.
     */
    class FileVerifier implements Runnable, CancelHandler
    {
        long elapsed;
        boolean inputClosed;
        int lastIndex;
        boolean acceptingWork;
        boolean paused;
        Object lock;
        FCClient client;
        boolean active;
        boolean cancelled;
        String status;
        int verifiedCount;
        String currentName;
        public FileVerifier()
            throws FCException, IOException
        {
            inputClosed = false;
            lastIndex = -1;
            acceptingWork = true;
            paused = false;
            lock = new Object();
            client = null;
            active = false;
            cancelled = false;
            status = "";
            verifiedCount = 0;
            currentName = "";
            // Opening the client here means a failure reaches run's catch before any thread
            // starts.
            client = connection.createClient();
        }

        @Override
        public boolean isCancelled()
        {
            return cancelled;
        }

        @Override
        public boolean isCancelledDueToError()
        {
            return false;
        }

        @Override
        public void run()
        {
            Thread.currentThread().setName("MultiTransferHandler.FileVerifier");
            active = true;
            do
            {
                // The loop ends when input is closed and the queue is empty, or on cancel. The
                // close check comes before the drain, so entries queued before markInputClosed are
                // still verified on one last pass.
                if(inputClosed && verifyQueue.size() <= 0 || cancelled)
                    break;
                while(verifyQueue.size() > 0 && !cancelled)
                {
                    try
                    {
                        client.checkTimeout();
                        // Entries are taken from the front in the order run queued them, with
                        // paths[0] local and paths[1] remote.
                        String paths[] = verifyQueue.remove(0).split(";");
                        verifiedCount++;
                        logger.logMessage(Level.INFO, "Verifying: " + paths[0] + " <--> " + paths[1]);
                        final File localFile = new File(paths[0]);
                        status = "Verifying";
                        currentName = localFile.getName();
                        // This verifier is passed as the cancel handler so cancel() can stop a
                        // comparison in progress. A false result after a cancel is logged, not
                        // counted as a mismatch.
                        if(client.filesMatch(localFile, paths[1], blockSize, this))
                        {
                            logger.logMessage(Level.INFO, "Files match: " + paths[0] + " <--> " + paths[1]);
                        } else
                        if(isCancelled())
                        {
                            logger.logMessage(Level.INFO, "MD5 cancelled: " + paths[0] + " <--> " + paths[1]);
                        } else
                        {
                            logger.logMessage(Level.INFO, "Error: Files do not match: " + paths[0] + " <--> " + paths[1]);
                            addError(new ErrorCodes(32, "Error: Files do not match: " + paths[0] + " <--> " + paths[1]));
                        }
                    } catch(Exception exception)
                    {
                        // A failure on one pair is recorded and the loop goes on with the next.
                        addError(new ErrorCodes(10, ExceptionMessages.messageOrClassName(exception)));
                    }
                }

                // Polls every 500 ms while run may still queue work. Once input is closed the loop
                // returns straight to its exit check.
                if(!inputClosed)
                    try
                    {
                        Thread.sleep(500L);
                    }
                    catch(InterruptedException ex)
                    {
                        Logger.getLogger(AbstractTransfer.class.getName()).log(Level.SEVERE, null, ex);
                    }
            } while(true);
            try
            {
                client.disconnect();
            }
            catch(Exception ex)
            {
                addError(new ErrorCodes(10, ExceptionMessages.messageOrClassName(ex)));
            }
            // Clearing the flag lets isVerifierRunning, and so isTransferComplete, report the end.
            active = false;
        }

        public int getVerifiedCount()
        {
            return verifiedCount;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public void markInputClosed()
        {
            inputClosed = true;
        }

        public String getCurrentName()
        {
            return currentName;
        }

        public boolean isRunning()
        {
            return active;
        }

        public String getStatus()
        {
            return status;
        }


    }

    /**
     * Seeded from the clock, it is used only once, to pick the counter's start.
     */
    private static Random random = new Random(System.currentTimeMillis());
    private static int uniqueIdCounter = random.nextInt(0x186a0);
    int incrementalMode;
    boolean optimizeBlockSize;
    int direction;
    int compLevel;
    FileLogger logger;
    private boolean checksumEnabled;
    /**
     * Remote names matching localFileList by index.
     */
    List transferList = null;
    List pendingFiles = null;
    FtpSession connection = null;

    protected String statusMessage = "";
    private int filesSoFar = 0;
    int lastRateKbps = 0;
    int totalFiles = 0;
    int overallRate = 0;
    boolean transferStarted = false;
    boolean reconnectAllowed = true;
    long transferStartTime = 0L;
    /**
     * Set at construction, so overall time includes any wait before run starts.
     */
    long overallStartTime = System.currentTimeMillis();
    long transferTime = 0L;
    long overallTransferTime = 0L;
    long currentFileStartTime = 0L;
    long bytesFromCompletedFiles = 0L;
    long sentBytes = 0L;
    long sizeAllFiles = 0L;
    int pendingErrors = 0;
    int attempts = 0;
    boolean transferFinished = false;
    boolean transferCancelled = false;
    boolean transferError = false;
    boolean cancelledDueToError = false;
    int statusCode = 0;
    List<Integer> statusCodes = null;
    boolean transferWarning = false;
    String transferWarningMessage = "";
    String currentFilename = "";
    /**
     * Newest first, and every reader and writer locks on this list.
     */
    private LinkedList<ErrorCodes> errorList = new LinkedList<>();
    boolean verifierUsed = false;
    int targetRate = 0;
    boolean resumeAvailable = false;
    boolean fileSyncActive = false;
    boolean autoZip = false;
    private long zipFileSizeLimit = Long.MAX_VALUE;
    List<File> localFileList = null;
    boolean cancelRequested = false;
    boolean useIncremental = false;
    private boolean autoResume = true;
    /**
     * Mode 4 is the one downgradeMode falls back from.
     */
    private int transferMode = 4;
    protected int countTransferred = 0;
    /**
     * Used both per file in run and per reconnect in handleTransferError and reconnectIfDropped.
     */
    int maxRetries = 10;
    int retryDelayMs = 3000;
    private boolean progressiveTransfers = false;
    private boolean transferWithTempName = false;
    int tempNameMode = 0;
    boolean permissionsChecked = false;
    boolean deleteAfterTransfer = false;
    List<String> filesTransferredRemote = null;
    List<String> filesTransferredLocal = null;
    boolean compressionEnabled = false;
    int compMethod = 0;
    int lastStatusCode = 0;
    String fileExcludeList = "";
    int currentStatusIndex = 0;
    private String uniqueId = "";
    long sizeCurrentFile = 0L;
    long sizeTransferredCurrentFile = 0L;
    long sizeTransferredAllFiles = 0L;
    long checksumTime = 0L;
    long roundTripTime = 0L;
    int timeoutFactor = 2; // raised by setTransferWithTempName and setUseIncremental
    String localWorkingDirectory = "";
    private boolean deltaEnabled = false;
    private String remoteDirectory = "";
    FileCatalystClientCallbackHandler callbackHandler = null;
    int sessionIndex = -1; 
    int lastErrorCode = -1;
    /**
     * A ring buffer for getRateAverage, with sampleIndex as the next slot to overwrite and
     * sampleCount as the total samples taken.
     */
    double rateSamples[] = new double[30];
    int sampleIndex = 0;
    int sampleCount = 0;
    long lastSampleTime = System.currentTimeMillis();
    String postUrl = "";
    String filePattern = "";
    protected TransferParams settings = null;
    boolean resumable = false;
    Vector pendingList = null;
    HashMap<String,Long> fileTimestamps = new HashMap<>();
    /**
     * run sets 2 once all files are queued for the verifier.
     */
    int state = 0;
    FileVerifier verifier = null;
    /**
     * Filled by the run thread and drained by the verifier thread, relying on Vector's
     * synchronized methods.
     */
    final Vector<String> verifyQueue = new Vector<> ();
    private int blockSize = 0;
    boolean hasErrors = false;
    private boolean downgradeModeOnReConnect = false;
    String remoteFilename = "";
    String localFilename = "";
    /**
     * True only when the system property is exactly "true".
     */
    boolean diskBacked = (System.getProperty("unlimited.fc.direct.disk_backed") != null && System.getProperty("unlimited.fc.direct.disk_backed").equals("true"));
    boolean reconnected = false; // set after a successful reconnect
    long reconnectStartTime = System.currentTimeMillis();
    long rttCount = 0; // number of RTT samples
    long rttTotal = 0; // running total of RTT samples
    private boolean partialTransfer = false;
    boolean permissionsKnown = false;
    boolean permitIncremental = true;
    /**
     * Used only on Dalvik, by resolveFileSize.
     */
    private long lastNonZeroSize = 0L;
    /**
     * Passed to the constructor along with the next four, and fixed for the object's life.
     */
    final int packetSize;
    final int senderThreads;
    final boolean verifyBefore;
    final boolean maintainLastModified;
    final boolean maintainPermissions;
}
