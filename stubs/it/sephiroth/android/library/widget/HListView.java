// Stand-in for it.sephiroth's HListView (library not served): a horizontally scrolling row of the
// adapter's views between one header and one footer, rebuilt when the data changes.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Builds every item view at once, unlike the library's HListView, which recycles views.
 */
public class HListView extends AdapterView<ListAdapter> {
    private final LinearLayout row;
    private View header;
    private View footer;
    private ListAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        scroller.addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Sets the header view. */
    public void addHeaderView(View view) {
        // Replaces any earlier header, as addFooterView does the footer; the library keeps lists
        // of both.
        header = view;
        rebuild();
    }

    /** Sets the footer view. */
    public void addFooterView(View view) {
        footer = view;
        rebuild();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        rebuild();
    }

    private void rebuild() {
        row.removeAllViews();
        if (header != null) {
            row.addView(header);
        }
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int position = i;
            final View item = adapter.getView(i, null, row);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position counts adapter items only; the library, like ListView, counts
                    // header views in it.
                    performItemClick(item, position, adapter.getItemId(position));
                }
            });
            row.addView(item);
        }
        if (footer != null) {
            row.addView(footer);
        }
    }
}
