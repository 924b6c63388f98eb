/*
 * Runs the signature, delta and rebuild steps for updating a file from its differences.
 * createSignatures writes a signature file for the copy to be updated, createDeltas reads those
 * signatures and writes how a newer file differs from them, and applyDelta or rebuildFile combine
 * the older copy with the deltas. Block size is either passed in or taken from a static field that
 * setBlockSize, readSignatures and the three-argument createSignatures set. rebuildFile and
 * createDeltasCancellable work on a worker thread while the caller waits or polls a CancelHandler.
 * Several steps delete the input files they consume.
 */
package unlimited.util;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.A.A.C;

import unlimited.fc.client.api.CancelHandler;

public class Rsync
{
  public static final String SIGNATURE_SUFFIX = ".fcsigs";
  public static final String DELTA_SUFFIX     = ".fcdeltas";
  /**
   * The block size for calls that take none, such as applyDelta(File, File), the two-argument
   * createSignatures, the file-only createDeltas forms and readSignatureList. It starts at 0 and
   * is static, so every call and thread shares one value.
   */
  private static int blockSize = 0;

  /**
   * Reads two big-endian ints: a header that must equal the fixed value, then the block size. A
   * file shorter than eight bytes makes readInt throw EOFException.
   */
  public static int readBlockSize(File sigFile) throws IOException
  {
    DataInputStream in = new DataInputStream(new FileInputStream(sigFile));
    int signature = in.readInt();
    if (signature != 0x72730136)
      {
        throw(new IOException("Bad signature header: 0x" + Integer.toHexString(signature)));
      }
    int retval = in.readInt();
    in.close();
    return (retval);
  }

  /**
   * Rebuilds on the calling thread. Output goes to the delta path plus ".new", then the delta and
   * the source are deleted and the ".new" file is renamed to the source name, so the returned path
   * holds the new content. Compressed deltas are read through an Inflater, which matches the
   * Deflater-based createDeltas variants and not the GZIP one.
   */
  public static String applyDelta(File sourceFile, File deltaFile, int bsize, boolean compressed, int maxMem) throws IOException
  {
    Security.addProvider(new C());
    //apply deltas to the source file, writing the result to a new file
    File tofile = new File(deltaFile.getAbsolutePath() + ".new");
    org.A.A.D rsync = new org.A.A.D();
    rsync.A(bsize);
    if (compressed)
      {
        InputStream input = new InflaterInputStream(new FileInputStream(deltaFile), new Inflater(), 1024);
        rsync.A(sourceFile, input, tofile);
        input.close();
      }
    else
      {
        InputStream input = new FileInputStream(deltaFile);
        rsync.A(sourceFile, input, tofile);
        input.close();
      }
    //clean up
    deltaFile.delete();
    sourceFile.delete();
    tofile.renameTo(sourceFile);
    return sourceFile.getAbsolutePath();
  }

