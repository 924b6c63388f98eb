/*
 * Stand-in for the rdiff engine that unlimited.util.Rsync drives (the published one is not served).
 * Signatures: the magic 0x72730136, the block size, then for each whole block of the basis file its
 * rolling checksum and its MD4 sum. Deltas are this engine's own format, which its rebuild reads:
 * the magic 0x72730236, then commands 'C' (offset, length: copy from the basis file),
 * 'L' (length, bytes: literal data) and 'E' (end).
 */
package org.A.A;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class D
{
  private static final int SIGNATURE_MAGIC = 0x72730136;
  private static final int DELTA_MAGIC = 0x72730236;

  private int blockSize = 2048;
  private volatile boolean aborted = false;

  /** One block of the basis file as its signature describes it. */
  public static class Signature
  {
    final long offset;
    final int size;
    final int weak;
    final byte[] strong;

    Signature(long offset, int size, int weak, byte[] strong)
    {
      this.offset = offset;
      this.size = size;
      this.weak = weak;
      this.strong = strong;
    }
  }

  /** Sets the block size. */
  public void A(int blockSize)
  {
    if (blockSize > 0)
      {
        this.blockSize = blockSize;
      }
  }

  /** Aborts the running operation; it returns early, leaving its output unfinished. */
  public void A()
  {
    aborted = true;
  }

  /** Writes the signatures of the basis file read from in. */
  public void A(InputStream in, OutputStream out) throws NoSuchAlgorithmException, IOException
  {
    MessageDigest md4 = MessageDigest.getInstance("MD4");
    DataOutputStream sig = new DataOutputStream(new BufferedOutputStream(out));
    sig.writeInt(SIGNATURE_MAGIC);
    sig.writeInt(blockSize);
    DataInputStream bin = new DataInputStream(new BufferedInputStream(in));
    byte[] block = new byte[blockSize];
    while (!aborted)
      {
        try
          {
            bin.readFully(block);
          }
        catch (EOFException end)
          {
            break;
          }
        sig.writeInt(weakSum(block, 0, blockSize));
        sig.write(md4.digest(block));
      }
    sig.flush();
  }

  /** Reads signatures written by {@link #A(InputStream, OutputStream)}. */
  public List A(InputStream in) throws IOException
  {
    DataInputStream sig = new DataInputStream(new BufferedInputStream(in));
    int magic = sig.readInt();
    if (magic != SIGNATURE_MAGIC)
      {
        throw new IOException("Bad signature header: 0x" + Integer.toHexString(magic));
      }
    blockSize = sig.readInt();
    List<Signature> signatures = new ArrayList<Signature>();
    for (long offset = 0; ; offset += blockSize)
      {
        int weak;
        try
          {
            weak = sig.readInt();
          }
        catch (EOFException end)
          {
            return signatures;
          }
        byte[] strong = new byte[16];
        sig.readFully(strong);
        signatures.add(new Signature(offset, blockSize, weak, strong));
      }
  }

  /** Writes the deltas that turn the basis file of the signatures into the file read from in. */
  public void A(List signatures, InputStream in, OutputStream out) throws NoSuchAlgorithmException, IOException
  {
    MessageDigest md4 = MessageDigest.getInstance("MD4");
    Map<Integer, List<Signature>> byWeak = new HashMap<Integer, List<Signature>>();
    int bs = blockSize;
    for (Object o : signatures)
      {
        Signature s = (Signature) o;
        bs = s.size;
        if (!byWeak.containsKey(s.weak))
          {
            byWeak.put(s.weak, new ArrayList<Signature>());
          }
        byWeak.get(s.weak).add(s);
      }
    DeltaWriter delta = new DeltaWriter(out);
    byte[] buf = new byte[Math.max(4 * bs, 65536)];
    int start = 0, end = 0, lit = 0;
    boolean eof = false;
    int a = 0, b = 0;
    boolean rolling = false;
    while (!aborted)
      {
        if (end - start < bs && !eof)
          {
            // Hand on the pending literal, move the unread rest to the front and refill.
            delta.literal(buf, lit, start - lit);
            System.arraycopy(buf, start, buf, 0, end - start);
            end -= start;
            start = lit = 0;
            int n = 0;
            while (end < buf.length && (n = in.read(buf, end, buf.length - end)) >= 0)
              {
                end += n;
              }
            eof = n < 0;
            rolling = false;
            continue;
          }
        if (end - start < bs)
          {
            break;
          }
        if (!rolling)
          {
            a = 0;
            b = 0;
            for (int i = 0; i < bs; i++)
              {
                a += buf[start + i] & 0xff;
                b += (bs - i) * (buf[start + i] & 0xff);
              }
            rolling = true;
          }
        Signature match = null;
        List<Signature> candidates = byWeak.get((a & 0xffff) | (b << 16));
        if (candidates != null)
          {
            md4.update(buf, start, bs);
            byte[] strong = md4.digest();
            for (Signature s : candidates)
              {
                if (Arrays.equals(s.strong, strong))
                  {
                    match = s;
                    break;
                  }
              }
          }
        if (match != null)
          {
            delta.literal(buf, lit, start - lit);
            delta.copy(match.offset, bs);
            start += bs;
            lit = start;
            rolling = false;
          }
        else
          {
            int out0 = buf[start] & 0xff;
            start++;
            if (start + bs <= end)
              {
                a += (buf[start + bs - 1] & 0xff) - out0;
                b += a - bs * out0;
              }
            else
              {
                rolling = false;
              }
          }
      }
    if (!aborted)
      {
        delta.literal(buf, lit, end - lit);
        delta.end();
      }
    delta.data.flush();
  }

  /** Writes to to the file that the deltas read from in make of the basis file. */
  public void A(File basis, InputStream in, File to) throws IOException
  {
    DataInputStream delta = new DataInputStream(new BufferedInputStream(in));
    RandomAccessFile source = new RandomAccessFile(basis, "r");
    OutputStream out = new BufferedOutputStream(new FileOutputStream(to));
    try
      {
        int magic = delta.readInt();
        if (magic != DELTA_MAGIC)
          {
            throw new IOException("Bad delta header: 0x" + Integer.toHexString(magic));
          }
        byte[] buf = new byte[65536];
        int command;
        while (!aborted && (command = delta.readByte()) != 'E')
          {
            long remaining;
            if (command == 'C')
              {
                source.seek(delta.readLong());
                remaining = delta.readInt();
              }
            else if (command == 'L')
              {
                remaining = delta.readInt();
              }
            else
              {
                throw new IOException("Bad delta command: " + command);
              }
            while (remaining > 0)
              {
                int n = (int) Math.min(buf.length, remaining);
                if (command == 'C')
                  {
                    source.readFully(buf, 0, n);
                  }
                else
                  {
                    delta.readFully(buf, 0, n);
                  }
                out.write(buf, 0, n);
                remaining -= n;
              }
          }
      }
    finally
      {
        out.close();
        source.close();
      }
  }

  private static int weakSum(byte[] data, int off, int len)
  {
    int a = 0, b = 0;
    for (int i = 0; i < len; i++)
      {
        a += data[off + i] & 0xff;
        b += (len - i) * (data[off + i] & 0xff);
      }
    return (a & 0xffff) | (b << 16);
  }

  /** Writes delta commands, joining copies of neighbouring blocks into one. */
  private static class DeltaWriter
  {
    final DataOutputStream data;
    long copyOffset = 0;
    long copyLength = 0;

    DeltaWriter(OutputStream out) throws IOException
    {
      data = new DataOutputStream(new BufferedOutputStream(out));
      data.writeInt(DELTA_MAGIC);
    }

    void copy(long offset, int length) throws IOException
    {
      if (copyLength > 0 && copyOffset + copyLength == offset && copyLength + length <= Integer.MAX_VALUE)
        {
          copyLength += length;
          return;
        }
      flushCopy();
      copyOffset = offset;
      copyLength = length;
    }

    void literal(byte[] buf, int off, int len) throws IOException
    {
      if (len > 0)
        {
          flushCopy();
          data.writeByte('L');
          data.writeInt(len);
          data.write(buf, off, len);
        }
    }

    void end() throws IOException
    {
      flushCopy();
      data.writeByte('E');
    }

    private void flushCopy() throws IOException
    {
      if (copyLength > 0)
        {
          data.writeByte('C');
          data.writeLong(copyOffset);
          data.writeInt((int) copyLength);
          copyLength = 0;
        }
    }
  }
}
