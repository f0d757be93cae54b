/*
 * Shows a horizontal row of text segments where clicking one selects it, deselects the rest and
 * then passes the click to a listener set by the caller. Segments are added with addSegment, and
 * each one uses this view as its click handler.
 */
package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvevo.merchant.R;

public class SegmentedButton extends LinearLayout implements View.OnClickListener {

    private final LayoutInflater inflater;
    private OnClickListener mListener;

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(getContext());
    }

    public void addSegment(int id, String name, boolean isActive) {
        TextView seg = (TextView) inflater.inflate(R.layout.segmented_button_item, this, false);
        seg.setText(name);
        seg.setId(id);
        seg.setSelected(isActive);
        seg.setOnClickListener(this);
        addView(seg);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mListener = l;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setSelected(false);

        v.setSelected(true);

        if (mListener != null)
            mListener.onClick(v);
    }

    /**
     * Selects the child whose id matches and does not notify the listener; children sharing that
     * id are all selected, and an unknown id clears the selection.
     */
    public void check(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(child.getId() == id);
        }
    }
}