  /**
   * Rebuilds on a worker thread. With versioned set, the source is kept and output goes to the
   * first name not already taken, made from the two parts splitExtension returns with "_0", "_1"
   * and so on between them. Otherwise the output replaces the source, as in applyDelta.
   */
  public static String rebuildFile(File sourceFile, File deltaFile, final int bsize, final boolean compressed,
                                   boolean versioned, final CancelHandler ch)
                                                                        throws IOException
  {
    Security.addProvider(new C());

    File tofile = null;
    final File fsource = sourceFile;
    if (versioned)
      {
        int idx = 0;
        //just output to a new file
        String[] split = StringUtils.splitExtension(sourceFile.getName());
        String parent = sourceFile.getParent();
        while (new File(parent, split[0] + "_" + idx + split[1]).exists())
        {
          idx++;
        }
        tofile = new File(parent, split[0] + "_" + idx + split[1]);
      }
    else
      {
        tofile = new File(deltaFile.getAbsolutePath() + ".new");
      }
    final File to = tofile;
    final org.A.A.D rsync = new org.A.A.D();
    // A one-slot array lets the anonymous thread pass an IOException back, because locals it
    // captures must be effectively final. The caller rethrows it after waiting.
    final IOException[] failure = new IOException[1];

    Thread thread = new Thread("Rsync.rebuildFile()")
    {
      @Override
      public void run()
      {
        InputStream fis = null;
        try
          {
            rsync.A(bsize);
            // Compressed deltas are read as GZIP here, which matches the five-argument
            // createDeltas when compressed is true.
            if (compressed)
              {
                fis = new GZIPInputStream(new FileInputStream(deltaFile));
              }
            else
              {
                fis = new FileInputStream(deltaFile);
              }
            rsync.A(fsource, fis, to);
            // Cancellation is checked only after the rebuild call returns. A cancelled run deletes
            // its output and leaves a non-versioned source unreplaced.
            boolean cancelled = false;
            if (ch != null)
            {
              cancelled = ch.isCancelled();
            }
            if (!versioned && (!cancelled))
              {
                //the rebuilt file replaces the original source file
                fsource.delete();
                to.renameTo(fsource);
              }
            if (cancelled)
              {
                to.delete();
              }
          }
        catch (FileNotFoundException ex)
          {
            failure[0] = ex;
            ex.printStackTrace();
            Logger.getLogger(Rsync.class.getName()).log(Level.SEVERE, null, ex);
          }
        catch (IOException ex)
          {
            failure[0] = ex;
            ex.printStackTrace();
            Logger.getLogger(Rsync.class.getName()).log(Level.SEVERE, null, ex);
          }
        finally
          {
            if (fis != null)
            {
              try
              {
                fis.close();
              }
              catch (IOException ex)
              {
              }
            }
          }

        // Runs after success or cancel, so the delta file is consumed; a failed rebuild keeps it.
        if (failure[0] == null)
          {
            deltaFile.delete();
          }
      }
    };
    thread.start();
    // With a CancelHandler the caller checks it at least every 100 ms. Without one it waits until
    // the worker ends.
    if (ch != null)
      {
        while (thread.isAlive() && !ch.isCancelled())
          {
            try
              {
                thread.join(100);
              }
            catch (InterruptedException ex)
              {
              }
          }
        // After the extra 100 ms wait the method goes on even if the worker is still alive, so the
        // worker's cleanup and any failure it records may come after the return.
        if (ch.isCancelled())
          {
            // abort the running rsync operation
            rsync.A();

            //give the worker a moment to finish
            try
              {
                thread.join(100);
              }
            catch (InterruptedException ex)
              {
                Logger.getLogger(Rsync.class.getName()).log(Level.SEVERE, null, ex);
              }
          }
      }
    else
      {
        try
          {
            thread.join();
          }
        catch (InterruptedException ex)
          {
            Logger.getLogger(Rsync.class.getName()).log(Level.SEVERE, null, ex);
          }
      }
    if (failure[0] != null)
      {
        throw failure[0];
      }

    String retval;
    // Versioned runs report the new numbered file. Other runs report the source path, which holds
    // the rebuilt content once the rename is done.
    if (versioned)
      {
        retval = tofile.getAbsolutePath();
      }
    else
      {
        retval = sourceFile.getAbsolutePath();
      }

    return retval;
  }

  /**
   * Goes through rebuildFile, not the five-argument applyDelta, so compressed here means GZIP. It
   * uses the static block size and waits without cancel support.
   */
  public static String applyDelta(File sourceFile, File deltaFile, boolean compressed) throws IOException
  {
    return (rebuildFile(sourceFile, deltaFile, blockSize, compressed, false, null));
  }

  /**
   * The parts are joined with "_", not a path separator: ("/data", "a.txt") gives
   * "/data_a.txt.fcsigs".
   */
  public static String signatureFileName(String path, String filename)
  {
    return (path + "_" + filename + SIGNATURE_SUFFIX);
  }

  /**
   * Sets the static block size as a side effect, and later calls made without a size use it too.
   */
  public static List readSignatures(File signatureFile, int blockSize) throws IOException
  {
    Rsync.setBlockSize(blockSize);
    return (Rsync.readSignatureList(signatureFile));
  }

  /**
   * Returns null without touching the file when doReadSigs is false.
   */
  public static List readSignaturesOrNull(File path, int blockSize, boolean doReadSigs) throws IOException
  {
    return ((doReadSigs) ? Rsync.readSignatures(path, blockSize) : null);
  }

  public static List readSignatures(File signatureFile, boolean gzip) throws IOException
  {
    return (Rsync.readSignatureList(signatureFile));
  }

  public static void setBlockSize(int bsize)
  {
    blockSize = bsize;
  }

  /**
   * Uses the static block size, so set it first through setBlockSize or the three-argument form.
   * signatureFile is overwritten, and neither file is deleted.
   */
  public static void createSignatures(File sourceFile, File signatureFile) throws NoSuchAlgorithmException, IOException
  {
    Security.addProvider(new C());

    org.A.A.D rsync = new org.A.A.D();
    rsync.A(blockSize);

    FileOutputStream signatureOut = new FileOutputStream(signatureFile);
    FileInputStream inputStream = new FileInputStream(sourceFile);
    rsync.A(inputStream, signatureOut);
    signatureOut.close();
    inputStream.close();
  }

  /**
   * The block size stays set after this call for any later calls that don't pass one.
   */
  public static void createSignatures(final File sourceFile, final File signatureFile, int bsize) throws NoSuchAlgorithmException, IOException
  {
    Rsync.setBlockSize(bsize);
    Rsync.createSignatures(sourceFile, signatureFile);
  }

