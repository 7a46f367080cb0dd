/*
 * Binds an ArrayList of ViewResults to a list view. The count and items come straight from that
 * list, each item's id is simply its position, and getView fills the two text views of the
 * row_results layout with the item's title and description.
 */
package it.printo.prdsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// shows each row's title and, under it, its description
public class ViewAdapter extends BaseAdapter {
    private final LayoutInflater liRows;
    private final ArrayList<ViewResults> alvrResults;

    public ViewAdapter(Context context, ArrayList<ViewResults> alvrResults) {
        this.liRows = LayoutInflater.from(context);
        this.alvrResults = alvrResults;
    }

    @Override
    public int getCount() {
        return alvrResults.size();
    }

    @Override
    public Object getItem(int iPosition) {
        return alvrResults.get(iPosition);
    }

    @Override
    public long getItemId(int iPosition) {
        return iPosition;
    }

    @Override
    public View getView(int iPosition, View vRow, ViewGroup vgParent) {
        // A recycled row passed in by the list is reused as it is. Inflating with attachToRoot
        // false leaves it to the list to add the new row itself.
        if (vRow == null) vRow = liRows.inflate(R.layout.row_results, vgParent, false);
        ((TextView) vRow.findViewById(R.id.txTitle)).setText(alvrResults.get(iPosition).getTitle());
        ((TextView) vRow.findViewById(R.id.txDescription)).setText(alvrResults.get(iPosition).getDescription());
        return vRow;
    }
}
