/*
 * Round-trips data through Rsync: signatures of a basis file, deltas from a changed target, and a
 * rebuild of the basis in place. The tests run both plain and compressed and also cover
 * cancellation, failure reporting and open file handles.
 */
package unlimited.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RsyncTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final byte[] old = new byte[300000];
  private final byte[] changed;

  public RsyncTest()
  {
    // The seed 7 gives the same 300000 bytes on every run. changed inserts 100 zero bytes at
    // offset 100000 and flips one bit at 250000 (old's byte 249900), so most 4096-byte blocks
    // reappear but shifted off block boundaries.
    new Random(7).nextBytes(old);
    changed = new byte[old.length + 100];
    System.arraycopy(old, 0, changed, 0, 100000);
    System.arraycopy(old, 100000, changed, 100100, old.length - 100000);
    changed[250000] ^= 1;
  }

  private File write(String name, byte[] data) throws Exception
  {
    File file = new File(tmp.getRoot(), name);
    Files.write(file.toPath(), data);
    return file;
  }

  @Test
  public void deltasRebuildTheChangedFilePlainAndCompressed() throws Exception
  {
    for (boolean compressed : new boolean[] {false, true})
      {
        File basis = write("basis" + compressed + ".bin", old);
        File target = write("target" + compressed + ".bin", changed);
        File signatures = new File(tmp.getRoot(), "s" + Rsync.SIGNATURE_SUFFIX);
        File deltas = new File(tmp.getRoot(), "d" + Rsync.DELTA_SUFFIX);
        Rsync.createSignatures(basis, signatures, 4096);
        assertEquals(4096, Rsync.readBlockSize(signatures));
        Rsync.createDeltas(target, signatures, deltas, 4096, compressed);
        // Under a tenth of 300100 is 30010 bytes, so most of the target must be sent as references
        // to basis blocks.
        assertTrue(deltas.length() < changed.length / 10);
        // Rewrites basis in place and deletes the delta file; the last argument is null here and a
        // lambda in the cancel test.
        Rsync.rebuildFile(basis, deltas, 4096, compressed, false, null);
        assertArrayEquals(changed, Files.readAllBytes(basis.toPath()));
        assertFalse(deltas.exists());
      }
  }

  private File deltasFromOldToChanged(File basis) throws Exception
  {
    File signatures = new File(tmp.getRoot(), "s" + Rsync.SIGNATURE_SUFFIX);
    File deltas = new File(tmp.getRoot(), "d" + Rsync.DELTA_SUFFIX);
    Rsync.createSignatures(basis, signatures, 4096);
    Rsync.createDeltas(write("target.bin", changed), signatures, deltas, 4096, false);
    return deltas;
  }

  @Test
  public void cancelledRebuildKeepsTheSource() throws Exception
  {
    File basis = write("basis.bin", old);
    File deltas = deltasFromOldToChanged(basis);
    // With a check that always answers true, basis stays old and no deltas.new is left; the delta
    // file may vanish only after the call, hence the 5 s poll.
    Rsync.rebuildFile(basis, deltas, 4096, false, false, () -> true);
    for (int i = 0; i < 100 && deltas.exists(); i++)
      {
        Thread.sleep(50);
      }
    assertFalse(deltas.exists());
    assertArrayEquals(old, Files.readAllBytes(basis.toPath()));
    assertFalse(new File(deltas.getPath() + ".new").exists());
  }

  @Test
  public void aFailedRebuildOrDeltaCreationIsReported() throws Exception
  {
    File basis = write("basis.bin", old);
    File deltas = deltasFromOldToChanged(basis);
    byte[] delta = Files.readAllBytes(deltas.toPath());
    Files.write(deltas.toPath(), Arrays.copyOf(delta, delta.length / 2));
    // A delta file cut in half must raise IOException and leave both the delta file and basis as
    // they were.
    assertThrows(IOException.class, () -> Rsync.rebuildFile(basis, deltas, 4096, false, false, null));
    assertTrue(deltas.exists());
    assertArrayEquals(old, Files.readAllBytes(basis.toPath()));

    File noSignatures = new File(tmp.getRoot(), "none" + Rsync.SIGNATURE_SUFFIX);
    assertThrows(IOException.class, () -> Rsync.createDeltasCancellable(basis, noSignatures, deltas, 4096, false,
                                                                        0, 0, () -> false));
  }

  @Test
  public void applyingDeltasLeavesNoDeltaFileOpen() throws Exception
  {
    File basis = write("basis.bin", old);
    File deltas = deltasFromOldToChanged(basis);
    Rsync.applyDelta(basis, deltas, 4096, false, 0);
    assertArrayEquals(changed, Files.readAllBytes(basis.toPath()));
    for (String fd : new File("/proc/self/fd").list())
      {
        Path link = Paths.get("/proc/self/fd", fd);
        // startsWith also matches files named after the delta path with a suffix.
        assertFalse(Files.isSymbolicLink(link) && Files.readSymbolicLink(link).toString().startsWith(deltas.getPath()));
      }
  }
}
