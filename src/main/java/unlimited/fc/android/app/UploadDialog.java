/*
 * Asks the user which site to upload a set of files to. onCreateDialog queries SitesProvider for
 * every site and shows the rows as a list. Tapping a row moves the cursor to that position, reads
 * its "name" column and passes the files and that name to the listener. setUploadDialogListener
 * must therefore be called before the user taps a site. The files are those given to the
 * constructor.
 */
package unlimited.fc.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

/**
 * Asks which site the given files are uploaded to and hands the choice to the listener.
 */
public class UploadDialog extends DialogFragment {

    public interface UploadDialogListener {
        void onUploadFiles(ArrayList<Uri> files, String sitename);
    }

    private final ArrayList<Uri> mFiles;
    private UploadDialogListener mListener;

    public UploadDialog(ArrayList<Uri> files) {
        mFiles = files;
    }

    public void setUploadDialogListener(UploadDialogListener listener) {
        mListener = listener;
    }

    /**
     * Shows the dialog; with allowStateLoss it may be shown after the activity saved its state, as
     * when it comes from an activity result.
     */
    public void show(FragmentManager manager, String tag, boolean allowStateLoss) {
        // Allowing state loss permits the commit after onSaveInstanceState, where show would
        // throw; if the activity is then recreated, the dialog may not come back.
        if (allowStateLoss) {
            manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
        } else {
            show(manager, tag);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // All columns are fetched, and the click handler reads the "name" column by name.
        final Cursor sites = getActivity().getContentResolver().query(
                SitesProvider.CONTENT_URI, null, null, null, null);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.upload_dialog_title)
                .setAdapter(new SiteCursorAdapter(getActivity(), sites),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The tapped row's position in the adapter is the same as its
                                // position in the cursor, so this lands on the chosen site.
                                sites.moveToPosition(which);
                                mListener.onUploadFiles(mFiles,
                                        sites.getString(sites.getColumnIndex("name")));
                            }
                        })
                .create();
    }
}
