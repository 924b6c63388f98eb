package unlimited.filelog.com;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.util.FileUtils2;
import unlimited.util.PrefixFormatter;
import unlimited.util.LogRotator;

/**
 * FileLogger.java for logging the message to file system giving the feasibility set log
 * levels and modify the properties of logged file at run-time.
 * 
 * <p>
 *          Description : This class provides logging mechanism which provides features as below: - <br>
 *          1. Logging the message to file.<br>
 *          2. Applying the log properties like formatter,log level at run-time.<br>
 *          3. Obtaining log directory , file path <br>
 *          4. Content of log file can be read and displayed Condition of use : User must have READ,WRITE
 *          permission on the file system.
 *          </P>
 */
public final class FileLogger {
  private static final String LOG_SUFFIX = ".log";

  private static final String USER_LOG_NAME = "Usr";

  private static final String DEV_LOG_NAME = "Dev";

  private static ConsoleHandler consoleHandler;

  private static final String LOG_NAME_PREFIX = "FCLog";

  private static final String EMPTY = "";

  private static final String FILE_SEPARATOR = System.getProperty("file.separator");

  private StringBuffer logDir;

  private StringBuffer logNamePrefix;

  private LogRotator userLog;

  private LogRotator devLog;

  String rotationTime = "00:00";

  private String header = EMPTY;

  private Logger logger;

  private Level level;

  public FileLogger() {
    logger = Logger.getLogger("unlimited");
    // Records go only to handlers added here, never to parent loggers.
    logger.setUseParentHandlers(false);
    level = Level.INFO;
  }

  public FileLogger(String loggerName) {
    logger = Logger.getLogger(loggerName);
    logger.setUseParentHandlers(false);
    level = Level.INFO;
  }

  /**
   * Returns false and leaves devLog without level or formatter when the file cannot be opened.
   */
  private synchronized boolean openDevLog(String logFileName, Level lev, String time) {
    boolean res = true;
    try {
      devLog = new LogRotator(logFileName, true, time, logger);

    } catch (SecurityException se) {
      res = false;

    } catch (IOException e) {
      res = false;
    }
    if (res) {
      devLog.setLevel(lev);
      devLog.setFormatter(new PrefixFormatter());
    }
    return res;
  }

  /**
   * Same as openDevLog but for the user log, which follows the chosen level.
   */
  private synchronized boolean openUserLog(String logFileName, Level lev, String time) {
    boolean res = true;
    try {
      userLog = new LogRotator(logFileName, true, time, logger);
    } catch (SecurityException se) {
      res = false;
    } catch (IOException e) {
      res = false;
    }
    if (res) {
      userLog.setLevel(lev);
      userLog.setFormatter(new PrefixFormatter());
    }
    return res;
  }

  /**
   * Returns the current path where the log files are placed.
   * 
   * @return A String representing the current log directory.
   */
  public synchronized String getLogDirectory() {
    return (logDir == null ? EMPTY : logDir.toString());
  }

  /**
   * Logs an error, including an exception so that the stack trace of this exception can be viewed as well.
   * This method is synchronized.
   * 
   * @param msg
   *          Text describing the current error (problem).
   * @param ex
   *          Exception to be logged as well.
   */
  public synchronized void logError(String msg, Throwable ex) {
    // Null or empty messages are dropped, even when an exception is passed.
    if (msg == null || msg.length() == 0)
      return;
    logger.log(Level.SEVERE, msg, ex);
  }

  public synchronized void logErrorWithLevel(String msg, Throwable ex, Level level) {
    if (msg == null || msg.length() == 0)
      return;
    logger.log(level, msg, ex);
  }

  public synchronized void logException(Throwable ex) {
    // Logged with an empty message so only the throwable's text and trace show.
    logger.log(Level.SEVERE, EMPTY, ex);
  }

  /**
   * Removes the specified handler from the list of handlers of the logger.
   * 
   * @param handler
   *          The handler to be removed.
   */
  public synchronized void removeHandler(Handler handler) {
    logger.removeHandler(handler);
  }

  /**
   * Sets the level of logging for the logger and the current user log.
   * 
   * @param level
   *          The logging level required.
   */
  public synchronized void setLevel(Level level) {
    this.level = level;
    logger.setLevel(level);
    // The dev log is left at ALL so it keeps recording everything.
    if (userLog != null)
      userLog.setLevel(this.level);
  }

  /**
   * Logs a message at the given level. Empty messages are ignored. This method is synchronized.
   * 
   * @param msg
   *          The text to be logged.
   */

  public synchronized void logMessage(Level level, String msg) {
    if (msg == null || msg.length() == 0)
      return;
    logger.log(level, msg);
  }

  public synchronized void logMessageWithCause(Level level, String msg, Throwable throwable) {
    if (msg == null || msg.length() == 0)
      return;
    if (throwable == null)
      logger.log(level, msg);
    else
      logger.log(level, msg, throwable);
  }

  /**
   * Logs the content of a buffer at the given level. Empty buffers are ignored. This method is synchronized.
   * 
   * @param msg
   *          The buffer holding the text to be logged.
   */
  public synchronized void logBuffer(Level level, StringBuffer msg) {
    if (msg == null || msg.length() == 0)
      return;
    // Logs a String copy of the buffer's content at the time of the call.
    logger.log(level, msg.substring(0));
  }

  /**
   * Sets the base directory for log files. Unless set with this method, the working directory is used.
   * Setting the path does NOT cause the log files to be moved from the previous location. A null or empty
   * path does not get set.
   * 
   * @param path
   *          A String containing the new path for log files to be placed in.
   * @return true if the path was set.
   */
  public synchronized boolean setLogDirectory(String path) {
    boolean isSet = false;
    if (path != null && path.length() != 0) {
      if (logDir == null) {
        logDir = new StringBuffer(path);
        isSet = true;
      } else {
        logDir.setLength(0);
        logDir.append(path);
        isSet = true;
      }
    }
    return isSet;
  }

