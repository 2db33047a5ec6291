/*
 * Turns each row of a request cursor into one list item whose message names the secret and the
 * time of the request, and shows the request's reason when there is one. The boolean given to the
 * constructor picks the message form: when false the row also reads a requester name and starts
 * the message with it, otherwise a fixed request sentence is used. Each row's child views are
 * looked up once and kept in a holder stored as the view's tag. Every bind also sets the row
 * background and tints the info icon with the accent colour.
 */
package com.zoho.vault.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zoho.vault.R;
import com.zoho.vault.util.VaultUtil;

public class RejectedPasswordAdapter extends CursorAdapter {

	
	boolean isRequestMade = false;
	
	public RejectedPasswordAdapter(Context context, Cursor c, boolean isRequestSent) {
		// The false argument turns off auto-requery in CursorAdapter, so the list only changes
		// when the owner swaps or changes the cursor.
		super(context, c, false);
		isRequestMade =isRequestSent;
		
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// newView never sets a tag, so the first bind of a freshly inflated row builds the holder;
		// later binds of the same recycled view reuse it.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = initViewHolder(view);
		}
		
		String secretName = cursor.getString(cursor.getColumnIndex("secret_name"));
		
		long requestedTime = cursor.getLong(cursor.getColumnIndex("requested_time"));
		
		// The raw requested_time value is turned into display text by VaultUtil before it is
		// placed in either message form.
		String time = VaultUtil.INSTANCE.getTimeString(requestedTime);
		
		String reason = cursor.getString(cursor.getColumnIndex("reason"));
		cursor.getString(cursor.getColumnIndex("status"));
		
		// The reason row is shown when there is a reason and hidden otherwise, so a recycled row
		// always matches its current request.
		if(reason != null && !reason.equals("")){
			viewHolder.reasonTextView.setText(context.getResources().getString(R.string.request_reason)+" : "+reason);
			viewHolder.reasonTextView.setVisibility(View.VISIBLE);
        }else{
        	viewHolder.reasonTextView.setVisibility(View.GONE);
        }
		

		// In this branch requester_name must be non-null and non-empty, because charAt(0) is read
		// to upper-case the first letter; for example "alice" becomes "Alice" followed by the
		// rejection text.
		if(!isRequestMade){
			String requester = cursor.getString(cursor.getColumnIndex("requester_name"));
		    // The secret name is wrapped in a font tag that carries the colour int resolved from
		    // resources, and Html.fromHtml turns the markup into styled text for the message view.
		    String message = (Character.toUpperCase(requester.charAt(0))) + requester.substring(1) + " "+context.getString(R.string.rejected_access_for_text)+" <font color="+context.getResources().getColor(R.color.details_title_text_color)+">  "+secretName+"</font> "+context.getString(R.string.at_text) +" "+time;
		    viewHolder.messageTextView.setText(Html.fromHtml(message));
			
		}
		else{
			String message = context.getString(R.string.request_for_text)+" <font color="+context.getResources().getColor(R.color.details_title_text_color)+">  "+secretName+"</font> "+context.getString(R.string.at_text) +" "+time+" "+context.getString(R.string.reject_text);;
			viewHolder.messageTextView.setText(Html.fromHtml(message));
		}
		
		cursor.getPosition();
		
		view.setBackgroundResource(R.drawable.shadow_mid);
		
    	// SRC_ATOP keeps the icon's shape and paints it with the accent colour; the tint and
    	// visibility are set on every bind, so a recycled row always shows the icon.
    	ColorFilter tint = new PorterDuffColorFilter(context.getResources().getColor(VaultUtil.INSTANCE.fetchAccentColor()),
    			android.graphics.PorterDuff.Mode.SRC_ATOP);
    	viewHolder.info.setColorFilter(tint);
    	viewHolder.info.setVisibility(View.VISIBLE);
    	
    	
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// With a null parent, the item is inflated without the list's layout params.
		return LayoutInflater.from(context).inflate(R.layout.approved_password_listitem, null);
	}
	

	/**************************************************************************************************************/
	
	/*
	 * Initialize Cursor View Holder
	 */
	
	private ViewHolder initViewHolder(View view) {
		
		// The three child views are looked up here, once per inflated row, and cached in the tag
		// so later binds skip findViewById.
		ViewHolder viewHolder = new ViewHolder();
		
		viewHolder.messageTextView = (TextView) view.findViewById(R.id.message);
		viewHolder.reasonTextView = (TextView) view.findViewById(R.id.reason);
		viewHolder.info = (ImageView) view.findViewById(R.id.info);
		
		view.setTag(viewHolder);
		return viewHolder;
	}
	
	/**************************************************************************************************************/
	
	static class ViewHolder{
		TextView messageTextView=null;
		TextView reasonTextView=null;
		ImageView info;
	}
	
	static class HeaderViewHolder{
		TextView headerTextView=null;
	}
}
