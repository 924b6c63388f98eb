/*
 * Shows a job form built at run time from a site's job form records, and uses it in one of three
 * modes. In edit mode it saves the forms and the chosen default form. In transfer mode it returns
 * the files, the site and the chosen form to the caller. In restart mode it sends the chosen form
 * to the TransferService to restart an existing transfer. On creation it binds the
 * TransferService. Once connected, and if no forms were restored, it asks the service to test the
 * site, and IncomingHandler receives the forms, picks a selection and builds the spinner and
 * fields. Field handlers write user input straight into the JobFormRecord objects held in
 * mJobForms, so startJob and saveJobforms read the edited values from there.
 */
package unlimited.fc.android.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xml.sax.XMLReader;

import unlimited.fc.android.app.JobFormRecord.JobFormField;

/**
 * The deprecation suppression covers calls used below such as Resources.getColor(int),
 * LayoutParams.FILL_PARENT and ProgressDialog.
 */
@SuppressWarnings("deprecation")
public class JobFormActivity extends SherlockFragmentActivity
{
    // layout
    boolean mIsModal;
    /**
     * Only created when the window is floating, where the action bar is not used; it shows the
     * same menu resource with the same visibility rules as onPrepareOptionsMenu.
     */
    ModalMenu mModalMenu;

    // communication with other activities and the TransferService
    static final String EXTRA_ACTIVITY_TYPE = "JobFormActivity.EXTRA_ACTIVITY_TYPE";
    /**
     * Site name: used to look up the site row for the fetch request, to store fetched forms and to
     * save forms in edit mode.
     */
    static final String EXTRA_TRANSFER_SITE = "JobFormActivity.EXTRA_TRANSFER_SITE";
    /**
     * URIs of the files to transfer; they are only passed back unchanged in the transfer-mode
     * result.
     */
    static final String EXTRA_TRANSFER_FILES = "JobFormActivity.EXTRA_TRANSFER_FILES";
    static final String EXTRA_DEFAULT_FORM_NAME = "JobFormActivity.EXTRA_DEFAULT_FORM_NAME";
    /**
     * Read with a default of 0 and sent back to the service only in restart mode.
     */
    static final String EXTRA_TRANSFER_ID = "JobFormActivity.EXTRA_TRANSFER_ID";
    static final String EXTRA_JOB_FORMS = "JobFormActivity.EXTRA_JOB_FORMS";
    /**
     * Form of the transfer being restarted; its field values are copied by field name onto the
     * freshly fetched form with the same name.
     */
    static final String EXTRA_JOB_FORM = "JobFormActivity.EXTRA_JOB_FORM";
    
    /**
     * Values for EXTRA_ACTIVITY_TYPE; a missing extra reads as 0, which onCreate treats as
     * invalid.
     */
    static final int ACTIVITY_TYPE_EDIT = 1;
    static final int ACTIVITY_TYPE_TRANSFER = 2;
    static final int ACTIVITY_TYPE_RESTART = 3;
    int mActivityType;
    
    // site, and list of files that we will transfer if we enter this
    // activity to start a new tranfer
    String mTransferSite;
    ArrayList<Uri> mTransferFiles;
    
    // ID and job form of an existing transfer, used when it is
    // restarted with new parameters (ACTIVITY_TYPE_RESTART)
    long mTransferId;
    JobFormRecord mOldJobForm;
        
    // control
    static final String SAVE_JOBFORMS_DLG_FRAGMENT = "SAVE_JOBFORMS_DLG_FRAGMENT";
    /**
     * Progress dialog shown while a fetch is pending; it is dismissed when the reply arrives, when
     * the user cancels, or in onDestroy.
     */
    ProgressDialog mFetchJobFormsDlg;
    
    // user data
    String mActivityId;
    
    /**
     * Null until forms are fetched or restored from saved state; startJob and saveJobforms do
     * nothing while it is null.
     */
    ArrayList<JobFormRecord> mJobForms;
    /**
     * Index into mJobForms of the form being edited, updated by mSelectFormListener and by the
     * default/old-form lookups in IncomingHandler.
     */
    int mSelectedFormIndex = 0;
    public static final String JOB_FORMS_KEY = "JOB_FORMS_KEY";
    public static final String SELECTED_JOB_FORM_INDEX_KEY = "SELECTED_JOB_FORM_INDEX_KEY";
    public static final String ACTIVITY_ID_KEY = "ACTIVITY_ID_KEY";
    
    // dynamic form
    HashMap<String,JobFormFieldHandler> mFieldHandlers = new HashMap<String,JobFormFieldHandler>();
    
