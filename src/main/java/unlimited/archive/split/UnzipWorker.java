/*
 * Runs a background loop that takes queued zip archives, extracts each into its destination
 * directory through SplitZipArchiver.extractZipWithCancel, and can run a command on every
 * extracted file. Callers add work with enqueue while run executes on its own thread. For each
 * job, run records the outcome in finishedJobs, adds the archive's size to totalBytes on success,
 * and then tries to delete the archive either way. The status getters read fields that the loop
 * writes, such as state, currentFileName and failed.
 */
package unlimited.archive.split;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.util.ExceptionMessages;
import unlimited.util.FileBackedList2;
import unlimited.util.Platform;
import unlimited.filelog.com.FileLogger;
import unlimited.fc.client.api.CancelHandler;

public class UnzipWorker implements Runnable {

	/** State while an archive is being unzipped. */
	public final static int STATE_UNZIPPING = 1;
	
	public final static int STATE_IDLE = 0;
	public final static int STATE_DONE = 2;
	
	public static int STATE_PENDING = 3;
	public static int STATE_SUCCESS = 4;
	public static int STATE_FAILED = 5;
	public static int STATE_CANCELLED = 6;
			
	
	/**
	 * Unbounded queue, so enqueue never blocks. Filled by enqueue and drained only by run.
	 */
	BlockingQueue<UnzipJob> pendingJobs = new LinkedBlockingQueue<UnzipJob>();
	CancelHandler cancelHandler = null;
	
	/**
	 * Set by requestStop. Once it is true, run exits as soon as the queue is empty.
	 */
	boolean stopRequested = false;
	Object lock = new Object();
	/** The thread running run(), which requestStop interrupts; null before run starts. */
	volatile Thread workerThread = null;

	/**
	 * How long each poll in run waits for a job. requestStop lowers it to 10 ms so the loop
	 * condition is checked again almost at once.
	 */
	long pollTimeoutMs = 10000L;
	boolean logInterrupts = false;
	
	/**
	 * Holds a FileBackedList2 when the disk_backed property is "true", otherwise an ArrayList. It
	 * accumulates the extracted files from all successful jobs.
	 */
	List extractedFiles = null;
	ArrayList<UnzipJob> finishedJobs = new ArrayList<UnzipJob>();
	FileLogger logger = null;
	private int state = STATE_IDLE;
	private String currentFileName = "";
	private boolean failed = false;
	private String currentArchiveName = "";
	private long pendingBytes = 0;
	private long totalBytes = 0;
	private boolean overwrite = false;
	private String postProcessCommand = "";
	
	
	public UnzipWorker(CancelHandler cancelHandler)
	{
		this.cancelHandler = cancelHandler;
		// True only when the property is set to exactly "true". Any other value keeps the list in
		// memory.
		diskBacked = System.getProperty("unlimited.fc.direct.disk_backed") != null && System.getProperty("unlimited.fc.direct.disk_backed").equals("true");
		
		if(diskBacked)
		{
			try {
				extractedFiles = new FileBackedList2<File>();
			} catch (IOException e) {
				Logger.getLogger(UnzipWorker.class.getName()).log(Level.SEVERE, null, e);
				// If the file-backed list cannot be created, the error is logged and the worker
				// falls back to an in-memory list.
				extractedFiles = new ArrayList<File>();
			}
		}
		else
		{
			extractedFiles = new ArrayList<File>();
		}
	}
	
	public void pause(long sleepMs)
	{
		try {
			// A thread joining itself cannot finish, so this simply waits sleepMs. An interrupt
			// ends the wait early and is swallowed.
			Thread.currentThread().join(sleepMs);
		} catch (InterruptedException e) {

		}
	}

	boolean diskBacked = false;
	public void enqueue(File file, String outputPath)
	{
		UnzipJob job = new UnzipJob();
		job.destDir = outputPath;
		job.file = file;
		pendingJobs.add(job);
	}

	public void setPostProcessCommand(String command)
	{
		this.postProcessCommand = command;
	}
	
	public void setLogger(FileLogger logger)
	{
		this.logger = logger;
	}

	public void setOverwrite(boolean setting)
	{
		this.overwrite = setting;
	}

	public boolean isIdle()
	{
		return (pendingJobs.isEmpty() && this.state == STATE_IDLE);
	}

	public void setTotalBytes(long totalBytes)
	{
		this.totalBytes = totalBytes;
	}
	
	public void setCurrentFileName(String fileName)
	{
		this.currentFileName = fileName;
	}
	
	
	public String[] getFailureMessages()
	{
		// The array is sized by countFailedJobs, so this loop fills every slot in finishedJobs
		// order.
		String[] errorMessages = new String[this.countFailedJobs()];
		int counter = 0;
		for(int i=0;i<finishedJobs.size();i++)
		{
			if(finishedJobs.get(i).status == STATE_FAILED)
			{
				errorMessages[counter] = finishedJobs.get(i).errorMessage;
				// The archive name is prefixed unless the message already contains it, for example
				// "a.zip failed: bad header".
				if(!errorMessages[counter].contains(finishedJobs.get(i).file.getName()))
				{
					errorMessages[counter] = finishedJobs.get(i).file.getName() + " failed: " + errorMessages[counter];	
				}
				counter++;
			}
		}
		return errorMessages;
	}
	
	
	
	public long getTotalBytes()
	{
		return this.totalBytes;
	}
	
