package com.zoho.utils.customapprate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zoho.utils.R;

/**
* This enum class contains methods to create the rate-us pop up window.
*/

public enum CustomAppRate {
	
	INSTANCE ;
	
	public static final String PREFS_FILE_NAME = "ZUtilPrefs";
	
	/*boolean variable that holds whether the dialog is dismissed by user or not.*/
	public boolean isDismissedByUser;
	
	PopupWindow pWindow = null;
	
	/**
	 * Shows the rate-us pop up window at the bottom of the given window.
	 * **/
	
	public void showRateUsPopUpWindow( final Context context , final Window window , final LayoutInflater inflater  ) {
		
		// Posting to the decor view defers creation until the window is attached; showAtLocation
		// on a view without a window token would fail.
		window.getDecorView().post(new Runnable() {
			
			@Override
			public void run() {
				final View view = inflater.inflate(R.layout.rateapp_layout,
						null, false);				
				
				pWindow = new PopupWindow(view,
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				pWindow.setAnimationStyle(R.style.RatePopUpAnimation);

				pWindow.setFocusable(true);

				// A non-null background drawable lets the popup dismiss on an outside touch or
				// back press, which in turn runs the dismiss listener below.
				pWindow.setBackgroundDrawable(new ColorDrawable());
				// From API 21 the popup is lifted by the navigation bar height so it sits above
				// the bar rather than under it.
				if (Build.VERSION.SDK_INT >= 21)

					pWindow.showAtLocation(window.getDecorView(),
							Gravity.BOTTOM, 0, getNavigationBarHeight(context));
				else {

					pWindow.showAtLocation(window.getDecorView(),
							Gravity.BOTTOM, 0, 0);
				}

				rateUsDialogOperations(view, pWindow, context);
				pWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {

						// Any dismissal other than the rate button (remind later, outside touch,
						// back press, dismissPopUpWindow) records now as the reminded time,
						// restarting the waiting period.
						if (!isDismissedByUser) {

							long currentTime = System.currentTimeMillis();

							saveRateUsDialogRemindedTime(currentTime, context);
						}
					}
				});
				
			}
		});
	}
	
	/**
	 * Returns 0 when the platform defines no navigation_bar_height dimension.
	 */
	public int getNavigationBarHeight(Context context) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}
	
	public void setPopUpTitleText( String title , View view ){
		
		TextView dialogTitle = (TextView)view.findViewById(R.id.dialog_title);
		
		dialogTitle.setText(title);
	}
	
	public void rateUsDialogOperations( View view , final PopupWindow pWindow , final Context context ){
		
		Button remindMeLater = (Button) view.findViewById(R.id.remind_me_later);
		Button rateUs = (Button) view.findViewById(R.id.rate_us);
		
		remindMeLater.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				
				pWindow.dismiss();
			}
		});
		
		rateUs.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				// Set before any dismiss so the dismiss listener skips saving a reminded time. The
				// flag is never cleared, so after one rating no later dismissal records a time.
				isDismissedByUser = true;
				saveRateUsEntry(true, context);

				checkWhichAppStore(pWindow,context);
			}
		});
	}
	
	public void startGooglePlayRateAppIntent(PopupWindow pWindow,Context context) {

		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(String.format(context.getString(R.string.google_play_link), context.getPackageName())));
		// Required because the context may not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		pWindow.dismiss();
	}

	public void startSamsungRateAppIntent(PopupWindow pWindow,Context context) {

		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(String.format(context.getString(R.string.samsung_appstore_link), context.getPackageName())));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		pWindow.dismiss();
	}

	public void checkWhichAppStore(PopupWindow pWindow,Context context) {

		// Null when the installer is unknown, such as a sideloaded build, which falls through to
		// the Google Play link.
		String whichAppStore = context.getPackageManager().getInstallerPackageName(context.getPackageName());

		if (whichAppStore != null
				&& whichAppStore.equalsIgnoreCase("com.sec.android.app.samsungapps")) {
			startSamsungRateAppIntent(pWindow, context);
		} else {
			startGooglePlayRateAppIntent(pWindow, context);
		}
	}
	
	/**
	 * Only theme 1 changes anything; every other value keeps the layout's default colors.
	 */
	public void changeTheme(int theme , Context context , LayoutInflater inflater , View view){
		
		if( theme == 1 ){
			
			LinearLayout container = (LinearLayout)view.findViewById(R.id.dar_container);
			
			TextView dialogTitle = (TextView)view.findViewById(R.id.dialog_title);
			
			TextView remindMeLater = (TextView) view.findViewById(R.id.remind_me_later);
			TextView rateUs = (TextView) view.findViewById(R.id.rate_us);
			
			container.setBackgroundColor(getColor(context, R.color.lightheader_background));
			
			dialogTitle.setTextColor(getColor(context, R.color.darkheader_background));
			
			remindMeLater.setTextColor(getColor(context, R.color.darkheader_background));
			rateUs.setTextColor(getColor(context, R.color.darkheader_background));
			
		}
	}
	
	public int getColor( Context context , int color ) {
		
		return context.getResources().getColor(color);
	}
	
	/**
	 * Checks whether rate dialog is expired or not based on its reminded time.
	 * @param showAfterHowManyDays The number of days after which the Rate Our App dialog is needed to be displayed again from the point where user postponed the dialog.
	 * @param context The current context 
	 * @return A boolean value that indicates whether the rate dialog is expired or not.
	 */
	public boolean isRateDialogTimeExpired( Context context , int showAfterHowManyDays ) {
		
		long remindedTime = getRateDialogRemindedTime(context);
		
		// A stored time of 0 means never reminded, so the dialog is not treated as expired.
		// Example: with 3 days the threshold is 3 * 86,400,000 = 259,200,000 ms;
		// showAfterHowManyDays is widened to long in the product.
		return remindedTime != 0 && System.currentTimeMillis() - remindedTime > (showAfterHowManyDays * DAYS_IN_MILLIS);
	}
	
	/**
	 * Checks whether rate dialog is expired or not based on its reminded time.
	 * This is a synonym for isRateDialogTimeExpired( context , showAfterHowManyDays ) with a default show time of 3 days.
	 * @param context The current context
	 * @return A boolean value that indicates whether the rate dialog is expired or not.
	 */
	public boolean isRateDialogTimeExpired( Context context ) {
		
		return isRateDialogTimeExpired( context , 3 );
	}
	
	public void saveRateUsDialogRemindedTime(long rateDialogRemindedTime, Context context) {

		// commit() writes synchronously on the calling thread.
		SharedPreferences sharedPreference = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreference.edit();
		editor.putLong("rateDialogRemindedTime", rateDialogRemindedTime);
		editor.commit();
	}
	
	public long getRateDialogRemindedTime(Context context) {

		SharedPreferences sharedPreference = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		return sharedPreference.getLong("rateDialogRemindedTime", 0);
	}
	
	public void saveRateUsEntry(boolean isAppRated, Context context) {

		SharedPreferences sharedPreference = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreference.edit();
		editor.putBoolean("isAppRated", isAppRated);
		editor.commit();
	}
	
	/**
	 * Checks whether the user had rated the app or not.
	 * 
	 * @param context The activity context.
	 * @return A boolean value that indicates whether the user has rated the app or not.
	 */
	public boolean isAppRated(Context context) {

		SharedPreferences sharedPreference = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		return sharedPreference.getBoolean("isAppRated", false);
	}
	
	public boolean isPopUpWindowShowing(){
		
		// Null until the first showRateUsPopUpWindow run has executed.
		return pWindow != null ? pWindow.isShowing(): false ;
	}
	
	public void dismissPopUpWindow(){
		
		if( pWindow != null && pWindow.isShowing() ){
			
			pWindow.dismiss();
		}
	}
	
	/**The number of milliseconds in one day*/
	public static final long DAYS_IN_MILLIS = 24L * 60L * 60L *1000L;
}
