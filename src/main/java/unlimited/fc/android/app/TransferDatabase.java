/*
 * Owns the SQLite file transfers.db and builds or migrates its schema through the MIGRATIONS
 * array, whose entry i moves the schema from version i to i + 1. SQLiteOpenHelper calls one of
 * three methods depending on the stored version: onCreate for a new file runs every migration in
 * order, onUpgrade runs the entries from the old version up to the new one, and onDowngrade
 * rebuilds or reverts. The second migration adds the queue, files, job and form tables. It also
 * moves each row of the older transfers table into a files row plus a linked transfer_queue row.
 * onOpen switches on foreign keys so the cascading deletes between the job tables take effect.
 */
package unlimited.fc.android.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The column constants are shared across tables, so a name such as COLUMN_SIZE is the same column
 * name in transfers, transfer_queue and job_files, and the migration can copy values by name.
 */
public class TransferDatabase extends SQLiteOpenHelper {

    /**
     * Primary key column of every table created here, each declared INTEGER PRIMARY KEY
     * AUTOINCREMENT.
     */
    public static final String COLUMN_ID = "_id";

    /**
     * File location columns, used by the transfers, files and job_files tables.
     */
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_FILENAME = "filename";
    public static final String COLUMN_MIMETYPE = "mimetype";

    private static final String TAG = "FileCatalyst.TransferDatabase";

    // Old transfer table
	protected static final String TRANSFERS_TABLE_NAME = "transfers";
    /**
     * Progress and timing columns; transfer_queue repeats this whole set and job_files repeats
     * most of it, which lets the migration copy them field for field.
     */
    public static final String COLUMN_SITE = "site";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_SENT = "sent";
    public static final String COLUMN_START_TIME = "start_time";
    public static final String COLUMN_EVENT_TIME = "event_time";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_XFER_RATE = "xfer_rate";
    public static final String COLUMN_ETA = "eta";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_ERROR_MESSAGE = "error_message";
	
	/**
	 * Table that takes over from transfers in version 2; each row is one queued transfer, with
	 * COLUMN_TYPE holding a TransferRecord site type.
	 */
	protected static final String TRANSFER_QUEUE_TABLE_NAME = "transfer_queue";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_DISPLAY_NAME = "display_name";
    /**
     * For migrated rows this holds the _id of the matching files row; the schema declares no
     * constraint on it, so deleting a files row leaves the queue row in place.
     */
    public static final String COLUMN_FOREIGN_KEY = "foreign_key";
    /**
     * A TEXT column of the jobs table; its name is the same string as JOB_FILES_TABLE_NAME but it
     * is a separate thing.
     */
    public static final String COLUMN_JOB_FILES = "job_files";
    public static final String COLUMN_FC_JOB_ID = "fc_job_id";
    public static final String COLUMN_FILE_COUNT = "file_count";
    public static final String COLUMN_FILES_COMPLETE = "files_complete";

    protected static final String FILES_TABLE_NAME = "files";
	
	protected static final String JOBS_TABLE_NAME = "jobs";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_FORM_ID = "form_id";
    public static final String COLUMN_XFER_ID = "xfer_id";

    /**
     * One row per file of a job, linked to jobs by job_id and removed along with its job by
     * cascade.
     */
    protected static final String JOB_FILES_TABLE_NAME = "job_files";
    public static final String COLUMN_JOB_ID = "job_id";
	
	protected static final String JOB_FORMS_TABLE_NAME = "job_forms";
	
	protected static final String JOB_FORM_FIELDS_TABLE_NAME = "job_form_fields";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_DEFAULT_VALUE = "default_value";
    public static final String COLUMN_REQUIRED = "is_required";
    public static final String COLUMN_ITEM_LIST = "item_list";
    public static final String COLUMN_HELP_TEXT = "help_text";
    public static final String COLUMN_HEADER = "header";
    public static final String COLUMN_DESCRIPTION = "description";
	
