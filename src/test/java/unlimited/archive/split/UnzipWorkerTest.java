/*
 * Tests UnzipWorker from outside. The first test expects a file that is not a zip to end as a
 * reported failure, with nothing extracted and the archive gone. The second expects a stop request
 * to end a worker that waits with an empty queue.
 */
package unlimited.archive.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnzipWorkerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void corruptZipIsReported() throws Exception
	{
		File zip = tmp.newFile("broken.zip");
		Files.write(zip.toPath(), "not a zip archive".getBytes("UTF-8"));
		File out = tmp.newFolder("out");
		UnzipWorker worker = new UnzipWorker(null);
		worker.enqueue(zip, out.getPath());
		// A stop still drains the queue.
		worker.requestStop();
		// run() is called on the test thread after the stop, so it must process the one queued
		// archive before it returns.
		worker.run();
		assertTrue(worker.hasFailures());
		assertTrue(worker.getFailureMessages()[0].startsWith("broken.zip failed: "));
		assertEquals(0, worker.getExtractedCount());
		assertFalse(zip.exists());
	}

	@Test
	public void stopWakesTheWaitingWorkerNotTheCaller() throws Exception
	{
		UnzipWorker worker = new UnzipWorker(null);
		Thread thread = new Thread(worker);
		thread.start();
		// A timed wait means the worker is idle, so the stop arrives while it waits.
		while(thread.getState() != Thread.State.TIMED_WAITING)
		{
			Thread.sleep(5);
		}
		worker.requestStop();
		// interrupted() reports and clears this thread's flag.
		assertFalse(Thread.interrupted());
		thread.join(2000);
		assertFalse(thread.isAlive());
		assertEquals(UnzipWorker.STATE_DONE, worker.getState());
	}
}
