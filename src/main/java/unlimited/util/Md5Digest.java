/*
 * Keeps one digest per block of data, filled or checked from ByteBuffers through
 * Base64Encoder.digest. It also combines every block digest into one MD5 over their concatenation
 * in index order, which gives the hex digest.
 */
package unlimited.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Digest {

  byte[][] blocks  = (byte[][]) null;

  public Md5Digest(int size) {
    // Each slot starts as 16 zero bytes; setBlock replaces the array reference rather than copying
    // into it.
    blocks = new byte[size][16];
  }

  public String hexDigest() {
    return FileUtils2.toHexString(digest());
  }

  public String blockHex(int idx) {

    return FileUtils2.toHexString(blocks[idx]);
  }

  public void setBlock(byte[] digest, int idx) {
    blocks[idx] = digest;
  }

  public boolean verifyBlock(ByteBuffer block, int blockSize, int idx) {
    Base64Encoder digester = new Base64Encoder();

    ((Buffer) block).clear();
    ((Buffer) block).limit(blockSize);

    // clear and limit set the position to 0 and the limit to blockSize, so exactly the first
    // blockSize bytes are digested. The digests are compared as hex strings.
    return FileUtils2.toHexString(digester.digest(block)).equals(FileUtils2.toHexString(getBlock(idx)));
  }

  public void loadBlock(ByteBuffer block, int blockSize, int idx) {
    Base64Encoder digester = new Base64Encoder();
    ((Buffer) block).clear();
    ((Buffer) block).limit(blockSize);
    setBlock(digester.digest(block), idx);
  }

  public byte[] digest() {

    byte[] out = null;

    try {
      MessageDigest digester = MessageDigest.getInstance("MD5");
      for (int i = 0; i < blocks.length; i++) {
        digester.update(blocks[i]);
      }
      // MD5 is an algorithm every Java platform must provide, so the null result from the empty
      // catch is not expected.
      out = digester.digest();
    } catch (NoSuchAlgorithmException e) {}

    return out;
  }

  public byte[] getBlock(int idx) {
    return blocks[idx];
  }

  public String toString() {
    String out = "";
    for (int i = 0; i < blocks.length; i++) {
      out += FileUtils2.toHexString(blocks[i]) + "\n";
    }

    return out;
  }
}
