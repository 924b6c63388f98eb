/*
 * Builds a bar of icon buttons from a menu resource for an activity shown in a floating window.
 * The constructor inflates the menu into a MenuBuilder and finds the modal_buttons layout. When
 * the current layout lacks that bar, it replaces the decor's contents with a dialog title layout,
 * moves the old content views into that layout's container and sets the title. show() then fills
 * the bar with one icon per visible item, and each click is forwarded to the activity's
 * onOptionsItemSelected.
 */
package unlimited.fc.android.app;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

class ModalMenu {

	private static final String TAG = "ModalMenu";
	private CharSequence mTitle;
	private LinearLayout mLayout;
	private Context mContext;
	private ViewGroup mDecor;
	protected MenuBuilder mMenu; 

	/**
	 * The context must be a SherlockListActivity, SherlockFragmentActivity or SherlockActivity;
	 * the list type is tested first, and anything else is cast to SherlockActivity.
	 */
	public ModalMenu(Context context, int resource, CharSequence title) {
		mContext = context;
		mMenu = new MenuBuilder(mContext);
		MenuInflater inflater;
		LayoutInflater layoutInflater;

		Log.d(TAG, "mContext.getClass(): " + mContext.getClass());
		if (mContext instanceof SherlockListActivity) {
			inflater = ((SherlockListActivity) mContext).getSupportMenuInflater();
			layoutInflater = ((SherlockListActivity) mContext).getLayoutInflater();
			mLayout = (LinearLayout) ((SherlockListActivity) mContext).findViewById(R.id.modal_buttons);
			mDecor = (ViewGroup) ((SherlockListActivity) mContext).getWindow().getDecorView();
		} else if (mContext instanceof SherlockFragmentActivity) {
			inflater = ((SherlockFragmentActivity) mContext).getSupportMenuInflater();
			layoutInflater = ((SherlockFragmentActivity) mContext).getLayoutInflater();
			mLayout = (LinearLayout) ((SherlockFragmentActivity) mContext).findViewById(R.id.modal_buttons);
			mDecor = (ViewGroup) ((SherlockFragmentActivity) mContext).getWindow().getDecorView();
		} else {
			inflater = ((SherlockActivity) mContext).getSupportMenuInflater();
			layoutInflater = ((SherlockActivity) mContext).getLayoutInflater();
			mLayout = (LinearLayout) ((SherlockActivity) mContext).findViewById(R.id.modal_buttons);
			mDecor = (ViewGroup) ((SherlockActivity) mContext).getWindow().getDecorView();
		}
		inflater.inflate(resource, mMenu);

		// Without a modal_buttons bar, the window is rebuilt around the abs__dialog_title_holo
		// layout and the bar is looked up again afterwards.
		if (mLayout == null) {
	        // Store the current content view before mucking with it
			// Drop the content and read in the one with the title bar and buttons
			
			ViewGroup content = mDecor.findViewById(android.R.id.content);
			List<View> views = null;
			if (content.getChildCount() > 0) {
				views = new ArrayList<View>(1);
				// Index 0 is removed on every pass, so the remaining children shift down and are
				// collected in their original order.
				for (int i=0, n=content.getChildCount(); i<n; i++) {
					View child = content.getChildAt(0);
					content.removeView(child);
					views.add(child);
				}
			}
			mDecor.removeAllViews();

			View in = layoutInflater.inflate(R.layout.abs__dialog_title_holo, null);
			mDecor.addView(in, new ViewGroup.LayoutParams(
		            ViewGroup.LayoutParams.MATCH_PARENT,
		            ViewGroup.LayoutParams.MATCH_PARENT));

		    // Dropping the view hierarchy into place, but before we can add it
		    // to the window, the content view must be linked to the PhoneWindow.
			ViewGroup contentParent = mDecor.findViewById(
	                com.actionbarsherlock.R.id.abs__content);
			if (contentParent == null) {
				throw new RuntimeException("Couldn't find content container view");
			}
			if (views != null) {
				for (View child : views) {
					contentParent.addView(child);
				}
			}

			// Bind all the required resources
			mDecor.setId(View.NO_ID);
			// Giving the new container the android.R.id.content id makes it the window's content
			// area for later lookups by that id.
			contentParent.setId(android.R.id.content);
			if (mContext instanceof SherlockListActivity) {
				mLayout = (LinearLayout) ((SherlockListActivity) mContext).findViewById(R.id.modal_buttons);
			} else if (mContext instanceof SherlockFragmentActivity) {
				mLayout = (LinearLayout) ((SherlockFragmentActivity) mContext).findViewById(R.id.modal_buttons);
			} else {
				mLayout = (LinearLayout)((SherlockActivity)mContext).findViewById(R.id.modal_buttons);
			}


			// The title is only set when the window is rebuilt; otherwise mTitle stays null.
			setTitle(title);
		}
	}

	/**
	 * Clearing first makes repeated calls rebuild the bar instead of appending duplicates; hidden
	 * items are skipped, and each visible item becomes a 56dp square icon whose padding is in raw
	 * pixels.
	 */
	public void show() {
		mLayout.removeAllViews();
		for(int i=0; i<mMenu.size(); i++) {
			final MenuItem item = mMenu.getItem(i);
			if (!item.isVisible())
				continue;
			ImageView iv = new ImageView(mContext);
			iv.setImageDrawable(item.getIcon());
			iv.setPadding(12,4,12,4);
			ViewPager.LayoutParams params = new ViewPager.LayoutParams();
			params.height = Util.dpToPx(mContext, 56);
			params.width = Util.dpToPx(mContext, 56);
			iv.setLayoutParams(params);
			mLayout.addView(iv);
			
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The branch follows mContext's type, but the cast is applied to the clicked
					// view's context, so the item reaches the hosting activity as if chosen from
					// its options menu.
					if (mContext instanceof SherlockListActivity) {
						((SherlockListActivity) v.getContext()).onOptionsItemSelected(item);
					} else if (mContext instanceof SherlockFragmentActivity) {
						((SherlockFragmentActivity) v.getContext()).onOptionsItemSelected(item);
					} else {
						((SherlockActivity)v.getContext()).onOptionsItemSelected(item);
					}
				}
				
			});
		}
	}
	
	public CharSequence getTitle() {
	        return mTitle;
	    }

    /**
     * Looks up android.R.id.title anywhere in the decor, so it works only once a layout holding
     * that view is installed.
     */
    public void setTitle(CharSequence title) {
        mTitle = title;
        TextView titleView = mDecor.findViewById(android.R.id.title);
        titleView.setText(mTitle);
    }

}
