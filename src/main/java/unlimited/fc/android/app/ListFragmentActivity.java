package unlimited.fc.android.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * A fragment activity that shows a list, as a list activity does: its layout holds a ListView with
 * the id android.R.id.list, and a tap on a row calls onListItemClick.
 */
public class ListFragmentActivity extends SherlockFragmentActivity {

    private ListView mList;

    /**
     * The list is looked up and its click listener set on the first call only; the layout with a
     * list of that id must already be set.
     */
    public ListView getListView() {
        if (mList == null) {
            mList = (ListView) findViewById(android.R.id.list);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    onListItemClick(mList, v, position, id);
                }
            });
        }
        return mList;
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * Does nothing by default; subclasses override it to act on a tap.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
