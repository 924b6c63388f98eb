// Stand-in for the MergeAdapter of the cwac-merge library, which no registry serves: a list adapter
// made of sections, each an adapter of its own. A position's item, id, view, view type and enabled
// state come from the section it falls in.
package com.commonsware.cwac.merge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class MergeAdapter extends BaseAdapter {

  private final ArrayList<ListAdapter> pieces = new ArrayList<ListAdapter>();

  /**
   * Unlike cwac-merge, which registers an observer on each added adapter, a later change inside a
   * section is not passed on here.
   */
  public void addAdapter(ListAdapter adapter) {
    pieces.add(adapter);
    notifyDataSetChanged();
  }

  /** The section a position falls in, the position within it, and the section's first view type. */
  private int[] locate(int position) {
    int typeOffset = 0;
    for (int i = 0; i < pieces.size(); i++) {
      ListAdapter piece = pieces.get(i);
      if (position < piece.getCount()) {
        return new int[] { i, position, typeOffset };
      }
      position -= piece.getCount();
      typeOffset += piece.getViewTypeCount();
    }
    throw new IndexOutOfBoundsException("No item at this position");
  }

  @Override
  public int getCount() {
    int count = 0;
    for (ListAdapter piece : pieces) {
      count += piece.getCount();
    }
    return count;
  }

  @Override
  public Object getItem(int position) {
    int[] at = locate(position);
    return pieces.get(at[0]).getItem(at[1]);
  }

  @Override
  public long getItemId(int position) {
    int[] at = locate(position);
    return pieces.get(at[0]).getItemId(at[1]);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    int[] at = locate(position);
    return pieces.get(at[0]).getView(at[1], convertView, parent);
  }

  @Override
  public int getViewTypeCount() {
    int count = 0;
    for (ListAdapter piece : pieces) {
      count += piece.getViewTypeCount();
    }
    return Math.max(count, 1);
  }

  @Override
  public int getItemViewType(int position) {
    int[] at = locate(position);
    int type = pieces.get(at[0]).getItemViewType(at[1]);
    return type < 0 ? type : at[2] + type;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    int[] at = locate(position);
    return pieces.get(at[0]).isEnabled(at[1]);
  }
}