  public static void createSignatures(final File sourceFile, final File signatureFile, int bsize, boolean gzip)
                                      throws NoSuchAlgorithmException, IOException
  {
    Rsync.createSignatures(sourceFile, signatureFile, bsize);
  }

  public static void createDeltas(File newFile, File signatureFile, File deltaFile)
                                                                         throws IOException, NoSuchAlgorithmException
  {
    createDeltas(newFile, signatureFile, deltaFile, blockSize, false);
  }

  public static void createDeltas(File newFile, File signatureFile, File deltaFile, int blockSize)
                                                                                             throws IOException,
                                                                                                    NoSuchAlgorithmException
  {
    createDeltas(newFile, signatureFile, deltaFile, blockSize, false);
  }

  public static void createDeltas(File newFile, File signatureFile, File deltaFile, int blockSize, boolean compressed)
                                                                                                                     throws IOException,
                                                                                                                            NoSuchAlgorithmException
  {
    Security.addProvider(new C());

    org.A.A.D rsync = new org.A.A.D();
    rsync.A(blockSize);

    // readSignatureList parses with the static block size, not with this method's blockSize
    // parameter.
    List signatures = Rsync.readSignatureList(signatureFile);

    if (deltaFile.exists())
      {
        deltaFile.delete();
      }
    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(deltaFile));
    if (compressed)
      {
        GZIPOutputStream compressor = new GZIPOutputStream(new BufferedOutputStream(outputStream));
        rsync.A(signatures, new FileInputStream(newFile), compressor);
        // Closing the compressor finishes the GZIP output and also closes outputStream beneath it.
        compressor.close();
      }
    else
      {
        rsync.A(signatures, new FileInputStream(newFile), outputStream);
      }
    outputStream.flush();
    outputStream.close();

