/*
 * A TextView that can paint a filled circle behind its text. The circle is centred in the view
 * with a radius of half the shorter side. Its paint starts in the shared default colour and can be
 * changed with a colour string or an int. Every constructor calls init, so the paint and the
 * resource-based text colour are set before the first draw.
 */
package com.zoho.utils.timepickerdial.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zoho.utils.R;

public class AmPmIndicator extends TextView{
	public static final String AM = "AM";	
	public static final String PM = "PM";
	
	/**
	 * Shared by all instances and read in init, so changing it affects only indicators created
	 * later; it is also the fallback for unparsable colour strings.
	 */
	public static int mDefaultCircleColor = Color.LTGRAY;
	
	Paint mBackgroudCirclePaint;
	private boolean mCircleNeeded = true;
	
	public AmPmIndicator(Context context) {
		super(context);
		init();
	}

	public AmPmIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AmPmIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		mBackgroudCirclePaint=new Paint();
		mBackgroudCirclePaint.setColor(AmPmIndicator.mDefaultCircleColor);
		setTextColor(getContext().getApplicationContext().getResources().getColor(R.color.lightthemenormal_text));
	}
	/**
	 * A null string does nothing. A string that Color.parseColor rejects falls back to
	 * mDefaultCircleColor instead of throwing.
	 */
	public void setCircleColor(String color){
		if(color != null){
			if(mBackgroudCirclePaint != null){
				int colorValue;
				try{
					colorValue = Color.parseColor(color);
				}
				catch(IllegalArgumentException ex){
					colorValue = mDefaultCircleColor;
				}
				mBackgroudCirclePaint.setColor(colorValue);
				mBackgroudCirclePaint.setAntiAlias(true);
			}
			postInvalidate();
		}			
	}			

	public void setCircleColor(int color){
		mBackgroudCirclePaint.setColor(color);
		mBackgroudCirclePaint.setAntiAlias(true);
		postInvalidate();
	}

	/**
	 * Only stores the flag and requests no redraw, so the change shows on the next draw.
	 */
	public void setBackgroundCircle(boolean circleNeeded){
		mCircleNeeded = circleNeeded;		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if(mCircleNeeded){
			int width=getWidth();
			int heigth=getHeight();
			// Example: an 80x60 view gives radius min(80,60)/2 = 30, centred at (40,30).
			int radius=Math.min(width, heigth);			
			radius=radius/2;			
			canvas.drawCircle(width / 2, heigth / 2, radius, mBackgroudCirclePaint);

		}
		// Called after the circle so the text is painted on top of it.
		super.onDraw(canvas);

	}
}