    // We are receiving messages from the TransferService
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    
    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private Messenger mTransferService = null;
    
    public static final String TAG = "FileCatalyst.JobFormActivity";
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "Creating JobFormActivity");
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.job_form);
        
        Intent intent = getIntent();
        
        // An activity type of 0 means the caller gave none, so the activity finishes.
        mActivityType = intent.getIntExtra(EXTRA_ACTIVITY_TYPE, 0);
        if (mActivityType == 0) {
            Log.e(TAG, "JobFormActivity launched with no activity type");
            finish();
        }
        
        mTransferSite = intent.getStringExtra(EXTRA_TRANSFER_SITE);
        mTransferFiles = intent.getParcelableArrayListExtra(EXTRA_TRANSFER_FILES);
        mTransferId = intent.getLongExtra(EXTRA_TRANSFER_ID, 0);
        mOldJobForm = intent.getParcelableExtra(EXTRA_JOB_FORM);
        
        // Restoring these three values lets a recreated activity rebuild the form without fetching
        // again, because onServiceConnected returns early when mJobForms is non-null.
        if (savedInstanceState != null) {
            mJobForms = savedInstanceState.getParcelableArrayList(JOB_FORMS_KEY);
            mSelectedFormIndex = savedInstanceState.getInt(SELECTED_JOB_FORM_INDEX_KEY);
            mActivityId = savedInstanceState.getString(ACTIVITY_ID_KEY);
        }
        
        if (mJobForms != null) {
            initSpinner();
        }

        // The ID is the fixed prefix followed by the current epoch milliseconds, e.g. a time of
        // 1500 ms gives the prefix plus "1500". It is saved in the instance state so that a
        // recreated activity still matches replies tagged with the ID of its earlier request.
        if (mActivityId == null) {
            // Create a unique ID for this activity.
            Date now = new Date();
            mActivityId = "FileCatalyst.JobFormActivity." + String.valueOf(now.getTime());
        }

        // The fetch request is only sent from onServiceConnected, so forms for a new activity
        // arrive after this bind completes.
        bindService(new Intent(JobFormActivity.this, TransferService.class), 
                mTransferServiceConnection, Context.BIND_AUTO_CREATE);

        // A floating (dialog-styled) window gets the custom ModalMenu; otherwise the action bar
        // shows an up arrow that cancels.
        mIsModal = getWindow().isFloating();
        if (! mIsModal) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        else {
            // Initialize a custom menu.
            mModalMenu = new ModalMenu(this, R.menu.job_form_menu, getTitle()) {

                @Override
                public void show() {
                    // Start is offered only when launched to start or restart a transfer, and save
                    // only when editing forms.
                    MenuItem startJobItem = mMenu.findItem(R.id.start_job);
                    startJobItem.setVisible(mActivityType == ACTIVITY_TYPE_TRANSFER ||
                            mActivityType == ACTIVITY_TYPE_RESTART);

                    MenuItem saveJobformsItem = mMenu.findItem(R.id.save_jobforms);
                    saveJobformsItem.setVisible(mActivityType == ACTIVITY_TYPE_EDIT);

                    super.show();
                }
            };
            
            mModalMenu.show();  
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        if (mTransferServiceConnection != null) {
            // unregister this client
            Message msg = Message.obtain(null, TransferService.MSG_UNREGISTER_CLIENT);
            msg.replyTo = mMessenger;
            if (mTransferService != null) {
                try {
                    mTransferService.send(msg);
                } catch (RemoteException e) {
                    // NOOP
                }
            }
            unbindService(mTransferServiceConnection);
        }
        
        // Dismissing the fetch dialog here keeps it from outliving the activity's window.
        if (mFetchJobFormsDlg != null)
            mFetchJobFormsDlg.dismiss();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.job_form_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Same visibility rules as the modal menu: start for transfer or restart, save for edit.
        MenuItem startJobItem = menu.findItem(R.id.start_job);
        startJobItem.setVisible(mActivityType == ACTIVITY_TYPE_TRANSFER ||
                mActivityType == ACTIVITY_TYPE_RESTART);
        
        MenuItem saveJobformsItem = menu.findItem(R.id.save_jobforms);
        saveJobformsItem.setVisible(mActivityType == ACTIVITY_TYPE_EDIT);
        
        return true;
    }
    
    @Override
    // handle ActionBar menu item selection
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up navigation hands back the launching intent unchanged with RESULT_CANCELED.
        case android.R.id.home:
            // tell the MainActivity that this was a cancel
            Intent data = getIntent();
            setResult(RESULT_CANCELED, data);
            finish();
            break;

        case R.id.start_job:
            startJob();
            break;

        case R.id.save_jobforms:
            saveJobforms();
            break;

        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the forms including any field values typed so far, since handlers write input into
        // these records.
        savedInstanceState.putParcelableArrayList(JOB_FORMS_KEY, mJobForms);
        savedInstanceState.putInt(SELECTED_JOB_FORM_INDEX_KEY, mSelectedFormIndex);
        savedInstanceState.putString(ACTIVITY_ID_KEY, mActivityId);
    }

    /**
     * With one form a plain label replaces the spinner and the form is built at once. With
     * several, the spinner is filled and set to mSelectedFormIndex, and the form is built by
     * mSelectFormListener when the selection is delivered.
     */
    private void initSpinner() {
        // If there is only one form, show a label with the form name
        // instead of a spinner.
        Spinner spinner = (Spinner) findViewById(R.id.job_form_spinner);
        TextView label = (TextView) findViewById(R.id.job_form_label);
        
        // With a single form, mJobForms.get(0) is shown regardless of mSelectedFormIndex.
        if (mJobForms.size() == 1) {
            label.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            JobFormRecord form = mJobForms.get(0);            
            label.setText(form.toString());
            initializeForm(form);
        }
        else {
            label.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            ArrayAdapter<JobFormRecord> formAdapter = new ArrayAdapter<JobFormRecord>(
                    this, android.R.layout.simple_spinner_item, mJobForms);
            formAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(formAdapter);

            spinner.setOnItemSelectedListener(mSelectFormListener);
            // setSelection causes onItemSelected to be delivered, which calls initializeForm; the
            // form is therefore not built directly in this branch.
            spinner.setSelection(mSelectedFormIndex);
        }
    }

    /**
     * Removes every view from the form layout and adds a label plus an input widget per field,
     * registering a JobFormFieldHandler under the field's name for each field that takes input.
     * Before a widget is built, an empty or null value is filled from default_value, or from ""
     * (the first item for selects), so handlers never see a null value.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initializeForm(JobFormRecord form) {

        // Clear the job form layout
        LinearLayout jobFormLayout = (LinearLayout) 
                JobFormActivity.this.findViewById(R.id.job_form_layout);
        jobFormLayout.removeAllViews();

        // A new map is made so that validate() only sees handlers of the form now shown, not of
        // one shown earlier.
        mFieldHandlers = new HashMap<String,JobFormFieldHandler>();

        LinearLayout.LayoutParams label_lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Labels get a 10 dp top margin and widgets a 5 dp left indent, converted to pixels for
        // this display.
        label_lp.setMargins(0, Util.dpToPx(this, 10), 0, 0);

        LinearLayout.LayoutParams widget_lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);
        widget_lp.setMargins(Util.dpToPx(this, 5), 0, 0, 0);      

        /* Enumerate all fields and add a label and a widget for each to the layout */
        for (final JobFormField field : form.field_list.values()) {

            TextView label = new TextView(this);
            label.setTextSize(20);
            int color = getResources().getColor(R.color.orange_text);
            label.setTextColor(color);

            // Required fields get a bold label followed by a superscript asterisk.
            if (field.is_required) {
                label.setTypeface(null, Typeface.BOLD);
                label.setText(Html.fromHtml(field.header + " <sup>*</sup>"));
            }
            else 
                label.setText(field.header);

            // A text field whose name starts with "builtin_html" is display only. Its header is
            // rendered as HTML with unknownTagHandler, and its type becomes "builtin_html", so no
            // widget or handler is added and it is never validated.
            String type = field.type;
            if (type.equalsIgnoreCase("text")) {
                if (field.name.startsWith("builtin_html")) {
                    type = "builtin_html";
                    Spanned styledText = Html.fromHtml(field.header, null, unknownTagHandler);
                    label.setText(styledText, TextView.BufferType.SPANNABLE);
                }
            }
            jobFormLayout.addView (label, label_lp);

            if (type.equalsIgnoreCase("text")) {
                final EditText edittext = new EditText(this);
                // Example: value "" with default_value "abc" becomes "abc"; with no default it
                // becomes "" rather than staying null.
                if (field.value == null || field.value.length() < 1) 
                    if (field.default_value != null)
                        field.value = field.default_value;
                    else 
                        field.value = "";

                edittext.setText(field.value);
                edittext.setHint(field.description);
                edittext.setLines(1);
                // Single-line text with suggestions turned off.
                edittext.setInputType(InputType.TYPE_CLASS_TEXT | 
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                // The handler copies every text change into field.value, keeping the record in
                // step with the widget.
                JobFormFieldHandler fieldHandler = new JobFormFieldHandler(edittext, field, type);
                mFieldHandlers.put(field.name, fieldHandler);
                edittext.addTextChangedListener(fieldHandler);
                jobFormLayout.addView (edittext, widget_lp);
            }
            else if (type.equalsIgnoreCase("textarea")) {
                EditText edittext = new EditText(this);
                if (field.value == null || field.value.length() < 1) 
                    if (field.default_value != null)
                        field.value = field.default_value;
                    else 
                        field.value = "";

                edittext.setText(field.value);
                edittext.setHint(field.description);
                edittext.setInputType(InputType.TYPE_CLASS_TEXT 
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                JobFormFieldHandler fieldHandler = new JobFormFieldHandler(edittext, field, type);
                mFieldHandlers.put(field.name, fieldHandler);
                edittext.addTextChangedListener(fieldHandler);                
                jobFormLayout.addView(edittext, widget_lp);
            }
            else if (type.equalsIgnoreCase("select")) {
                Spinner spinner = new Spinner(this);

                ArrayAdapter<String> adapter = 
                    new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, field.item_list);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);

                // A select without value or default falls back to the first item of item_list.
                if (field.value == null || field.value.length() < 1)
                    if (field.default_value != null)
                        field.value = field.default_value;
                    else 
                        field.value = field.item_list.get(0);

                // The spinner is positioned at the item equal to the current value; its listener
                // then writes the selected item back into field.value.
                int position = field.item_list.indexOf(field.value);
                spinner.setSelection(position);

                JobFormFieldHandler fieldHandler = new JobFormFieldHandler(spinner, field, type);
                mFieldHandlers.put(field.name, fieldHandler);
                spinner.setOnItemSelectedListener(fieldHandler);
                jobFormLayout.addView(spinner, widget_lp);
            }
            else if (type.equalsIgnoreCase("date")) {
                if (field.value == null || field.value.length() < 1) 
                    if (field.default_value != null)
                        field.value = field.default_value;
                    else 
                        field.value = "";

                // The field's description holds the date pattern. A value that parses is
                // reformatted in that pattern so the button shows its canonical form, e.g. a month
                // written with one digit comes back padded to two under "MM". A value that does
                // not parse is shown as is.
                final Calendar cal = Calendar.getInstance();
                Date date = parseDate(field.value, field.description);
                if (date != null) {
                    cal.setTime(date);
                    field.value = formatDate(cal.getTime(), field.description);
                }

                LayoutInflater inflater = LayoutInflater.from(JobFormActivity.this);
                // The inflated layout supplies a button that opens the date picker and a button
                // that clears the date.
                final View dateField = inflater.inflate(R.layout.date_field, null);
                final Button dateButton = dateField.findViewById(R.id.set_date);
                dateButton.setText(field.value);
                ImageButton clearButton = dateField.findViewById(R.id.clear_date);

                // The date handler gets no listener; it is registered so validate() covers the
                // field and DatePickerFragment can find the button and field by name.
                JobFormFieldHandler fieldHandler = new JobFormFieldHandler(dateButton, field, type);
                mFieldHandlers.put(field.name, fieldHandler);

                dateButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens at the field's current date when it parses, and
                        // otherwise at today.
                        final Calendar cal = Calendar.getInstance();
                        if (field.value != null) {
                            Date date = parseDate(field.value, field.description);
                            if (date != null)
                                cal.setTime(date);
                        }

                        // Only the field name is passed, so the fragment can be recreated by the
                        // fragment manager and still find the field's current handler through the
                        // activity.
                        DialogFragment newFragment = DatePickerFragment.newInstance(field.name,
                                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                        newFragment.show(getSupportFragmentManager(), "datePicker");                        
                    }
                });

                clearButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing sets the value to "", so a required date fails validation until
                        // a new date is picked.
                        field.value = "";
                        dateButton.setText(field.value);
                    }
                });

                jobFormLayout.addView(dateField, widget_lp);
            }
            else if (type.equalsIgnoreCase("password")) {
                final EditText edittext = new EditText(this);
                if (field.value == null || field.value.length() < 1) 
                    if (field.default_value != null)
                        field.value = field.default_value;
                    else 
                        field.value = "";

                edittext.setText(field.value);
                edittext.setLines(1);
                // Password variation hides the typed characters; the description is not used as a
                // hint here.
                edittext.setInputType(InputType.TYPE_CLASS_TEXT | 
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);

                JobFormFieldHandler fieldHandler = new JobFormFieldHandler(edittext, field, type);
                mFieldHandlers.put(field.name, fieldHandler);
                edittext.addTextChangedListener(fieldHandler);
                jobFormLayout.addView(edittext, widget_lp);
            }
            else if (type.equalsIgnoreCase("builtin_html"))
                // NOOP
                ;
            else
                Log.w(TAG, "Unknown field type: " + type);
        }
    }


    /* Handles the tags android.text.Html does not know:
     * <td> ends with a tab break, <tr> rows are colored and <hr> draws a horizontal line.
     * */
    Html.TagHandler unknownTagHandler = new Html.TagHandler() {

        // Called by Html.fromHtml for tags it does not handle itself, once when a tag opens and
        // once when it closes.
        @Override
        public void handleTag(boolean opening, String tag, Editable text, XMLReader xmlReader) {

            // Each closed cell appends five tabs so that cells of a row appear spaced apart on one
            // line.
            if(tag.equalsIgnoreCase("td")) {
                if(!opening) text.append("\t\t\t\t\t");
            } else if(tag.equalsIgnoreCase("tr")) {
                // An opening row drops a zero-width mark at the current end. When the row closes,
                // the latest mark is removed and the text from the mark to the end is coloured.
                // Example: a row opened at length 12 and closed at length 30 gets a colour span
                // over 12..30. An empty row (mark equal to end) gets no span.
                if(opening) {
                    int len = text.length();
                    text.setSpan(new TRMark(), len, len, Spannable.SPAN_MARK_MARK);
                } else {
                    int end = text.length();
                    Object obj = getLast(text, TRMark.class);
                    int where = text.getSpanStart(obj);
                    text.removeSpan(obj);

                    int color = getResources().getColor(R.color.light_blue);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);

                    if(where!=end) {
                        text.setSpan(colorSpan, where, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            } else if(tag.equalsIgnoreCase("hr")) {
                // A rule is a new line followed by one object replacement character drawn as a
                // grey rectangle 10000 px wide and 4 px high, so the line reaches across the view.
                if(opening) {
                    text.append("\n");

                    ShapeDrawable drawable = new ShapeDrawable(new RectShape());            
                    drawable.getPaint().setColor(getResources().getColor(R.color.gray_text));
                    drawable.setBounds(0, 0, 10000, 4);

                    int start = text.length();
                    text.append("\uFFFC");
                    int end = text.length();

                    text.setSpan(new ImageSpan(drawable), start, end, 
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if(!tag.equalsIgnoreCase("html") && !tag.equalsIgnoreCase("body") && 
                    !tag.equalsIgnoreCase("table") && !tag.equalsIgnoreCase("tbody")) { // the only exceptions, lets skip
                Log.w(TAG, "Unhandled tag: '" + tag + "'");
            } 
        }
        // Returns the last span of the given class in the text, or null when there is none.
        private Object getLast(Spanned text, Class kind) {
            Object[] objs = text.getSpans(0, text.length(), kind);
            return objs.length == 0 ? null : objs[objs.length-1];
        }
        // Marker type used only to find where the current table row started.
        class TRMark{};
    };

    /**
     * Picks a date for a date field. The field name and the initial year, month and day are kept
     * in the fragment arguments so they survive recreation. The month is zero-based, as Calendar
     * and DatePickerDialog expect.
     */
    static public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private String mFieldName;
        private int mYear;
        private int mMonth;
        private int mDay;

        static DatePickerFragment newInstance(String fieldName, int year, int month, int day) {
            DatePickerFragment f = new DatePickerFragment();

            // Supply field arguments as an argument.
            Bundle args = new Bundle();
            args.putString("fieldName", fieldName);
            args.putInt("year", year);
            args.putInt("month", month);
            args.putInt("day", day);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the date passed in the arguments as the default date in the picker
            mFieldName = getArguments().getString("fieldName");
            mYear = getArguments().getInt("year");
            mMonth = getArguments().getInt("month");
            mDay = getArguments().getInt("day");

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);
        }

        /**
         * The chosen day is formatted with the field's own pattern, and the result is written to
         * both the field value and its date button so they match.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The handler is looked up in the current activity at the time the date is set. This
            // needs initializeForm to have registered the field under the same name.
            JobFormActivity activity = (JobFormActivity) getActivity();
            JobFormFieldHandler handler = activity.mFieldHandlers.get(mFieldName);
            Calendar cal = Calendar.getInstance();
            // Calendar.set leaves the current time of day in place; only the parts named in the
            // pattern appear in the formatted string.
            cal.set(year, month, day);
            String dateString = activity.formatDate(cal.getTime(), handler.mField.description);
            handler.mField.value = dateString;
            Button dateButton = (Button) handler.mView;
            dateButton.setText(dateString);
        }
    }

    /**
     * Removes the first "(" with any whitespace before it and the first ")" with any whitespace
     * after it, then parses with that pattern. Example: "(yyyy-MM-dd)" becomes "yyyy-MM-dd". It
     * returns null when the value does not parse, and callers treat that as "keep the raw value".
     * Locale.US keeps month and day names independent of the device language.
     */
    private java.util.Date parseDate(String dateString, String format) {
        // Strip the parentheses around the date format
        Date date = null;
        format = format.replaceFirst("\\s*\\(", "").replaceFirst("\\)\\s*", "");
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            // Ignore, the value is not a date in this format
        }

        return date;
    }

    /**
     * Uses the same parenthesis stripping as parseDate so that formatting and parsing use one
     * identical pattern.
     */
    private String formatDate(Date date, String format) {
        // Strip the parentheses around the date format
        format = format.replaceFirst("\\s*\\(", "").replaceFirst("\\)\\s*", "");
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(date);
    }

    /**
     * Ties one widget to one JobFormField. As a TextWatcher it serves EditTexts, as an
     * OnItemSelectedListener it serves spinners, and for date buttons it is only used for
     * validation and lookup.
     */
    private class JobFormFieldHandler implements TextWatcher, OnItemSelectedListener {

        /**
         * DatePickerFragment casts this to Button for date fields, and showValidationError uses it
         * to display errors.
         */
        private View mView;
        private JobFormField mField;   
        private String mLastValidationError;
        /**
         * The type decided in initializeForm, which can differ from field.type.
         */
        private String mType;

        JobFormFieldHandler(View view, JobFormField field, String type) {
            mView = view;
            mField = field;
            mType = type;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // NOOP
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // NOOP
        }

        /**
         * Copies the whole current text into the field on every change, not just the changed
         * range.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mField.value = s.toString();            
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position indexes item_list, the same list the spinner's adapter shows.
            mField.value = mField.item_list.get(position);           
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // NOOP            
        }

        /**
         * Fails only when the field is required and its value is empty, e.g. a required text field
         * cleared to "". The error string is then shown on the widget.
         */
        public boolean validate() {
            boolean valid = true;

            if (! mType.equalsIgnoreCase("html"))
                // Required?
                if (mField.is_required && mField.value.length() == 0) {
                    valid = false;
                    mLastValidationError = getResources().getString(R.string.field_required_error);
                    showValidationError();
                }

            return valid;
        }

        private void showValidationError() {
            // Button is a TextView, so date buttons show the error icon as EditTexts do; a Spinner
            // is not, so it gets no inline error.
            if (TextView.class.isInstance(mView)) {
                TextView tv = (TextView) mView;
                tv.setError(mLastValidationError);
            }
        }
    }

    /**
     * Switching forms rebuilds the field widgets; values typed into the previous form stay in that
     * form's record because its handlers wrote them there.
     */
    @SuppressLint("DefaultLocale")
    private OnItemSelectedListener mSelectFormListener =
            new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent,
                        View view, int position, long id) {
                    mSelectedFormIndex = position;
                    JobFormRecord form = mJobForms.get(mSelectedFormIndex);
                    initializeForm(form);
                }

                // With no selection the field area is emptied.
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    LinearLayout jobFormLayout = (LinearLayout) 
                            JobFormActivity.this.findViewById(R.id.job_form_layout);
                    jobFormLayout.removeAllViews();
                }

            };

    /**
     * Every handler is checked, without stopping at the first failure, so all invalid fields show
     * their errors at once.
     */
    private boolean validate () {
        boolean is_valid = true;

        for (JobFormFieldHandler handler : mFieldHandlers.values())
            if (! handler.validate()) is_valid = false;

        return is_valid;
    }

    /**
     * Validation runs first; with no forms loaded the handler map is empty, so validation passes
     * and the null check below then returns without finishing.
     */
    private void startJob() {
        if (! validate()) {
            Toast.makeText(this, R.string.job_form_validation_error, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (mJobForms == null)
            return;
        
        Log.d(TAG, "startJob()");

        JobFormRecord form = mJobForms.get(mSelectedFormIndex);
        // We have a validated form, we're off.
        if (mActivityType == ACTIVITY_TYPE_TRANSFER) {
            // This is the simple case of accepting the form and
            // filling the data into the returned intent.
            Intent data = getIntent();
            // The result reuses the launching intent, adding the files, the site and the selected
            // form (as a Serializable extra) for the caller.
            data.putExtra(MainActivity.EXTRA_FILE_URI_ARRAY, mTransferFiles);
            data.putExtra(MainActivity.EXTRA_SITE_NAME, mTransferSite);
            data.putExtra(MainActivity.EXTRA_JOB_FORM, (Serializable) form);
            setResult(RESULT_OK, data);
            
        } else if (mActivityType == ACTIVITY_TYPE_RESTART) {
            // restart the transfer with the new form
            Message msg = Message.obtain(null, TransferService.MSG_RESTART_XFER);
            Bundle data = new Bundle();
            data.putLong(TransferService.KEY_XFER_ID, mTransferId);
            data.putParcelable(TransferService.KEY_JOB_FORM, form);
            msg.setData(data);
            try {
                mTransferService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        finish();
    }

    /**
     * Indeterminate, non-cancelable progress dialog shown while forms are written, so the user
     * cannot leave the save half done.
     */
    public static class SaveJobFormsDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.save_jobforms_progress_dlg));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            return dialog;
        }
    }
    
    /**
     * Writes the job forms and the default form name to SitesProvider off the main thread.
     * onPreExecute shows the progress fragment, and onPostExecute dismisses it and finishes the
     * activity.
     */
    private class SaveJobFormsTask extends AsyncTask<SaveJobFormsTask.SaveJobFormsInfo, Void, Void> {
        SaveJobFormsDialogFragment mDlg;
        
        protected Void doInBackground(SaveJobFormsInfo... params) {
            // Anything other than exactly one info object is ignored and nothing is saved.
            if (params.length == 1) {
                SaveJobFormsInfo info = params[0];
                SitesProvider.setJobForms(info.context, info.site, info.jobforms, false);
                SitesProvider.setDefaultForm(info.context, info.site, info.defaultForm);
                Log.d(TAG, "Job forms saved in worker thread");
            }
            return null;
        }
        
        protected void onPreExecute() {
            mDlg = new SaveJobFormsDialogFragment();
            mDlg.show(getSupportFragmentManager(),
                    SAVE_JOBFORMS_DLG_FRAGMENT);
        }
        
        protected void onPostExecute(Void param) {
            if (mDlg != null)
                mDlg.dismiss();
            
            if (JobFormActivity.this != null)
                JobFormActivity.this.finish();
        }
        
        /**
         * Carries the context, the site, the forms and the default form name into doInBackground.
         */
        private class SaveJobFormsInfo {
            Context context;
            String site;
            ArrayList<JobFormRecord> jobforms;
            String defaultForm;
            
            public SaveJobFormsInfo(JobFormActivity context, String site,
                    ArrayList<JobFormRecord> jobforms, String defaultForm) {
                this.context = context;
                this.site = site;
                this.jobforms = jobforms;
                this.defaultForm = defaultForm;
            }
        }
    }
        
    /**
     * The default form saved is the one selected when Save is pressed.
     */
    private void saveJobforms() {
        
        if (mJobForms == null)
            return;
        
        Log.d(TAG, "saveJobForms()");

        SaveJobFormsTask saveTask = new SaveJobFormsTask();
        saveTask.execute(
                saveTask.new SaveJobFormsInfo(this, mTransferSite, mJobForms, 
                            mJobForms.get(mSelectedFormIndex).name));                
    }
    
    /**
     * Handles replies from the TransferService on the thread that created the activity. Only
     * MSG_TEST_SITE_COMPLETE is handled, and only when its client ID matches this activity's ID,
     * so replies meant for other clients are ignored.
     */
    class IncomingHandler extends Handler {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case TransferService.MSG_TEST_SITE_COMPLETE: { // site test complete
                String clientID = msg.getData().getString(TransferService.KEY_CLIENT_ID);
                if (clientID.equals(mActivityId)) {
                    Log.d(TAG, "Handling MSG_TEST_SITE_COMPLETE for ID: " + mActivityId);
                    boolean error = msg.getData().getBoolean(TransferService.KEY_TEST_ERROR);
                    String errorMsg = msg.getData().getString(TransferService.KEY_TEST_ERROR_MSG);
                    // A failed site test shows the service's message and closes the activity.
                    if (error) {
                        Toast.makeText(getApplicationContext(), 
                                errorMsg, Toast.LENGTH_LONG).show();
                        finish();
                    }
                    else {
                        ArrayList<JobFormRecord> jobforms = 
                                (ArrayList<JobFormRecord>) msg.getData().getSerializable(
                                        TransferService.KEY_FCWEB_JOB_FORMS);
                        // The received forms are handed to SitesProvider.setJobForms, and the list
                        // it returns becomes mJobForms. The selection index below is found by
                        // position in the received list.
                        mJobForms = SitesProvider.setJobForms(
                                JobFormActivity.this, mTransferSite, jobforms, true);
                        // In restart mode the old form is looked up by name, and each new field
                        // takes the old field's value when a field of the same name exists.
                        // Example: old fields a and b against new fields b and c copy only b; c
                        // keeps its own value.
                        if (mActivityType == ACTIVITY_TYPE_RESTART && mOldJobForm != null) {
                            int index = 0;
                            for (JobFormRecord jobform : jobforms) {
                                if (jobform.name.equals(mOldJobForm.name)) {
                                    mSelectedFormIndex = index;
                                    Log.d(TAG, "Found old jobform at index " + index + 
                                    		", transferring field values");
                                    for (JobFormField field : jobform.field_list.values()) {
                                        JobFormField oldField = mOldJobForm.field_list.get(field.name);
                                        if (oldField != null)
                                            field.value = oldField.value;
                                    }
                                    break;
                                }
                                ++index;
                            }
                        }
                        else {
                            // Reset this spinner to the notion of the default.
                            String defaultForm = SitesProvider.getDefaultForm(JobFormActivity.this, mTransferSite);
                            int index = 0;
                            for (JobFormRecord jobform : jobforms) {
                                if (jobform.name.equals(defaultForm)) {
                                    mSelectedFormIndex = index;
                                    break;
                                }
                                ++index;
                            }
                        }
                        initSpinner();
                    }
                    
                    if (mFetchJobFormsDlg != null)
                        mFetchJobFormsDlg.dismiss();                    
                }
            }
            break;
            
            default:
                super.handleMessage(msg);
            }
        }
    }
    
    /**
     * On connection, forms are fetched for mTransferSite unless they were already restored or
     * there is no site. The site row supplies host, type, user and password for an MSG_TEST_SITE
     * request, tagged with mActivityId and replying to mMessenger.
     */
    private ServiceConnection mTransferServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mTransferService = new Messenger(service);
            
            if (mJobForms != null || mTransferSite == null)
                return;
               
            // Without an active network the fetch cannot run, so the user is told and the activity
            // closes.
            if (!isNetworkAvailable()) {
                Toast.makeText(getApplicationContext(), R.string.network_connection_required, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            
            ContentResolver contentResolver = JobFormActivity.this.getContentResolver();
            // Looks up the site row by its name, whose columns supply the connection details sent
            // to the service.
            Cursor cursor = contentResolver.query(SitesProvider.CONTENT_URI,
                    null, "name=?", new String[] {mTransferSite}, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Ask the TransferService to fetch the job forms of this site.
                Message msg = Message.obtain(null, TransferService.MSG_TEST_SITE);
                Bundle data = new Bundle();
                data.putString(TransferService.KEY_CLIENT_ID, mActivityId);
                data.putString(TransferService.KEY_SITE_HOST, cursor.getString(cursor.getColumnIndex("server")));
                data.putString(TransferService.KEY_SITE_TYPE, cursor.getString(cursor.getColumnIndex("type")));
                data.putString(TransferService.KEY_SITE_USER, cursor.getString(cursor.getColumnIndex("user")));
                data.putString(TransferService.KEY_SITE_PASSWORD, cursor.getString(cursor.getColumnIndex("password")));
                msg.setData(data);
                msg.replyTo = mMessenger;
                try {
                    mTransferService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // The cancelable progress dialog waits for the reply. Cancelling sends
                // MSG_CANCEL_TEST with the same client ID, so the service can stop this client's
                // fetch, and then finishes.
                mFetchJobFormsDlg = ProgressDialog.show(JobFormActivity.this, null, 
                        getResources().getString(R.string.fetch_jobforms_progress_dlg), 
                        true, true, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel any pending fetches.
                                
                                Message msg = Message.obtain(null, TransferService.MSG_CANCEL_TEST);
                                Bundle data = new Bundle();
                                data.putString(TransferService.KEY_CLIENT_ID, mActivityId);
                                msg.setData(data);
                                try {
                                    mTransferService.send(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                
                                Log.d(TAG, "Jobform fetch canceled by user, ending JobFormActivity.");
                                finish();
                            }                        
                        });
            }
            else 
                Log.e(TAG, "JobFormsActivity: site not found: " + mTransferSite);
              
            cursor.close();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mTransferService = null;
        }
    };
    
    /**
     * True only when an active network exists and reports itself available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isAvailable());
    }
}
