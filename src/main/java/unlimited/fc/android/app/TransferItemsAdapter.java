/*
 * Supplies list rows for transfer records. The list handed in is sorted in place by the given
 * comparator at construction and again on every notifyDataSetChanged, so a caller changes the
 * shared list and then calls that method. getView fills one row per record with the title and
 * size, the site and state, the event date or a progress bar, and a thumbnail requested from the
 * ThumbnailLoader.
 */
package unlimited.fc.android.app;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class TransferItemsAdapter extends BaseAdapter {
    public static final String TAG = "FileCatalyst.TransferItemsAdapter";
    
	/**
	 * The caller's list itself, not a copy; sorting here reorders it for the caller too.
	 */
	private ArrayList<TransferRecord> mRecords;
	private ThumbnailLoader mThumbnailLoader;
	private Comparator<TransferRecord> mComparator;
	
	protected final Context mContext;
	
	public TransferItemsAdapter(
			Context context, 
			ArrayList<TransferRecord> records,
			Comparator<TransferRecord> comparator,
			ThumbnailLoader loader) {
		mContext = context;
		mRecords = records;
		mComparator = comparator;
		Collections.sort(mRecords, mComparator);
		mThumbnailLoader = loader;
	}

	@Override
	public int getCount() {
		return mRecords.size();
	}

	@Override
	public Object getItem(int position) {
		return mRecords.get(position);
	}

	@Override
	public long getItemId(int position) {
	    // Uses the record's id, so a row id follows its record rather than its position after
	    // resorting.
	    return mRecords.get(position).id;
	}
	
	@Override
	public void notifyDataSetChanged() {
	    Log.d(TAG, "TransferItemsAdapter: notifyDataSetChanged()");
	    // Sorting before super means views rebuilt after the notification already see the new
	    // order.
	    Collections.sort(mRecords, mComparator);
	    super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    
	    View row = convertView;
	    if (row == null) {
		    LayoutInflater inflator = LayoutInflater.from(mContext);
		    row = inflator.inflate(R.layout.transfer_listitem, parent, false);
	    }
	    
	    TransferRecord transfer = (TransferRecord) getItem(position);
	    
	    TextView titleView = row.findViewById(R.id.xfer_filename);
	    // Job records are built with an empty filename, so they show their name instead.
	    String title = transfer.type == TransferRecord.SITE_TYPE_FCWEB ?
	                       transfer.name : 
	                       transfer.filename;
	    titleView.setText(
            String.format(
                    "%s (%s)", 
                    title,
                    FileUtils.getReadableFileSize(transfer.size)));

	    
		TextView statusView = row.findViewById(R.id.xfer_status);
		String status = String.format("%s: %s", transfer.site, TransferRecord.stateToString(transfer.state));
	    statusView.setText(status);
	    
	    TextView dateView = row.findViewById(R.id.xfer_date);
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(transfer.eventTime);
	    CharSequence dateStr = DateFormat.getDateTimeInstance().format(cal.getTime());
	    dateView.setText(dateStr);
	    
	    ProgressBar progressBar = row.findViewById(R.id.xfer_progress);
        // Integer percent from long arithmetic: sent 512 of size 2048 gives 51200 / 2048 = 25; a
        // size of 0 shows 0 instead of dividing by zero.
        int percent = (transfer.size != 0) ? 
                        (int) (transfer.sent * 100 / transfer.size) :
                        0;
        progressBar.setProgress(percent);
        
        ImageView imageView = row.findViewById(R.id.xfer_thumbnail);
        // Job records carry Uri.EMPTY, so their rows hide the thumbnail.
        if (!Uri.EMPTY.equals(transfer.uri)) {
            imageView.setVisibility(View.VISIBLE);
            // Only content URIs with an image or video type get a thumbnail from the file itself;
            // anything else asks the loader for a mime-scheme URI whose authority is the type.
            if (transfer.uri.getScheme().equalsIgnoreCase("content") && 
                    (transfer.mimetype.startsWith("video") || transfer.mimetype.startsWith("image"))) {
                mThumbnailLoader.loadBitmap(transfer.uri, imageView);
            } else {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("mime");
                builder.authority(transfer.mimetype);
                
                mThumbnailLoader.loadBitmap(builder.build(), imageView);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }
        
	    // A transferring row shows the progress bar in place of the date.
	    if (transfer.state == TransferRecord.STATE_TRANSFERRING) {
	        dateView.setVisibility(View.GONE);
	        progressBar.setVisibility(View.VISIBLE);
	    } else {
            dateView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
	    }
	    
        return row;
	}

}
