/*
 * Shows a row of icon buttons inflated from the layout named by the viewLayout attribute, and
 * moves the icons that do not fit into a drop-down popup behind an overflow icon. The constructor
 * treats every inflated child as an ImageView, gives each one click and long-press handlers, and
 * filters the set by tag into childView. onMeasure fixes a preferred width. While layoutNeeded is
 * set, onDraw splits childView into itemOccupy inline icons and a remainder, which the popup lists
 * when the overflow icon is tapped. Clicks from either place reach every registered
 * OnOverlayClickListener with the clicked image's view id.
 */
package com.zoho.utils.overlayview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.utils.R;

import java.util.ArrayList;
import java.util.List;

public class OverlayView extends LinearLayout{

    private int textColor;
    /**
     * Background resource for each popup row. It defaults to the overlay menu selector drawable.
     */
    private int overlaySelector;
    /**
     * Set to null in the constructor when the attribute is absent, so setBackgroundFromTypedValue
     * falls back to its default color.
     */
    private TypedValue backgroundValue = new TypedValue();
    private TypedValue overlayBackgroundValue = new TypedValue();
    List<OnOverlayClickListener> overlayClickListeners;
    private int image_size=0;
    private static final int MIN_WIDTH = 150;
    private final LayoutInflater inflater;
    /**
     * Every child inflated from the user layout, in inflation order; tag filters never change this
     * list.
     */
    private List<ImageView> allChildViews;
    private LinearLayout linearLayout;
    private PopupWindow popupWindow;
    /**
     * The subset of allChildViews that passed the last tag filter; onDraw distributes only these.
     */
    private List<ImageView> childView;
    /**
     * Set when the inline/popup split must be recomputed; onDraw clears it after placing the
     * icons, so later draws leave the children alone.
     */
    private boolean layoutNeeded;
    /**
     * Both preferred sizes are computed on the first measure pass where they are still zero and
     * are reused on every later pass.
     */
    private int preferredHeight;
    private int preferredWidth;
    /**
     * Overflow icon container, appended after the inline icons when some icons move to the popup.
     */
    private LinearLayout mainImageLayout;
    /**
     * Count of icons kept inline; the popup lists childView from this index on.
     */
    private int itemOccupy;

    /**
     * The list accepts the same listener twice, and such a listener is then notified twice per
     * click.
     */
    public void setOnOverlayClickListener(OnOverlayClickListener onOverlayClickListener) {

        overlayClickListeners.add(onOverlayClickListener);
    }

    public void removeOnOverlayClickListener(OnOverlayClickListener onOverlayClickListener) {

        overlayClickListeners.remove(onOverlayClickListener);
    }

    /**
     * Throws when viewLayout is missing. When hideTagString is set, every child also needs a tag,
     * because hideByTag calls toString on each tag.
     */
    public OverlayView(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //getting attrs values
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.OverlayView, 0, 0);
        String overlayBackground = "#171717";
        int overlayImage = R.drawable.ic_listview_menu;
        String tagString ="";

        //It is the layout which is going to inflate which is passed by user.
        int layoutID = -1;


        try {
            tagString = a.getString(R.styleable.OverlayView_hideTagString);
            layoutID = a.getResourceId(R.styleable.OverlayView_viewLayout, -1);
            boolean exist = a.getValue(R.styleable.OverlayView_overlayBackground,backgroundValue);

            if(!exist) { backgroundValue = null;}

            if(a.getValue(R.styleable.OverlayView_overlayWindowBackground,overlayBackgroundValue)) {

            }
            else
                overlayBackgroundValue=null;

            overlaySelector =  (a.getResourceId(R.styleable.OverlayView_selector,R.drawable.overlay_menu_selector_background));
            overlayImage = (a.getResourceId(R.styleable.OverlayView_overlayImage, R.drawable.ic_listview_menu));
            // -1 as an ARGB int is opaque white, which is then used to tint popup icons and their
            // labels.
            textColor = a.getColor (R.styleable.OverlayView_textColor, -1);


            // Width of one icon slot in the onDraw arithmetic and of each inline image view.
            image_size = a.getDimensionPixelOffset(R.styleable.OverlayView_imageSize,this.getResources().
                    getDimensionPixelOffset(R.dimen.default_image_size));

        } catch (Exception ex) {

            // Attribute errors are logged and construction continues with the defaults above. If
            // the error came before viewLayout was read, layoutID stays -1 and the check below
            // throws.
            Log.e(getClass().toString(), ex.getMessage());

        }

