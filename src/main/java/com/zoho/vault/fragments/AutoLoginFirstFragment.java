/*
 * Shows the first auto-fill hint screen. Its "how" button asks the host activity to show the
 * accessibility setting. The inflated view is cached and reused on each view creation, and its
 * container slides in again every time. While resumed, the host's action bar shadow is reduced and
 * the title is set; onStop restores the shadow.
 */
package com.zoho.vault.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;

public class AutoLoginFirstFragment extends Fragment {

    /**
     * Host activity, cast in onAttach, which throws ClassCastException if the host does not
     * implement the interface.
     */
    VaultActivityCallback mCallback;

    RelativeLayout mContainer;
    private View view = null;

    public interface VaultActivityCallback {
        void showAccessibilitySetting();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (VaultActivityCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSecretSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Only the first call inflates and wires the button. Later calls detach the cached view
        // from its old parent before returning it, since a view may have only one parent.
        if(view == null) {
            view = inflater.inflate(R.layout.auto_logon_hint_img1, null);
            mContainer = (RelativeLayout)view.findViewById(R.id.container);
            setListener();
        } else {
            if (view.getParent() != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                parent.removeView(view);
                animateContainer();
                return view;
            }
        }
        animateContainer();
        return view;
    }

    private void setListener() {
        view.findViewById(R.id.how).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.showAccessibilitySetting();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((VaultActivity) getActivity()).reduceActionBarshadow();
            setActionBarTitle();
        }
    }

    private void setActionBarTitle() {
        VaultActivity activity = (VaultActivity)getActivity();
        if(activity != null) {
            activity.getSupportActionBar().setTitle("Auto Fill");
        }
    }

    private void animateContainer() {
        mContainer.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            Animation containerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_secret_details);
            // A fixed 400 ms duration is applied over whatever the animation resource specifies.
            containerAnimation.setDuration(400);
            mContainer.startAnimation(containerAnimation);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ((VaultActivity) getActivity()).setActualActionBarshadow();
    }
}