	public boolean hasFailures()
	{
		boolean isFailed = false;
		for(int i=0;i<finishedJobs.size();i++)
		{
			if(finishedJobs.get(i).status == STATE_FAILED)
			{
				isFailed = true;
				break;
			}
		}
		return isFailed;
	}
	
	public boolean isCancelled()
	{
		return cancelHandler != null && cancelHandler.isCancelled();
	}
	
	public String getCurrentArchiveName()
	{
		return this.currentArchiveName;
	}
	
	public int getExtractedCount()
	{
		return extractedFiles.size();
	}
	
	public boolean isOverwrite()
	{
		return this.overwrite;
	}
	
	public String getCurrentFileName()
	{
		return this.currentFileName;
	}
	
	public void requestStop()
	{
		this.stopRequested  = true;
		pollTimeoutMs = 10L;
		// Interrupting the worker wakes it from poll instead of leaving it waiting out the
		// timeout.
		Thread worker = workerThread;
		if(worker != null)
		{
			worker.interrupt();
		}
	}
	
	public List getExtractedFiles()
	{
		return this.extractedFiles;
	}
	
	public String getPostProcessCommand()
	{
		return this.postProcessCommand;
	}
	

	
	
	public boolean hasPendingJobs()
	{
		return !pendingJobs.isEmpty();
	}
	
	
	public int countFailedJobs()
	{
		int count = 0;
		for(int i=0;i<finishedJobs.size();i++)
		{
			if(finishedJobs.get(i).status == STATE_FAILED)
			{
				count++;
			}
		}
		return count;
	}
	
	public int getState()
	{
		return this.state;
	}
	
	public boolean isFailed()
	{
		return this.failed;
	}
	
	public void run()
	{
		workerThread = Thread.currentThread();
		Thread.currentThread().setName("UnZipper Thread");
		// && binds tighter than ||, so the loop keeps draining queued jobs even after a stop or
		// cancel. With stopRequested true and two jobs queued, it still runs twice more.
		while(!stopRequested && !isCancelled() || !pendingJobs.isEmpty())
		{
			
			
			//wait for job
			UnzipJob job = null;
			try {
				// Returns null on timeout, and job stays null on interrupt. Either way the loop
				// condition is checked again.
				job = pendingJobs.poll(pollTimeoutMs, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				if(logInterrupts && stopRequested)
				{
					System.out.println("interupted - shutting down.");
				}
			}
			
			//process job
			if(job != null)
			{
				if(logger != null && stopRequested)
				{
					logger.info("Unzipper thread shutting down, waiting for last few files to be unzipped");
				}
				try {
					state = STATE_UNZIPPING;
					this.setCurrentFileName(job.file.getName());
					
					List<File> unzippedFiles = SplitZipArchiver.extractZipWithCancel(job.file, job.destDir, this.cancelHandler, overwrite);
					extractedFiles.addAll(unzippedFiles);

					// An empty command turns post-processing off. Otherwise each file is passed as
					// the command followed by its absolute path, and a failure is only logged, so
					// the job can still succeed.
					if(!this.postProcessCommand.equals(""))
					{
						for(File postProcessFile : unzippedFiles)
						{
							try
							{
								ArrayList<String> args = new ArrayList<String>();
								args.add(postProcessCommand);
								args.add(postProcessFile.getAbsolutePath());
								Platform.runCommand(args);
							}
							catch(Throwable e)
							{
								if(logger != null)
								{
									logger.info("An error occured during post processing of file " + postProcessFile.getAbsolutePath());
									logger.logException(e);
								}
								else
								{
									e.printStackTrace();
								}
							}
						}
					}
					
					job.status = STATE_SUCCESS;
					// Only successful jobs add the archive's length. That is added to any value
					// set through setTotalBytes.
					this.totalBytes += job.file.length();
					this.setCurrentFileName("");
					state = STATE_IDLE;
					
					if(logger != null)
					{
						logger.info("Successfully unzipped "  + job.file.getName());
					}
					
				} catch (Exception e)
				{
					job.status = STATE_FAILED;
					job.errorMessage = ExceptionMessages.messageOrClassName(e);
					e.printStackTrace();
					if(logger != null)
					{
						logger.logException(e);
					}
					// failed stays true for the rest of the worker's life, even if later jobs
					// succeed.
					this.failed = true;
					this.setCurrentFileName("");
					state = STATE_IDLE;
					
				} finally
				{
					// Every processed job is recorded here, and its archive is deleted whether
					// extraction succeeded or failed.
					finishedJobs.add(job);
					
					
					boolean deleteSuccess = job.file.delete();

					if(deleteSuccess)
					{
						if(logger != null)
						{
							logger.info("Successfully deleted " + job.file.getName());
						}
					}
					else
					{
						if(logger != null)
						{
							logger.info("Error deleting " + job.file.getName());
						}
					}
				}
				
			}
			
		}
		// workerThread is cleared so that a later requestStop does not interrupt whatever task
		// this pooled thread runs next.
		this.state = STATE_DONE;
		workerThread = null;
		Thread.currentThread().setName("Former Unzip thread... should be returned to pool");
	}
	
	class UnzipJob
	{
		public File file;
		String errorMessage = "";
		/**
		 * A job stays PENDING until run sets it to SUCCESS or FAILED.
		 */
		int status = STATE_PENDING;
		public String destDir = "";
	}
	
	
}
