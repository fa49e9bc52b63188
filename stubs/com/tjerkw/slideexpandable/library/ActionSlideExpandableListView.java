// Stand-in for tjerkw's ActionSlideExpandableListView (library not served): a
// SlideExpandableListView that also reports taps on the given buttons of each row.
package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ActionSlideExpandableListView extends SlideExpandableListView {

    /** Hears a tap on a row's button: the row, the button and the row's position in the list. */
    public interface OnActionClickListener {
        void onClick(View itemView, View clickedView, int position);
    }

    private OnActionClickListener actionListener;
    private int[] buttonIds = new int[0];

    public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the listener for taps on the row buttons with these ids. */
    public void setItemActionListener(OnActionClickListener listener, int... ids) {
        actionListener = listener;
        buttonIds = ids;
    }

    @Override
    protected void bindRow(final View row) {
        super.bindRow(row);
        for (int id : buttonIds) {
            View button = row.findViewById(id);
            if (button != null) {
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.onClick(row, v, positionOf(row));
                        }
                    }
                });
            }
        }
    }
}
