/*
 * Draws a floating action button by hand: a shadowed filled circle with a bitmap icon scaled and
 * centred on it. Colour, shadow and icon come from the FAB styled attributes, with a menu icon as
 * fallback. hide slides the view along y between the resting place captured at first layout and
 * the display height, or toggles visibility on API 11 and below. Until a layout runs, the resting
 * place holds -1.
 */
package com.zoho.vault.views;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.zoho.vault.R;

public class FloatingActionButton extends View {

    /**
     * Current hidden state; hide acts only when asked for a different state, so repeated calls do
     * nothing.
     */
    private boolean mHidden;
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
    private Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint drawablePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private final Bitmap defaultBitmap;
    private boolean statePressed = false;
    private int color, shadowColor;
    private float dx, dy, radius;
    /**
     * Y the button slides to when hidden; the constructor replaces 800 with the display height so
     * the button ends below the screen.
     */
    private float mHiddenPlace = 800;
    /**
     * -1 marks the resting y as not yet recorded; onLayout fills it once.
     */
    private float mShowPlace = -1;
    /**
     * Animation length in milliseconds.
     */
    private long duration = 200;
    /**
     * Reused by every onDraw to scale and place the icon.
     */
    private Matrix matrix = new Matrix();

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context , attrs , 0);
    }

    @TargetApi(13)
    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Drawable default_drawable = getContext().getResources().getDrawable(R.drawable.ic_listview_menu);
        // The drawable must be a BitmapDrawable; any other type throws ClassCastException here, at
        // the fabSrc drawable below and in setBitmap.
        defaultBitmap = ((BitmapDrawable) default_drawable).getBitmap();
        bitmap = defaultBitmap;
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FAB);
        // Unset attributes fall back to an opaque white fill and a shadow of radius 10 offset 0 by
        // 0.3 at about 40% black; dimensions arrive in pixels.
        color = a.getInt(R.styleable.FAB_fabColor, 0xFFFFFFFF);
        buttonPaint.setColor(color);
        buttonPaint.setStyle(Paint.Style.FILL);
        radius = a.getDimension(R.styleable.FAB_fabShadowRadius, 10.0f);
        dx = a.getDimension(R.styleable.FAB_fabShadowDx, 0.0f);
        dy = a.getDimension(R.styleable.FAB_fabShadowDy, 0.3f);
        shadowColor = a.getInt(R.styleable.FAB_fabShadowColor, Color.argb(100, 0, 0, 0));
        buttonPaint.setShadowLayer(radius, dx, dy, shadowColor);
        final Drawable drawable = a.getDrawable(R.styleable.FAB_fabSrc);
        if (drawable != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        a.recycle();
        init();
        // Software layer so the shadow layer on buttonPaint is drawn, since hardware-accelerated
        // canvases on older releases skip shadows on shapes.
        if(Build.VERSION.SDK_INT >= 11){
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        Point point = new Point();
        if(Build.VERSION.SDK_INT >= 13){
            display.getSize(point);
            mHiddenPlace = point.y;
        }else{
            mHiddenPlace = display.getHeight();
        }

    }

    public void setBitmap(Drawable drawable){
        bitmap = ((BitmapDrawable) drawable).getBitmap();
    }

    @TargetApi(11)
    public void hide(boolean hide) {
        if (mHidden != hide) {
            mHidden = hide;
            // From API 12, y animates from the show place to the hidden place when hiding and back
            // when showing.
            if(Build.VERSION.SDK_INT > 11){
                final ObjectAnimator pullUpDown = ObjectAnimator
                        .ofFloat(this, "y", mHidden ? mShowPlace : mHiddenPlace, mHidden ? mHiddenPlace : mShowPlace)
                        .setDuration(duration);
                pullUpDown.setInterpolator(mInterpolator);
                pullUpDown.start();
            }else
                setVisibility(mHidden?INVISIBLE:VISIBLE);
        }
    }

    private void init() {
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @TargetApi(11)
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the first layout records the resting y, so a layout while hidden does not overwrite
        // it with the off-screen position.
        if (mShowPlace==-1 && Build.VERSION.SDK_INT > 11){
            mShowPlace = getY();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Radius is width / 2.6, e.g. 38.5 for a 100 px view, leaving room for the shadow.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (float) (getWidth() / 2.6), buttonPaint);
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        float x = (getWidth() - width) / 2;
        float y = (getHeight() - height) / 2;
        // Sides with less than 20 px spare shrink by 20; e.g. a 90 px bitmap in a 100 px view has
        // x 5, so its width becomes 70.
        if (x < 20)
            width -= 20;
        if (y < 20)
            height -= 20;
        // Target sizes become scale factors: 70 / 90 gives about 0.78, and an untouched side gives
        // 1.
        width /= bitmap.getWidth();
        height /= bitmap.getHeight();
        matrix.setScale(width, height);
        // The scaled bitmap is centred, e.g. view 100 and an unscaled bitmap 48 give offset 26.
        matrix.postTranslate((getWidth() - bitmap.getWidth() * width) / 2,
                (getHeight() - bitmap.getHeight() * height) / 2);
        canvas.drawBitmap(bitmap, matrix, drawablePaint);
    }

}
