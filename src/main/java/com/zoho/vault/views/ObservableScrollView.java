/*
 * Reports each change of the scroll position, after the platform has handled it, to one optional
 * listener, with the new and old offsets.
 */
package com.zoho.vault.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to a listener.
 */
public class ObservableScrollView extends ScrollView {

    private OnScrollViewListener mOnScrollViewListener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnScrollViewListener {
        void onScroll(View v, int l, int t, int oldl, int oldt);
    }

    /**
     * Only one listener is kept; passing null stops the reports.
     */
    public void setOnScrollViewListener(OnScrollViewListener listener) {
        mOnScrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollViewListener != null) {
            // l and t are the new horizontal and vertical offsets, and oldl and oldt are the
            // previous ones.
            mOnScrollViewListener.onScroll(this, l, t, oldl, oldt);
        }
    }
}
