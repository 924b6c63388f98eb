package unlimited.fc.report;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import unlimited.util.ExceptionMessages;

/**
 * Appends records to a CSV file. A daemon thread rewrites the file every purgeIntervalMillis,
 * keeping only rows whose first column is an epoch-millisecond time within retentionMillis.
 */
public class CsvReportWriter implements ReportWriter {

    String reportPath = "./reports/report.csv";
    CSVWriter writer = null;
    /**
     * 86,400,000 ms.
     */
    long retentionMillis = 1000l * 60 * 60 * 24; // one day
    /**
     * 300,000 ms.
     */
    long purgeIntervalMillis = 1000l * 60 * 5; // 5 minutes
    String[] header = null;
    boolean needsHeader = false;

    /**
     * Set by close(); the purge thread exits once it sees this after its sleep.
     */
    boolean closed = false;

    protected CsvReportWriter( String reportPath ) throws ReportException {
        this.reportPath = reportPath;
        try {
            File reportFile = new File( reportPath );
            // A header is written only into a file created here; an existing file is assumed to
            // have one already.
            if ( !reportFile.exists() ) {
                reportFile.getParentFile( ).mkdirs( );
                reportFile.createNewFile( );
                needsHeader = true;
            }
            // Append mode keeps rows already in the file across restarts.
            writer = new CSVWriter( new FileWriter( reportFile, true ) );
        } catch ( IOException e ) {
            throw new ReportException( e );
        }

        // The thread sleeps before each purge, so the first purge runs one interval after
        // construction. Interrupts do not stop it.
        Thread purge = new Thread( "CSV_Report_Purge_Thread" ) {
            public void run() {
                while ( !closed ) {
                    try {
                        Thread.sleep( purgeIntervalMillis );
                    } catch ( InterruptedException e1 ) {}
                    try {
                        purge();
                    } catch ( ReportException e1 ) {
                        e1.printStackTrace( );
                    }
                }

            }
        };

        // A daemon thread does not keep the JVM alive.
        purge.setDaemon( true );
        purge.start( );
    }

    public synchronized void close() throws ReportException {
        closed = true;
        try {
            writer.close( );
        } catch ( IOException e ) {
            throw new ReportException( e );
        }
    }

    public void setRetentionMillis( long retentionMillis ) {
        this.retentionMillis = retentionMillis;
    }

