/*
 * Lets the user pick images and videos to upload from a grid. onCreate queries the MediaStore
 * external files table for rows whose media type is image or video, newest first, fetching only
 * the _ID column. The grid's CursorAdapter loads a thumbnail for each row through one shared
 * ThumbnailLoader. Tapping Upload turns the checked positions into content URIs: with one file,
 * that URI becomes the result data and the activity finishes. With several, an UploadDialog opens,
 * and its site choice reaches onUploadFiles, which returns the URIs and the site name as extras.
 * The activity owns the cursor and closes it in onDestroy.
 */
package unlimited.fc.android.app;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

/**
 * Shows the device's pictures and videos to pick files to upload. One picked file is the result's
 * data; several are returned with the site they go to, which UploadDialog asks for.
 */
public class GallerySelectActivity extends SherlockFragmentActivity
        implements UploadDialog.UploadDialogListener {

    /**
     * Each item's URI is this base with the row's _ID appended; for example, id 42 gives the base
     * URI followed by "/42".
     */
    static final Uri MEDIA_URI = MediaStore.Files.getContentUri("external");

    private GridView mGrid;
    private Cursor mMedia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_select);
        // Only _ID is fetched, so it is column 0 in bindView, and CursorAdapter uses this "_id"
        // column for the grid's item ids.
        mMedia = getContentResolver().query(MEDIA_URI,
                new String[] { MediaStore.Files.FileColumns._ID },
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?",
                new String[] { String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                        String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) },
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        // One loader serves every grid cell for the life of the activity.
        final ThumbnailLoader thumbnails = new ThumbnailLoader(this);
        mGrid = (GridView) findViewById(R.id.gallery_grid);
        mGrid.setAdapter(new CursorAdapter(this, mMedia) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.gallery_item, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Reads column 0, the _ID, to build the item's content URI.
                thumbnails.loadBitmap(ContentUris.withAppendedId(MEDIA_URI, cursor.getLong(0)),
                        (ImageView) view);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The query can return null, and then there is nothing to close.
        if (mMedia != null)
            mMedia.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.gallery_select_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.upload)
            return super.onOptionsItemSelected(item);
        ArrayList<Uri> files = new ArrayList<Uri>();
        // The array can also hold positions that were unchecked again with a false value; for
        // example, {3: true, 5: false} yields one file.
        SparseBooleanArray checked = mGrid.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i))
                files.add(ContentUris.withAppendedId(MEDIA_URI, mGrid.getItemIdAtPosition(checked.keyAt(i))));
        }
        // With no checked items, nothing happens, and the menu event still counts as handled.
        if (files.size() == 1) {
            setResult(RESULT_OK, new Intent().setData(files.get(0)));
            finish();
        } else if (files.size() > 1) {
            UploadDialog uploadDialog = new UploadDialog(files);
            uploadDialog.setUploadDialogListener(this);
            uploadDialog.show(getSupportFragmentManager(), MainActivity.DIALOG_UPLOAD);
        }
        return true;
    }

    @Override
    public void onUploadFiles(ArrayList<Uri> files, String sitename) {
        // Several files go back as a URI array extra together with the chosen site's name, instead
        // of as the result data.
        Intent result = new Intent();
        result.putParcelableArrayListExtra(MainActivity.EXTRA_FILE_URI_ARRAY, files);
        result.putExtra(MainActivity.EXTRA_SITE_NAME, sitename);
        setResult(RESULT_OK, result);
        finish();
    }
}