  /**
   * Returns true only if the user log opened; a failed dev log is not reported.
   */
  public synchronized boolean startFileLogging(boolean dev) {
    boolean enabledUserLog = false;

    // Defaults apply only when nothing was set before, so an earlier setLogDirectory or
    // setLogNamePrefix wins.
    if (logDir == null)
      logDir = new StringBuffer(System.getProperty("user.dir"));
    if (logNamePrefix == null)
      logNamePrefix = new StringBuffer(LOG_NAME_PREFIX);

    StringBuffer buf = new StringBuffer(EMPTY);
    buf.append(logDir);
    buf.append(FILE_SEPARATOR);
    buf.append(logNamePrefix);

    // Only logDir is created, no folder for logNamePrefix, because it is joined as a file name
    // prefix with no separator after it.
    File dir = new File(logDir.toString());
    dir.mkdirs();

    // Length of logDir plus separator plus name prefix; both branches rebuild file names from this
    // point.
    int mark = buf.length();

    if (dev) {
      buf.append(DEV_LOG_NAME).append(LOG_SUFFIX);
      // The dev log takes every level; its open result is ignored, so only the user log decides
      // the return value.
      openDevLog(buf.toString(), Level.ALL, rotationTime);

      // Cut back to the folder prefix so the user log sits beside the dev log, e.g.
      // "/work/FCLogDev.log" then "/work/FCLogUsr.log".
      buf.setLength(mark);
      buf.append(USER_LOG_NAME).append(LOG_SUFFIX);
      // logNamePrefix now holds the full user log path, so calling this again appends a second prefix
      // and suffix to it.
      logNamePrefix = buf;
      enabledUserLog = openUserLog(buf.toString(), level, rotationTime);
    } else {
      logNamePrefix = buf;
      buf.append(USER_LOG_NAME).append(LOG_SUFFIX);
      enabledUserLog = openUserLog(buf.toString(), level, rotationTime);
    }

    return enabledUserLog;
  }

  public synchronized String[] getRecentLines(int numberOfLines) throws Exception {
    // Throws if the user log was never opened.
    String filePath = userLog.getFileName();
    return (FileUtils2.tailLines(numberOfLines, new File(filePath)));
  }

  public synchronized void closeHandlers() {
    if (userLog != null)
      userLog.close();
    if (devLog != null)
      devLog.close();
  }

  public synchronized void addHandler(Handler fileHandler) {
    // A handler already attached is not added again.
    List<Handler> l = Arrays.asList(logger.getHandlers());
    if (!l.contains(fileHandler))
      logger.addHandler(fileHandler);
  }

  public synchronized boolean setLogNamePrefix(String prefix) {
    boolean isSet = true;

    if (prefix == null || prefix.length() == 0)
      isSet = false;
    else
      logNamePrefix = new StringBuffer(prefix);

    return isSet;
  }

  public synchronized void removeConsoleHandler() {
    try {
      // Also reached when no console handler exists yet; the removal then passes null.
      logger.removeHandler(consoleHandler);
    } catch (Exception exc) {

    }
  }

  public void setHeader(String header) {
    this.header = header;
  }

  public Logger getLogger() {
    return logger;
  }

  public void setRotationTime(String time) {
    // Existing rotators switch to the new time; logs opened later read this field.
    rotationTime = time;
    if (userLog != null)
      userLog.changeDateText(rotationTime);
    if (devLog != null)
      devLog.changeDateText(rotationTime);
  }

  public String getHeader() {
    return header;
  }

  public synchronized void info(String strMessage) {
    logMessage(Level.INFO, strMessage);
  }

  public synchronized String getLogFilePath() {
    return getActiveLogPath();
  }

  public synchronized boolean enableFileLogging() {
    return startFileLogging(false);
  }

  public synchronized String getActiveLogPath() {
    return userLog != null ? userLog.getFileName() : devLog != null ? devLog.getFileName() : EMPTY;
  }

  public synchronized boolean installConsoleHandler() {
    boolean fSucess = true;
    // check if anybody has set up this property from outside
    boolean fExternalConfig = System.getProperties().containsKey("java.util.logging.config.file");
    // let's see what is the value for the property
    Logger
        .getLogger(FileLogger.class.getName())
        .info("java.util.logging.config.file = " + System.getProperties().getProperty("java.util.logging.config.file"));

    if (!fExternalConfig) {
      /*
       * get all assigned handlers and for all of them add custom formatter
       */
      Logger rootLogger = Logger.getLogger("");

      Handler[] handlers = rootLogger.getHandlers();
      for (int i = 0; i < handlers.length; ++i) {
        // Root handlers get the header chosen so far, so call setHeader before this method.
        handlers[i].setFormatter(new PrefixFormatter(header));
      }

    }

    /*
     * if we don't have any explicitely registered ConsoleHandler then register one
     */
    if (consoleHandler == null && consoleHandler == null) {
      try {
        consoleHandler = new ConsoleHandler();
        try {
          /*
           * try to use UTF-8
           */
          consoleHandler.setEncoding("UTF-8");
        } catch (UnsupportedEncodingException uee) {

        } catch (SecurityException se) {

        }

        consoleHandler.setFormatter(new PrefixFormatter(header));

        logger.addHandler(consoleHandler);

      } catch (SecurityException se) {
        fSucess = false;
      }
    }

    return fSucess;
  }

}
