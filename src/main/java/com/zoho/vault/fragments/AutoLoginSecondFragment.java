/*
 * Shows the second auto-fill hint screen. Its "got it" button opens the system accessibility
 * settings. When that screen returns, the host activity's setAutoLogin is called. The inflated
 * view is cached across view creations, and its container is animated each time it is shown.
 */
package com.zoho.vault.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;

public class AutoLoginSecondFragment extends Fragment {

    VaultActivityCallback mCallback;
    RelativeLayout mContainer;
    private View view = null;

    public interface VaultActivityCallback {
        void setAutoLogin();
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

        // The first call inflates and wires the button. Later calls reuse the view, detaching it
        // from any old parent first.
        if(view == null) {
            view = inflater.inflate(R.layout.auto_login_hint_img2, null);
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
        view.findViewById(R.id.gotit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // request code 22 identifies the return from the accessibility settings screen
                startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 22);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked, so setAutoLogin runs whatever result code the settings
        // screen returns.
        if(requestCode == 22) {
            mCallback.setAutoLogin();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            setActionBarTitle();
            ((VaultActivity) getActivity()).reduceActionBarshadow();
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
            // Fixed 400 ms duration applied to the loaded animation.
            containerAnimation.setDuration(400);
            mContainer.startAnimation(containerAnimation);
        }
    }
}
