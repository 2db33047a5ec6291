package com.zoho.vault.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

/**
 * Shows the version and a rate-app link. It requires the host activity to implement
 * VaultActivityAboutUsCallback.
 */
public class AboutFragment extends Fragment {

	VaultActivityAboutUsCallback mCallback;
	/**
	 * The Callback to be implemented if any view needs to be notified of this
	 * fragment's interactions
	 */
	public interface VaultActivityAboutUsCallback {
		/**
		 * To be implemented by the host to be notified when a mail id is
		 * clicked
		 */
		void onMailIdClicked();
	}

	private LinearLayout rateApp;

	/**
	 * Static, so this keeps the first activity that inflated the view. The rate-app listener uses
	 * this field instead of the current activity.
	 */
	private static VaultActivity activity;

	View parentView = null;
	
	ImageView web_img, rate_img;

	private LinearLayout mContainer;

	private TextView weblink, version;

	VaultUtil vaultUtil = VaultUtil.INSTANCE;

	VaultAlert vaultAlert = VaultAlert.INSTANCE;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The inflated view is cached across view recreations. When reused, it is first detached
		// from its old parent, because a view cannot be added to two parents.
		if (parentView == null) {
			// Inflated with a null parent, so layout params from the root element are not applied.
			parentView = inflater.inflate(R.layout.about_details_layout, null);
			activity = (VaultActivity) getActivity();
			rateApp = (LinearLayout) parentView.findViewById(R.id.on_rate_app);
			weblink = (TextView) parentView.findViewById(R.id.weblink);
			web_img = (ImageView) parentView.findViewById(R.id.info_web_img);
			rate_img = (ImageView) parentView.findViewById(R.id.info_rate_img);
			version = (TextView) parentView.findViewById(R.id.version);
			ColorFilter cf = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.drawer_child_text), PorterDuff.Mode.SRC_ATOP);
			web_img.setColorFilter(cf);
			version.setText(""+VaultDelegate.dINSTANCE.getResources().getString(R.string.version) + " " + vaultUtil.getVersion());
			setListeners();
			mContainer = (LinearLayout) parentView.findViewById(R.id.about_us_container);
		} else if (parentView.getParent() != null) {
			((ViewGroup) parentView.getParent()).removeView(parentView);
			animateContainer();
			return parentView;
		}
		animateContainer();
		return parentView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(getActivity() != null) {
			setActionBarTitle();
		}
	}

	/**
	 * Sets the action bar title
	 */
	private void setActionBarTitle() {
		VaultActivity activity = (VaultActivity) getActivity();
		if (activity != null) {
			activity.getSupportActionBar().setTitle(getTitle());
		}
	}

	/**
	 * Retrieves the title name
	 * 
	 * @return fragment name
	 */
	private CharSequence getTitle() {
		return VaultDelegate.dINSTANCE.getResources().getString(R.string.about);
	}

	private void animateContainer() {
		mContainer.setVisibility(View.VISIBLE);
		if (getActivity() != null) {
			Animation expand = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_edit_secret);
            // This overrides whatever duration the animation resource sets.
            expand.setDuration(300);
            mContainer.startAnimation(expand);
		}
	}

	private void openfeedback() {
		// Throws NullPointerException if called before onAttach has set the callback.
		mCallback.onMailIdClicked();
	}

	public void openWebLink() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// Fails fast at attach time rather than later when a mail id is clicked. The message
			// names a different interface from the one actually required.
			mCallback = (VaultActivityAboutUsCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSecretSelectedListener");
		}
	}

	// Assign on click listener to the rate app view
	private void setListeners() {
		rateApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The market scheme is handled only when a store app is installed. Otherwise
				// startActivity throws ActivityNotFoundException.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
						+ activity.getPackageName()));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No store app is installed to open the link.
				}
			}
		});

	}
}
