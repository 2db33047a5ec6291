/*
 * Swipe-to-refresh container that lets a registered PullActionListener decide whether the content
 * can still scroll up. That decision governs whether a downward drag starts a refresh; with no
 * listener, the platform's own check applies.
 */
package com.zoho.vault.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class ActionBarRefreshLayout extends SwipeRefreshLayout {

    private PullActionListener pullListener;

    public ActionBarRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionBarRefreshLayout(Context context) {
        super(context);
    }

    @Override
    public boolean canChildScrollUp(){
        if(pullListener != null){
           return pullListener.onPullDownAction();
        }
        return super.canChildScrollUp();
    }

    public void setPullDownListener(){

    }

    public void setPullActionListener(PullActionListener actionListener){
        pullListener = actionListener;
    }

    public interface PullActionListener{

        boolean onPullDownAction();
        boolean onPullUpAction();
    }
}