	protected static final String DEFAULT_SORT_ORDER = "timestamp ASC";
	private static final String DATABASE_NAME = "transfers.db";
    /**
     * Must equal MIGRATIONS.length: onCreate runs every entry to reach this version and onUpgrade
     * indexes MIGRATIONS up to DATABASE_VERSION - 1, so adding a migration means raising this by
     * one.
     */
    private static final int DATABASE_VERSION = 2;
	
	/**
	 * Both separators are the same one-character string built from char code 7.
	 */
	public static final String JOB_FILES_SEPARATOR = Character.toString ((char) 7);
    public static final String JOB_FIELDS_ITEM_LIST_SEPARATOR = Character.toString ((char) 7);
    
	/**
	 * Opening is deferred until a database is first requested; the version passed here is what
	 * SQLiteOpenHelper compares with the stored one to choose onCreate, onUpgrade or onDowngrade.
	 */
	TransferDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

    /**
     * SQLite leaves foreign key enforcement off by default and the setting lasts only for one
     * connection, so it is set on every open; without it the ON DELETE CASCADE clauses in
     * job_files, job_forms and job_form_fields do nothing.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
    
    /**
     * Builds the current schema on an empty file by running every migration starting from version
     * 0. The drops here clear any of these tables that already exist, and each table migration 1
     * creates is dropped just before its CREATE. On a new file the transfers table starts empty,
     * so migration 1 moves no rows.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Creating DB");
        db.execSQL("DROP TABLE IF EXISTS " + TRANSFERS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + JOBS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + JOB_FORMS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + JOB_FORM_FIELDS_TABLE_NAME);
        
        for (int i = 0; i < MIGRATIONS.length; i++) {
            Log.d(TAG, String.format("Applying migration: %d --> %d", i-1, i));
            MIGRATIONS[i].apply(db);
        }
    }

    /**
     * Runs MIGRATIONS[oldVersion] through MIGRATIONS[newVersion - 1]; for example 1 --> 2 runs
     * only MIGRATIONS[1], which creates the version 2 tables and moves the transfers rows.
     * newVersion must not exceed MIGRATIONS.length or the array index fails.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, String.format("Upgrading DB: %d --> %d", oldVersion, newVersion));
        
        for (int i = oldVersion; i < newVersion; i++) {
            MIGRATIONS[i].apply(db);
        }
    }

    /**
     * SQLiteOpenHelper calls this only when the stored version is above DATABASE_VERSION, with
     * newVersion equal to DATABASE_VERSION, so from there the file is rebuilt and the reverting
     * loop starts at newVersion and does nothing; that loop reverts only on a direct call with a
     * lower target.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, String.format("Downgrading DB: %d --> %d", oldVersion, newVersion));
        // A database newer than DATABASE_VERSION is recreated empty: its transfers table is
        // dropped and every migration runs again, which drops and creates the other tables.
        if (oldVersion > DATABASE_VERSION) {
            Log.w(TAG, String.format("DB version is more recent than this application knows about: %d", oldVersion));
            Log.w(TAG, "Recreating DB from scratch.");
            MIGRATIONS[0].revert(db);
            for (int i = 0; i < MIGRATIONS.length; i++) {
                MIGRATIONS[i].apply(db);
            }
        }
        
        // Revert to the asked for version
        for (int i = Math.min(oldVersion, DATABASE_VERSION); i > newVersion; i--) {
            // Direct call example: oldVersion 2 and newVersion 1 give one pass with i = 2, so
            // MIGRATIONS[1].revert runs its drops, and transfers, which migration 1 emptied,
            // stays.
            MIGRATIONS[i - 1].revert(db);
        }
    }
    
    /**
     * Both methods default to doing nothing, so an array entry that needs only one direction can
     * override just that one.
     */
    private static class Migration {
        /** Apply this migration to db */
        public void apply(SQLiteDatabase db) {
        }
        