    // The signature file is consumed here. The level and strategy variants below keep it, except
    // the level variant, which also deletes it.
    signatureFile.delete();
  }

  /**
   * Output is Deflater (zlib) data, which the five-argument applyDelta can inflate. level is a
   * Deflater level from 0 to 9, or -1 for the default.
   */
  public static void createDeltas(File newFile, File signatureFile, File deltaFile, int blockSize, boolean compressed,
                                  int level) throws IOException, NoSuchAlgorithmException
  {
    Security.addProvider(new C());

    org.A.A.D rsync = new org.A.A.D();
    rsync.A(blockSize);

    List signatures = Rsync.readSignatureList(signatureFile);
    FileOutputStream outputStream = new FileOutputStream(deltaFile);
    if (compressed)
      {
        DeflaterOutputStream doutputStream = new DeflaterOutputStream(new BufferedOutputStream(outputStream),
                                                                      new Deflater(level), 1024);
        rsync.A(signatures, new FileInputStream(newFile), doutputStream);
        doutputStream.finish();
        doutputStream.close();
      }
    else
      {
        rsync.A(signatures, new FileInputStream(newFile), outputStream);
      }
    outputStream.close();

    signatureFile.delete();
  }

  /**
   * setStrategy throws IllegalArgumentException unless strategy is one of Deflater's strategy
   * constants, such as Deflater.FILTERED or HUFFMAN_ONLY.
   */
  public static void createDeltas(File newFile, File signatureFile, File deltaFile, int blockSize, boolean compressed,
                                  int level, int strategy) throws IOException, NoSuchAlgorithmException
  {
    Security.addProvider(new C());

    org.A.A.D rsync = new org.A.A.D();
    rsync.A(blockSize);

    List signatures = Rsync.readSignatureList(signatureFile);
    FileOutputStream outputStream = new FileOutputStream(deltaFile);
    FileInputStream inputStream = new FileInputStream(newFile);
    if (compressed)
      {
        Deflater deflater = new Deflater(level);
        deflater.setStrategy(strategy);
        DeflaterOutputStream doutputStream = new DeflaterOutputStream(new BufferedOutputStream(outputStream),
                                                                      deflater, 1024);
        rsync.A(signatures, inputStream, doutputStream);
        doutputStream.finish();
        doutputStream.close();
      }
    else
      {
        rsync.A(signatures, inputStream, outputStream);
      }
    inputStream.close();
    outputStream.close();
  }

  /**
   * Does the strategy variant's work on a worker thread while the caller polls ch at least every
   * 100 ms. ch is used without a null check, so it must be non-null. Only an IOException from the
   * worker is passed back and rethrown.
   */
  public static void createDeltasCancellable(final File newFile, final File signatureFile, final File deltaFile,
                                             final int blockSize, final boolean compressed, final int level,
                                             final int strategy, CancelHandler ch) throws IOException
  {
    final org.A.A.D rsync = new org.A.A.D();
    final IOException[] failure = new IOException[1];
    Thread thread = new Thread("Rsync.makeDeltas()")
    {
      @Override
      public void run()
      {
        try
          {
            Security.addProvider(new C());
            rsync.A(blockSize);

            List signatures = Rsync.readSignatureList(signatureFile);
            FileOutputStream outputStream = new FileOutputStream(deltaFile);
            FileInputStream inputStream = new FileInputStream(newFile);
            if (compressed)
              {
                Deflater deflater = new Deflater(level);
                deflater.setStrategy(strategy);
                DeflaterOutputStream doutputStream = new DeflaterOutputStream(new BufferedOutputStream(outputStream),
                                                                              deflater, 1024);
                rsync.A(signatures, inputStream, doutputStream);
                doutputStream.finish();
                doutputStream.close();
              }
            else
              {
                rsync.A(signatures, inputStream, outputStream);
              }
            inputStream.close();
            outputStream.close();
          }
        catch (NoSuchAlgorithmException ex)
          {
            Logger.getLogger(Rsync.class.getName()).log(Level.SEVERE, null, ex);
          }
        catch (IOException ex)
          {
            failure[0] = ex;
            Logger.getLogger(Rsync.class.getName()).log(Level.SEVERE, null, ex);
          }
      }
    };
    thread.start();
    while (thread.isAlive() && !ch.isCancelled())
      {
        try
          {
            thread.join(100);
          }
        catch (InterruptedException ex)
          {
          }
      }
    // After a cancel the worker gets up to 100 ms more, and the method returns whether or not it
    // has ended, so deltaFile may be incomplete.
    if (ch.isCancelled())
      {
        // abort the running rsync operation
        rsync.A();

        // wait for the thread to shut down
        try
          {
            thread.join(100);
          }
        catch (InterruptedException ex)
          {
          }
      }
    if (failure[0] != null)
      {
        throw failure[0];
      }
  }

  public static void createDeltas(File newFile, File signatureFile, File deltaFile, boolean compressed)
                                                                                               throws IOException,
                                                                                                      NoSuchAlgorithmException
  {
    createDeltas(newFile, signatureFile, deltaFile, blockSize, compressed);
  }

  /**
   * Timing run over fixed paths: it calls corruptPercent on the input with 0.5, signs outFile,
   * diffs inFile against those signatures, then applies the deltas to outFile. Times are printed
   * in whole seconds by integer division, so a step under one second shows 0.
   */
  public static void main(String[] args) throws Exception
  {
    File inFile = new File("C:/temp2/zero.txt");
    File outFile = new File("c:/temp/" + inFile.getName());
    File signatureFile = new File("c:/temp/" + inFile.getName() + ".sig");
    File deltaFile = new File("c:/temp/" + inFile.getName() + ".deltas");

    long startTime = System.currentTimeMillis();
    System.out.print("Corrupting file... ");
    FileUtils2.corruptPercent(inFile.getAbsolutePath(), 0.5);
    System.out.println("done.  Took " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
    startTime = System.currentTimeMillis();
    System.out.print("Creating signatures... ");
    createSignatures(outFile, signatureFile);
    System.out.println("done.  Took " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
    startTime = System.currentTimeMillis();
    System.out.print("Creating deltas... ");
    createDeltas(inFile, signatureFile, deltaFile, false);
    System.out.println("done.  Took " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
    startTime = System.currentTimeMillis();
    System.out.print("Applying deltas... ");
    applyDelta(outFile, deltaFile, false);
    System.out.println("done.  Took " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
  }

  /**
   * Five-argument applyDelta, uncompressed, with the static block size, run on the calling thread.
   */
  public static String applyDelta(File sourceFile, File deltaFile) throws IOException
  {
    return (applyDelta(sourceFile, deltaFile, blockSize, false, 0));
  }

  /**
   * Non-versioned, uncompressed rebuildFile with the given block size and no cancel support.
   */
  public static String applyDelta(File sourcefile, File deltaFile, int blockSize) throws IOException
  {
    return (rebuildFile(sourcefile, deltaFile, blockSize, false, false, null));
  }

  /**
   * Same joining as signatureFileName: ("/data", "a.txt") gives "/data_a.txt.fcdeltas".
   */
  public static String deltaFileName(String path, String filename)
  {
    return (path + "_" + filename + DELTA_SUFFIX);
  }

  /**
   * Parses the whole signature file into a list held in memory, using the static block size.
   */
  public static List readSignatureList(File signatureFile) throws IOException
  {
    Security.addProvider(new C());

    org.A.A.D rsync = new org.A.A.D();
    rsync.A(blockSize);
    FileInputStream inputStream = new FileInputStream(signatureFile);
    List retval = rsync.A(inputStream);
    inputStream.close();
    return (retval);
  }
}