    /**
     * Only later purges and reopens use the new path; the writer already open keeps writing to the
     * old file.
     */
    public void setReportPath( String reportPath ) {
        this.reportPath = reportPath;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ReportWriter#writeRecord(AbstractAgent)
     */
    public synchronized void writeRecord( AbstractAgent newRecord ) throws ReportException {

        BeanInfo bi = null;
        try {
            bi = Introspector.getBeanInfo( newRecord.getClass( ) );
        } catch ( IntrospectionException e1 ) {}
        PropertyDescriptor[] pd = bi.getPropertyDescriptors( );

        // The header is captured from the first record written and reused by every purge.
        if ( header == null ) {
            header = newRecord.getValues( );
            if ( needsHeader ) {
                writer.writeNext( header );
                needsHeader = false;
            }
        }

        // One cell per fieldTable row. A bean property whose name matches a key fills the cell at
        // that key's index; other cells stay null.
        String[] dataArray = new String[ newRecord.fieldTable.length ];

        for ( int p = 0; p < pd.length; p++ ) {
            try {
                Object val = pd[ p ].getReadMethod( ).invoke( newRecord, null );
                if ( val != null ) {
                    int idx = newRecord.indexOfKey( pd[ p ].getName( ) );
                    if ( idx != -1 ) {
                        dataArray[ idx ] = val.toString( );
                    }
                }
            } catch ( Exception e ) {
                System.out.println( "failed on prop " + pd[ p ].getName( ) );
                throw new ReportException( e );
            }
        }

        writer.writeNext( dataArray );
        try {
            // Flushed after each row so a purge, which rereads the file from disk, sees it.
            writer.flush( );
        } catch ( IOException e ) {
            throw new ReportException( e );
        }

    }

    /**
     * @return the reportPath
     */
    public String getReportPath() {
        return reportPath;
    }

    /**
     * @return the retentionMillis
     */
    public long getRetentionMillis() {
        return retentionMillis;
    }

    /**
     * Purge stale entries from the CSV file.
     */
    public void purge() throws ReportException {

        // Captured once, so rows from both the old file and the temp file are aged against the
        // same instant.
        long now = System.currentTimeMillis( );

        // .tmp collects rows written while the purge runs; .new collects the rows that are kept.
        final String tmpPath = reportPath + ".tmp";
        final String newPath = reportPath + ".new";

        // close the normal writer
        synchronized ( this ) {
            try {
                // Closed so appends cannot interleave with the read and delete below.
                writer.close( );
            } catch ( IOException e ) {
                throw new ReportException( e );
            }

            // now try to grab a lock
            if ( !tryExclusiveLock( ) ) {
                // unable to grab lock, purge must be run at a different time
                // reopen writer and get out
                try {
                    writer = new CSVWriter( new FileWriter( reportPath, true ) );
                } catch ( IOException e ) {
                    throw new ReportException( "Exception re-opening report file: "
                            + ExceptionMessages.messageOrClassName( e ) );
                }
                return;
            }

            // we got the lock, write any new entries to temp file until purge is complete
            try {
                File tmpFile = new File( tmpPath );
                if ( !tmpFile.exists( ) ) {
                    tmpFile.getParentFile( ).mkdirs( );
                    tmpFile.createNewFile( );
                }

                // reset the writer to write to the temp file
                writer = new CSVWriter( new FileWriter( tmpPath ) );
            } catch ( IOException e ) {
                throw new ReportException( e );
            }
        }

        // Stays open across both synchronized blocks and is closed only in the second.
        CSVWriter ncsv = null;

        // now we can make our way through the csv file and weed out any stale data
        try {

            // open a new file for new data
            ncsv = new CSVWriter( new FileWriter( newPath ) );

            // preserve the header
            if ( header != null ) {
                ncsv.writeNext( header );
            }
            ncsv.flush( );

            CSVReader reader = new CSVReader( new FileReader( reportPath ) );
            String[] line;
            while ( ( line = reader.readNext( ) ) != null ) {
                long entryTime;
                try {
                    // Rows whose first column is not a number, including the header row, get -1
                    // and are dropped. The header is restored from the header field instead.
                    entryTime = Long.parseLong( line[ 0 ] );
                } catch ( NumberFormatException n ) {
                    entryTime = -1;
                }
                // A row is kept when its age is at most retentionMillis. With one day, a row
                // stamped 86,400,000 ms before now stays and one a millisecond older goes; future
                // times always stay.
                if ( entryTime != -1 && ( now - entryTime ) <= retentionMillis ) {
                    ncsv.writeNext( line );
                    ncsv.flush( );
                }
            }
            reader.close( );

            // delete the old file
            if ( !new File( reportPath ).delete( ) ) { throw new ReportException(
                    "Could not delete report file during purge." ); }
        } catch ( IOException e ) {
            throw new ReportException( "Exception while purging: " + ExceptionMessages.messageOrClassName( e ) );
        }

        // we now have a temp CSV file with the entries written during the purge
        // and a new CSV file with the retained old data
        // we now need to grab the lock to make sure no new entries are written
        // while helping ourselves here
        synchronized ( this ) {
            // Rows that arrived during the purge go after the retained rows, so the file stays in
            // write order.
            try {
                // close the writer because it is writing to a temp file and put new entries into new file
                writer.close( );

                // open a reader on the temp file and read the entries that
                // have entered while we were purging
                CSVReader reader = new CSVReader( new FileReader( tmpPath ) );
                String[] line;
                while ( ( line = reader.readNext( ) ) != null ) {
                    long entryTime;
                    try {
                        entryTime = Long.parseLong( line[ 0 ] );
                    } catch ( NumberFormatException n ) {
                        entryTime = -1;
                    }
                    if ( entryTime != -1 && ( now - entryTime ) <= retentionMillis ) {
                        ncsv.writeNext( line );
                        ncsv.flush( );
                    }
                }
                reader.close( );
                ncsv.close( );

                // rename the new csv to the old path
                if ( !new File( newPath ).renameTo( new File( reportPath ) ) ) { throw new ReportException(
                        "Could not rename new CSV file back to original name." ); }

                // point the writer at the original path
                writer = new CSVWriter( new FileWriter( reportPath, true ) );

                // delete the temp CSV file
                if ( !new File( tmpPath ).delete( ) ) { throw new ReportException(
                        "Could not delete temporary report file during purge." ); }
            } catch ( IOException e ) {
                throw new ReportException( "Exception moving temp reports back to master report file: "
                        + ExceptionMessages.messageOrClassName( e ) );
            }
        }
    }

    /**
     * Only probes the lock and releases it at once. True means no other holder existed at that
     * moment, not that the lock is still held. An exception, such as an overlapping lock in this
     * JVM, leaves lock null and yields false.
     */
    boolean tryExclusiveLock() {

        FileLock lock = null;
        File f = new File( reportPath );
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile( f, "rw" );
            lock = raf.getChannel( ).tryLock( );
        } catch ( Exception e ) {
            e.printStackTrace( );
        }

        boolean acquired = false;
        if ( lock == null ) {
            System.out
                    .println( "Unable to aquire exclusive lock on CSV file, unable to purge at this time" );
            try {
                raf.close( );
            } catch ( IOException e ) {
                e.printStackTrace( );
            }
        } else {
            // owning the lock is good enough, close the file and release the lock
            try {
                lock.release( );
                raf.close( );
            } catch ( IOException e ) {}
            acquired = true;
        }
        return acquired;
    }

}