        if (layoutID == -1) {

            throw new Exception("Invalid layout id");
        }

        setBackgroundResource(android.R.color.transparent);
        layoutNeeded = true;
        overlayClickListeners = new ArrayList<OnOverlayClickListener>();
        // Attaching to root adds the layout's children directly to this view, which is what
        // getChildCount reads below.
        inflater.inflate(layoutID,this, true/* attachToRoot */);
        //------------------------------------------------------
        mainImageLayout = new LinearLayout(getContext());
        mainImageLayout.setOrientation(HORIZONTAL);
        mainImageLayout.setGravity(Gravity.CENTER);
        setBackgroundFromTypedValue(mainImageLayout,backgroundValue, Color.parseColor(overlayBackground));
        mainImageLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        final ImageView mainImageView = new ImageView(getContext());
        mainImageView.setLayoutParams(new LinearLayout.LayoutParams(image_size, LinearLayout.LayoutParams.MATCH_PARENT));
        mainImageView.setImageDrawable(context.getResources().getDrawable(overlayImage));
        mainImageLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is rebuilt on every tap, so it reflects the current childView and
                // itemOccupy.
                linearLayout.removeAllViews();
                for (int i = itemOccupy; i < childView.size(); i++) {
                    addViewToPopup(childView.get(i));
                }
                int xOff = getResources().getDimensionPixelOffset(R.dimen.popupwindow_show_x);
                // Offsets the popup left by the popupwindow_show_x dimension and up by 20 pixels
                // from the overflow icon.
                popupWindow.showAsDropDown(view,-xOff,-20);

            }
        });

        mainImageLayout.addView(mainImageView);
        //----------------------------------------------------------
        int width = getResources().getDimensionPixelOffset(R.dimen.popupwindow_size);
        final ScrollView scrollView = new ScrollView(getContext());
        linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        scrollView.addView(linearLayout);
        // Created as a square of popupwindow_size, then setWindowLayoutMode lets it wrap its
        // content. The background drawable together with outside touch lets a tap outside dismiss
        // it.
        popupWindow = new PopupWindow(scrollView, width, width, true);
        popupWindow.setWindowLayoutMode(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));

        final int childCount = getChildCount();
        allChildViews = new ArrayList<ImageView>();
        for (int i = 0; i < childCount; i++) {
            // Casts every child to ImageView, so the user layout may contain only ImageViews.
            allChildViews.add((ImageView) getChildAt(i));
            allChildViews.get(i).setOnClickListener(new  OverlayClickListener());
            allChildViews.get(i).setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Shows the content description as a toast near the icon: x is the icon's
                    // screen x minus its height, y its screen y plus its width.
                    Toast toast =  Toast.makeText(getContext(),((ImageView)view).getContentDescription(), Toast.LENGTH_SHORT);
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0] - view.getHeight(), location[1] + view.getWidth());
                    toast.show();
                    return true;
                }
            });
        }

        // With no hideTagString all children are kept. Otherwise images tagged with any listed tag
        // start hidden. Passing false is enough here because layoutNeeded was already set above.
        if(tagString!=null) {
            hideByTag(tagString, false);
        }else
            childView = allChildViews;
    }
    /**
     * Color types use the raw color value, and references and strings use the resource id.
     * Anything else, including null, gets the fallback color.
     */
    private void setBackgroundFromTypedValue(View view,TypedValue typedValue,int color){
        if(typedValue!=null&&typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            view.setBackgroundColor(typedValue.data);
        }
        else if (typedValue != null && (typedValue.type == TypedValue.TYPE_REFERENCE || typedValue.type == TypedValue.TYPE_STRING)) {
            view.setBackgroundResource(typedValue.resourceId);
        }
        else{
            view.setBackgroundColor(color);
        }
    }
    // MeasureSpec is a 32-bit integer that is passed to the measure methods to tell views how to measure their content.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Uses the spec sizes rather than what super measured, so the result depends only on the
        // parent's constraints.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Example: a 900-pixel spec gives 300, while a 400-pixel spec gives image_size, room for
        // one icon.
        if(preferredWidth == 0) {
            if (measuredWidth >= 520)
                preferredWidth = measuredWidth/3;
            else
                preferredWidth = image_size;
        }

        if(preferredHeight==0)
            preferredHeight = measuredHeight;

        setMeasuredDimension(preferredWidth, preferredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
       if(layoutNeeded) {
            // With zero or one icon, everything goes inline through the final else branch.
            int count = childView.size();
            if(count >1) {
                // Below MIN_WIDTH every icon leaves the row and only the overflow icon remains.
                if(preferredWidth < MIN_WIDTH){
                    itemOccupy = 0;
                    for (int i = 0; i < count; i++) {
                        ImageView im = childView.get(i);
                        if (im.getParent() != null) {
                            ((ViewGroup) im.getParent()).removeView(im);
                        }
                    }
                    if(layoutNeeded) {
                        if (mainImageLayout.getParent() != null) {
                            ((ViewGroup) mainImageLayout.getParent()).removeView(mainImageLayout);
                        }
                        addView(mainImageLayout);
                        layoutNeeded = false;
                    }
                }
                else if(preferredWidth < (count* image_size + MIN_WIDTH)){
                    itemOccupy = (preferredWidth - MIN_WIDTH) / image_size;
                    // With four inline slots and six icons, two go to the popup. With five icons
                    // only one would overflow, so all five stay inline instead of one icon giving
                    // way to the overflow icon.
                    if(itemOccupy+1 < count) {
                        for (int i = 0; i < itemOccupy; i++) {
                            addViewToMainLayout(childView.get(i));
                        }
                        for (int i = itemOccupy; i < count; i++) {
                            ImageView im = childView.get(i);
                            if (im.getParent() != null) {
                                ((ViewGroup) im.getParent()).removeView(im);
                            }
                        }
                        // The overflow icon is detached and re-added so it always ends up last,
                        // after the inline icons.
                        if(layoutNeeded) {
                            if (mainImageLayout.getParent() != null) {
                                ((ViewGroup) mainImageLayout.getParent()).removeView(mainImageLayout);
                            }
                            addView(mainImageLayout);
                            layoutNeeded = false;
                        }
                    }
                    else{
                        addAllToMainLayout(count);
                    }
                }
                else{
                    addAllToMainLayout(count);
                }
            }
            else{
                addAllToMainLayout(count);
            }


        }
        super.onDraw(canvas);
   }

    /**
     * Makes every childView icon inline and removes the overflow icon; icons already attached to
     * this view keep their place.
     */
    private void addAllToMainLayout(int count) {

        if(mainImageLayout.getParent()!=null){
            ((ViewGroup) mainImageLayout.getParent()).removeView(mainImageLayout);
        }

        for (int i =0;i<count;i++) {
            ImageView im = childView.get(i);
            if(im.getParent() !=this){
                addViewToMainLayout(im);
            }
        }
        layoutNeeded = false;
    }

    private void addViewToMainLayout(ImageView im) {
        // A view can have only one parent, so the icon is detached before it is added here; its
        // color filter is then cleared.
        if(im.getParent()!=null){
            ((ViewGroup) im.getParent()).removeView(im);
        }
        im.setColorFilter(0);
        addView(im);
    }

    private void addViewToPopup(ImageView i) {
        // Each popup row is a fresh inflation of overlay_layout showing the icon's drawable tinted
        // with textColor and labeled with its content description.
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.overlay_layout, null);
        ImageView imageView = (ImageView) linearLayout.findViewById(R.id.overlay_imageview);
        ColorFilter filter = new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        imageView.setImageDrawable(i.getDrawable());
        imageView.setColorFilter(filter);
        TextView textView = (TextView) linearLayout.findViewById(R.id.overlay_textview);

        textView.setTextColor(textColor);
        textView.setText(i.getContentDescription());
        // the popup row remembers the original image so clicks report its id
        linearLayout.setTag(i);
        linearLayout.setOnClickListener(new OverlayClickListener());

        linearLayout.setBackgroundResource(overlaySelector);
        this.linearLayout.addView(linearLayout);
    }

    private class OverlayClickListener implements OnClickListener {

        public void onClick(View view) {

            // Popup rows are recognized by the overlay_linearlayout id. Swapping in the row's tag
            // means listeners get the same id from a popup row as from the inline icon.
            if(view.getId() == R.id.overlay_linearlayout){
                view = (View) view.getTag();
                popupWindow.dismiss();
            }
            for (OnOverlayClickListener overlayClickListener : overlayClickListeners) {
                // The second argument is the clicked image's view id, not an index.
                overlayClickListener.onOverlayClick(OverlayView.this, view.getId());
            }
        }
    }

    /**
     * Splits both strings on commas and compares every pair case-insensitively. Example:
     * "edit,share" against "SHARE,copy" returns true. Spaces are not trimmed, so "edit, share"
     * yields " share", which does not match "share".
     */
    private boolean findByTag(String InputTag,String ImageViewTag){
        String[] tagArray=InputTag.split(",");
        String[] tags =ImageViewTag.split(",");
        for(String inputTag :tagArray){

            for (String imageTag:tags) {
                if (inputTag.equalsIgnoreCase(imageTag)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps only images matching any listed tag and hides the rest, rebuilding childView in
     * allChildViews order.
     */
    public void showByTag(String tagString,boolean isRewuestLayout) {

        childView = new ArrayList<ImageView>();


        linearLayout.removeAllViews();
        for (ImageView imImageView :allChildViews) {

            // Every image needs a tag here, or toString on null throws.
            String Tag = imImageView.getTag().toString();

            boolean matches = findByTag(tagString, Tag);
            if (!matches) {
                imImageView.setVisibility(View.GONE);
            } else {
                childView.add(imImageView);
                imImageView.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Inverse of showByTag: hides images matching any listed tag and keeps the rest in childView.
     */
    public void hideByTag(String tagString,boolean isRewuestLayout) {

        childView = new ArrayList<ImageView>();
        // Clears old popup rows, since they refer to images from the previous filter.
        linearLayout.removeAllViews();
        for (ImageView imImageView :allChildViews) {

            String Tag = imImageView.getTag().toString();
            boolean matches = findByTag(tagString, Tag);
            if (matches) {
                imImageView.setVisibility(View.GONE);
            } else {
                childView.add(imImageView);
                imImageView.setVisibility(View.VISIBLE);

            }
        }

        // Setting layoutNeeded lets the next onDraw redistribute the new childView. The cached
        // preferred size is kept, because onMeasure recomputes it only while it is zero.
        if(isRewuestLayout) {
            layoutNeeded = true;
            invalidate();
            requestLayout();

        }
    }

    /**
     * position receives the clicked image's view id, whether the click came from an inline icon or
     * a popup row.
     */
    public static interface OnOverlayClickListener {
        public void onOverlayClick(View view, int position);
    }



}
