package com.zoho.utils.timepickerdial.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zoho.utils.R;
import com.zoho.utils.timepickerdial.helper.CircularPlotter;

/**
 * DialCanvas is the main view that acts as the clock face. It uses the helper
 * class CircularPlotter to draw and plot the time markers.
 * 
 * This view handles touch events and sets the time accordingly.
 * 
 */
public class DialCanvas extends View {

    // Theme to be set
    String dialTheme = null;

    // Variable for holding screen pixel density
    float mDensity;

    /**
     * Handlers for Time view
     */
    private class TimeViewOnTouchListener implements View.OnTouchListener {

        float plotPoint[];
        String text;
        int time;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == R.id.hourEdit) {
                // A tap on the hour field while the hour dial is already shown, or any move event,
                // is ignored.
                if (event.getAction() == MotionEvent.ACTION_MOVE || mIsPlottingHours) {
                    return false;
                }
                mIsPlottingHours = true;
                CircularPlotter.isPlottingHour = mIsPlottingHours;

                if (dialTheme != null && dialTheme.equals("dark")) {
                    mHourEditText.setTextColor(darkThemeTextSelColor);
                    mMinuteEditText.setTextColor(darkThemeTextColor);
                }

                else {
                    mHourEditText.setTextColor(lightThemeTextSelColor);
                    mMinuteEditText.setTextColor(lightThemeTextColor);
                }

                mMinuteEditText.setFocusable(false);
                
                mMinuteEditText.setCursorVisible(false);

                // Retrieve the time from the Edit Text
                text = mHourEditText.getText().toString();
                if (text == null || text.length() == 0) {
                    text = "00";
                }

                // Both fields are parsed here, so they must hold digits; any hour above 24 is
                // shown as hour 0.
                time = Integer.parseInt(text);
                if (time > 24) {
                    time = 0;
                }

                // Get angle corresponding to time
                mPointAngle = getAngleForTime(time);

                // Get the point for that corresponding angle
                if (mIs24HourFormat) {
                    // When 24 hour format,
                    // for hours 1 to 12 ie morning hours, plot marker in inner
                    // circle.
                    if (time != 0 && time <= 12) {
                        plotPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mInnerRadius, mPointAngle);
                    }
                    else {
                        plotPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mOuterRadius, mPointAngle);
                    }
                }
                // when not in 24 hour
                // format, plot marker in outer circle.
                else {
                    plotPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mOuterRadius, mPointAngle);
                }

                // Set the clicked point as marker plot point
                mPlotPoint.set((int) plotPoint[0], (int) plotPoint[1]);

                // Animate the plotting using the pre-loaded fade in animation
                mSelfInstance.startAnimation(mFadeIn);

                mInputMethodMgr.hideSoftInputFromWindow(getWindowToken(),
                        InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);

                // Invalidate the view i.e call onDraw() to plot the marker
                postInvalidate();
            }
           
            // If the minute part is clicked
            else if (v.getId() == R.id.minuteEdit) {
                // If the minute dial is already shown, discard this touch event.
                if (event.getAction() == MotionEvent.ACTION_MOVE || mIsPlottingHours == false) {
                    return false;
                }
                mIsPlottingHours = false;
                CircularPlotter.isPlottingHour = mIsPlottingHours;

                if (dialTheme != null && dialTheme.equals("dark")) {
                    mMinuteEditText.setTextColor(darkThemeTextSelColor);
                    mHourEditText.setTextColor(darkThemeTextColor);
                }

                else {
                    mMinuteEditText.setTextColor(lightThemeTextSelColor);
                    mHourEditText.setTextColor(lightThemeTextColor);
                }

                mHourEditText.setFocusable(false);
                
                mHourEditText.setCursorVisible(false);

                // Retrieve the time from the Edit Text
                text = mMinuteEditText.getText().toString();
                if (text == null || text.length() == 0) {
                    text = "00";
                }
                time = Integer.parseInt(text);
                if (time > 59) {
                    time = 0;
                }

                // Get angle corresponding to time
                mPointAngle = getAngleForTime(time);

                // Get the point for that corresponding angle
                plotPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mOuterRadius, mPointAngle);

                // Set the clicked point as marker plot point
                mPlotPoint.set((int) plotPoint[0], (int) plotPoint[1]);

                // Animate the plotting using the pre-loaded fade in animation
                mSelfInstance.startAnimation(mFadeIn);

                // Hide the soft key board if shown
                mInputMethodMgr.hideSoftInputFromWindow(getWindowToken(),
                        InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);

                // Invalidate the view i.e call onDraw() to plot the marker
                postInvalidate();
            }
            return false;
        }

    }

    // Listen for long click on time views to enable user entry mode.
    private class TimeViewOnLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.hourEdit) {

                // Enable touch on this view so that onFocusChange() can be
                // called
                mHourEditText.setFocusableInTouchMode(true);

                mHourEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                mHourEditText.setCursorVisible(true);

            }

            else if (v.getId() == R.id.minuteEdit) {

                // Enable touch on this view so that onFocusChange() can be
                // called
                mMinuteEditText.setFocusableInTouchMode(true);

                mMinuteEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

                mMinuteEditText.setCursorVisible(true);
            }
            return false;
        }

    }

    // Listen for user typed numbers, and set dial time accordingly.
    private class TimeViewKeyListener implements OnKeyListener, TextView.OnEditorActionListener {

        float plotPoint[];
        String text;
        int value;
        EditText editText;

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only ENTER or BACK on key down commits the typed value; both fields lose focus first
            // so the keyboard does not reappear.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && (keyCode == KeyEvent.KEYCODE_ENTER 
                    || keyCode == KeyEvent.KEYCODE_BACK)) {
                mInputMethodMgr.hideSoftInputFromWindow(getWindowToken(), 0);
                mHourEditText.setFocusable(false);
                mMinuteEditText.setFocusable(false);
                mHourEditText.clearFocus();
                mMinuteEditText.clearFocus();

                // Fetching the focussed control

                editText = (EditText) v;

                // Retrieve the time from the Edit Text
                text = editText.getText().toString();
                // If no hour is typed, take a default hour
                if ((text == null || text.length() == 0 || text.equals("00")) && editText.getId() == R.id.hourEdit) {
                    if (mIs24HourFormat) {
                        text = "00";
                    }
                    else {
                        text = "12";
                    }
                }
                value = Integer.parseInt(text);

                // Setting the time to bounds if user enters value other than
                // hour/minute
                if (editText.getId() == R.id.hourEdit) {
                    // Hours above 23 wrap to 0 here, even in 12 hour format.
                    if (value > 23) {
                        value = 0;

                    }
                    editText.setText(String.format("%02d", value));

                }
                else {
                    if (value > 59) {
                        value = 0;

                    }
                    editText.setText(String.format("%02d", value));
                }

                mIsTouchingScreen = true;

                // Get angle corresponding to time
                mPointAngle = getAngleForTime(value);

                // Get the point for that corresponding angle
                if (mIs24HourFormat) {
                    if (mIsPlottingHours) {
                        if (value != 0 && value <= 12) {
                            plotPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mInnerRadius,
                                    getAngleForTime(value));
                        }
                        else {
                            plotPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mOuterRadius,
                                    getAngleForTime(value));
                        }
                    }

                    else {
                        plotPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mOuterRadius,
                                getAngleForTime(value));
                    }
                }
                else {
                    plotPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mOuterRadius, getAngleForTime(value));
                }
                // Set the clicked point as marker plot point

                mPlotPoint.set((int) plotPoint[0], (int) plotPoint[1]);

                postInvalidate();
            }
            return false;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The fields are validated only for these editor actions, but the marker is replotted
            // for every action using the last parsed value.
            if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)
                    || (actionId == EditorInfo.IME_ACTION_GO)
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)) 
            {
                mInputMethodMgr.hideSoftInputFromWindow(getWindowToken(), 0);
                mHourEditText.setFocusable(false);
                mMinuteEditText.setFocusable(false);
                mHourEditText.clearFocus();
                mMinuteEditText.clearFocus();
                
                // Fetching the focussed control
                editText = (EditText) v;
                // Retrieve the time from the Edit Text
                text = editText.getText().toString();
                // If nothing is typed take a default value
                if (text == null || text.length() == 0) {
                    if (mIs24HourFormat) {
                        text = "00";
                    }
                    else {
                        text = "12";
                    }
                }
                value = Integer.parseInt(text);

                // Setting the time to bounds if user enters value other than hour/minute
                if (editText.getId() == R.id.hourEdit) {
                    if (mIs24HourFormat) {
                        if (value > 23) {
                            value = 0;
                        }
                    }
                    else {
                        // In 12 hour format, hour 0 or any value above 12 becomes 12.
                        if (value == 0 || value > 12) {
                            value = 12;
                        }
                    }

                    editText.setText(String.format("%02d", value));
                }

                else {
                    if (value > 59) {
                        value = 0;
                    }
                    editText.setText(String.format("%02d", value));
                }
            }
            mIsTouchingScreen = true;

            // Get angle corresponding to time
            mPointAngle = getAngleForTime(value);

            // Get the point for that corresponding angle
            if (mIs24HourFormat) {
                if (mIsPlottingHours) {
                    if (value != 0 && value <= 12) {
                        plotPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mInnerRadius,
                                getAngleForTime(value));
                    }
                    else {
                        plotPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mOuterRadius,
                                getAngleForTime(value));
                    }
                }
                else {
                    plotPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mOuterRadius,
                            getAngleForTime(value));
                }
            }
            else {
                plotPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mOuterRadius, getAngleForTime(value));
            }
            // Set the clicked point as marker plot point
            mPlotPoint.set((int) plotPoint[0], (int) plotPoint[1]);
            
            postInvalidate();

            return false;
        }

    }

    // Called when the focus of the view changes ie hourEditText or
    // minuteEditText
    private class TimeViewFocusChangeListener implements OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // On losing focus, the typed value is clamped and reformatted as two digits; an empty
            // field becomes 00.
            if (!hasFocus) {
                if (v.getId() == R.id.hourEdit) {
                    EditText editVal = (EditText) v;

                    // Get the value entered by the user
                    String text = editVal.getText().toString();

                    // If nothing is typed take value as 0
                    if (text == null || text.length() == 0) {
                        text = "0";
                    }

                    int hour = Integer.parseInt(text);

                    // Set the value within 0-12 if 12 hour format or 0-23 if
                    // 24 hour format
                    if (mIs24HourFormat) {
                        if (hour < 0 || hour > 23) {
                            hour = 0;
                        }
                    }

                    else {
                        // In 12 hour format, hours above 12 become 0 here, while the editor action
                        // path turns them into 12.
                        if (hour < 0 || hour > 12) {
                            hour = 0;
                        }
                    }

                    editVal.setFocusable(false);

                    // Set the text to the formatted value
                    editVal.setText(String.format("%02d", hour));
                }

                else if (v.getId() == R.id.minuteEdit) {
                    EditText editVal = (EditText) v;

                    // Get the value entered by the user
                    String text = editVal.getText().toString();

                    // If nothing is typed take value as 0
                    if (text == null || text.length() == 0) {
                        text = "0";
                    }

                    int minute = Integer.parseInt(text);

                    // Set the value within 0-59
                    if (minute < 0 || minute > 59) {
                        minute = 0;
                    }

                    editVal.setFocusable(false);

                    // Set the text to the formatted value
                    editVal.setText(String.format("%02d", minute));
                }

            }

        }

    }

    /**
     * View attributes
     */
    // Reference to this view
    DialCanvas mSelfInstance;

    // String array for hours between 1 to 12
    String mMorningHours[] = { " 1", " 2", " 3", " 4", " 5", " 6", " 7", " 8", " 9", "10", "11", "12" };

    // String array for hours between 13 to 00
    String mEveningHours[] = { "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "00" };

    // String array for minutes between 00 to 55
    String mMinuteMarkers[] = { "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "00" };

    // Animation instance for marker
    Animation mFadeIn;

    // Paint brush for drawing the dial
    Paint mDialCirclePaint;

    // Paint brush for drawing the inner time markers ie morning hours
    Paint mInnerTimeMarkerPaint;

    // Paint brush for drawing the outer time markers
    Paint mOuterTimeMarkerPaint;

    // Paint brush for drawing the circle when touched
    Paint mTouchCirclePaint;

     // Paint brush for drawing the dot inside the touch circle
    Paint mTouchInnerCirclePaint;
    
    // Flag to determine whether to plot inner circle for touch
    boolean mInnerCircleNeeded = false;

    // Paint brush for drawing the radius line
    Paint mRadiusLinePaint;

    Point mDialCentre;

    // Point of touch - coordinates
    Point mTouchPoint;

    // Coordinates end point of inner circle
    Point mInnerCircleEnd;

    // Dial height in pixels
    int mDialCanvasHeight;

    // Dial width in pixels
    int mDialCanvasWidth;

    // Dial Radius in pixels
    int mDialRadius;

    // Inner circle radius in pixels
    int mInnerRadius;

    // Outer circle radius in pixels
    int mOuterRadius;

    // Radius of touch circle in pixels
    int mTouchCircleRadius;

    // Coordinates to plot the touch circle
    Point mPlotPoint;

    // Current hour of the dial
    int mTimeHour;

    // Current minute of the dial
    int mTimeMinute;
    
    // Transient minute of the dial
    int mTransientMinute;

    // To store information about the segment/sector under which the touch point
    // falls
    int mSectorNumber;

    // Resources of the current context
    Resources mResources;

    // Button at bottom of the view to close the Set time dialog
    Button mSetButton;

    // Edit Texts to display the hours and minutes of current time
    EditText mHourEditText, mMinuteEditText;

    InputMethodManager mInputMethodMgr;

    // Linear Layout at top of the view to hold current time display
    LinearLayout mTimePanel;

    int mPointAngle;

    int mPointTime;

    // Boolean variable to denote the plotting of hour/minute markers
    // Used for plotting markers in corresponding circle
    boolean mIsPlottingHours = true;

    boolean mHasCrossedInnerCircle = true;

    boolean mChangeToMinuteDial = false;

    boolean mIs24HourFormat = true;

    boolean mIsTouchingScreen = false;
    
    int darkThemeInnerColor , lightThemeInnerColor;

    int darkThemeOuterColor , lightThemeOuterColor;
    
    int darkThemeTextSelColor , lightThemeTextSelColor;
    
    int darkThemeTextColor , lightThemeTextColor;
    
    int darkDialBackground , lightDialBackground;
    
    int darkTouchCircle , lightTouchCircle;
    
    int darkRadiusLine, lightRadiusLine;

    public DialCanvas(Context context) {
        super(context);

        setWillNotDraw(false);
        setClickable(true);
    }

    public DialCanvas(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);
        setClickable(true);
    }

    public DialCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWillNotDraw(false);
        setClickable(true);
    }

    public DialCanvas(Context context, AttributeSet attrs, int defStyle, String theme) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);
        setClickable(true);

        dialTheme = theme;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int) Called when size
     * changes - initializes all view variables and view attributes
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Every size change reinitialises views, paints and geometry, because the radii and the
        // centre depend on the current width and height.
        super.onSizeChanged(w, h, oldw, oldh);

        // Initializing views and their properties
        initTimeViews();

        // Initializing the attributes for Dial Canvas
        init();
    }

    private void initTimeViews() {
        if (mSelfInstance == null) {
            mSelfInstance = this;
        }

        // The layout must nest this view two levels inside a LinearLayout that holds hourEdit,
        // minuteEdit, time and done_btn, or the cast and the lookups fail.
        LinearLayout parent = (LinearLayout) this.getParent().getParent();

        // Instantiating the Linear Layout that holds H:M time edit texts and
        // setting listeners for it
        mHourEditText = (EditText) parent.findViewById(R.id.hourEdit);
        mMinuteEditText = (EditText) parent.findViewById(R.id.minuteEdit);
        mTimePanel = (LinearLayout) parent.findViewById(R.id.time);
        mSetButton = (Button) parent.findViewById(R.id.done_btn);

        mHourEditText.setOnTouchListener(new TimeViewOnTouchListener());
        mMinuteEditText.setOnTouchListener(new TimeViewOnTouchListener());
        // The fields start non-focusable so that tapping them switches dials and does not open the
        // keyboard; a long click is what enables typing.
        mHourEditText.setFocusable(false);
        mMinuteEditText.setFocusable(false);
        mHourEditText.setOnLongClickListener(new TimeViewOnLongClickListener());
        mMinuteEditText.setOnLongClickListener(new TimeViewOnLongClickListener());

        TimeViewKeyListener keyListener = new TimeViewKeyListener();
        mHourEditText.setOnKeyListener(keyListener);
        mMinuteEditText.setOnKeyListener(keyListener);

        mHourEditText.setOnEditorActionListener(keyListener);
        mMinuteEditText.setOnEditorActionListener(keyListener);
        
        mHourEditText.setOnFocusChangeListener(new TimeViewFocusChangeListener());
        mMinuteEditText.setOnFocusChangeListener(new TimeViewFocusChangeListener());

        mHourEditText.setCursorVisible(false);
        mMinuteEditText.setCursorVisible(false);

        // Post - init
        mSelfInstance.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mHourEditText.setFocusable(false);
                mMinuteEditText.setFocusable(false);

                mHourEditText.setCursorVisible(false);
                mMinuteEditText.setCursorVisible(false);

                return false;
            }
        });
    }

    private void init() {

        // Obtain the resources of the current context
        mResources = getResources();

        // Initialize all paint brushes and calculate points
        mDialCirclePaint = new Paint();
        mInnerTimeMarkerPaint = new Paint();
        mOuterTimeMarkerPaint = new Paint();
        mTouchCirclePaint = new Paint();
        mTouchInnerCirclePaint = new Paint();
        mRadiusLinePaint = new Paint();

        mDialCentre = new Point();
        mTouchPoint = new Point();
        mInnerCircleEnd = new Point();
        mPlotPoint = new Point();

        // This is the display density, used to turn the label offsets from dp into pixels.
        mDensity = getContext().getResources().getDisplayMetrics().density;

        // Assign colors to paint brushes
        if(dialTheme != null && dialTheme.equals("dark")) 
        {
            mDialCirclePaint.setColor(darkDialBackground);
        } else {
            mDialCirclePaint.setColor(lightDialBackground);
        }
        mDialCirclePaint.setAntiAlias(true);
        if(dialTheme != null && dialTheme.equals("dark")) {
            mInnerTimeMarkerPaint.setColor(darkThemeInnerColor);
        }
        else {
            mInnerTimeMarkerPaint.setColor(lightThemeInnerColor);
        }

        mInnerTimeMarkerPaint.setTextSize(mResources.getDimension(R.dimen.timemarker_inner_text_size));
        mInnerTimeMarkerPaint.setAntiAlias(true);

        mOuterTimeMarkerPaint.setTextSize(mResources.getDimension(R.dimen.timemarker_outer_text_size));
        
        if(dialTheme != null && dialTheme.equals("dark")) {
            mOuterTimeMarkerPaint.setColor(darkThemeOuterColor);
            // The shadow is applied only in the dark theme.
            mOuterTimeMarkerPaint.setShadowLayer(1, 0, 0, android.R.color.black);    
            mTouchCirclePaint.setColor(darkTouchCircle);
            mRadiusLinePaint.setColor(darkRadiusLine);
        }
        else {
            mOuterTimeMarkerPaint.setColor(lightThemeOuterColor);
            mTouchCirclePaint.setColor(lightTouchCircle);
            mRadiusLinePaint.setColor(lightRadiusLine);
        }
        mOuterTimeMarkerPaint.setAntiAlias(true);
        
        // The touch circle is drawn at low alpha, and the inner dot copies that paint at full
        // alpha so the dot shows solid inside it.
        mTouchCirclePaint.setAlpha(80);
        mTouchCirclePaint.setAntiAlias(true);

        mTouchInnerCirclePaint.set(mTouchCirclePaint);
        mTouchInnerCirclePaint.setAlpha(255);
        // Calculate the radius of Touch circle to be plotted
        // including the stroke width
        mTouchCircleRadius = (int) (mOuterTimeMarkerPaint.getTextSize() + 1);

        // Arrow colour and paint
        mRadiusLinePaint.setStyle(Paint.Style.STROKE);
        mRadiusLinePaint.setStrokeWidth(2);
        mRadiusLinePaint.setAntiAlias(true);

        // Calculate the radius of the dial
        mDialCanvasHeight = getHeight();
        mDialCanvasWidth = getWidth();
        // The dial fits the smaller side; for a 400 by 600 view the radius is 200, the outer ring
        // is 150 and the inner ring is 100.
        mDialRadius = Math.min(mDialCanvasWidth, mDialCanvasHeight) / 2;
        mDialCentre.set(mDialCanvasWidth / 2, mDialCanvasHeight / 2);

        // Calculate the inner and outer radius of inner and outer circle for
        // plotting hours/minutes
        mOuterRadius = mDialRadius - (mDialRadius / 4);
        mInnerRadius = mDialRadius - (mDialRadius / 2);

        // This is reset so that the first plot before any touch does not assume the outer ring.
        mHasCrossedInnerCircle = false;

        // Loaded Fade In animation for plotting marker touch circle
        mFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);

        // Calculate points to be plotted
        float[] pointOnInnerRadius = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mInnerRadius, 0F);

        mInnerCircleEnd.set((int) pointOnInnerRadius[0], (int) pointOnInnerRadius[1]);

        mInputMethodMgr = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Set the initial time from the stored hour and minute
        setTime(mTimeHour, mTimeMinute);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas) - Draws the time
     * dial, time markers and touch circle
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Draw the dial
        drawDialCircle(canvas);

        if (mIsPlottingHours) {
            // Plot the morning hours markers
            plotMorningMarkers(canvas);

            // Plot the evening hour markers
            plotEveningMarkers(canvas);
        }

        else {
            // Plot the minute markers
            plotMinuteMarkers(canvas);
        }

        // Plot the angle needle to indicate present time
        drawNeedle(canvas);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent) - Detects
     * touch event and set the time
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean actionProcessed = false;

        // Obtain the points where the dial was touched
        mTouchPoint.set((int) event.getX(), (int) event.getY());

        // If the touch point lies outside dial, discard the touch event unless
        // it is ACTION_MOVE or ACTION_UP
        if (getDistance(mDialCentre, mTouchPoint) > mDialRadius && event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_UP) {
            return actionProcessed;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mIsTouchingScreen = true;
        }
        else {
            mIsTouchingScreen = false;
        }

        // On ACTION_UP while plotting hours, switch automatically to the
        // minute dial
        if (mIsPlottingHours && event.getAction() == MotionEvent.ACTION_UP) {
            mIsPlottingHours = false;
            CircularPlotter.isPlottingHour = mIsPlottingHours;

            mChangeToMinuteDial = true;
            
            // This throws if the minute field is empty or not a number, so the field must always
            // hold digits here.
            mTransientMinute = Integer.parseInt(mMinuteEditText.getText().toString());

            mSelfInstance.startAnimation(mFadeIn);

            if (dialTheme != null && dialTheme.equals("dark")) {
                mMinuteEditText.setTextColor(darkThemeTextSelColor);
                mHourEditText.setTextColor(darkThemeTextColor);
            }

            else {
                mMinuteEditText.setTextColor(lightThemeTextSelColor);
                mHourEditText.setTextColor(lightThemeTextColor);
            }
            
            // To avoid soft keyboard popping up
            mHourEditText.setFocusable(false);
            mMinuteEditText.setFocusable(false);
        }

        // While mChangeToMinuteDial is set, the touch position is ignored and the marker goes to
        // the stored minute; the flag is cleared once the minute text is written back.
        if (!mChangeToMinuteDial) {
            // Obtain the points where the dial was touched
            mTouchPoint.set((int) event.getX(), (int) event.getY());

            // Get the time that was touched and set the time accordingly
            mPointTime = getTimeMarker();

            // Get the angle corresponding to the time that was touched
            mPointAngle = getAngleForTime(mPointTime);

            float[] plotPoint;

            if (mIsPlottingHours) {
                if (mHasCrossedInnerCircle) {
                    plotPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mOuterRadius, mPointAngle);
                }
                else {
                    plotPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mInnerRadius, mPointAngle);
                }
            }
            else {
                plotPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mOuterRadius, mPointAngle);
            }

            // Set the clicked point as marker plot point

            mPlotPoint.set((int) plotPoint[0], (int) plotPoint[1]);
        }

        else {
            mPointTime = mTransientMinute;

            // Get the angle corresponding to the time that was touched
            mPointAngle = getAngleForTime(mPointTime);

            float[] plotPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mOuterRadius, mPointAngle);

            mPlotPoint.set((int) plotPoint[0], (int) plotPoint[1]);

        }

        // Set the time
        if (mIsPlottingHours) {
            mTimeHour = mPointTime;
            mHourEditText.setText(String.format("%02d", mPointTime));
        }

        else {

            if (!mChangeToMinuteDial) {
                mTimeMinute = mPointTime;
                mMinuteEditText.setText(String.format("%02d", mPointTime));
            }
            else {
                mMinuteEditText.setText(String.format("%02d", mTransientMinute));

                mTimeMinute = mTransientMinute;
                mChangeToMinuteDial = false;
            }
        }

        actionProcessed = true;

        // After detecting the touch event, draw the projections
        postInvalidate();

        return actionProcessed;
    }

    // API methods
    public void setTheme(String theme) 
    {
        dialTheme = theme;
    }
    
    /**
     * Each colour setter writes to the slot for the current theme, so setTheme must be called
     * before the colours, and init must run afterwards for them to apply.
     */
    public void setDialBackground(int color) {
        if (dialTheme != null && dialTheme.equals("dark")) 
        {
            darkDialBackground = color;
        }

        else {
            lightDialBackground = color;
        }

    }
    
    public void setTouchCircle(int color) {
        if (dialTheme != null && dialTheme.equals("dark")) 
        {
            darkTouchCircle = color;
        }

        else {
            lightTouchCircle = color;
        }

    }
    
    public void setRadiusLine(int color) {
        if (dialTheme != null && dialTheme.equals("dark")) 
        {
            darkRadiusLine = color;
        }

        else {
            lightRadiusLine = color;
        }

    }
    
    public void setTextColor(int color) {
        if (dialTheme != null && dialTheme.equals("dark")) 
        {
            darkThemeTextColor = color;
        }

        else {
            lightThemeTextColor = color;
        }

    }
    
    public void setSelectedTextColor(int color) {
        if (dialTheme != null && dialTheme.equals("dark")) 
        {
            darkThemeTextSelColor = color;
        }

        else {
            lightThemeTextSelColor = color;
        }

    }
    
    public void setInnerTimeColor(int color) {
        if (dialTheme != null && dialTheme.equals("dark")) 
        {
            darkThemeInnerColor = color;
        }

        else {
            lightThemeInnerColor = color;
        }

    }
    
    public void setOuterTimeColor(int color) {
        if (dialTheme != null && dialTheme.equals("dark")) 
        {
            darkThemeOuterColor = color;
        }

        else {
            lightThemeOuterColor = color;
        }

    }
    
    // Method to get the current time
    public String getTime() {
        String time = "";

        if (mHourEditText == null || mMinuteEditText == null || mHourEditText.getText() == null
                || mMinuteEditText.getText() == null) {
            time = "12:00";
        }

        else {
            // This throws if either field holds non-numeric text; the 12:00 fallback is used only
            // before the fields are found.
            time += String.format("%02d", Integer.parseInt(mHourEditText.getText().toString())) + ":"
                    + String.format("%02d", Integer.parseInt(mMinuteEditText.getText().toString()));
        }

        return time;
    }

    public boolean getIsPlottingHours() {
        return mIsPlottingHours;
    }

    // Method to set parameters without invalidate call
    public void setTimeVars(int hour, int minute, boolean is24HourTime, boolean isHoursShown) {
        // This only stores values; they take effect the next time init runs from onSizeChanged,
        // and it must be called before layout to set the first time shown.
        this.mTimeHour = hour;
        this.mTimeMinute = minute;
        this.mIs24HourFormat = is24HourTime;
        this.mIsPlottingHours = isHoursShown;

        CircularPlotter.isPlottingHour = isHoursShown;
    }

    public boolean isPlottingHours() {
        return mIsPlottingHours;
    }

    // Method for initialization
    private void setTime(int hour, int minute) {
        float circumPoint[] = { 0F, 0F };

        if (mIsPlottingHours) {
            // Hours 0 and 13 to 23 are plotted on the outer ring; hours 1 to 12 go on the inner
            // ring only in 24 hour format.
            int tempTime = hour % 24;
            mPointAngle = getAngleForTime(tempTime);

            // If 24 hour format,
            // for hours 1 to 12 ie morning hours, plot marker in inner circle.
            if (tempTime == 0 || tempTime > 12) {
                circumPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mOuterRadius, mPointAngle);
            }

            else {
                if (mIs24HourFormat) {
                    circumPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mInnerRadius, mPointAngle);
                }
                // when not in 24 hour format, plot marker in outer circle.
                else {
                    circumPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mOuterRadius, mPointAngle);
                }
            }
        }

        else {
            int tempTime = minute % 60;
            mPointAngle = getAngleForTime(tempTime);

            circumPoint = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, mOuterRadius, mPointAngle);
        }

        // Set the clicked point as marker plot point
        mPlotPoint.set((int) circumPoint[0], (int) circumPoint[1]);

        int h, m;

        // Values outside 0 to 23 or 0 to 59 are shown as 00 in the fields, even though the marker
        // above was placed from the value taken modulo 24 or 60.
        if (!(hour < 0 || hour > 23)) {
            h = hour;
        }

        else {
            h = 0;
        }

        if (!(minute < 0 || minute > 59)) {
            m = minute;
        }

        else {
            m = 0;
        }

        mHourEditText.setText(String.format("%02d", h));
        mMinuteEditText.setText(String.format("%02d", m));

        // Highlight the field of the active dial
        if (mIsPlottingHours) {
            if (dialTheme != null && dialTheme.equals("dark")) {
                mHourEditText.setTextColor(darkThemeTextSelColor);
                mMinuteEditText.setTextColor(darkThemeTextColor);
            }

            else {
                mHourEditText.setTextColor(lightThemeTextSelColor);
                mMinuteEditText.setTextColor(lightThemeTextColor);
            }
        }

        else {
            if (dialTheme != null && dialTheme.equals("dark")) {
                mHourEditText.setTextColor(darkThemeTextColor);
                mMinuteEditText.setTextColor(darkThemeTextSelColor);
            }

            else {
                mHourEditText.setTextColor(lightThemeTextColor);
                mMinuteEditText.setTextColor(lightThemeTextSelColor);
            }
        }

        // Redraw the dial with the new time
        postInvalidate();
    }

    // Method to draw the bare bones of the dial
    private void drawDialCircle(Canvas canvas) {
        // The dial face is drawn at 90 percent of the radius, leaving a margin around the outer
        // labels.
        int drawingRadius = mDialRadius - (mDialRadius / 10);
        canvas.drawCircle(mDialCentre.x, mDialCentre.y, drawingRadius, mDialCirclePaint);
    }

    // Method to plot the morning time markers
    private void plotMorningMarkers(Canvas canvas) {
        // Shifts (in dp) to centre the marker labels on the plotted points
        int LEFT_ALIGN_SHIFT = 11;
        
        int UP_ALIGN_SHIFT = 10 / 2;

        canvas.drawCircle(mDialCentre.x, mDialCentre.y, 2, mInnerTimeMarkerPaint);

        float cx = (float) mDialCentre.x;
        float cy = (float) mDialCentre.y;

        // The label origin is shifted left and down so the text centres on each plotted point; the
        // inner labels use a wider left shift than the outer ones.
        cx = cx - LEFT_ALIGN_SHIFT * mDensity + 0.5f;
        cy = cy + (UP_ALIGN_SHIFT) * mDensity + 0.5f;

        if (mIs24HourFormat) {
            CircularPlotter.plot(canvas, cx, cy, mInnerRadius, mMorningHours, mInnerTimeMarkerPaint);
        }

        else {
            CircularPlotter.plot(canvas, cx, cy, mOuterRadius, mMorningHours, mInnerTimeMarkerPaint);
        }
    }

    // Method to plot the evening hour markers
    private void plotEveningMarkers(Canvas canvas) {
        int LEFT_ALIGN_SHIFT = 9;
        int UP_ALIGN_SHIFT = 10 / 2;

        // Only for 24 hour format
        if (mIs24HourFormat) {
            canvas.drawCircle(mDialCentre.x, mDialCentre.y, 2, mOuterTimeMarkerPaint);
            
            float cx = (float) mDialCentre.x;
            float cy = (float) mDialCentre.y;

            cx = cx - LEFT_ALIGN_SHIFT * mDensity + 0.5f;
            cy = cy + (UP_ALIGN_SHIFT) * mDensity + 0.5f;

            CircularPlotter.plot(canvas, cx, cy, mOuterRadius, mEveningHours, mOuterTimeMarkerPaint);
        }
    }

    // Method to plot the minute markers
    private void plotMinuteMarkers(Canvas canvas) {
        int LEFT_ALIGN_SHIFT = 9;
        int UP_ALIGN_SHIFT = 10 / 2;

        canvas.drawCircle(mDialCentre.x, mDialCentre.y, 2, mOuterTimeMarkerPaint);
        float cx = (float) mDialCentre.x;
        float cy = (float) mDialCentre.y;

        cx = cx - LEFT_ALIGN_SHIFT * mDensity + 0.5f;
        cy = cy + (UP_ALIGN_SHIFT) * mDensity + 0.5f;

        CircularPlotter.plot(canvas, cx, cy, mOuterRadius, mMinuteMarkers, mOuterTimeMarkerPaint);
    }

    // Method to draw the radius line and touch circle of the selected time marker
    private void drawNeedle(Canvas canvas) {
        plotRadiusLine(canvas);
        plotTouchCircle(canvas);
    }

    // Method to draw the Radius line of the Touch Circle used for
    // plotting time markers
    private void plotRadiusLine(Canvas canvas) {
        float lineEnd[] = { 0F, 0F };
        int needeDrawRadius;
        int pointAngle;
        
        // Both fields are parsed on every draw, so they must hold numeric text before the first
        // onDraw or parseInt will throw.
        int hour = Integer.parseInt(mHourEditText.getText().toString());
        int minute = Integer.parseInt(mMinuteEditText.getText().toString());

        if (mIsPlottingHours) {
            pointAngle = getAngleForTime(hour);
        }
        else {
            pointAngle = getAngleForTime(minute);
        }
        
        // The line stops one touch circle radius short of the marker so it ends at the edge of the
        // touch circle and not at its centre.
        if (!mIs24HourFormat) {
            needeDrawRadius = mOuterRadius - mTouchCircleRadius;
            lineEnd = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, needeDrawRadius, pointAngle);
        }
        else if (mIsPlottingHours) {
                
              //for hours 1 to 12 ie morning hours, draw radius line in inner circle.
                if (hour == 0 || hour > 12) {
                        needeDrawRadius = mOuterRadius -mTouchCircleRadius;
                        lineEnd = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, needeDrawRadius , pointAngle);
                }

                else {
                        needeDrawRadius = mInnerRadius -  mTouchCircleRadius;
                        lineEnd = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, needeDrawRadius , pointAngle);
                }
          }
          else {
              needeDrawRadius = mOuterRadius -  mTouchCircleRadius;
              lineEnd = CircularPlotter.getCircumPoint(mDialCentre.x, mDialCentre.y, needeDrawRadius , pointAngle);
          }
         
        // Draw the line with calculated points
        canvas.drawLine(mDialCentre.x, mDialCentre.y, lineEnd[0], lineEnd[1], mRadiusLinePaint);
    }

    // Method to draw the Touch Circle used for plotting time markers
    private void plotTouchCircle(Canvas canvas) {
        canvas.drawCircle(mPlotPoint.x, mPlotPoint.y, mTouchCircleRadius, mTouchCirclePaint);
        if (!mIsPlottingHours) {
            // Minute markers are drawn every 5 minutes, which is every 30 degrees, so the inner
            // dot is shown only when the chosen minute falls between two labels.
            if (mPointAngle % 30 == 0) {
                mInnerCircleNeeded = false;
            }
            else {
                mInnerCircleNeeded = true;
            }
        }
        else {

            // On the hour dial the inner dot is shown only while a drag is in progress.
            if (mIsTouchingScreen) {
                mInnerCircleNeeded = true;
            }
            else {
                mInnerCircleNeeded = false;
            }
        }

        if (mInnerCircleNeeded) {
            canvas.drawCircle(mPlotPoint.x, mPlotPoint.y, (mTouchCircleRadius / 4), mTouchInnerCirclePaint);
        }
    }

    // Method to get the distance between two points
    private double getDistance(Point p1, Point p2) {
        return Math.sqrt(Math.pow((p1.x - p2.x), 2) + Math.pow((p1.y - p2.y), 2));
    }

    // Method to find out the angle for given the three points of
    // the triangle
    private int getTimeAngle(Point pt1, Point pt2, Point pt3) {
        int angle;
        double p12, p13, p23, powers, denom;

        // Length of segments
        p12 = getDistance(pt1, pt2); // inner radius
        p13 = getDistance(pt1, pt3);
        p23 = getDistance(pt2, pt3);

        // Square of segment lengths
        powers = Math.pow(p12, 2) + Math.pow(p13, 2) - Math.pow(p23, 2);

        // This is zero when the touch lands exactly on the centre, which makes the acos input NaN
        // and the cast angle 0.
        denom = 2.0 * p12 * p13;

        // Obtain the angle in Degrees format
        angle = (int) Math.toDegrees(Math.acos(powers / denom));

        return angle;
    }

    // Method to get angle between 0 to 360
    private int getCompleteAngle(Point pt1, Point pt2, Point pt3) {
        int timeAngle = getTimeAngle(pt1, pt2, pt3);

        // Screen y grows downward, so a touch above the centre lies on the far half of the circle
        // and is mirrored to keep the angle in 0 to 360.
        if (mTouchPoint.y < mDialCentre.y) {
            timeAngle = 360 - timeAngle;
        }

        return timeAngle;
    }

    // Method to get the Time marker that was selected
    private int getTimeMarker() {
        int sectorIndex = determineSector();
        int timeMarker = CircularPlotter.getSectorValue(sectorIndex);
        
       
        // Check the distance of touch point with centre to check if they lie
        // in inner circle
        if (mIs24HourFormat) {
            // The inner ring gets a margin of 5 dp converted to pixels, so a touch slightly past
            // the inner radius still counts as an inner-ring hour.
            if (getDistance(mDialCentre, mTouchPoint) > mInnerRadius+(5 * mDensity + 0.5f)) {
                mHasCrossedInnerCircle = true;
                if (mIsPlottingHours) {
                    // On the outer ring the hour becomes 13 to 23, and sector value 12 maps to
                    // hour 0 so the outer ring covers 13 through 00.
                    if (timeMarker == 12) {
                        timeMarker = 0;
                    }

                    else {
                        timeMarker += 12;
                    }
                }
            }

            else {
                mHasCrossedInnerCircle = false;
            }
        }

        else {
            // In 12 hour format every hour sits on the outer ring, so the marker is always plotted
            // there.
            mHasCrossedInnerCircle = true;
        }

        return timeMarker;
    }

    // Method to determine the sector of the touch point
    private int determineSector() {
        // Degrees per hour or per minute on the dial
        int timeCalibration;

        if (mIsPlottingHours)
            timeCalibration = 30;
        else
            timeCalibration = 6;

        // The angle is measured at the centre between the zero-angle point on the inner circle and
        // the touch point; acos only yields 0 to 180, so getCompleteAngle mirrors touches above
        // the centre to 360 minus the angle to cover the full turn.
        int sectorIndex = getCompleteAngle(mDialCentre, mInnerCircleEnd, mTouchPoint);

        // Round to nearest multiple, so that the angle lies perfectly in center
        // of
        // sector

        if (mIsPlottingHours) {
            // Hour sectors are 30 degrees wide, so the raw angle is snapped to the nearest
            // multiple of 30 before dividing; for example 44 degrees rounds to 30 and 46 rounds to
            // 60.
            sectorIndex = (int) round(sectorIndex, 30);
        }

        else {
            // Minute angles are snapped to multiples of 5 degrees before the divide by 6, so the
            // result is a whole minute index; for example 44 degrees rounds to 45 and 45 / 6 gives
            // minute 7.
            sectorIndex = (int) round(sectorIndex, 5);
        }

        // Convert the angle to time angle
        sectorIndex = sectorIndex / timeCalibration;

        if (mIsPlottingHours) {
            // A full turn snaps to 360, which divides to 12 for hours or 60 for minutes, so the
            // modulo folds it back to sector 0.
            mSectorNumber = (sectorIndex) % (12);
            return (sectorIndex) % (12);
        }

        else {
            mSectorNumber = (sectorIndex) % (60);
            return (sectorIndex) % (60);
        }
    }

    // Method to find nearest multiple with respect to @multipleOf
    private double round(double num, int multipleOf) {
        // Rounds to the nearest multiple with halves going up; for num 44 and multipleOf 30,
        // tempnum is 14, which is below 15, so the result is 30, while num 46 gives tempnum 16 and
        // a result of 60.
        int tempnum = (int) num % multipleOf;
        return (tempnum < (multipleOf / 2)) ? (num - tempnum) : (((multipleOf - tempnum) + num));
    }

    private int getAngleForTime(int time) {
        int tempTime;

        if (mIsPlottingHours) {
            // Hours fold modulo 12 so that 3 and 15 share an angle and differ only by ring;
            // minutes fold modulo 60.
            tempTime = time % 12;
        }
        else {
            tempTime = time % 60;
        }

        return CircularPlotter.getAngleForTime(tempTime);
    }
}
