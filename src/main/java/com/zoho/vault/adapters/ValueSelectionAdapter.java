/*
 * Shows an array of strings as a radio list in which rows equal to the current selection value get
 * the selected image. setSelection stores both the chosen value and its index and redraws; getView
 * also resets the stored index whenever it draws a matching row. All rows use the accent tint, so
 * only the image tells selected from unselected.
 */
package com.zoho.vault.adapters;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zoho.vault.R;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

public class ValueSelectionAdapter extends ArrayAdapter<Object> {

	String defaultSelection = null;
	String[] values = null;
	Context context=null;
	int defaultPos =0;
	
	
	
	public ValueSelectionAdapter(Context context, String[] values, String defaultSelectionValue) {
		
		super(context,R.layout.layout_search_field_listitem, R.id.searchFieldName, values);
		
		defaultSelection = defaultSelectionValue;
		this.values=values;
		this.context=context;
		
	}

	public void setSelection(int position){
		
		// position must be within 0 to values.length - 1, or the array read throws before any
		// state changes.
		defaultSelection = values[position];
		defaultPos = position;
		notifyDataSetChanged();
	}
	
	public int getSelection(){
		return defaultPos;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		super.getView(position, convertView, parent);
		 
	    ViewHolder viewHolder = null; 
		// A new row is inflated and its views cached in a holder only when the list gives no
		// recycled view; recycled rows reuse the holder from their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_search_field_listitem, null);
			viewHolder= new ViewHolder();
			viewHolder.fieldName =  (TextView)convertView.findViewById(R.id.searchFieldName);
			viewHolder.selectTick =  (ImageView)convertView.findViewById(R.id.selectTick);
			convertView.setTag(viewHolder);
			
		}else{
			
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		String curSelection = values[position];
		
		viewHolder.fieldName.setText(curSelection);
		
		// Rows match by string equality, so a null selection marks no row and duplicate values all
		// show as selected, with defaultPos left at the last matching row drawn; until a matching
		// row is drawn, getSelection returns 0.
		if(curSelection.equals(defaultSelection)){
			defaultPos = position;
			viewHolder.selectTick.setVisibility(View.VISIBLE);
			
			ColorFilter tint = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(VaultUtil.INSTANCE.fetchAccentColor()),
					android.graphics.PorterDuff.Mode.SRC_ATOP);
	    	viewHolder.selectTick.setColorFilter(tint);
			viewHolder.selectTick.setImageResource(R.drawable.radio_selected);
			
		}else{
			viewHolder.selectTick.setVisibility(View.VISIBLE);
			viewHolder.selectTick.setImageResource(R.drawable.radio_not_selected);
			viewHolder.selectTick.clearColorFilter();
			ColorFilter tint = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(VaultUtil.INSTANCE.fetchAccentColor()),
					android.graphics.PorterDuff.Mode.SRC_ATOP);
	    	viewHolder.selectTick.setColorFilter(tint);

		}
		return convertView;
	}
	
	static class ViewHolder{
		TextView fieldName=null;
		ImageView selectTick=null;
	}

	@Override
	public Object getItem(int position) {

		// Items come from the array passed in, so getItem returns the same string each row shows.
		return values[position];
	}

	
}
