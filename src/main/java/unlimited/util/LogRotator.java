/*
 * Attaches a FileHandler to a given Logger and moves logging to a new file once each day at a
 * configured time. computeRotationTimes parses the time of day and derives the rotation moment
 * plus the start of the previous, current and next periods. rotate uses these to build the file
 * name by putting a period timestamp in place of %d, closes and detaches the old handler,
 * compresses an earlier file on a background thread, and attaches a new RotatingFileHandler with
 * the stored level and formatter. Each published record first calls rotateIfNeeded, so the switch
 * happens on the first record after the rotation moment.
 */
package unlimited.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogRotator {
    FileHandler handler=null;
    String dateText=null; // time of day to rotate at
    /**
     * The first record published after this moment triggers a rotation.
     */
    Date rotationTime=null; 
    /**
     * Start of the period the current file covers; it goes into the file name.
     */
    Date currentPeriodStart=null; 
    /**
     * Used only on the first rotation, to name the file from the period before so it can be
     * compressed.
     */
    Date previousPeriodStart=null; 
    Date nextPeriodStart=null; 
    String baseFileName=null; // %d will be replaced by timestamp
    boolean append=false;
    /**
     * Empty until the first rotate; zipLogs ignores an empty name.
     */
    String currentFileName="";
    /**
     * Stored so that every handler created by a later rotation gets the same level, and the same
     * formatter below.
     */
    Level level;
    Formatter formatter ;
    Logger logger;
    public LogRotator(String baseFileName,boolean append,String dateText,Logger logger) throws IOException {
        this.logger=logger;
        this.dateText=dateText;
        this.baseFileName=baseFileName;
        this.append=append;
        // Must come before rotate, which reads rotationTime and the period starts set here.
        computeRotationTimes();
        rotate(false);
    }
    
    private void rotate(boolean zipPrevious) throws SecurityException, IOException {
        SimpleDateFormat timestampFormat=new SimpleDateFormat("ddMMyy-HHmm");
        SimpleDateFormat timestampFormatdayOnly=new SimpleDateFormat("ddMMyy");
        String previousFileName=currentFileName;
        Calendar cal=Calendar.getInstance();
        cal.setTime(rotationTime);
        String timestamp="";
        // A rotation at exactly midnight names the file by day only (ddMMyy of the period start);
        // any other time uses ddMMyy-HHmm for both the period start and the rotation moment,
        // joined by "_".
        if (cal.get(Calendar.HOUR_OF_DAY)==0 && cal.get(Calendar.MINUTE)==0) {
            timestamp=timestampFormatdayOnly.format(currentPeriodStart);
        } else {
            timestamp=timestampFormat.format(currentPeriodStart)+"_"+timestampFormat.format(rotationTime);
        }
        currentFileName=StringUtils.replaceAll(baseFileName,"%d",timestamp);
        // A handler is already present, so this is a rotation after construction: the old handler
        // is detached and closed before its file is compressed. Only rotateIfNeeded passes true.
        if (handler!=null) {
            logger.removeHandler(handler);
            handler.close();
            if (zipPrevious)
                zipLogs(previousFileName);
        } else {
            // on first rotation, zip the previous period's log if it exists
            Calendar.getInstance();
            // First rotation: the name of the previous period's file is built the same way, from
            // previousPeriodStart to currentPeriodStart, and that file is compressed if it is
            // still on disk.
            cal.setTime(rotationTime);
            timestamp="";
            if (cal.get(Calendar.HOUR_OF_DAY)==0 && cal.get(Calendar.MINUTE)==0) {
                timestamp=timestampFormatdayOnly.format(previousPeriodStart);
            } else {
                timestamp=timestampFormat.format(previousPeriodStart)+"_"+timestampFormat.format(currentPeriodStart);
            }
            String filename=StringUtils.replaceAll(baseFileName,"%d",timestamp);
            if (new File(filename).exists())
                zipLogs(filename);
        }
        // If setting the encoding fails, the handler keeps its default encoding.
        handler=new RotatingFileHandler(currentFileName,append,this);
        try {
            handler.setEncoding("UTF-8");
        } catch (UnsupportedEncodingException uee) {;} catch (SecurityException se) {;}
        // Applies a level and formatter set earlier through setLevel or setFormatter; these are
        // null until those are called.
        if (level!=null) {
            handler.setLevel(level);
        }
        if (formatter!=null) {
            handler.setFormatter(formatter);
        }
        logger.addHandler(handler);
    }

    private void computeRotationTimes() {
        // make sure rotationTime is later than current time.
        Date rotationDate=null;
        try {
           // Tries the 12-hour time format first, then falls back to the short time format.
           rotationDate=(Date)unlimited.fc.admin.AdminStrings.timeFormat12h.parseObject(dateText);
        } catch (Exception e) {
            try {
                rotationDate=(Date)unlimited.fc.admin.AdminStrings.shortTimeFormat.parseObject(dateText);
            } catch (Exception finalex) {
               finalex.printStackTrace();
            }
        }

        Calendar rotationCal=Calendar.getInstance();
        rotationCal.setTime(rotationDate);
        Calendar todayCal=Calendar.getInstance();
        // Builds today's date at the configured hour and minute, with seconds set to zero.
        todayCal.set(Calendar.HOUR_OF_DAY, rotationCal.get(Calendar.HOUR_OF_DAY));
        todayCal.set(Calendar.MINUTE, rotationCal.get(Calendar.MINUTE));
        todayCal.set(Calendar.SECOND, 0);   
        Date todayTime=todayCal.getTime();
        // Example with rotation at 02:00. At 01:00 the rotation moment is today 02:00; the current
        // period began yesterday 02:00, the previous one the day before, and the next one begins
        // tomorrow. At 03:00 the current period began today 02:00 and the rotation moment is
        // tomorrow 02:00. The lenient Calendar carries day-of-year changes across year ends.
        if (todayTime.after(Calendar.getInstance().getTime())) {
            rotationTime=todayCal.getTime();
            todayCal.set(Calendar.DAY_OF_YEAR, todayCal.get(Calendar.DAY_OF_YEAR)+1);
            nextPeriodStart=todayCal.getTime();
            todayCal.set(Calendar.DAY_OF_YEAR, todayCal.get(Calendar.DAY_OF_YEAR)-2);
            currentPeriodStart=todayCal.getTime();
            todayCal.set(Calendar.DAY_OF_YEAR, todayCal.get(Calendar.DAY_OF_YEAR)-1);
            previousPeriodStart=todayCal.getTime();
        } else {
            currentPeriodStart=todayCal.getTime();
            todayCal.set(Calendar.DAY_OF_YEAR, todayCal.get(Calendar.DAY_OF_YEAR)+1);
            rotationTime=todayCal.getTime();
            todayCal.set(Calendar.DAY_OF_YEAR, todayCal.get(Calendar.DAY_OF_YEAR)+1);
            nextPeriodStart=todayCal.getTime();
            todayCal.set(Calendar.DAY_OF_YEAR, todayCal.get(Calendar.DAY_OF_YEAR)-3);
            previousPeriodStart=todayCal.getTime();
        }
    }

    private void zipLogs(String filename) {
        // the file the new handler writes to is never zipped (and deleted) under it
        if (filename==null || filename.equals("") || filename.equals(currentFileName))
            return;
        // zip filename in separate thread 
        Vector files=new Vector();
        // The file may already have been compressed or removed; in that case nothing happens.
        File f=new File(filename);
        if (!f.exists()) 
            return;
        files.add(f);
        final String fileName=filename;
        // The archive is placed next to the log, named after it with ".zip" added, at compression
        // level 9. rotate returns without waiting for it.
        final File   zipFile=new File(filename+".zip");
        Thread zipThread=new Thread("RotatingLogFileHandler.zipLogs()") {
            public void run() {
                try {
                    unlimited.archive.split.SplitZipArchiver.compressFilesNoPrefix(zipFile, false, files, 9);
                    // Runs only after compression succeeded; if it throws, the log file is kept.
                    new File(fileName).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        zipThread.start();
    }
    
    public synchronized void close() {
        // Rotation stops with this call, because rotateIfNeeded is only reached through the
        // handler's publish.
        logger.removeHandler(handler);
        handler.close();
    }

    /**
     * Recomputes the schedule and switches to a file named for the new period at once, without
     * compressing the previous one. Failures are printed, not thrown.
     */
    public synchronized void changeDateText(String _dateText) {
        this.dateText=_dateText;
        computeRotationTimes();
        try {
            rotate(false);
        } catch (IOException ioe) {
            System.err.println("Error rotating logs");
            ioe.printStackTrace();
        } catch (SecurityException se) {
            System.err.println("Error rotating logs");
            se.printStackTrace();
        }
    }

    /**
     * Applies the formatter to the current handler now, and rotate applies it again to every later
     * handler.
     */
    public void setFormatter(Formatter formatter) {
        this.formatter=formatter;
        handler.setFormatter(this.formatter);
    }

    public void setLevel(Level level) {
        this.level=level;
        handler.setLevel(level);
    }


    public String getFileName() {
        return currentFileName; 
    }
    /**
     * A new handler is created at each rotation, so a handler obtained here ends up closed and
     * detached after the next one.
     */
    public FileHandler getHandler() {
        return handler;
    }

    class RotatingFileHandler extends FileHandler {
        LogRotator owner;
        public RotatingFileHandler(String file,boolean append,LogRotator owner) throws IOException {
            super(file,append);
            this.owner=owner;
        }
        /**
         * Checks for rotation before writing, so the first record after the rotation moment
         * already goes into the new file.
         */
        public void publish(LogRecord lr) {
            try {
                owner.rotateIfNeeded();
            } catch (IOException ioe) {
                System.err.println("Error rotating logs");
                ioe.printStackTrace();
            } catch (SecurityException se) {
                System.err.println("Error rotating logs");
                se.printStackTrace();
            }

            // after a rotation this handler is closed: the record goes to the logger's new one
            if (owner.handler!=this)
                owner.handler.publish(lr);
            else
                super.publish(lr);
        }
    }
    /**
     * Synchronized so that when records arrive at the same time, only the first thread rotates;
     * the next one sees the updated rotationTime and does nothing.
     */
    public synchronized void rotateIfNeeded() throws IOException,SecurityException {
        Calendar cal=Calendar.getInstance();
        if (cal.getTime().after(rotationTime)) {
            computeRotationTimes();
            rotate(true);
        }
    }

}
