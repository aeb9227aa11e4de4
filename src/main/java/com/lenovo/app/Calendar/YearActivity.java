/*
 * Shows the twelve months of one year as a grid and lets the user change the year or open a month.
 * The year is held in mYear. Each change path (prev/next buttons, horizontal fling, date picker,
 * gotoYear) updates it and then redraws the title and the twelve MonthInYear views. onCreate takes
 * the starting year from the intent and finds the title views; onResume then attaches listeners
 * and draws. A single tap on a month, or a two-finger spread, starts the month screen and finishes
 * this one.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.app.Calendar.UIComponent.DatePickerDialogEx;

import java.util.Calendar;
import java.util.Locale;

public class YearActivity extends Activity {
    
    public static final int MAX_YEAR = 2100;
    public static final int MIN_YEAR = 1900;
    
    /**
     * Month view IDs in calendar order; each array index is the zero-based month passed to
     * setYearMonth.
     */
    private static final int[] MONTH_IDS = { 
            R.id.IDMonth1,  R.id.IDMonth2,  R.id.IDMonth3,  R.id.IDMonth4,
            R.id.IDMonth5,  R.id.IDMonth6,  R.id.IDMonth7,  R.id.IDMonth8,
            R.id.IDMonth9, R.id.IDMonth10, R.id.IDMonth11, R.id.IDMonth12,
    };
    
    /**
     * Starting year used when the YEAR extra is present but cannot be read as an int.
     */
    private int                 mYear        = 2012;
    private TextView            mTVTitle1    = null;
    private TextView            mTVTitle2    = null;
    private ImageView           mPrevBtn     = null;
    private ImageView           mNextBtn     = null;
    private DatePickerDialogEx      mMyDatePicker = null;
    private GestureDetector     mGestureDetector = null;
    
    /**
     * Minimum horizontal travel, in pixels, for a fling to change the year.
     */
    private static final int MIN_MOVE_FOR_FLING = 50;
    /**
     * Pinch state shared across touch events. The flag marks an active two-finger gesture, the two
     * distances hold the first and latest sampled finger spacing, and mEventCount counts
     * two-finger events for sampling.
     */
    private boolean mIsDoubleFinger = false;
    private int mOldDistance = 0;
    private int mNewDistance = 0;
    private int mEventCount  = 0;
    /**
     * Set on finger down and cleared when a second finger joins or a tap is handled, so a pinch
     * never also counts as a tap on a month.
     */
    private boolean mIsSinglePress = false;
    
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.year_layout);
        
        Intent in = getIntent();
        if (in != null) {
            // The extra is not range-checked; a year outside MIN_YEAR..MAX_YEAR is shown as given
            // until a prev/next step clamps it.
            if (in.hasExtra("YEAR")) {
                mYear = in.getIntExtra("YEAR", 2012);
            }	else {
            		mYear = Calendar.getInstance().get(Calendar.YEAR);
            }
        }
        
        mTVTitle1 = (TextView) findViewById(R.id.TitleText1);
        mTVTitle2 = (TextView) findViewById(R.id.TitleText2);
        mPrevBtn = (ImageView) findViewById(R.id.PrevBtn);
        mNextBtn = (ImageView) findViewById(R.id.NextBtn);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        updateTitleText();
        updateMonth();
        // Listeners are set on every resume, but the gesture detector is built only once and then
        // reused.
        setOnTouchListener();
        updateButtonClickListener();
        
        TitleOperationBar opBar = new TitleOperationBar(this);
        opBar.updateTitleOperationBar();
    }
    
    private void updateTitleText() {
        String yearStr = String.valueOf(mYear) + this.getResources().getString(R.string.str_year);
        if (mTVTitle1 != null) {
            mTVTitle1.setText(yearStr);
        }
        // The lunar year line is filled only for non-overseas builds or a Chinese locale;
        // otherwise mTVTitle2 keeps its existing text.
        if (!this.getResources().getBoolean(R.bool.for_oversea_version)
        		|| Locale.getDefault().getLanguage().equals("zh")) {
        	   String lunarYear = LunarDate.getYearGanzhi(this, mYear) + this.getResources().getString(R.string.year_text)
               + "[" + LunarDate.AnimalsYear(this, mYear) + "]";
        	   
        	   if (mTVTitle2 != null) {
        	       mTVTitle2.setText(lunarYear);
        	   }
        }
        
        LinearLayout layout = (LinearLayout) findViewById(R.id.LayoutTitleText);
        if (layout != null) {
            // Tapping the title opens the year picker. The listener is replaced on each title
            // update.
            layout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePickerDialog();
                }
            });
        }
    }
    
    private void updateMonth() {
        for (int i = 0; i < 12; i++) {
            MonthInYear month = (MonthInYear) findViewById(MONTH_IDS[i]);
            if (month != null) {
                month.setYearMonth(mYear, i);
            }
        }
    }
    
    private void setOnTouchListener() {
        if (mGestureDetector == null) {
            mGestureDetector = new GestureDetector(YearActivity.this, new GestureDetector.SimpleOnGestureListener() {
                
                @Override
                public boolean onSingleTapUp (MotionEvent e) {
                    // A tap counts only if it began as a single-finger press, so the release after
                    // a pinch is ignored.
                    if (mIsSinglePress) {
                        Log.i("mGestureDetector -- onUp");
                        int x = (int)e.getX();
                        int y = (int)e.getY();
                        gotoMonthActivityByXY(x,  y);
                    }
                    mIsSinglePress = false;
                    return false;
                }
                
                @Override
                public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }
                
                @Override 
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    Log.i("YearActivity -- onFling");
                    boolean ret = true;
                    int MoveX = (int)Math.abs(e1.getX() - e2.getX());
                    int MoveY = (int)Math.abs(e1.getY() - e2.getY());
                    // A fling changes the year only when horizontal travel is greater than
                    // vertical travel and above 50 px. For example, a swipe from x 300 to x 200
                    // moves 100 px left and goes to the next year; a rightward swipe goes back one
                    // year.
                    if (MoveX > MoveY && MoveX > MIN_MOVE_FOR_FLING) {
                        if(e2.getX() - e1.getX() < 0){
                            gotoNextYear(true);
                        } else {
                            gotoNextYear(false);
                        }
                    } else {
                        ret = false;
                    }
                    
                    return ret;
                }
                
                @Override
                public boolean onDown (MotionEvent e) {
                    Log.i("mGestureDetector -- onDown");
                    mIsSinglePress = true;
                    return true;
                }
            });
        }
        
        LinearLayout layout = (LinearLayout) findViewById(R.id.LayoutYear);
        if (layout != null) {
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean ret = true;
                    // Single-pointer events go to the gesture detector unless a pinch has just
                    // ended. Two-pointer events feed the pinch measurement. Events with three or
                    // more pointers are consumed and ignored.
                    int Count = event.getPointerCount();
                    
                    if (Count == 1) {
                        // The first single-pointer event after a pinch ends it. For example, a
                        // first sample of 100 px and a last sample of 180 px counts as a spread
                        // and opens the month screen. If only one sample was taken, mNewDistance
                        // is still 0 and nothing happens.
                        if (mIsDoubleFinger) {
                            mIsDoubleFinger = false;
                            if (mOldDistance < mNewDistance) {
                                Log.i("finger distance -- turn big");
                                switchToMonthActivity();
                            } else {
                                Log.i("finger distance -- turn small");
                            }
                        } else {
                            mGestureDetector.onTouchEvent(event);
                        }
                    } else if (Count == 2) {
                        // A new pinch resets the counters, so samples from an earlier pinch don't
                        // carry over.
                        if (!mIsDoubleFinger ) {
                            mIsDoubleFinger = true;
                            mEventCount  = 0;
                            mOldDistance = 0;
                            mNewDistance = 0;
                        }
                        
                        mIsSinglePress = false;
                        // Finger spacing is sampled on two-pointer events 0, 5, 10 and so on. The
                        // first sample becomes the start distance, and each later sample
                        // overwrites the end distance.
                        if (mEventCount % 5 == 0) {
                            int x0 = (int)event.getX(0);
                            int y0 = (int)event.getY(0);
                            int x1 = (int)event.getX(1);
                            int y1 = (int)event.getY(1);
                            int DistancePX = (int) Math.hypot ((x0 - x1), (y0 - y1));
                            Log.i("finger distance = " + DistancePX);
                            if (mOldDistance == 0) {
                                mOldDistance = DistancePX;
                            } else {
                                mNewDistance = DistancePX;
                            }
                        }
                        mEventCount++;

                    }
                    
                    // Returning true even for ignored events keeps the later events of the gesture
                    // coming to this listener.
                    return ret;
                }
            });
        }
    }
    
    private void switchToMonthActivity() {
        // A pinch always opens January of the shown year. Calling finish removes the year screen
        // from the back stack.
        ActivityUtils.startMonthActivity(YearActivity.this, mYear, Calendar.JANUARY);
        finish();
    }
    
    private void gotoMonthActivityByXY(int x, int y) {
        int month = 0;
        LinearLayout layout = (LinearLayout) findViewById(R.id.LayoutYear);
        int width = layout.getWidth();
        int height = layout.getHeight();
        
        if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait is a 4×3 grid and landscape a 2×6 grid, with months zero-based. For
            // example, at 480×800 portrait each cell is 160×200, so a tap at (200, 450) is row 2,
            // column 1, giving month 7. The remainder pixels of an uneven size belong to the last
            // row or column.
            month = Math.min(y / (height / 4), 3) * 3 + Math.min(x / (width / 3), 2); 
        } else {
            // Landscape example: at 800×480 each cell is 133×240, so a tap at (300, 300) is row 1,
            // column 2, giving month 8.
            month = Math.min(y / (height / 2), 1) * 6 + Math.min(x / (width / 6), 5); 
        }
        
        ActivityUtils.startMonthActivity(YearActivity.this, mYear, month);
        finish();
    }
    
    private void updateButtonClickListener() {
        if (mPrevBtn != null) {
            mPrevBtn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoNextYear(false);
                }
            });
        }
        
        if (mNextBtn != null) {
            mNextBtn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoNextYear(true);
                }
            });
        }
    }
    
    /**
     * forward true means the following year. The result is clamped to MIN_YEAR..MAX_YEAR.
     */
    private void gotoNextYear(boolean forward) {
        if (forward) {
            mYear++;
        } else {
            mYear--;
        }
        
        // At either bound the step is undone, so pressing next at 2100 leaves the year at 2100.
        if (mYear < MIN_YEAR) {
            mYear = MIN_YEAR;
        } else if (mYear > MAX_YEAR) {
            mYear = MAX_YEAR;
        }
        
        updateTitleText();
        updateMonth();
    }
    
    /**
     * Sets the year directly; unlike gotoNextYear, it does not clamp.
     */
    public void gotoYear(int year) {
        mYear = year;
        
        updateTitleText();
        updateMonth();
    }
    
    /*for option menu*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        OptionMenuHelper.createOptionMenu(this, menu);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper handles the shared menu items; anything it declines falls through to the
        // default handling.
        if (OptionMenuHelper.onOptionItemSelected(this, item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Each intent delivered to an already-running instance is handed to the search-result
        // helper.
        OptionMenuHelper.showSearchEventResult(this, intent);
    }
    
    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    /**
     * The dialog is built once and then reused; each opening resets it to January 1 of the shown
     * year.
     */
    protected void showDatePickerDialog() {
        if (mMyDatePicker == null) {
            mMyDatePicker = new DatePickerDialogEx(this, 
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker dp, int year, int month, int day) {
                        onDatePickerSelected(year, month, day);
                    }
                }, mYear, Calendar.JANUARY, 1);
        } else {
            mMyDatePicker.updateDate(mYear, Calendar.JANUARY, 1);
        }
        
        mMyDatePicker.show();
    }
    
    /**
     * Only the picked year is used. Month and day are ignored, and the year is not clamped.
     */
    private void onDatePickerSelected(int year, int month, int day) {
        mYear = year;
        updateTitleText();
        updateMonth();
    }
}
