/*
 * Posts and updates system notifications through one NotificationManager, fetched when the enum
 * singleton is built. Progress notifications pair a builder with a fresh RemoteViews layout on
 * every update. The finished and feed methods first cancel whatever is posted under the given id,
 * then post a plain auto-cancelling notification in its place. The sound and vibration flags are
 * read only when a feed notification is posted, and getServiceId hands out increasing ids so
 * callers can keep notifications apart.
 */
package com.zoho.vault.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.zoho.vault.R;

import java.util.Vector;

public enum NotificationUtil {
	INSTANCE;
	/**
	 * Next id handed out by getServiceId; the post-increment means the first call returns 2000 and
	 * the next returns 2001.
	 */
	public static int service_id = 2000;
	public static Vector<String> currentDownloads = new Vector<String>();
	NotificationManager notificationManager = null;
	VaultDelegate delegate = VaultDelegate.dINSTANCE;
	private boolean enableVibration = true;
	private boolean enableSound = true;
	private boolean enableNotifications = true;
	/**
	 * Epoch milliseconds of the last feed notification that played sound or vibration; starting at
	 * 0 lets the first feed notification alert.
	 */
	private long lastNotifyTime = 0;
	NotificationUtil(){
		notificationManager = (NotificationManager)delegate.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public RemoteViews getProgressView(int notifyIcon, String notifyText)
	{
		RemoteViews rv;
		rv = new RemoteViews(delegate.getPackageName(), R.layout.progress_message);
		rv.setImageViewResource(R.id.status_icon, notifyIcon);
		rv.setTextViewText(R.id.status_text, notifyText);
		rv.setProgressBar(R.id.status_progress, 100, 0, false);
		return rv;
	}

	public NotificationCompat.Builder getProgressBuilder(Intent intent,int icon){
		NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(delegate);
		nbuilder.setContentIntent(getPendingIntent(VaultDelegate.dINSTANCE, intent));
		nbuilder.setWhen(System.currentTimeMillis());
		nbuilder.setSmallIcon(icon);
		nbuilder.setOngoing(true);
		return nbuilder;
	}

	public static PendingIntent getPendingIntent(Context context, Intent intent){
		// The current time, truncated to int, gives each PendingIntent a fresh request code, so
		// calls made in different milliseconds get separate PendingIntents instead of updating
		// each other's extras.
		int requestCode = (int)System.currentTimeMillis();
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static synchronized int getServiceId(){
		return service_id++;
	}

	public void notifyProgress(NotificationCompat.Builder nbuilder, int icon, int serviceID , int currentProgress, String text , boolean isInderminate )
	{
		RemoteViews rv  = getProgressView(icon, text);
		nbuilder.setContent(rv);
		Notification notification = nbuilder.getNotification();
		notification.contentView = rv;
		// Progress is out of 100, so currentProgress 40 fills 40 percent of the bar; with
		// isInderminate true the bar animates and the value is ignored.
		notification.contentView.setProgressBar(R.id.status_progress, 100, currentProgress, isInderminate);
		notify(notification, serviceID);
	}

	public void notifyProgressFinished(int serviceId, Intent intent, String msg){
		// Cancelling and then reposting under the same id swaps the ongoing progress notification
		// for an auto-cancelling one that shows msg as both text and ticker.
		cancelNotification(serviceId);
		notify(getDefaultNotification(getPendingIntent(VaultDelegate.dINSTANCE, intent),msg,msg),serviceId);
		
	}
	 
	public void notifyNewFeed(Intent intent, int serviceId, String count, String lastEventMsg){
		cancelNotification(serviceId);
		Notification notification = getDefaultNotification(getPendingIntent(VaultDelegate.dINSTANCE, intent),count, lastEventMsg);
		// Example: with lastNotifyTime at 1000, a post at 4000 is silent (a 3000 ms gap) and
		// leaves it at 1000; a post at 7000 alerts and sets it to 7000.
		long currTime = System.currentTimeMillis();
		//dont vibrate / play sound if last message arrived before 5 sec
		if(currTime - lastNotifyTime > 5000){
			if(enableVibration)
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			if(enableSound)
				notification.defaults |= Notification.DEFAULT_SOUND;
			lastNotifyTime = currTime;
		}
		notify(notification,serviceId);
	}

	public Notification getDefaultNotification(PendingIntent contentIntent, String count, String lastEventMessage){
		Notification notification = new Notification(R.drawable.ic_logo, lastEventMessage, System.currentTimeMillis());
		// Plain assignment leaves only auto-cancel set, so a tap clears it; the title is the app
		// name, count is the body text and lastEventMessage the ticker.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(delegate, delegate.getString(R.string.app_name), count, contentIntent);
		return notification;
	}

	public void notify(Notification notification, int serviceId){
		notificationManager.notify(serviceId, notification);
	}

	public void cancelNotification(int serviceId){
		notificationManager.cancel(serviceId);
	}

	public boolean getNotificationSoundStatus(){
		return enableSound;
	}

	public boolean getNotificationVibrationStatus(){
		return enableVibration;
	}

	public void enableNotificationSound(boolean enable){
		enableSound = enable;
	}

	public void enableNotificationVibration(boolean enable){
		enableVibration = enable;
	}
	public void enableNotifications(boolean enable){
		enableNotifications = enable;
	}

	public boolean getNotificationStatus(){
		return enableNotifications;
	}

	public void cancelAllNotificaiton(){
		notificationManager.cancelAll();
	}
	
	public static NotificationCompat.Builder getNotificationBuilder(Context context,String title, String downloadMsg, int notifyIcon)
	{
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(title).setContentText(downloadMsg).setSmallIcon(notifyIcon);
		return mBuilder;
	}

	public static NotificationCompat.Builder initNotification(Context context,int serviceId, String title, String notifyText,int  notifyIcon)
	{
		NotificationCompat.Builder mBuilder = getNotificationBuilder(context, title, notifyText, notifyIcon);
		mBuilder.setContentIntent(getPendingIntent(VaultDelegate.dINSTANCE, new Intent()));
		// A maximum of 0 with indeterminate true shows an animated bar with no percentage until
		// the caller sets real progress.
		mBuilder.setProgress(0, 0, true);
		return mBuilder;
	}
}
