/*
 * Draws the view's bitmap scaled so its shorter side fills a circle centred in the padded area,
 * cut to that circle by a clamped BitmapShader, then strokes a border ring around it. A drawable
 * that is not a bitmap, or an empty bitmap, falls back to plain ImageView drawing.
 */
package com.zoho.vault.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its bitmap centre-cropped into a circle, inside a circular border.
 */
public class CircularImageView extends ImageView {

    private static final float BORDER_WIDTH_DP = 2;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private final float borderWidth;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Border width in pixels is 2 dp times the screen density, e.g. 6 px at density 3.
        borderWidth = BORDER_WIDTH_DP * getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(Color.WHITE);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        // Anything but a bitmap is drawn as a plain ImageView would.
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        // The area is too small to fit a bitmap inside the border, so nothing is drawn, not even
        // the ring.
        if (radius <= borderWidth) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        // Scale the shorter side of the bitmap to the circle's diameter and centre it.
        float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Example: a 200x100 bitmap in a circle of radius 50 gets scale 100/100 = 1 and is shifted
        // left by 100 and up by 50 from the centre, so 50 px on each side fall outside the circle.
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        bitmapPaint.setShader(shader);

        // The bitmap circle stops at the border's inner edge. The ring's radius is reduced by only
        // half the width because a stroke is centred on its path, so the ring ends at the edge of
        // the padded area.
        canvas.drawCircle(cx, cy, radius - borderWidth, bitmapPaint);
        canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
    }
}
