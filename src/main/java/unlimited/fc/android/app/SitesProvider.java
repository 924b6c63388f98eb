/*
 * Keeps site profiles, and for each site its job forms and their fields, in a local SQLite
 * database, and exposes the three tables through a ContentProvider addressed by content URIs. The
 * static helpers call the ContentResolver, which routes the call into query, insert, update or
 * delete here. In those methods the UriMatcher picks the table and, for "/#" URIs, a single row
 * id. Job forms are rewritten by deleting a site's forms and inserting the new ones one at a time;
 * the foreign-key cascades switched on in onOpen remove the old fields. The nested helper builds
 * and moves the schema through an ordered array of migrations, one per version step.
 */
package unlimited.fc.android.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class SitesProvider extends ContentProvider {

	// Logtag
	private static final String TAG = "FileCatalyst.SitesProvider";

	private static final String DATABASE_NAME = "sites.db";
	/**
	 * Each version step has one entry in DatabaseHelper.MIGRATIONS, and onUpgrade applies
	 * MIGRATIONS[i] to go from version i to i+1. Raising this number therefore needs a matching
	 * migration appended to that array.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String SITES_TABLE_NAME = "sites";
	private static final String FORMS_TABLE_NAME = "forms";
	private static final String FORM_FIELDS_TABLE_NAME = "form_fields";

	/**
	 * These codes are what sUriMatcher.match returns; query, delete, getType, insert and update
	 * switch on them to choose the table.
	 */
	private static final int URI_SITES = 1; // for addressing entire site table
	private static final int URI_SITES_ID = 2; // for addressing only a specific
												// entry from the site table

	private static final int URI_FORMS = 3;
	private static final int URI_FORMS_ID = 4;

	private static final int URI_FORM_FIELDS = 5;
	private static final int URI_FORM_FIELDS_ID = 6;

	/**
	 * Built once in the static block below; it maps "sites", "forms" and "form_fields", each with
	 * and without a trailing numeric id, to the URI_* codes.
	 */
	private static final UriMatcher sUriMatcher;

	public static final String AUTHORITY = "unlimited.fc.android.app.SitesProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + SITES_TABLE_NAME);
	public static final Uri FORMS_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + FORMS_TABLE_NAME);
	public static final Uri FORM_FIELDS_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + FORM_FIELDS_TABLE_NAME);

	/**
	 * getType returns the dir types for whole-table URIs and the item types for the "/#" URIs.
	 */
	public static final String SITES_TYPE = "vnd.android.cursor.dir/vnd.unlimited.fc.android.app.sites";
	public static final String FORMS_TYPE = "vnd.android.cursor.dir/vnd.unlimited.fc.android.app.forms";
	public static final String FORM_FIELDS_TYPE = "vnd.android.cursor.dir/vnd.unlimited.fc.android.app.form_fields";

	public static final String SITES_ITEM_TYPE = "vnd.android.cursor.item/vnd.unlimited.fc.android.app.sites";
	public static final String FORMS_ITEM_TYPE = "vnd.android.cursor.item/vnd.unlimited.fc.android.app.forms";
	public static final String FORM_FIELDS_ITEM_TYPE = "vnd.android.cursor.item/vnd.unlimited.fc.android.app.form_fields";

	public static final String COLUMN_ID = "_id"; // all tables
	public static final String COLUMN_SITE_ID = "site_id"; // forms table;
	public static final String COLUMN_FORM_ID = "form_id"; // form_fields table;

	public static final String COLUMN_NAME = "name"; // sites table; forms table; form fields table
	public static final String COLUMN_SERVER = "server"; // sites table
	public static final String COLUMN_PORT = "port"; // sites table
	public static final String COLUMN_USER = "user"; // sites table
	public static final String COLUMN_PASSWORD = "password"; // sites table
	public static final String COLUMN_REMOTE_DIR = "remote_dir"; // sites table
	public static final String COLUMN_SSL_ENABLED = "ssl_enabled"; // sites table
	/**
	 * The default flag is stored as the text 'true' or 'false', not as an integer. insert, update
	 * and clearDefault compare it with Boolean.toString(true), and DEFAULT_SORT_ORDER treats NULL
	 * as 'false'.
	 */
	public static final String COLUMN_DEFAULT = "_default"; // sites table
	public static final String COLUMN_TEST_STATUS = "test_status"; // sites table

	public static final String COLUMN_TEST_ERRORMSG = "test_errormsg"; // sites table
	public static final String COLUMN_TYPE = "type"; // sites table; form fields table

	public static final String COLUMN_DISPLAY_NAME = "display_name"; // forms table

	/**
	 * Holds a form's name string, matched against forms.name, not a forms row id.
	 */
	public static final String COLUMN_DEFAULT_FORM = "default_form"; // sites table: name of the default form of this site

	public static final String COLUMN_HEADER = "header"; // form fields table
	public static final String COLUMN_DESCRIPTION = "description"; // form fields table
	public static final String COLUMN_VALUE = "value"; // form fields table
	public static final String COLUMN_DEFAULT_VALUE = "default_value"; // form fields table
	public static final String COLUMN_HELP_TEXT = "help_text"; // form fields table
	public static final String COLUMN_REQUIRED = "is_required"; // form fields table
	public static final String COLUMN_ITEM_LIST = "item_list"; // form fields table

	/**
	 * Text DESC puts 'true' before 'false', and COALESCE makes a NULL flag sort as 'false'; ties
	 * then go by name, ignoring case. Example rows (b,'false'), (A,'true'), (c,NULL) come out as
	 * A, b, c. The helpers append " LIMIT 1" to this string, since it becomes the tail of the
	 * ORDER BY clause, so the first row returned is the default site if one exists.
	 */
	private static final String DEFAULT_SORT_ORDER = "COALESCE(" + COLUMN_DEFAULT + ", 'false') DESC, " + COLUMN_NAME + " COLLATE NOCASE ASC";

	// BEL character separates the items of a stored item list
	public static final String JOB_FIELDS_ITEM_LIST_SEPARATOR = Character
			.toString((char) 7);

	/**
	 * Site type codes, stored as text in sites.type; migration 1 to 2 gives every existing site
	 * SITE_TYPE_FCDIRECT.
	 */
	public static final String SITE_TYPE_FCDIRECT = "0";
	public static final String SITE_TYPE_FCWEB = "1";

	/**
	 * Integer codes kept in sites.test_status.
	 */
	public static final int TEST_STATUS_NONE = 0;
	public static final int TEST_STATUS_PASSED = 1;
	public static final int TEST_STATUS_FAILED = 2;

	static {
		// Paths that were not registered match NO_MATCH, and the provider methods then throw
		// IllegalArgumentException. The "#" wildcard matches numeric segments only.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, SITES_TABLE_NAME, URI_SITES);
		sUriMatcher.addURI(AUTHORITY, SITES_TABLE_NAME + "/#", URI_SITES_ID);
		sUriMatcher.addURI(AUTHORITY, FORMS_TABLE_NAME, URI_FORMS);
		sUriMatcher.addURI(AUTHORITY, FORMS_TABLE_NAME + "/#", URI_FORMS_ID);
		sUriMatcher.addURI(AUTHORITY, FORM_FIELDS_TABLE_NAME, URI_FORM_FIELDS);
		sUriMatcher.addURI(AUTHORITY, FORM_FIELDS_TABLE_NAME + "/#",
				URI_FORM_FIELDS_ID);
	}

	
	/**
	 * Deletes by _id with a bound argument through the table URI. With foreign keys on, the
	 * cascade also removes the site's forms and, through them, their fields.
	 */
	public static void deleteSite(Context context, long id) {
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(CONTENT_URI, "_id = ?", new String[]{String.valueOf(id)});
	}

	/**
	 * Returns the first row under DEFAULT_SORT_ORDER: the site flagged 'true' if there is one,
	 * otherwise the alphabetically first site. Returns null when the sites table is empty.
	 */
	public static String getDefaultSiteName(Context context) {
		// pull list of sites from sitemanager
		String default_sitename = null;
		ContentResolver resolver = context.getContentResolver();
		Cursor siteprofiles = resolver
				.query(CONTENT_URI, new String[] { SitesProvider.COLUMN_NAME },
						null, null, DEFAULT_SORT_ORDER
								+ " LIMIT 1"); // default site sorts first
		if (siteprofiles.getCount() > 0) {
			siteprofiles.moveToFirst();
			default_sitename = siteprofiles
					.getString(siteprofiles
							.getColumnIndex(SitesProvider.COLUMN_NAME));
		}
		siteprofiles.close();
		return default_sitename;
	}

	/**
	 * The name is passed as a bound argument and compared with '=', so it must match the stored
	 * name exactly.
	 */
	public static boolean siteExists(Context context, String sitename) {
		ContentResolver resolver = context.getContentResolver();
		Cursor siteprofiles = resolver
				.query(CONTENT_URI, new String[] { SitesProvider.COLUMN_NAME },
						SitesProvider.COLUMN_NAME + "=?",
						new String[] { sitename }, DEFAULT_SORT_ORDER
								+ " LIMIT 1");
		boolean exists = siteprofiles.getCount() > 0;
		siteprofiles.close();
		return exists;
	}

	/**
	 * Used by setJobForms to check that a site id exists before writing forms that point to it.
	 */
	public static boolean siteExists(Context context, long site_id) {
		ContentResolver resolver = context.getContentResolver();
		Cursor siteprofiles = resolver.query(CONTENT_URI, new String[] { SitesProvider.COLUMN_NAME }, SitesProvider.COLUMN_ID + "=?", new String[] { String.valueOf(site_id) }, DEFAULT_SORT_ORDER + " LIMIT 1");
		boolean exists = siteprofiles.getCount() > 0;
		siteprofiles.close();
		return exists;
	}
	
	/**
	 * Returns "" rather than null when no site has the name, so callers can compare the result
	 * with the SITE_TYPE_* constants without a null check.
	 */
	public static String getSiteType(Context context, String sitename) {
		ContentResolver resolver = context.getContentResolver();
		Cursor siteprofiles = resolver
				.query(CONTENT_URI, new String[] { SitesProvider.COLUMN_TYPE },
						SitesProvider.COLUMN_NAME + "=?",
						new String[] { sitename }, DEFAULT_SORT_ORDER
								+ " LIMIT 1");
		String sitetype = "";
		if (siteprofiles.getCount() > 0) {
			siteprofiles.moveToFirst();
			sitetype = siteprofiles.getString(siteprofiles
					.getColumnIndex(SitesProvider.COLUMN_TYPE));
		}
		siteprofiles.close();
		return sitetype;
	}

	/**
	 * Resolves the name to an _id and delegates to the id overload. Returns null when no site has
	 * the name; if several share it, the one that sorts first under DEFAULT_SORT_ORDER is used.
	 */
	public static ArrayList<JobFormRecord> getJobForms(Context context,
			String site_name) {
		ContentResolver resolver = context.getContentResolver();
		Cursor sites_cursor = resolver.query(CONTENT_URI,
				new String[] { COLUMN_ID }, COLUMN_NAME + "=?", new String[] { site_name },
				DEFAULT_SORT_ORDER + " LIMIT 1");
		if (sites_cursor.getCount() <= 0) {
			Log.e(TAG, "getJobForms error: site not found: " + site_name);
			sites_cursor.close();
			return null;
		}
		sites_cursor.moveToFirst();
		long site_id = sites_cursor.getLong(sites_cursor
				.getColumnIndex(COLUMN_ID));
		sites_cursor.close();
		return getJobForms(context, site_id);
	}

	/**
	 * Builds one JobFormRecord per forms row of the site, each with its fields keyed by name.
	 * Returns null, not an empty list, when the site has no forms, and setJobForms relies on that
	 * null to skip keeping old values.
	 */
	public static ArrayList<JobFormRecord> getJobForms(Context context,
			long site_id) {
		ArrayList<JobFormRecord> job_forms = new ArrayList<JobFormRecord>();
		ContentResolver resolver = context.getContentResolver();
		Cursor form_cursor = resolver.query(FORMS_CONTENT_URI, null, COLUMN_SITE_ID
				+ "=?", new String[] { String.valueOf(site_id) }, null);

		if (form_cursor.getCount() <= 0) {
			Log.e(TAG, "getJobForms error: no jobforms found for site id "
					+ site_id);
			form_cursor.close();
			return null;
		}

		form_cursor.moveToFirst();
		while (!form_cursor.isAfterLast()) {
			JobFormRecord form = new JobFormRecord();

			long form_id = form_cursor.getLong(form_cursor
					.getColumnIndex(COLUMN_ID));
			form.name = form_cursor.getString(form_cursor
					.getColumnIndex(COLUMN_NAME));
			form.display_name = form_cursor.getString(form_cursor
					.getColumnIndex(COLUMN_DISPLAY_NAME));
			form.type = form_cursor.getString(form_cursor
					.getColumnIndex(COLUMN_TYPE));
			
			// Runs one query per form, selecting fields by their form_id foreign key; no sort
			// order is given, so fields arrive in whatever order SQLite returns.
			Cursor field_cursor = resolver.query(FORM_FIELDS_CONTENT_URI,
					null, COLUMN_FORM_ID + "=?",
					new String[] { String.valueOf(form_id) }, null);
			field_cursor.moveToFirst();
			// LinkedHashMap keeps fields in cursor order. A repeated field name replaces the
			// earlier value but keeps the first one's position.
			form.field_list = new LinkedHashMap<String, JobFormRecord.JobFormField>();
			while (!field_cursor.isAfterLast()) {
				JobFormRecord.JobFormField field = form.new JobFormField();
				field.name = field_cursor.getString(field_cursor
						.getColumnIndex(COLUMN_NAME));
				field.type = field_cursor.getString(field_cursor
						.getColumnIndex(COLUMN_TYPE));
				field.header = field_cursor.getString(field_cursor
						.getColumnIndex(COLUMN_HEADER));
				field.description = field_cursor.getString(field_cursor
						.getColumnIndex(COLUMN_DESCRIPTION));
				field.value = field_cursor.getString(field_cursor
						.getColumnIndex(COLUMN_VALUE));
				field.default_value = field_cursor.getString(field_cursor
						.getColumnIndex(COLUMN_DEFAULT_VALUE));
				field.help_text = field_cursor.getString(field_cursor
						.getColumnIndex(COLUMN_HELP_TEXT));
				// setJobForms stores the Boolean as 1 or 0, so any nonzero value reads back as
				// required.
				field.is_required = field_cursor.getInt(field_cursor
						.getColumnIndex(COLUMN_REQUIRED)) != 0;
				String items = field_cursor.getString(field_cursor
						.getColumnIndex(COLUMN_ITEM_LIST));
				// Reverses the join in setJobForms. BEL is not a regex metacharacter, so split
				// treats it literally; for example "a<BEL>b" becomes [a, b].
				String[] items_array = items
						.split(JOB_FIELDS_ITEM_LIST_SEPARATOR);
				ArrayList<String> item_list = new ArrayList<String>();
				for (String item : items_array) {
					item_list.add(item);
				}
				field.item_list = item_list;
				form.field_list.put(field.name, field);
				field_cursor.moveToNext();
			}
			field_cursor.close();
			job_forms.add(form);
			form_cursor.moveToNext();
		}
	    form_cursor.close();
		
		return job_forms;
	}

	// Sets the job forms and its fields.
	// keepValues attempts to retain value of jobforms with the same name from the previously set jobforms.
	// Use keepValues if resetting jobforms and fields after editing or deleting the sites record.
	public static ArrayList<JobFormRecord> setJobForms(Context context, String site_name,
			ArrayList<JobFormRecord> jobforms, boolean keepValues) {
		// Resolves the name to the first matching site _id, as getJobForms does, then delegates to
		// the id overload.
		ContentResolver resolver = context.getContentResolver();
		Cursor sites_cursor = resolver.query(CONTENT_URI,
				new String[] { COLUMN_ID }, COLUMN_NAME + "=?", new String[] { site_name },
				DEFAULT_SORT_ORDER + " LIMIT 1");
		if (sites_cursor.getCount() <= 0) {
			Log.e(TAG, "getJobForms error: site not found: " + site_name);
			sites_cursor.close();
			return null;
		}
		sites_cursor.moveToFirst();
		long site_id = sites_cursor.getLong(sites_cursor
				.getColumnIndex(COLUMN_ID));
		sites_cursor.close();
		
		return setJobForms(context, site_id, jobforms, keepValues);
	}
	
	// Sets the job forms and its fields.
	// keepValues attempts to retain value of jobforms with the same name from the previously set jobforms.
	// Use keepValues if resetting jobforms and fields after editing or deleting the sites record.
	public static ArrayList<JobFormRecord> setJobForms(Context context, long site_id,
			ArrayList<JobFormRecord> jobforms, boolean keepValues) {
		
		// Both guards return null before anything is deleted, so a bad call leaves the stored
		// forms untouched.
		if (jobforms == null || jobforms.size() < 1) {
			Log.e(TAG, "setJobForms error: no jobforms");
			return null;
		}

		if (site_id < 1 || !siteExists(context, site_id)) {
			Log.e(TAG, "setJobForms error: invalid site id " + site_id);
			return null;
		}
		
		// The old forms must be read before the delete below, because the cascade removes their
		// fields along with them; they are indexed by form name for the lookups in the loop.
		HashMap<String, JobFormRecord> oldJobformsHash = null;
		if (keepValues) {
			ArrayList<JobFormRecord> oldJobformsArray = getJobForms(context, site_id);
			if (oldJobformsArray != null) {
				oldJobformsHash = new HashMap<String, JobFormRecord>();
				for (JobFormRecord jobform: oldJobformsArray) {
					oldJobformsHash.put(jobform.name, jobform);
				}
			}
		}

		// The delete goes through delete() in this provider on a connection opened with foreign
		// keys on, so the old form_fields rows are removed by the cascade rather than deleted
		// explicitly.
		ContentResolver resolver = context.getContentResolver();
		// delete forms matching siteid
		// post delete, fields for these forms should be deleted as well, by foreign key
		resolver.delete(FORMS_CONTENT_URI,
				COLUMN_SITE_ID + "=?", new String[] { String.valueOf(site_id) });

		// insert forms one by one
		for (JobFormRecord jobform : jobforms) {
			// Each form row gets the site id as its foreign key; the form's own _id is assigned by
			// AUTOINCREMENT.
			ContentValues form_values = new ContentValues();
			form_values.put(COLUMN_SITE_ID, site_id);
			form_values.put(COLUMN_NAME, jobform.name);
			form_values.put(COLUMN_DISPLAY_NAME, jobform.display_name);
			form_values.put(COLUMN_TYPE, jobform.type);
			Uri form_uri = resolver.insert(FORMS_CONTENT_URI, form_values);
			// insert returns FORMS_CONTENT_URI with the new id appended, so segment 1 is the new
			// forms._id. insert throws SQLException rather than returning null on failure, so
			// form_uri is not null here.
			String form_id = form_uri.getPathSegments().get(1);
			Log.d(TAG,
					"setJobForms: added jobform '" + jobform.name + "'");
			// Old forms are matched by name only. A renamed form finds no match, and its fields
			// keep the values given in the new definition.
			JobFormRecord oldJobform = null;
			if (keepValues && oldJobformsHash != null) { // Check old form
				oldJobform = oldJobformsHash.get(jobform.name);
			}

			// then add fields for each form
			for (JobFormRecord.JobFormField field : jobform.field_list.values()) {
				// Check old field for same name; this is because while field
				// name is the same, the field may have been deleted in edit.
				if (keepValues && oldJobform != null) {
					JobFormRecord.JobFormField oldField = oldJobform.field_list
							.get(field.name);
					// Only the value is carried over; type, header, items and the other attributes
					// come from the new definition. For example, an old field "dest" with value
					// "/in" passes "/in" to a new field named "dest", while a field with no old
					// match keeps its own value. The caller's JobFormField objects are changed in
					// place.
					if (oldField != null) { // Field was in the old form before
											// the change.
						field.value = oldField.value;
					}
				}

				ContentValues field_values = new ContentValues();
				field_values
						.put(COLUMN_FORM_ID, Integer.parseInt(form_id));
				field_values.put(COLUMN_NAME, field.name);
				field_values.put(COLUMN_TYPE, field.type);
				field_values.put(COLUMN_HEADER, field.header);
				field_values.put(COLUMN_DESCRIPTION, field.description);
				field_values.put(COLUMN_VALUE, field.value);
				field_values.put(COLUMN_DEFAULT_VALUE, field.default_value);
				field_values.put(COLUMN_HELP_TEXT, field.help_text);
				// ContentValues stores the Boolean as 1 or 0 in the INTEGER column.
				field_values.put(COLUMN_REQUIRED, field.is_required);

				// Joins items with BEL between them and none at the end, so the split in
				// getJobForms returns the same items. For example [a, b, c] becomes
				// "a<BEL>b<BEL>c", and an empty list becomes "".
				String item_list = "";
				Iterator<String> item = field.item_list.iterator();
				while (item.hasNext()) {
					item_list = item_list + item.next();
					if (item.hasNext())
						item_list = item_list + JOB_FIELDS_ITEM_LIST_SEPARATOR;
				}
				field_values.put(COLUMN_ITEM_LIST, item_list);

				resolver.insert(FORM_FIELDS_CONTENT_URI, field_values);
				Log.d(
						TAG,
						"setJobForms: added jobform field '" + field.name
								+ "' of type " + field.type);
			}
		}
		// Returns the same list that was passed in, now holding any values carried over from the
		// old forms.
		return jobforms;
	}

	/**
	 * Updates every site row with this name. The values hold no _default key, so update() does not
	 * call clearDefault, and the site's existence is not checked.
	 */
	public static void setDefaultForm(Context context, String site_name,
			String defaultForm) {
		Log.d(TAG, "setDefaultForm: " + defaultForm);
		ContentValues values = new ContentValues();
		values.put(COLUMN_DEFAULT_FORM, defaultForm);
		context.getContentResolver().update(CONTENT_URI, values, COLUMN_NAME + "=?",
				new String[] { site_name });
	}
	
	/**
	 * Uses the table URI with an _id selection because update() accepts only whole-table URIs and
	 * throws for "/#" ones.
	 */
	public static void setDefaultForm(Context context, long site_id,
			String defaultForm) {
		Log.d(TAG, "setDefaultForm: " + defaultForm);
		ContentValues values = new ContentValues();
		values.put(COLUMN_DEFAULT_FORM, defaultForm);
		context.getContentResolver().update(CONTENT_URI, values, COLUMN_ID + "=?",
				new String[] { String.valueOf(site_id) });
	}

	/**
	 * Returns null both when no site has the name and when its default_form column is NULL; only
	 * the first case is logged as an error.
	 */
	public static String getDefaultForm(Context context, String site_name) {
		String default_form = null;
		ContentResolver resolver = context.getContentResolver();
		Cursor site_cursor = resolver.query(CONTENT_URI,
				new String[] { COLUMN_DEFAULT_FORM }, COLUMN_NAME + "=?", new String[] { site_name },
				DEFAULT_SORT_ORDER + " LIMIT 1");
		if (site_cursor.getCount() <= 0) {
			Log.e(TAG, "getDefaultForm error: site not found " + site_name);
			site_cursor.close();
			return null;
		}
		site_cursor.moveToFirst();
		default_form = site_cursor.getString(site_cursor
				.getColumnIndex(COLUMN_DEFAULT_FORM));
		site_cursor.close();

		Log.d(TAG, "getDefaultForm: " + default_form);
		return default_form;
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Base step with no-op apply and revert; each entry overrides both and calls super first.
		 * The entry at index i moves the schema from version i to i+1.
		 */
		private static class Migration {
			public void apply(SQLiteDatabase db) {}
			public void revert(SQLiteDatabase db) {}
		}

        /**
         * The array index is the starting version. onCreate, onUpgrade and onDowngrade all index
         * it that way, so entries must stay in order and only be appended.
         */
        private static final Migration[] MIGRATIONS = new Migration[] {
                new Migration() {    // 0 --> 1
                    @Override
                    public void apply(SQLiteDatabase db) {
                        super.apply(db);
                        // Dropping first lets this step rebuild the table from any state, which
                        // onDowngrade relies on when it recreates the database.
                        db.execSQL("DROP TABLE IF EXISTS "+SITES_TABLE_NAME);
                        // ssl_enabled and _default take the text 'false' by default, matching the
                        // string comparisons against Boolean.toString elsewhere in the provider.
                        db.execSQL("CREATE TABLE "+SITES_TABLE_NAME+" ("
                                + COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                                + COLUMN_NAME+" TEXT, "
                                + COLUMN_SERVER+" TEXT, "
                                + COLUMN_PORT+" INTEGER, "
                                + COLUMN_USER+" TEXT, "
                                + COLUMN_PASSWORD+" TEXT, "
                                + COLUMN_REMOTE_DIR+" TEXT, "
                                + COLUMN_SSL_ENABLED+" TEXT DEFAULT 'false', "
                                + COLUMN_DEFAULT+" TEXT DEFAULT 'false', "
                                + COLUMN_TEST_STATUS+" INTEGER, "
                                + COLUMN_TEST_ERRORMSG+" TEXT"
                                + ");");
                    }
                    @Override
                    public void revert(SQLiteDatabase db) {
                        super.revert(db);
                        // Reverting the first step removes the sites table entirely.
                        db.execSQL("DROP TABLE IF EXISTS "+SITES_TABLE_NAME);
                    }
                },
                new Migration() {    // 1 --> 2
                    @Override
                    public void apply(SQLiteDatabase db) {
                        super.apply(db);
                        
                        // Adds the type column, then backfills every existing site with
                        // SITE_TYPE_FCDIRECT. Rows inserted later get NULL unless the caller sets
                        // a type.
                        db.execSQL("ALTER TABLE "+SITES_TABLE_NAME+" ADD "
                                + COLUMN_TYPE+" TEXT");
                        db.execSQL("UPDATE "+SITES_TABLE_NAME+" SET "
                                + COLUMN_TYPE+" = '"+SITE_TYPE_FCDIRECT+"'");
                        db.execSQL("ALTER TABLE "+SITES_TABLE_NAME+" ADD "
                                + COLUMN_DEFAULT_FORM+" TEXT");
                        db.execSQL("DROP TABLE IF EXISTS "+FORMS_TABLE_NAME);
                        db.execSQL("CREATE TABLE "+FORMS_TABLE_NAME+" ("
                                + COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                                + COLUMN_SITE_ID+" INTEGER, "
                                + COLUMN_NAME+" TEXT, "
                                + COLUMN_DISPLAY_NAME+" TEXT, "
                                + COLUMN_TYPE+" TEXT, "
                                + "FOREIGN KEY ("+COLUMN_SITE_ID+") REFERENCES " + SITES_TABLE_NAME + " ON DELETE CASCADE"
                                + ");");
                        db.execSQL("DROP TABLE IF EXISTS "+FORM_FIELDS_TABLE_NAME);
                        // The same cascade links fields to forms, so deleting a site removes its
                        // forms and, in turn, their fields. is_required defaults to 0, read back
                        // as false.
                        db.execSQL("CREATE TABLE "+FORM_FIELDS_TABLE_NAME+" ("
                                + COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                                + COLUMN_FORM_ID+" INTEGER, "
                                + COLUMN_NAME+" TEXT, "
                                + COLUMN_TYPE+" TEXT, "
                                + COLUMN_HEADER+" TEXT, "
                                + COLUMN_DESCRIPTION+" TEXT, "
                                + COLUMN_VALUE+" TEXT, "
                                + COLUMN_DEFAULT_VALUE+" TEXT, "
                                + COLUMN_HELP_TEXT+" TEXT, "
                                + COLUMN_REQUIRED+" INTEGER DEFAULT '0', "
                                + COLUMN_ITEM_LIST+" TEXT, "
                                + "FOREIGN KEY ("+COLUMN_FORM_ID+") REFERENCES " + FORMS_TABLE_NAME + " ON DELETE CASCADE"
                                + ");");
                    }
                    @Override
                    public void revert(SQLiteDatabase db) {
                        // Undoes the step: drops the two added columns from sites, then the forms
                        // and form_fields tables.
                        super.revert(db);

                        db.execSQL("ALTER TABLE "+SITES_TABLE_NAME+" DROP "
                                + COLUMN_TYPE);
                        db.execSQL("ALTER TABLE "+SITES_TABLE_NAME+" DROP "
                                + COLUMN_DEFAULT_FORM);
                        db.execSQL("DROP TABLE IF EXISTS "+FORMS_TABLE_NAME);
                        db.execSQL("DROP TABLE IF EXISTS "+FORM_FIELDS_TABLE_NAME);
                    }
                },
        };
        
		/**
		 * SQLiteOpenHelper compares DATABASE_VERSION with the stored version when the database is
		 * first opened, and calls onCreate, onUpgrade or onDowngrade accordingly.
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
		    super.onOpen(db);
		    if (!db.isReadOnly()) {
		        // Enable foreign key constraints
		        db.execSQL("PRAGMA foreign_keys=ON;");
		    }
		}
		
		/***
		 * CAVEAT: persistent references to database columns and field should
		 * be COLUMN_* constants; those query on sites records should be referenced
		 * to *COLUMN_NAME
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Drops any leftover tables, then applies every migration from index 0 upward, since
			// each step assumes the schema left by the one before it.
			Log.i(TAG, "Creating DB");
			db.execSQL("DROP TABLE IF EXISTS "+SITES_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "+FORMS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "+FORM_FIELDS_TABLE_NAME);
			
			// Applying all entries yields the schema for DATABASE_VERSION, provided the array
			// length equals that constant.
			for (int i = 0; i < MIGRATIONS.length; i++) {
                Log.d(TAG, String.format("Applying migration: %d --> %d", i-1, i));
                MIGRATIONS[i].apply(db);
            }
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Applies the steps between the two versions. For example, old 1 and new 2 runs only
			// MIGRATIONS[1], the 1 to 2 step.
			Log.i(TAG, String.format("Upgrading DB: %d --> %d", oldVersion, newVersion));
			for (int i = oldVersion; i < newVersion; i++) {
                MIGRATIONS[i].apply(db);
            }
		}
		
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // SQLiteOpenHelper passes this helper's own version as newVersion. So a stored version
            // above DATABASE_VERSION rebuilds the schema: the sites table is dropped, and all
            // steps are reapplied, with migration 1 to 2 dropping and recreating the forms tables.
            // For example, stored 3 and known 2 rebuilds to version 2, and the loop below then
            // does nothing.
            Log.w(TAG, String.format("Downgrading DB: %d --> %d", oldVersion, newVersion));
            if (oldVersion > DATABASE_VERSION) {
                Log.w(TAG, String.format("DB version is more recent than this application knows about: %d", oldVersion));
                Log.w(TAG, "Recreating DB from scratch.");

                MIGRATIONS[0].revert(db);
                for (int i = 0; i < MIGRATIONS.length; i++) {
                    MIGRATIONS[i].apply(db);
                }
            }
            // Reverts from the highest known step down to newVersion. The min keeps the index
            // within MIGRATIONS. For example, 2 to 1 runs MIGRATIONS[1].revert.
            for (int i = Math.min(oldVersion, DATABASE_VERSION); i > newVersion; i--) {
                MIGRATIONS[i - 1].revert(db);
            }
        }
    }

	/**
	 * Only constructs the helper. The database file is opened, created or migrated later, on the
	 * first getReadableDatabase or getWritableDatabase call.
	 */
	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * For "/#" URIs, appendWhere adds "_id=<segment>" and then falls through to the table case, so
	 * the caller's selection is ANDed with it. Only sites gets DEFAULT_SORT_ORDER when no order is
	 * given; forms and fields use the caller's order or none.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor c = null; // stores result of query
		String orderBy;
		switch (sUriMatcher.match(uri)) {
		case URI_SITES_ID:
			// Falls through on purpose so the id restriction joins the shared table query below.
			qb.appendWhere(COLUMN_ID+"="+uri.getPathSegments().get(1)); // append to query
		case URI_SITES: // if no where specified, we don't need to qualify the query anymore than we already did (by provider's table name)
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = DEFAULT_SORT_ORDER; // default sort order
			} else {
				orderBy = sortOrder;
			}
			qb.setTables(SITES_TABLE_NAME);
			c = qb.query(db, projection, selection, selectionArgs, null, null,
					orderBy);
			break;
		case URI_FORMS_ID:
		    qb.appendWhere(COLUMN_ID+"="+uri.getPathSegments().get(1));
		case URI_FORMS:
			orderBy = sortOrder;
			qb.setTables(FORMS_TABLE_NAME);
			c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		    break;
		case URI_FORM_FIELDS_ID:
		    qb.appendWhere(COLUMN_ID+"="+uri.getPathSegments().get(1));
		case URI_FORM_FIELDS:
			orderBy = sortOrder;
			qb.setTables(FORM_FIELDS_TABLE_NAME);
			c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		    break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Registers the cursor for the notifyChange calls that insert, update and delete make on
		// matching URIs, so observers know when to query again.
		if (c != null) {
			// Make sure that potential listeners are getting notified
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	/**
	 * For "/#" URIs the id is combined with the caller's clause; for example "sites/5" with where
	 * "name=?" becomes "_id=5 AND (name=?)". The change notification goes to the given URI only,
	 * not to the forms or fields URIs whose rows a cascade removed.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case URI_SITES:
			count = db.delete(SITES_TABLE_NAME, where, whereArgs);
			break;
		case URI_SITES_ID:
			String sites_id = uri.getPathSegments().get(1);
			count = db.delete(SITES_TABLE_NAME,
					COLUMN_ID + "=" + sites_id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		case URI_FORMS:
			count = db.delete(FORMS_TABLE_NAME, where, whereArgs);
			break;
		case URI_FORMS_ID:
			String forms_id = uri.getPathSegments().get(1);
			count = db.delete(FORMS_TABLE_NAME,
					COLUMN_ID + "=" + forms_id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		case URI_FORM_FIELDS:
			count = db.delete(FORM_FIELDS_TABLE_NAME, where, whereArgs);
			break;
		case URI_FORM_FIELDS_ID:
			String form_fields_id = uri.getPathSegments().get(1);
			count = db.delete(FORM_FIELDS_TABLE_NAME,
					COLUMN_ID + "=" + form_fields_id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Listeners are not notified when nothing was deleted.
		if (count > 0) { // rows were actually changed
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	/**
	 * Unknown URIs throw rather than return null.
	 */
	@Override
	public String getType(Uri uri) {
		String mime = null;
		switch (sUriMatcher.match(uri)) {
		case URI_SITES:
			mime = SITES_TYPE;
			break;
		case URI_SITES_ID:
			mime = SITES_ITEM_TYPE;
			break;
		case URI_FORMS:
			mime = FORMS_TYPE;
			break;
		case URI_FORMS_ID:
			mime = FORMS_ITEM_TYPE;
			break;
		case URI_FORM_FIELDS:
			mime = FORM_FIELDS_TYPE;
			break;
		case URI_FORM_FIELDS_ID:
			mime = FORM_FIELDS_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return mime;
	}

	/**
	 * Copies the caller's values so that adding the default name does not change the ContentValues
	 * the caller passed in. Only whole-table URIs are accepted; "/#" URIs throw.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		ContentValues values;
		Uri insertedUri = null; // stores uri of inserted record to return to caller
		long insertedRow = 0;
		// make sure new record has all fields
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		switch (sUriMatcher.match(uri)) {
		case URI_SITES:
			// check if we're trying to insert as default, if so clear previous default
			if (Boolean.toString(true).equals(values.getAsString(COLUMN_DEFAULT))) {
				clearDefault(uri);
			}
			// if values doesn't have the name field, add a default name
			if (values.containsKey(COLUMN_NAME) == false) {
				// A site inserted without a name is stored as "NewSite".
				values.put(COLUMN_NAME, "NewSite");
			}
			// db.insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so the check
			// below separates success from failure.
			insertedRow = db.insert(SITES_TABLE_NAME, null, values); // insert new row
			insertedUri = ContentUris.withAppendedId(CONTENT_URI, insertedRow);
			break;
		case URI_FORMS:
			insertedRow = db.insert(FORMS_TABLE_NAME, null, values); // insert new row
			insertedUri = ContentUris.withAppendedId(FORMS_CONTENT_URI, insertedRow);
			break;
		case URI_FORM_FIELDS:
			insertedRow = db.insert(FORM_FIELDS_TABLE_NAME, null, values); // insert new row
			insertedUri = ContentUris.withAppendedId(FORM_FIELDS_CONTENT_URI, insertedRow);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (insertedRow > 0) {
			// notify listeners that data source has been changed
			getContext().getContentResolver().notifyChange(insertedUri, null);
			return insertedUri;
		}
		// Throws rather than returning null, which lets setJobForms use the returned URI without a
		// null check.
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Only whole-table URIs are accepted, so updating one row needs an _id selection. When a site
	 * is set as default, clearDefault resets every flagged site to 'false' first, and the update
	 * then sets 'true' on the rows the where clause matches.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0; // to store number of affected rows and to inform caller
		switch (sUriMatcher.match(uri)) {
		case URI_SITES:
			// check if we're trying to insert as default, if so clear previous default
			if (Boolean.toString(true).equals(values.getAsString(COLUMN_DEFAULT))) {
				clearDefault(uri);
			}
			count = db.update(SITES_TABLE_NAME, values, where, whereArgs);
			break;
		case URI_FORMS:
			count = db.update(FORMS_TABLE_NAME, values, where, whereArgs);
			break;
		case URI_FORM_FIELDS:
			count = db.update(FORM_FIELDS_TABLE_NAME, values, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (count > 0) // rows were actually changed
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	// private method clearDefault(), removes any default in an associated table.
	// Since we don't keep a reference to a default, when we need to specify a new
	// default, first all entries' defaults have to be cleared.
	private void clearDefault(Uri uri) {
		// Sets _default to 'false' on every row currently 'true'. It is called before the insert
		// or update writes the new default, and it notifies only when some row changed.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		ContentValues deactivate = new ContentValues();
		deactivate.put(COLUMN_DEFAULT, Boolean.toString(false));
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case URI_SITES:
			count = db.update(SITES_TABLE_NAME, deactivate, COLUMN_DEFAULT + "='"
					+ Boolean.toString(true) + "'", null);
			break;
		case URI_FORMS:
			count = db.update(FORMS_TABLE_NAME, deactivate, COLUMN_DEFAULT + "='"
					+ Boolean.toString(true) + "'", null);
			break;
		default:
			throw new IllegalArgumentException("Invalid URI " + uri);
		}
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
	}
	/**
	 * Created in onCreate and used by every query, insert, update and delete, each of which asks
	 * it for a readable or writable database.
	 */
	private DatabaseHelper mOpenHelper;
}
