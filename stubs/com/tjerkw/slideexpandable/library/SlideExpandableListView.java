// Stand-in for tjerkw's SlideExpandableListView (library not served): a ListView whose rows show
// or hide their part with id "expandable" on a tap (after enableExpandOnItemClick()), and report the
// tap to the listener set with setOnExpandableItemClickListener.
package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SlideExpandableListView extends ListView {

    /** Hears a tap on a row: the row, the view tapped and the row's position in the list. */
    public interface OnExpandableItemClickListener {
        void onClick(View itemView, View clickedView, int position);
    }

    private OnExpandableItemClickListener expandableItemClickListener;
    private boolean expandOnItemClick;

    public SlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnExpandableItemClickListener(OnExpandableItemClickListener listener) {
        expandableItemClickListener = listener;
    }

    /** Enables expanding a row when it is tapped. */
    public void enableExpandOnItemClick() {
        expandOnItemClick = true;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new HeaderViewListAdapter(null, null, adapter) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                bindRow(row);
                return row;
            }
        });
    }

    /** The position of a row view in this list, looked up when it is tapped. */
    protected int positionOf(View row) {
        return getPositionForView(row);
    }

    protected void bindRow(final View row) {
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = getResources().getIdentifier("expandable", "id", getContext().getPackageName());
                View expandable = row.findViewById(id);
                if (expandOnItemClick && expandable != null) {
                    expandable.setVisibility(expandable.getVisibility() == VISIBLE ? GONE : VISIBLE);
                }
                if (expandableItemClickListener != null) {
                    expandableItemClickListener.onClick(row, v, positionOf(row));
                }
            }
        });
    }
}