        /** Revert the migration applied by this object */
        public void revert(SQLiteDatabase db) {
        }
    }
    
    // MIGRATIONS[i] upgrades the DB from version i to version i + 1.
    private static final Migration[] MIGRATIONS = new Migration[] {
        // Version 0 --> 1
        new Migration() {
            // Dropping first lets this run on a file that already has a transfers table.
            @Override
            public void apply(SQLiteDatabase db) {
                super.apply(db);
                db.execSQL("DROP TABLE IF EXISTS " + TRANSFERS_TABLE_NAME);
                db.execSQL("CREATE TABLE " + TRANSFERS_TABLE_NAME + " (" +
                           COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           COLUMN_URI + " TEXT, " +
                           COLUMN_PATH + " TEXT, " +
                           COLUMN_FILENAME + " TEXT, " +
                           COLUMN_MIMETYPE + " TEXT, " +
                           COLUMN_SITE + " TEXT, " +
                           COLUMN_SIZE + " INTEGER, " +
                           COLUMN_SENT + " INTEGER, " +
                           COLUMN_START_TIME + " INTEGER, " +
                           COLUMN_EVENT_TIME + " INTEGER, " +
                           COLUMN_DURATION + " INTEGER, " +
                           COLUMN_XFER_RATE + " INTEGER, " +
                           COLUMN_ETA + " INTEGER, " +
                           COLUMN_STATE + " INTEGER, " +
                           COLUMN_ERROR_MESSAGE + " TEXT);");
            }
                    
            @Override
            public void revert(SQLiteDatabase db) {
                super.revert(db);
                db.execSQL("DROP TABLE IF EXISTS " + TRANSFERS_TABLE_NAME);
            }
        },

        // Version 1 --> 2
        new Migration() {
            // All the version 2 tables are created, each dropped first, before any data is copied,
            // so the copy below always has its target tables.
            @Override
            public void apply(SQLiteDatabase db) {
                super.apply(db);

                // Add the new transfer queue table
                db.execSQL("DROP TABLE IF EXISTS " + TRANSFER_QUEUE_TABLE_NAME);
                // Progress columns match transfers so rows can be copied field for field; the file
                // details move out to the files table and are reached through foreign_key.
                db.execSQL("CREATE TABLE " + TRANSFER_QUEUE_TABLE_NAME + " (" +
                           COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           COLUMN_TYPE + " INTEGER, " +
                           COLUMN_FOREIGN_KEY + " INTEGER, " +
                           COLUMN_SITE + " TEXT, " +
                           COLUMN_SIZE + " INTEGER, " +
                           COLUMN_SENT + " INTEGER, " +
                           COLUMN_START_TIME + " INTEGER, " +
                           COLUMN_EVENT_TIME + " INTEGER, " +
                           COLUMN_DURATION + " INTEGER, " +
                           COLUMN_XFER_RATE + " INTEGER, " +
                           COLUMN_ETA + " INTEGER, " +
                           COLUMN_STATE + " INTEGER, " +
                           COLUMN_FILE_COUNT + " INTEGER, " +
                           COLUMN_FILES_COMPLETE + " INTEGER, " +
                           COLUMN_ERROR_MESSAGE + " TEXT);");

                // Add the new files table
                db.execSQL("DROP TABLE IF EXISTS " + FILES_TABLE_NAME);
                db.execSQL("CREATE TABLE " + FILES_TABLE_NAME + " (" +
                           COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           COLUMN_URI + " TEXT, " +
                           COLUMN_PATH + " TEXT, " +
                           COLUMN_FILENAME + " TEXT, " +
                           COLUMN_MIMETYPE + " TEXT);");

                // Add the new jobs table
                db.execSQL("DROP TABLE IF EXISTS " + JOBS_TABLE_NAME);
                db.execSQL("CREATE TABLE " + JOBS_TABLE_NAME + " (" +
                           COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           COLUMN_XFER_ID + " INTEGER, " +
                           COLUMN_NAME + " TEXT, " +
                           COLUMN_FC_JOB_ID + " TEXT, " +
                           COLUMN_JOB_FILES + " TEXT);");

				// Add the new job files table 
				db.execSQL("DROP TABLE IF EXISTS " + JOB_FILES_TABLE_NAME);
				// REFERENCES jobs names no column, so SQLite matches job_id against the primary
				// key of jobs, _id; deleting a job then deletes its file rows while foreign keys
				// are on.
				db.execSQL("CREATE TABLE " + JOB_FILES_TABLE_NAME + " (" +
						   COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						   COLUMN_JOB_ID + " INTEGER, " +
						   COLUMN_XFER_ID + " INTEGER, " +
						   COLUMN_URI + " TEXT, " +
						   COLUMN_PATH + " TEXT, " +
						   COLUMN_FILENAME + " TEXT, " +
						   COLUMN_MIMETYPE + " TEXT, " +
						   COLUMN_SIZE + " INTEGER, " +
						   COLUMN_SENT + " INTEGER, " +
						   COLUMN_START_TIME + " INTEGER, " +
						   COLUMN_EVENT_TIME + " INTEGER, " +
						   COLUMN_DURATION + " INTEGER, " +
						   COLUMN_XFER_RATE + " INTEGER, " +
						   COLUMN_ETA + " INTEGER, " +
						   COLUMN_STATE + " INTEGER, " +
						   "FOREIGN KEY (" + COLUMN_JOB_ID + ") REFERENCES " +
						   JOBS_TABLE_NAME + " ON DELETE CASCADE);");
                
                // Add the new jobforms table
                db.execSQL("DROP TABLE IF EXISTS " + JOB_FORMS_TABLE_NAME);
                // Forms hang off jobs the same way, so deleting a job removes its forms and,
                // through the next table, their fields too.
                db.execSQL("CREATE TABLE " + JOB_FORMS_TABLE_NAME + " (" +
                           COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           COLUMN_JOB_ID + " INTEGER, " +
                           COLUMN_NAME + " TEXT, " +
                           COLUMN_DISPLAY_NAME + " TEXT, " +
                           COLUMN_TYPE + " TEXT, " +
                           "FOREIGN KEY (" + COLUMN_JOB_ID + ") REFERENCES " +
                           JOBS_TABLE_NAME + " ON DELETE CASCADE);");
                
                // Add the new jobform fields table
                db.execSQL("DROP TABLE IF EXISTS " + JOB_FORM_FIELDS_TABLE_NAME);
                // is_required defaults to the text '0', which the column's INTEGER affinity stores
                // as the integer 0.
                db.execSQL("CREATE TABLE " + JOB_FORM_FIELDS_TABLE_NAME + " (" +
                           COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                           COLUMN_FORM_ID + " INTEGER, " +
                           COLUMN_NAME + " TEXT, " +
                           COLUMN_TYPE + " TEXT, " +
                           COLUMN_HEADER + " TEXT, " +
                           COLUMN_DESCRIPTION + " TEXT, " +
                           COLUMN_VALUE + " TEXT, " +
                           COLUMN_DEFAULT_VALUE + " TEXT, " + 
                           COLUMN_HELP_TEXT + " TEXT, " + 
                           COLUMN_REQUIRED + " INTEGER DEFAULT '0', " + 
                           COLUMN_ITEM_LIST + " TEXT, " +
                           "FOREIGN KEY (" + COLUMN_FORM_ID + ") REFERENCES " +
                           JOB_FORMS_TABLE_NAME + " ON DELETE CASCADE);");

                // The copy and the delete of the old rows share one transaction: if any step
                // throws, endTransaction runs without the success mark and every insert and the
                // delete are rolled back. Android nests this inside any transaction already open,
                // and an unmarked inner end makes the outer one roll back as well.
                try {
                    db.beginTransaction();

                    Cursor transfers = db.query(TRANSFERS_TABLE_NAME, null, null, null, null, null, null);
                    // On an empty table moveToFirst fails and isAfterLast is already true, so the
                    // loop body never runs and only the delete below executes.
                    transfers.moveToFirst();
                    while (!transfers.isAfterLast()) {
                        ContentValues fileValues = new ContentValues();
                        fileValues.put(COLUMN_URI     , transfers.getString(transfers.getColumnIndex(COLUMN_URI)));
                        fileValues.put(COLUMN_PATH    , transfers.getString(transfers.getColumnIndex(COLUMN_PATH)));
                        fileValues.put(COLUMN_FILENAME, transfers.getString(transfers.getColumnIndex(COLUMN_FILENAME)));
                        fileValues.put(COLUMN_MIMETYPE, transfers.getString(transfers.getColumnIndex(COLUMN_MIMETYPE)));

                        // insert returns the new row's _id, which is stored in foreign_key to link
                        // the queue row to its file details.
                        long filesId = db.insert(FILES_TABLE_NAME, null, fileValues);
                        
                        ContentValues xferValues = new ContentValues();
                        xferValues.put(COLUMN_FOREIGN_KEY, filesId);
                        xferValues.put(COLUMN_SITE       , transfers.getString(transfers.getColumnIndex(COLUMN_SITE)));
                        // Every migrated row is a single-file transfer, so it gets
                        // SITE_TYPE_FCDIRECT, the same type the single-file TransferRecord
                        // constructor sets.
                        xferValues.put(COLUMN_TYPE       , TransferRecord.SITE_TYPE_FCDIRECT);
                        xferValues.put(COLUMN_SIZE       , transfers.getLong(transfers.getColumnIndex(COLUMN_SIZE)));
                        xferValues.put(COLUMN_SENT       , transfers.getLong(transfers.getColumnIndex(COLUMN_SENT)));
                        xferValues.put(COLUMN_START_TIME , transfers.getLong(transfers.getColumnIndex(COLUMN_START_TIME)));
                        xferValues.put(COLUMN_EVENT_TIME , transfers.getLong(transfers.getColumnIndex(COLUMN_EVENT_TIME)));
                        xferValues.put(COLUMN_DURATION   , transfers.getLong(transfers.getColumnIndex(COLUMN_DURATION)));
                        xferValues.put(COLUMN_XFER_RATE  , transfers.getLong(transfers.getColumnIndex(COLUMN_XFER_RATE)));
                        xferValues.put(COLUMN_ETA        , transfers.getLong(transfers.getColumnIndex(COLUMN_ETA)));
                        xferValues.put(COLUMN_STATE      , transfers.getLong(transfers.getColumnIndex(COLUMN_STATE)));
                        xferValues.put(COLUMN_ERROR_MESSAGE, transfers.getString(transfers.getColumnIndex(COLUMN_ERROR_MESSAGE)));
                        
                        db.insert(TRANSFER_QUEUE_TABLE_NAME, null, xferValues);
                        
                        transfers.moveToNext();
                    }
                    transfers.close();
                    // Only the rows are deleted; the emptied transfers table stays, and migration
                    // 1's revert does not drop it.
                    db.delete(TRANSFERS_TABLE_NAME, null, null);
                    db.setTransactionSuccessful();
                    Log.d(TAG, "Success migrating TRANSFERS_TABLE to TRANSFER_QUEUE_TABLE.");
                } finally {
                    db.endTransaction();
                    Log.d(TAG, "End migration transaction.");
                }
            }
            
            // Drops five of the new tables; rows moved out of transfers are not put back.
            @Override
            public void revert(SQLiteDatabase db) {
                super.revert(db);
                db.execSQL("DROP TABLE IF EXISTS " + TRANSFER_QUEUE_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + JOBS_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + FILES_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + JOB_FORMS_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + JOB_FORM_FIELDS_TABLE_NAME);
            }
        }
    };
}
